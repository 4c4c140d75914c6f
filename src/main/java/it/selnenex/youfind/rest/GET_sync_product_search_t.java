/*
 * Searches the product catalogue for a text on the calling thread and returns the matching
 * products as a JSONArray, or null. execute() appends the URL-encoded text to the search endpoint
 * under the ws_url resource and sends a GET with a Bearer token that accepts JSON. The body is
 * kept only when JSONUtility reports an array. Object bodies, JSON errors, a null response and any
 * exception all yield null and are only logged. Unlike GET_product_search_t, it writes nothing to
 * the local database and posts to no handler.
 */
package it.selnenex.youfind.rest;

import android.content.Context;
import android.util.Log;

import it.selnenex.youfind.R;
import it.selnenex.youfind.utils.JSONUtility;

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

public class GET_sync_product_search_t {

    private static String CATTAG            = "GET_sync_product_search_t";
    private static String END_POINT         = "/api/Product/Search";

    private Context context;

    private String url;
    private String token;
    private String text;

    public GET_sync_product_search_t(Context context, String token, String text) {
        this.context    = context;
        this.token      = token;
        this.text       = text;
    }

    @Override
    public String toString() {
        return ("context=" + context.toString() + ", token=" + token + ", text=" + text);
    }

    public JSONArray execute() {

        // Default result; only the array branch replaces it.
        JSONArray payload = null;

        String base_url = context.getResources().getString(R.string.ws_url);
        // Example: "tv 4k" gives <ws_url>/api/Product/Search?text=tv+4k.
        url = base_url + END_POINT + "?text=";
        try {
            url += URLEncoder.encode(text, "UTF-8");
        } catch(UnsupportedEncodingException e) {
            Log.i(CATTAG, "--[run]-- [EXCEPTION] >> " + e.toString());
        }

        HttpClient httpclient 	= new DefaultHttpClient();
        HttpGet    httpget 		= new HttpGet(url);
        // Set the GET request content type
        httpget.addHeader("Accept", "application/json");
        // Set the GET request authorization header...
        httpget.addHeader("Authorization", "Bearer " + token);

        try {

            HttpResponse response = httpclient.execute(httpget);
            if(response != null) {

                // Get the response data
                HttpEntity rentity      = response.getEntity();
                String payload_as_str   = EntityUtils.toString(rentity);

                try {

                    switch (JSONUtility.getType(payload_as_str)) {

                        case JSONUtility.ARRAY: {

                            payload = new JSONArray(payload_as_str);
                            Log.i(CATTAG, "[PAYLOAD] >> " + payload.toString());
                        } break;

                        case JSONUtility.OBJECT: {

                            // The object is parsed and dropped, so the caller gets null here as on
                            // any failure.
                            JSONObject jresponse = new JSONObject(payload_as_str);
                        } break;
                    }
                } catch(JSONException je) {

                    Log.i(CATTAG, "--[run]-- [EXCEPTION] >> " + je.toString());
                }
            } else {

                Log.i(CATTAG, "--[run]-- Response was null");
            }

        } catch(Exception e) {

            Log.i(CATTAG, "--[run]-- [EXCEPTION] >> " + e.toString());
        }
        // Connections are released on every path, including after a caught exception.
        httpclient.getConnectionManager().shutdown();

        return payload;
    }
}
