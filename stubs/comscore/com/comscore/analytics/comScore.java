/*
 * Stand-in for the comScore analytics SDK, which no registry serves in this form. It keeps the
 * three members the app calls and only logs what it is given; nothing is sent anywhere.
 */
package com.comscore.analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

public class comScore {

	private static String CATTAG = "comScore";

	public static void setAppContext(Context context) {
		Log.i(CATTAG, "setAppContext " + context.getPackageName());
	}

	public static void setSecure(boolean secure) {
		Log.i(CATTAG, "setSecure " + secure);
	}

	public static void view(HashMap<String, String> labels) {
		Log.i(CATTAG, "view " + labels);
	}
}
