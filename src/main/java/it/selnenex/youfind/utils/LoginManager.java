package it.selnenex.youfind.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * Reads and clears the single stored user row through the app's content provider.
 */
public final class LoginManager {
	static String CATTAG = "LoginManager";
	private static String CPROVIDER_BASE_URI = "content://it.selnenex.youfind";
	
	public static int RETOKEN_THRESHOLD = 300; 

	/**
	 * Returns null when the user table has no row; otherwise the row's columns are copied into the
	 * bundle by fixed index.
	 */
	public static Bundle get_user(Context context) {
		ContentResolver content_resolver = context.getContentResolver();
		Cursor cuser = content_resolver.query(Uri.parse(CPROVIDER_BASE_URI + "/user"), null, null, null, null);
		Bundle b=null;
		if (cuser.moveToFirst()) {
			b = new Bundle();
			b.putString("identity_reference",cuser.getString(0));
			b.putString("oauth_token",cuser.getString(1));
			b.putString("first_name",cuser.getString(4));
			b.putString("last_name",cuser.getString(5));
			b.putString("subscription_number",cuser.getString(3));
			b.putString("membership_id",cuser.getString(2));
			b.putString("password",cuser.getString(8));
	    	int offset = cuser.getInt(9);
	    	int expiration_ts = cuser.getInt(7);
	    	b.putInt("time_offset", cuser.getInt(9));
	    	b.putInt("expiration_ts", cuser.getInt(7));
	    	// Current device time in whole seconds, to match the stored expiration timestamp.
	    	int local_time = (int)(System.currentTimeMillis()/1000);
	    	// seconds left before the token expires, corrected by the stored time offset
	    	int countdown = expiration_ts - local_time + offset;
	    	b.putInt("countdown",countdown);
		}
		// The cursor is closed whether or not a row was found.
		cuser.close();		

		return b;
	}

	/**
	 * Deletes every row behind the user URI, as no selection is passed.
	 */
	public static void clear_user(ContentResolver content_resolver) {
		content_resolver.delete(Uri.parse(CPROVIDER_BASE_URI + "/user"), null, null);
		return;
	}
}
