/*
 * Downloads the list of product families using a bearer token, upserts each one into the families
 * table of the app's content provider, and reports back to the caller's Handler. run checks
 * connectivity, sends a JSON GET to ws_url plus /api/Family, and parses the body as a JSON array.
 * For each element it queries families/{id} to choose between update and insert. One change
 * notification follows the loop. Then the client is shut down, and a Message carrying status and
 * the array, serialized again as families, is sent.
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

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GET_family extends AsyncRequest {

	private static String CATTAG = "GET_family";
	private static String END_POINT = "/api/Family";
	private static String CPROVIDER_BASE_URI = "content://it.selnenex.youfind";

	private Context context;
	private Handler handler;
	private String url;
	private String token;

	public GET_family(Context context, Handler handler, String token) {
		this.context = context;
		this.handler = handler;
		this.token = token;
	}
	
	public String toString() {
		return "context=" + this.context.toString() + ", token=" + this.token;
	}

	@Override
	public void run() {
		
		// verifico l'esistenza di una connessione di rete
		if (!(NetworkManager.is_network_available(this.context)) && (handler != null)) {
			// Without a network, the Handler gets FAILED and NO_NETWORK_CONNECTION with no
			// families key, and no request is sent.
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
		httpget.addHeader("Authorization", "Bearer " + this.token);

		// inizializzo le variabili da inviare all'activity chiamante
		String status;
		// status gets a value on every path below before it is used; families stays "[]" unless
		// the body parses as an array.
		String families = "[]";
		
		try {
		    HttpResponse response = httpclient.execute(httpget);
		    
		    // get the content returned
		    if (response != null) {
		    	
			    HttpEntity entity = response.getEntity();
			    String payload = EntityUtils.toString(entity);
			    
			    // JSON parsing
			    try {
			    	// The body must be a top-level JSON array; an object or plain error text
			    	// throws JSONException and ends in FAILED.
			    	JSONArray ja_families = new JSONArray(payload);
			    	
			    	Log.i(CATTAG, "status=" + response.getStatusLine());
		    		status = "SUCCESS";
		    		// families is the parsed array serialized again, not the raw payload, so
		    		// spacing and key order may differ from what the server sent.
		    		families = ja_families.toString();
		    					    	
			    	String uri = CPROVIDER_BASE_URI + "/families";
			    	
					// memorizzo gli oggetti ottenuti in ingresso tramite ContentProvider
		    		ContentValues values = new ContentValues();
		    		
		    		// One ContentValues is reused for every family; the clear() at the top of each
		    		// pass keeps the previous family's columns out.
		    		for (int i=0; i<ja_families.length(); i++) {
			    		JSONObject jo_family = ja_families.getJSONObject(i);
			    		
			    		values.clear();
			    		// The server id becomes rid and is also the last path segment used for the
			    		// lookup below.
			    		values.put("rid", jo_family.getLong("id"));
			    		values.put("image_url", jo_family.getString("imageUrl"));
			    		values.put("products_count", jo_family.getInt("productsCount"));
			    		values.put("name", jo_family.getString("name"));

			    		// Example: id 12 queries families/12. If a row is found, that URI is
			    		// updated; if not, the values are inserted at families.
			    		Cursor c = this.context.getContentResolver().query(Uri.parse(uri + "/" +
			    																jo_family.getLong("id")), 
			    																null, 
			    																null, 
			    																null, 
			    																null);

			    		// aggiorno se esiste, altrimenti inserisco
			    		if (c.moveToFirst()) {
			    			this.context.getContentResolver().update(Uri.parse(uri + "/" +
			    															   jo_family.getLong("id")), 
			    															   values, 
			    															   null, 
			    															   null);
			    		}
			    		else {
			    			this.context.getContentResolver().insert(Uri.parse(uri), values);
			    		}
			    		
			    		// Closed on each pass so one cursor per family is not left open.
			    		c.close();
			    	}
		    		
					// A single notification is sent after all rows are written, not one per row.
					this.context.getContentResolver().notifyChange(Uri.parse(CPROVIDER_BASE_URI + "/families"), null);
			    } 
			    catch (JSONException je) {
			    	// A missing key or wrong type partway through also lands here: families
			    	// already written stay in place and families already holds the full array, but
			    	// status becomes FAILED.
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
			// Failures outside JSON parsing, such as I/O errors or a provider call that throws,
			// are logged and turned into FAILED here.
			status = "FAILED";
			Log.i(CATTAG, "--[run]-- [EXCEPTION] >> " + e.toString());
		}
		httpclient.getConnectionManager().shutdown();
		
		// pubblico all'interno dell'handler il contenuto trovato
		if (handler != null) {
			// The message carries status and families only, with no details key.
			Message msg = new Message();     
	        Bundle data = new Bundle();
	        data.putString("status", status);
	        data.putString("families", families);
	        msg.setData(data);
	        handler.sendMessage(msg);
		}
	}
}
