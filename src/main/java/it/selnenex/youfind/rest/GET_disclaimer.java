/*
 * Fetches the disclaimer HTML from the web service using a bearer token, stores it as user_terms
 * through the app's content provider, and reports the result to the caller's Handler. run checks
 * connectivity first and builds the URL from the ws_url resource plus the endpoint. It then sends
 * a JSON GET and reads the html field. Finally it updates the provider, notifies its observers,
 * and sends a Message whose bundle holds status, html and details.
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

public class GET_disclaimer extends AsyncRequest {

	private static String CATTAG = "GET_disclaimer";
	private static String END_POINT = "/api/Content/Disclaimer";
	private static String CPROVIDER_BASE_URI = "content://it.selnenex.youfind";

	private Context context;
	private Handler handler;
	/**
	 * Set inside run on each call, not in the constructor.
	 */
	private String url;
	/**
	 * Sent as given after "Bearer " in the Authorization header.
	 */
	private String token;

	public GET_disclaimer(Context context, Handler handler, String token) {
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
		if (!(NetworkManager.is_network_available(context)) && (handler != null)) {
			// With no connectivity, the caller gets status FAILED and details
			// NO_NETWORK_CONNECTION with no html key, and no request is made.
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

		String base_url = this.context.getResources().getString(R.string.ws_url);
		// Plain concatenation: the endpoint path is appended directly to whatever the ws_url
		// resource holds.
		this.url = base_url + END_POINT;
		
		// invoco il WS
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet(this.url);
				
		// aggiungo gli header
		httpget.addHeader("Accept", "application/json");
		httpget.addHeader("Authorization", "Bearer " + this.token);

		// inizializzo le variabili da inviare all'activity chiamante
		String status = "FAILED";
		// These defaults are what the Handler receives when any later step fails: FAILED and an
		// empty html string.
		String html = "";
		
		try {
		    HttpResponse response = httpclient.execute(httpget);
		    
		    // get the content returned
		    if (response != null) {
		    	
			    HttpEntity entity = response.getEntity();
			    // The whole body is read into one string, using the charset declared by the
			    // response or the library default when none is declared.
			    String payload = EntityUtils.toString(entity);
			    
			    Log.i(CATTAG, "status=" + response.getStatusLine());
			    Log.i(CATTAG, "payload=" + payload);
			    		    
			    // JSON parsing
			    try {
			    	JSONObject jo = new JSONObject(payload);
		    		html = jo.getString("html");
			    	// Set once "html" is read: a reply without it, such as an error body, stays FAILED.
			    	status = "SUCCESS";

					// memorizzo l'oggetto ottenuto in ingresso tramite ContentProvider
		    		ContentValues values = new ContentValues();
		    		// The provider row is written only after html was read, so a failed parse
		    		// leaves the stored terms untouched.
		    		values.put("user_terms", html);
		    		
		    		// aggiorno i termini d'uso e notifico il cambiamento
		    		String uri = CPROVIDER_BASE_URI + "/user_terms";
		    		Uri uri_data = Uri.parse(uri);
					// The update passes no selection, so the provider behind this URI decides
					// which rows get the new user_terms.
					this.context.getContentResolver().update(uri_data, values, null, null);
					// Observers registered on this URI are told to reload the terms.
					this.context.getContentResolver().notifyChange(uri_data, null);
			    } 
			    catch (JSONException je) {
			    	// Lands here when the body is not a JSON object or has no html string; status
			    	// stays FAILED.
			    	Log.i(CATTAG, "--[run]-- [EXCEPTION] >> " + je.toString());
			    }
		    }
		    else {
		    	Log.i(CATTAG, "--[run]-- Response was null");
		    }
		} 
		catch (Exception e) {
			// Request failures such as I/O errors are logged here, and the method still goes on to
			// the shutdown and the reply below.
			Log.i(CATTAG, "--[run]-- [EXCEPTION] >> " + e.toString());
		}
		// A new client is built on every run and shut down after every attempt, so its connections
		// are released.
		httpclient.getConnectionManager().shutdown();
		
		// pubblico all'interno dell'handler il contenuto trovato
		if (handler != null) {
			// Sent after every attempt that reached the server call, whether it succeeded or not;
			// details is empty because failure reasons are only logged.
			Message msg = new Message();     
	        Bundle data = new Bundle();
	        data.putString("status", status);
	        data.putString("html", html);
	        data.putString("details", "");
	        msg.setData(data);
	        handler.sendMessage(msg);
		}
	}
}
