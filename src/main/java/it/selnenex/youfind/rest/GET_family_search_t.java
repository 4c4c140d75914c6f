/*
 * Searches the web service for families matching a text, stores every returned family in the local
 * content provider and reports the outcome through a Handler message. The constructor only keeps
 * the inputs, and run does all the work. It checks the network, builds the query URL from the
 * ws_url resource and sends a GET with a bearer token. It then reads the body as a JSON array and
 * inserts or updates one provider row per element, keyed by its id. The message carries a status
 * of SUCCESS or FAILED, plus either a details string when offline or the families array as JSON
 * text.
 */
package it.selnenex.youfind.rest;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import it.selnenex.youfind.R;
import it.selnenex.youfind.utils.NetworkManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GET_family_search_t extends AsyncRequest {

	/**
	 * Log tag, taken from the class name.
	 */
	private static String CATTAG = GET_family_search_t.class.getSimpleName();

	private static String END_POINT = "/api/Family/Search";
	private static String CPROVIDER_BASE_URI = "content://it.selnenex.youfind";

	private Context context;
	private Handler handler;

	private String token;
	private String text;

	private String url;

	// Constructor
	public GET_family_search_t(Context context, Handler handler, String token, String text) {

		this.context = context;
		this.handler = handler;
		this.token = token;
		this.text = text;

	}

	public String toString() {

		return "context="+this.context.toString()+", " +
				"token="+this.token+", " +
				"text="+this.text;

	}

	@Override
	public void run() {

		// With no network the request is never sent and only status and details go out, so
		// receivers cannot count on a families key in this case.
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

			// Format the URL

			String base_url = context.getResources().getString(R.string.ws_url);

			// Example: text "red shoes" is encoded as red+shoes, giving
			// base_url/api/Family/Search?text=red+shoes.
			url = base_url + END_POINT + "?text=";

			// If the encoding is refused, the exception is only logged and the URL keeps an empty
			// text parameter.
			try {
				url += URLEncoder.encode(text, "UTF-8");
			} catch (UnsupportedEncodingException e) {

				Log.i(CATTAG, "--[run]-- [EXCEPTION] >> "+e.toString());

			}

			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet (url);

			httpget.addHeader("Accept", "application/json");
			httpget.addHeader("Authorization", "Bearer "+token);

			// These defaults are sent when a step fails before the array is read: FAILED and an
			// empty JSON array.
			String status = "FAILED";
			String families = "[]";

			try {

				HttpResponse response = httpclient.execute(httpget);

				if (response != null) {

					HttpEntity entity = response.getEntity();
					String payload = EntityUtils.toString(entity);

					try {

						// The status code is not checked, so any body that parses as a JSON array
						// counts as a result.
						JSONArray arr = new JSONArray(payload);

						Log.i(CATTAG, "--[run]-- status="+response.getStatusLine());

						// Status is set before the provider loop, so a JSONException inside the
						// loop turns it back to FAILED while families still holds the full array.
						status = "SUCCESS";
						families = arr.toString();

						// Update local content provider

						String uri = CPROVIDER_BASE_URI + "/families";
						ContentValues values = new ContentValues();
						JSONObject obj;

						for (int i = 0; i < arr.length(); i++) {

							// Create the JSON object from the JSON array member
							obj = arr.getJSONObject(i);

							// Prepare data to be updated in content provider
							values.clear();
							// values was cleared just above so that keys from the previous family,
							// image_url in particular, do not carry over into this row; rid holds
							// the server id.
							values.put("rid", obj.getLong("id"));

							// org.json returns the text null for a JSON null, so such an image URL
							// is left out of values rather than stored as that word.
							if (!obj.getString("imageUrl").equals("null"))
								values.put("image_url", obj.getString("imageUrl"));

							values.put("products_count", obj.getInt("productsCount"));
							values.put("name", obj.getString("name"));
		
							// Fetch the family from local provider
							
							Cursor c = 
									context.getContentResolver().query(Uri.parse(uri+"/"+obj.getLong("id")), 
											null, 
											null, 
											null, 
											null);
							
							// If it is there update, else insert
							
							if (c.moveToFirst())
								context.getContentResolver()
								.update(Uri.parse(uri+"/"+obj.getLong("id")), 
										values, 
										null, 
										null);
							else
								context.getContentResolver().insert(Uri.parse(uri), values);
							
							// The cursor from the lookup by id decides between update and insert,
							// and it is closed after each element.
							c.close();

						}

						
					} catch(JSONException je) {

						Log.i(CATTAG, "--[run]-- [EXCEPTION] >> "+je.toString());

						status = "FAILED";

					}

				}else {
					Log.i(CATTAG, "--[run]-- Response was null");
					status = "FAILED";
				}

			} catch (Exception e) {

				Log.i(CATTAG, "--[run]-- [EXCEPTION] >> "+e.toString());

				status = "FAILED";

			}
			// Releases the client's connections whether the request worked or not, before the
			// handler is told.
			httpclient.getConnectionManager().shutdown();

			// Without a handler the result only lands in the provider.
			if (handler!=null) {

				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("status", status);
				bundle.putString("families", families);
				msg.setData(bundle);

				handler.sendMessage(msg);

			}

		}

	}

}
