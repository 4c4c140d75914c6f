/*
 * Fetches every product family together with its filters and score borders in one GET with no
 * Authorization header, mirrors them into the app's content provider, and reports to the caller's
 * Handler. For each family, run upserts the family row and downloads its image when none is
 * stored. It seeds five fixed Recommendations filter values under filter id 0, inserted only when
 * missing. It upserts each server filter value, keyed by the Base64 of its id, and replaces the
 * family's score borders. Then one change notification is sent, the client is shut down, and a
 * Message with status and the array, serialized again, goes to the Handler.
 */
package it.selnenex.youfind.rest;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import it.selnenex.youfind.R;
import it.selnenex.youfind.utils.ImageManager;
import it.selnenex.youfind.utils.NetworkManager;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GET_family_eager_loaded extends AsyncRequest {

	private static String CATTAG = "GET_family_eager_loaded";
	private static String END_POINT = "/api/Family/EagerLoaded";
	private static String CPROVIDER_BASE_URI = "content://it.selnenex.youfind";

	private Context context;
	private Handler handler;
	/**
	 * Built inside run from the ws_url resource plus END_POINT.
	 */
	private String url;

	/**
	 * Unlike the other requests here, no token is taken, and run adds no Authorization header.
	 */
	public GET_family_eager_loaded(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}
	
	public String toString() {
		return "context=" + this.context.toString();
	}

	@Override
	public void run() {
		
		// verifico l'esistenza di una connessione di rete
		if (!(NetworkManager.is_network_available(this.context)) && (handler != null)) {
			// Without a network, the Handler gets FAILED and NO_NETWORK_CONNECTION with no
			// families key, and nothing is fetched or written.
			Message msg = new Message();     
	        Bundle data = new Bundle();
	        data.putString("status", "FAILED");
	        data.putString("details", "NO_NETWORK_CONNECTION");
	        msg.setData(data);
	        handler.sendMessage(msg);
			
	        Log.i(CATTAG, "NO_NETWORK_CONNECTION");
	        return;
		}
		else {
			Log.i(CATTAG, "NETWORK_CONNECTION_OK");
		}

		// preparo l'uri e la compongo sulla base di quello presente all'interno delle resources
		String base_url = this.context.getResources().getString(R.string.ws_url);
		this.url = base_url + END_POINT;
		
		// invoco il WS
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(this.url);
				
		// aggiungo gli header
		httpget.addHeader("Accept", "application/json");

		// inizializzo le variabili da inviare all'activity chiamante
		String status;
		// Stays "[]" unless the body parses as a JSON array.
		String families = "[]";
		
		try {
		    HttpResponse response = httpclient.execute(httpget);
		    
		    // get the content returned
		    if (response != null) {
		    	
			    HttpEntity entity = response.getEntity();
			    // UTF-8 is only the fallback: a charset declared by the response takes precedence.
			    String payload = EntityUtils.toString(entity, "UTF-8");
			    Log.i(CATTAG, "payload=" + payload);
			    
			    // getContentEncoding reflects the Content-Encoding header and is null when the
			    // server sends none; it is only logged.
			    if (entity.getContentEncoding() == null)
			    	Log.i(CATTAG, "encoding=null");
			    else
			    	Log.i(CATTAG, "encoding=" + entity.getContentEncoding().toString());
			    
			    // JSON parsing
			    try {
			    	Log.i(CATTAG, "status=" + response.getStatusLine());
		    		// SUCCESS is set before parsing, and any JSONException below turns it back
		    		// into FAILED.
		    		status = "SUCCESS";
			    	
			    	// categorie
					ContentValues values = new ContentValues();
		    		JSONArray arr_families = new JSONArray(payload);
		    		families = arr_families.toString();
			    	for (int i=0; i<arr_families.length(); i++) {
			    		
			    		// family
			    		JSONObject family = arr_families.getJSONObject(i);
			    		
			    		values.clear();
			    		values.put("rid", family.getLong("id"));
			    		values.put("image_url", family.getString("imageUrl"));
			    		String image_url = family.getString("imageUrl");
			    		// The image is downloaded only when ImageManager.fileExists reports false,
			    		// so an image already stored is not fetched again on later runs.
			    		if (!(ImageManager.fileExists(this.context, image_url))) {
			    			ImageManager.download(this.context, image_url);			    			
			    		}
			    		values.put("products_count", family.getInt("productsCount"));
			    		values.put("name", family.getString("name"));

			    		String uri = CPROVIDER_BASE_URI + "/families";
			    		// Example: family id 7 queries families/7. If a row is found, that URI is
			    		// updated; if not, the values are inserted into families.
			    		Cursor c_family = this.context.getContentResolver().query(Uri.parse(uri + "/" +
			    																		   family.getLong("id")), 
			    																		   null, 
			    																		   null, 
			    																		   null, 
			    																		   null);

			    		if (c_family.moveToFirst()) {
			    			this.context.getContentResolver().update(Uri.parse(uri + "/" +
			    															   	   family.getLong("id")), 
			    															   	   values, 
			    															   	   null, 
			    															   	   null);
			    			Log.i(CATTAG, "UPDATING FAMILY >>>> family.name=" + family.getString("name"));
			    		}
			    		else {
			    			this.context.getContentResolver().insert(Uri.parse(uri), values);
			    			Log.i(CATTAG, "CREATING FAMILY >>>> family.name=" + family.getString("name"));
			    		}
			    		
			    		c_family.close();

			    		// filter value per "recommendations" (filtro con id 0)
						String field_rid = "recommendations~indifferent";
						// The five fixed Recommendations values share filter_rid 0 and use rids of
						// the form recommendations~<kind>. This indifferent one is the only one
						// that starts selected and has is_indifferent true, and it has no
						// image_drawable.
						values.clear();
						values.put("rid", field_rid);
						values.put("filter_rid", 0);
						values.put("family_rid", family.getLong("id"));
						values.put("is_indifferent", true);
						values.put("selected", true);
						values.put("products_count", 0);
			    		values.put("name", "Indifferent");
			    		values.put("filter_name", "Recommendations");
			    		
			    		byte[] id_raw = null; 
			    		try {
							// The rid is turned into UTF-8 bytes and then URL-safe Base64, which
							// uses '-' and '_' instead of '+' and '/', so it can be used in a URI
							// path segment.
							id_raw = field_rid.getBytes("UTF-8");
						} catch (UnsupportedEncodingException e) {
							Log.i(CATTAG, e.toString());
						}
						
			    		// The same Base64 string is both the lookup path segment and the stored
			    		// rid_base64, so later runs find the same row again.
			    		String id_base64 = Base64.encodeToString(id_raw, Base64.URL_SAFE);
			    		values.put("rid_base64", id_base64);
			    		
			    		uri = CPROVIDER_BASE_URI + "/families/" + family.getLong("id") + "/filters/0/filter_values";
			    		Cursor c_filter_value = this.context.getContentResolver().query(Uri.parse(uri + "/" +
			    																				  id_base64), 
			    																				  null, 
			    																				  null, 
			    																				  null, 
			    																				  null);

			    		// inserisco i nuovi filtri solo se non esistono
			    		if (!(c_filter_value.moveToFirst())) {
			    			// Insert-only: an existing row, including any selection the user
			    			// changed, is left as it is.
			    			this.context.getContentResolver().insert(Uri.parse(uri), values);
			    		}
			    		c_filter_value.close();
						
			    		// filter value per "recommendations"
						field_rid = "recommendations~any";
						// Same steps as the indifferent value, but not selected and with an
						// image_drawable name; the clear() keeps that name from leaking into the
						// next value.
						values.clear();
						values.put("rid", field_rid);
						values.put("filter_rid", 0);
						values.put("family_rid", family.getLong("id"));
						values.put("is_indifferent", false);
						values.put("selected", false);
						values.put("products_count", 0);
			    		values.put("name", "Recommended Products");
			    		values.put("filter_name", "Recommendations");
			    		values.put("image_drawable", "all_badges");
			    		
			    		id_raw = null; 
			    		try {
							id_raw = field_rid.getBytes("UTF-8");
						} catch (UnsupportedEncodingException e) {
							Log.i(CATTAG, e.toString());
						}
						
			    		id_base64 = Base64.encodeToString(id_raw, Base64.URL_SAFE);
			    		values.put("rid_base64", id_base64);
			    		
			    		uri = CPROVIDER_BASE_URI + "/families/" + family.getLong("id") + "/filters/0/filter_values";
			    		c_filter_value = this.context.getContentResolver().query(Uri.parse(uri + "/" +
			    																				  id_base64), 
			    																				  null, 
			    																				  null, 
			    																				  null, 
			    																				  null);

			    		// inserisco i nuovi filtri solo se non esistono
			    		if (!(c_filter_value.moveToFirst())) {
			    			this.context.getContentResolver().insert(Uri.parse(uri), values);
			    		}
			    		c_filter_value.close();
			    		
			    		field_rid = "recommendations~best-of-test";
						// The best-of-test value, built, keyed and inserted only if missing, just
						// like the value above.
						values.clear();
						values.put("rid", field_rid);
						values.put("filter_rid", 0);
						values.put("family_rid", family.getLong("id"));
						values.put("is_indifferent", false);
						values.put("selected", false);
						values.put("products_count", 0);
			    		values.put("name", "Best of Tests");
			    		values.put("filter_name", "Recommendations");
			    		values.put("image_drawable", "best_of_test");
			    		
			    		id_raw = null; 
			    		try {
							id_raw = field_rid.getBytes("UTF-8");
						} catch (UnsupportedEncodingException e) {
							Log.i(CATTAG, e.toString());
						}
						
			    		id_base64 = Base64.encodeToString(id_raw, Base64.URL_SAFE);
			    		values.put("rid_base64", id_base64);
			    		
			    		uri = CPROVIDER_BASE_URI + "/families/" + family.getLong("id") + "/filters/0/filter_values";
			    		c_filter_value = this.context.getContentResolver().query(Uri.parse(uri + "/" +
			    																				  id_base64), 
			    																				  null, 
			    																				  null, 
			    																				  null, 
			    																				  null);

			    		// inserisco i nuovi filtri solo se non esistono
			    		if (!(c_filter_value.moveToFirst())) {
			    			this.context.getContentResolver().insert(Uri.parse(uri), values);
			    		}
			    		c_filter_value.close();
			    		
			    		field_rid = "recommendations~best-buy";
						// The best-buy value follows the same insert-only pattern.
						values.clear();
						values.put("rid", field_rid);
						values.put("filter_rid", 0);
						values.put("family_rid", family.getLong("id"));
						values.put("is_indifferent", false);
						values.put("selected", false);
						values.put("products_count", 0);
			    		values.put("name", "Best Buy");
			    		values.put("filter_name", "Recommendations");
			    		values.put("image_drawable", "best_buy");
			    		
			    		id_raw = null; 
			    		try {
							id_raw = field_rid.getBytes("UTF-8");
						} catch (UnsupportedEncodingException e) {
							Log.i(CATTAG, e.toString());
						}
						
			    		id_base64 = Base64.encodeToString(id_raw, Base64.URL_SAFE);
			    		values.put("rid_base64", id_base64);
			    		
			    		uri = CPROVIDER_BASE_URI + "/families/" + family.getLong("id") + "/filters/0/filter_values";
			    		c_filter_value = this.context.getContentResolver().query(Uri.parse(uri + "/" +
			    																				  id_base64),
			    																				  null, 
			    																				  null, 
			    																				  null, 
			    																				  null);

			    		// inserisco i nuovi filtri solo se non esistono
			    		if (!(c_filter_value.moveToFirst())) {
			    			this.context.getContentResolver().insert(Uri.parse(uri), values);
			    		}
			    		c_filter_value.close();
			    		
			    		field_rid = "recommendations~cheap-buy";
						// The cheap-buy value is the last fixed one; after it, every family has
						// all five Recommendations values under filter 0.
						values.clear();
						values.put("rid", field_rid);
						values.put("filter_rid", 0);
						values.put("family_rid", family.getLong("id"));
						values.put("is_indifferent", false);
						values.put("selected", false);
						values.put("products_count", 0);
			    		values.put("name", "Cheap Buy");
			    		values.put("filter_name", "Recommendations");
			    		values.put("image_drawable", "best_price");
			    		
			    		id_raw = null; 
			    		try {
							id_raw = field_rid.getBytes("UTF-8");
						} catch (UnsupportedEncodingException e) {
							Log.i(CATTAG, e.toString());
						}
						
			    		id_base64 = Base64.encodeToString(id_raw, Base64.URL_SAFE);
			    		values.put("rid_base64", id_base64);
			    		
			    		uri = CPROVIDER_BASE_URI + "/families/" + family.getLong("id") + "/filters/0/filter_values";
			    		c_filter_value = this.context.getContentResolver().query(Uri.parse(uri + "/" +
			    																				  id_base64), 
			    																				  null, 
			    																				  null, 
			    																				  null, 
			    																				  null);

			    		// inserisco i nuovi filtri solo se non esistono
			    		if (!(c_filter_value.moveToFirst())) {
			    			this.context.getContentResolver().insert(Uri.parse(uri), values);
			    		}
			    		c_filter_value.close();
			    		
			    		// scorro i filtri della famiglia di prodotti
			    		JSONArray arr_filters = family.getJSONArray("filters");
			    		// Each filterValue of each server filter becomes a row under
			    		// families/{family}/filters/{filter}/filter_values.
			    		for (int j=0; j<arr_filters.length(); j++) {
			    			
			    			// filter
				    		JSONObject filter = arr_filters.getJSONObject(j);
				    		
				    		// filter value
				    		JSONArray arr_filter_values = filter.getJSONArray("filterValues");
				    		for (int k=0; k<arr_filter_values.length(); k++) {
				    			JSONObject filter_value = arr_filter_values.getJSONObject(k);
				    			
				    			values.clear();
					    		// rid keeps the filter value's string id, while filter_rid and
					    		// family_rid link the row to its filter and family.
					    		values.put("rid", filter_value.getString("id"));
					    		values.put("filter_rid", filter.getLong("id"));
					    		values.put("family_rid", family.getLong("id"));
					    		values.put("is_indifferent", filter_value.getBoolean("isIndifferent"));
					    		values.put("products_count", family.getInt("productsCount"));
					    		values.put("name", filter_value.getString("name"));
					    		values.put("filter_name", filter.getString("name"));

					    		uri = CPROVIDER_BASE_URI + "/families/" + family.getLong("id") + "/filters/" + filter.getLong("id") + "/filter_values";
					    		
					    		// genero l'id base64 partendo dall'id del filter value
			    				byte[] filter_id_raw = null; 
			    	    		try {
			    					// The Base64 key is built from the filter value's id the same
			    					// way as for the fixed Recommendations values.
			    					filter_id_raw = filter_value.getString("id").getBytes("UTF-8");
			    				} catch (UnsupportedEncodingException e) {
			    					Log.i(CATTAG, e.toString());
			    				}
			    				
			    	    		String filter_id_base64 = Base64.encodeToString(filter_id_raw, Base64.URL_SAFE);
			    	    		
			    	    		values.put("rid_base64", filter_id_base64);
			    	    		
					    		// Example: for family 7, filter 3 and a value whose Base64 id is
					    		// B, the query URI is families/7/filters/3/filter_values/B.
					    		Cursor c_inner_filter_value = this.context.getContentResolver().query(Uri.parse(uri + "/" +
					    																				  			filter_id_base64), 
					    																				  			null, 
					    																				  			null, 
					    																				  			null, 
					    																				  			null);

					    		// aggiorno se esiste, altrimenti inserisco
					    		if (c_inner_filter_value.moveToFirst()) {
					    			// The update carries no selected key, so this write does not
					    			// change the stored selection.
					    			this.context.getContentResolver().update(Uri.parse(uri + "/" +
					    													   	   filter_id_base64),
					    													   	   values, 
					    													   	   null, 
					    													   	   null);
					    			
					    			Log.i(CATTAG, "UPDATING FILTER VALUE >>>> family.name=" + family.getString("name"));
					    		}
					    		else {
					    			if (filter_value.getBoolean("isIndifferent")) {
					    				// New rows start selected only when the server marks them
					    				// indifferent; other new rows get no selected value from
					    				// this code.
					    				values.put("selected", true);
					    			}

					    			this.context.getContentResolver().insert(Uri.parse(uri), values);
					    		}
					    		
					    		c_inner_filter_value.close();
				    		}
			    		}
			    		
			    		// score_boarder
			    		uri = CPROVIDER_BASE_URI + "/families/" + family.getLong("id") + "/score_boarders";
			    		
			    		// cancello gli score_boarders esistenti prima di reinserirli
			    		this.context.getContentResolver().delete(Uri.parse(uri), null, null);

			    		// scorro gli score_boarders della famiglia di prodotti
			    		JSONArray arr_score_boarders = family.getJSONArray("scoreBorders");
			    		// The delete just above runs first, so the stored borders end up matching
			    		// this response exactly. If parsing fails partway, the family keeps only
			    		// the borders inserted before the failure.
			    		for (int j=0; j<arr_score_boarders.length(); j++) {
			    			
			    			// score_boarder
				    		JSONObject score_boarder = arr_score_boarders.getJSONObject(j);
				    		values.clear();
				    		values.put("family_rid", family.getLong("id"));
				    		// color, minimum and maximum are read as ints, so a non-numeric value
				    		// throws JSONException and the result is FAILED.
				    		values.put("color", score_boarder.getInt("color"));
				    		values.put("minimum", score_boarder.getInt("minimum"));
				    		values.put("maximum", score_boarder.getInt("maximum"));
				    		values.put("label", score_boarder.getString("label"));
				    		values.put("show_label", score_boarder.getBoolean("showLabel"));
				    		
				    		this.context.getContentResolver().insert(Uri.parse(uri), values);
			    		}
			    	}
			    	
					// Observers of families/ are told once, after every family, filter value and
					// border has been written.
					this.context.getContentResolver().notifyChange(Uri.parse(CPROVIDER_BASE_URI + "/families/"), null);
			    } 
			    catch (JSONException je) {
			    	// A JSON failure partway through keeps the rows of earlier families and the
			    	// current family's partial writes; families already holds the whole array, but
			    	// status is FAILED.
			    	status = "FAILED";
			    	Log.i(CATTAG, "--[run]-- [EXCEPTION] >> " + je.toString());
			    }
		    }
		    else {
		    	status = "FAILED";
		    	Log.i(CATTAG, "--[run]-- Response was null");
		    }
		} 
		catch (Exception e) {
			// Failures such as I/O errors, or a provider call that throws, are logged and turned
			// into FAILED here.
			status = "FAILED";
			Log.i(CATTAG, "--[run]-- [EXCEPTION] >> " + e.toString());
		}
		// The client is shut down after every attempt, successful or not, so its connections are
		// released.
		httpclient.getConnectionManager().shutdown();
		
		// pubblico all'interno dell'handler il contenuto trovato
		if (handler != null) {
			// The message carries status and families only; failure details are only logged.
			Message msg = new Message();     
	        Bundle data = new Bundle();
	        data.putString("status", status);
	        data.putString("families", families);
	        msg.setData(data);
	        handler.sendMessage(msg);
		}
	}
}
