/*
 * Downloads the privacy policy HTML from the web service, writes it into the local content
 * provider and reports it through a Handler message. run checks the network, sends an
 * authenticated GET to the PrivacyPolicy endpoint and takes the html field of the JSON object
 * reply. It then updates the privacy row and notifies observers of that URI. The message carries
 * status, the html text (empty on failure) and an empty details string.
 */
package it.selnenex.youfind.rest;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import it.selnenex.youfind.R;
import it.selnenex.youfind.utils.NetworkManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GET_privacy_policy extends AsyncRequest {

	private static String CATTAG = GET_privacy_policy.class.getSimpleName();

	private static String END_POINT = "/api/Content/PrivacyPolicy";
	private static String CPROVIDER_BASE_URI = "content://it.selnenex.youfind";

	private Context context;
	private Handler handler;

	private String token;

	private String url;

	public GET_privacy_policy(Context context, Handler handler, String token) {

		this.context = context;
		this.handler = handler;
		this.token = token;

	}

	public String toString() {

		return "context="+this.context.toString()+", " +
				"token="+this.token;

	}

	@Override
	public void run() {

		// Offline, only status and details are sent; there is no html key.
		if (!NetworkManager.is_network_available(context) && handler!=null) {

			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("status", "FAILED");
			data.putString("details", "NO_NETWORK_CONNECTION");
			msg.setData(data);
			handler.sendMessage(msg);

			Log.i(CATTAG, "NO_NETWORK_CONNECTION");

		} else {

			Log.i(CATTAG, "NETWORK_CONNECTION_OK");

			String base_url = context.getResources().getString(R.string.ws_url);

			url = base_url + END_POINT;

			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet (url);

			httpget.addHeader("Accept", "application/json");
			httpget.addHeader("Authorization", "Bearer "+token);

			String status = "FAILED";
			// html stays empty unless the JSON reply had an html field.
			String html = "";

			try {

				HttpResponse response = httpclient.execute(httpget);

				if (response != null) {

					HttpEntity entity = response.getEntity();

					String payload = EntityUtils.toString(entity);

					Log.i(CATTAG, "status="+response.getStatusLine());
					Log.i(CATTAG, "payload="+payload);

					try {

						JSONObject obj = new JSONObject(payload);

						// A missing html field throws JSONException before status becomes SUCCESS,
						// so the reply is reported as FAILED.
						html = obj.getString("html");
						status = "SUCCESS";

						ContentValues values = new ContentValues();
						values.put("privacy", html);

						// The policy is written with update only; no insert is tried here.
						String uri = CPROVIDER_BASE_URI + "/privacy";

						// Update local provider

						context.getContentResolver().update(Uri.parse(uri),
								values, null, null);

						// Anything observing the privacy URI is told that the text changed.
						context.getContentResolver().notifyChange(Uri.parse(uri), null);

					} catch(JSONException je) {

						Log.i(CATTAG, "--[run]-- [EXCEPTION] >> "+je.toString());

					}

				}else {
					Log.i(CATTAG, "--[run]-- Response was null");
				}

			} catch (Exception e) {

				Log.i(CATTAG, "--[run]-- [EXCEPTION] >> "+e.toString());

			}
			// Frees the client's connections on every path before the result is sent.
			httpclient.getConnectionManager().shutdown();

			if (handler!=null) {

				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("status", status);
				bundle.putString("html", html);
				bundle.putString("details", "");
				msg.setData(bundle);

				handler.sendMessage(msg);

			}

		}

	}

}
