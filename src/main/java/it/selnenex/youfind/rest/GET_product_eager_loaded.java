/*
 * Fetches one product with all its details from the web service, stores it in the local content
 * provider under its family, downloads its image when not yet on disk and reports the outcome
 * through a Handler message. run checks the network and sends an authenticated GET with the family
 * and product ids. On HTTP 200 it maps the JSON object to provider columns, inserts or updates the
 * product row, then notifies observers of the family's product list. On any other status it only
 * pulls a message field from the error body. The Handler message carries status, that message and
 * an empty details string.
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
import it.selnenex.youfind.utils.ImageManager;
import it.selnenex.youfind.utils.NetworkManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GET_product_eager_loaded extends AsyncRequest {

	private static String CATTAG = GET_product_eager_loaded.class.getSimpleName();

	private static String END_POINT = "/api/Product/EagerLoaded";
	private static String CPROVIDER_BASE_URI = "content://it.selnenex.youfind";

	private Context context;
	private Handler handler;

	private String token;
	
	/**
	 * Both ids go into the query string, and family_rid also picks the provider path the product
	 * is written under.
	 */
	private int family_rid;
	private int product_rid;

	private String url;

	// Constructor
	public GET_product_eager_loaded(
			Context context, 
			Handler handler, 
			String token, 
			int family_rid, 
			int product_rid) {

		this.context = context;
		this.handler = handler;
		this.token = token;
		this.family_rid = family_rid;
		this.product_rid = product_rid;

	}

	public String toString() {

		return "context="+this.context.toString()+", " +
				"token="+this.token+", "+
				"family_rid="+this.family_rid+", "+
				"product_rid="+this.product_rid;

	}

	@Override
	public void run() {

		// Offline, the message still carries message, status and details, the same keys as the
		// normal reply.
		if (!NetworkManager.is_network_available(context) && handler!=null) {

			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("message", "");
			data.putString("status", "FAILED");
			data.putString("details", "NO_NETWORK_CONNECTION");
			msg.setData(data);
			handler.sendMessage(msg);

			Log.i(CATTAG, "NO_NETWORK_CONNECTION");

		} else {

			Log.i(CATTAG, "NETWORK_CONNECTION_OK");

			// Format the URL

			String base_url = context.getResources().getString(R.string.ws_url);

			// Example: family_rid 3 and product_rid 17 give
			// base_url/api/Product/EagerLoaded?familyId=3&productId=17; the ints need no encoding.
			url = base_url + END_POINT+
					"?"+
					"familyId="+family_rid+"&"+
					"productId="+product_rid;

			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet (url);

			httpget.addHeader("Accept", "application/json");
			httpget.addHeader("Authorization", "Bearer "+token);

			String status = "FAILED";
			// Filled only from an error reply; it stays empty on success or when the error body is
			// not JSON.
			String message = "";

			try {

				HttpResponse response = httpclient.execute(httpget);
				HttpEntity entity = response.getEntity();
				
				int response_code = response.getStatusLine().getStatusCode();
				Log.i(CATTAG, "response_code="+response_code);

				// The body is read as UTF-8 before branching, so both the success path and the
				// error path can parse it.
				String payload = EntityUtils.toString(entity, "UTF-8");

				if (response_code == HttpStatus.SC_OK) {

					JSONObject obj;

					try {

						obj = new JSONObject(payload);

						Log.i(CATTAG, "status="+response.getStatusLine());
						Log.i(CATTAG, "--[run]-- payload="+obj.toString());

						// Prepare data to be updated in content provider

						ContentValues values = new ContentValues();
						values.put("rid", obj.getLong("id")); // This is the RID
						// The family_rid column comes from the response, while the provider path
						// below uses the constructor's family_rid.
						values.put("family_rid", obj.getLong("familyId"));
						values.put("brand", obj.getString("brand"));
						values.put("model", obj.getString("model"));
						values.put("image_url", obj.getString("imageUrl"));
						values.put("is_free", obj.getBoolean("isFree"));
						values.put("is_dont_buy", obj.getBoolean("isDontBuy"));
						String min_price = "";
						String max_price = "";
						String price_range = "";
						// An empty minPrice means no price at all: the three price columns are
						// stored as empty strings and maxPrice is not read.
						if (obj.getString("minPrice").equals("")) {
							values.put("price_range", price_range);
							values.put("min_price", min_price);
							values.put("max_price", max_price);
						} else {
							String currency_sign = context.getResources().getString(R.string.currency_sign);
							min_price = obj.getString("minPrice");
							if (!min_price.equals(""))
								min_price = min_price.replaceAll("[^\\d*,?\\d*]", "")+" "+currency_sign;
							values.put("min_price", min_price);
							max_price = obj.getString("maxPrice");
							if (!max_price.equals(""))
								max_price = max_price.replaceAll("[^\\d*,?\\d*]", "")+" "+currency_sign;
							values.put("max_price", max_price);
							// Example: 12,50 and 19,90 give "12,50 <sign> - 19,90 <sign>"; an
							// empty maxPrice leaves the range ending in " - ".
							price_range = min_price+" - "+max_price;
							values.put("price_range", price_range);
						}
						values.put("quality_percentage", obj.getInt("qualityPercentage"));
						values.put("is_best_buy", obj.getBoolean("isBestBuy"));
						values.put("is_cheap_buy", obj.getBoolean("isCheapBuy"));
						values.put("is_best_of_test", obj.getBoolean("isBestOfTest"));
						JSONArray prices_arr = obj.getJSONArray("pricesGroup");
						JSONArray characteristics_arr= obj.getJSONArray("characteristicsGroup");
						JSONArray analysis_arr= obj.getJSONArray("analysisGroup");
						Log.i(CATTAG, ">>>> analysis="+analysis_arr.toString());
						JSONObject expert_opinion = obj.getJSONObject("expertOpinion");

						// The three groups are stored as raw JSON text and the expert opinion as
						// its html field, so readers must parse them back.
						values.put("prices", prices_arr.toString());
						values.put("characteristics", characteristics_arr.toString());
						values.put("analysis", analysis_arr.toString());
						values.put("expert_opinion", expert_opinion.getString("html"));
						// Status is set before the provider write and the image download, so it
						// stays SUCCESS even if those later steps throw.
						status = "SUCCESS";

						String uri = CPROVIDER_BASE_URI + "/families/"+family_rid+"/products";

						Cursor c = 
								context.getContentResolver().query(Uri.parse(uri+"/"+obj.getLong("id")), 
										null, 
										null, 
										null, 
										null);

						// A row already at products/<id> is updated; otherwise a new one is
						// inserted under the family's products URI.
						if (c.moveToFirst())
							context.getContentResolver()
							.update(Uri.parse(uri+"/"+obj.getLong("id")), 
									values, 
									null, 
									null);
						else
							context.getContentResolver().insert(Uri.parse(uri), values);

						Log.i(CATTAG, "product="+obj.toString());

						// Check if image to be downloaded

						String image_url = obj.getString("imageUrl");

						// The image is fetched only when ImageManager finds no file for this URL,
						// so repeated loads reuse it.
						if (!ImageManager.fileExists(context, image_url)) {
							ImageManager.download(context, image_url);
						}

						c.close();

						// Notifies the family's product list URI rather than the single product
						// URI.
						context.getContentResolver().notifyChange(Uri.parse(uri), null);


					} catch(JSONException je) {

						Log.i(CATTAG, "--[run]-- [EXCEPTION] >> "+je.toString());

					}

				} else {

					Log.i(CATTAG, "status="+response.getStatusLine());

					try {

						JSONObject obj = new JSONObject(payload);

						// The error body's message field is optional, and other keys are ignored.
						if (obj.has("message")) {
							message = obj.getString("message");
						}

					} catch (JSONException je) {
						Log.i(CATTAG, "--[run]-- [JSONException] >> "+je.toString());
					}

				}

			} catch (Exception e) {

				Log.i(CATTAG, "--[run]-- [EXCEPTION] >> "+e.toString());

			}
			// Connections are released on every path before the handler hears back.
			httpclient.getConnectionManager().shutdown();

			if (handler!=null) {

				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("status", status);
				bundle.putString("message", message);
				bundle.putString("details", "");
				msg.setData(bundle);

				handler.sendMessage(msg);

			}

		}

	}

}
