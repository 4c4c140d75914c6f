/*
 * Reads the stored user from the app's content provider at the /user path into a Bundle, and
 * deletes it through the same URI. get_user copies the first row's string columns and two
 * timestamps by the column indexes defined in CompareProvider. From these it derives a countdown
 * in seconds until expiry. It returns null when there is no row.
 */
package it.selnenex.youfind.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import it.selnenex.youfind.provider.CompareProvider;

public final class LoginManager {
	static String CATTAG = "LoginManager";
	private static String CPROVIDER_BASE_URI = "content://it.selnenex.youfind";
	
	public static int RETOKEN_THRESHOLD = 300; 

	/**
	 * Only the first row is read, and any further rows are ignored. Columns are read by position,
	 * so the CompareProvider index constants must match the column order the provider returns.
	 */
	public static Bundle get_user(Context context) {
		ContentResolver content_resolver = context.getContentResolver();
		Cursor cuser = content_resolver.query(Uri.parse(CPROVIDER_BASE_URI + "/user"), null, null, null, null);
		// Stays null when the cursor is empty, which is how callers can tell that no user is
		// stored.
		Bundle b=null;
		if (cuser.moveToFirst()) {
			b = new Bundle();
			b.putString("identity_reference",cuser.getString(CompareProvider.USER_COL_IDENTITY_REFERENCE));
			b.putString("oauth_token",cuser.getString(CompareProvider.USER_COL_OAUTH_TOKEN));
			b.putString("first_name",cuser.getString(CompareProvider.USER_COL_FIRST_NAME));
			b.putString("last_name",cuser.getString(CompareProvider.USER_COL_LAST_NAME));
			b.putString("subscription_number",cuser.getString(CompareProvider.USER_COL_SUBSCRIPTION_NUMBER));
			b.putString("membership_id",cuser.getString(CompareProvider.USER_COL_MEMBERSHIP_ID));
			b.putString("password",cuser.getString(CompareProvider.USER_COL_PASSWORD));
	    	int offset = cuser.getInt(CompareProvider.USER_COL_TIME_OFFSET);
	    	int expiration_ts = cuser.getInt(CompareProvider.USER_COL_EXPIRATION_TS);
	    	b.putInt("time_offset", cuser.getInt(CompareProvider.USER_COL_TIME_OFFSET));
	    	b.putInt("expiration_ts", cuser.getInt(CompareProvider.USER_COL_EXPIRATION_TS));
	    	// Whole seconds since the epoch, the same unit as expiration_ts. For example,
	    	// expiration_ts 1000, local_time 900 and offset 20 give a countdown of 120.
	    	int local_time = (int)(System.currentTimeMillis()/1000);
	    	// seconds left before the token expires, corrected by the stored time offset
	    	int countdown = expiration_ts - local_time + offset;
	    	b.putInt("countdown",countdown);
		}
		// Runs whether or not a row was found, after every value has been copied into the Bundle.
		cuser.close();		

		return b;
	}

	/**
	 * Passes no selection, so the delete targets every row under /user.
	 */
	public static void clear_user(ContentResolver content_resolver) {
		content_resolver.delete(Uri.parse(CPROVIDER_BASE_URI + "/user"), null, null);
		return;
	}
}
