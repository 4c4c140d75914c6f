/*
 * Searches the remote product catalogue for a text, caches each returned product in the local
 * content provider and reports the outcome to a Handler. run() checks connectivity and then sends
 * an authorised GET. For an array response it inserts or updates one row per product under that
 * product's family URI, records the search text in the row, fetches a missing image and notifies
 * observers of the products URI. When a handler is given, it receives a Bundle with status,
 * message, details and, after a request, the products JSON. Status is SUCCESS only when the
 * response is an array and every product is stored without an exception.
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
import it.selnenex.youfind.provider.CompareProvider;
import it.selnenex.youfind.utils.ImageManager;
import it.selnenex.youfind.utils.JSONUtility;
import it.selnenex.youfind.utils.NetworkManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GET_product_search_t extends AsyncRequest {

    private static String CATTAG            = "GET_product_search_t";
    private static String END_POINT         = "/api/Product/Search";
    /**
     * Provider authority; a product row is addressed as this base +
     * "/families/<familyId>/products/<id>".
     */
    private static String CPROVIDER_BASE_URI= "content://it.selnenex.youfind";

    private Context context;
    private Handler handler;

    private String url;
    private String token;
    private String text;

    /**
     * Only stores its arguments; nothing runs until run(). The token is sent as a Bearer header,
     * and text is both the query parameter and the search entry recorded on each stored product.
     */
    public GET_product_search_t(Context context, Handler handler, String token, String text) {
        this.context    = context;
        this.handler    = handler;
        this.token      = token;
        this.text       = text;
    }

    @Override
    public String toString() {
        return ("context=" + context.toString() + ", token=" + token + ", text=" + text);
    }

    @Override
    public void run() {

        // Defaults the handler receives unless a later step changes them; products stays "[]"
        // whenever the response is not an array.
        String status = "FAILED";
        String message = "";
        String products = "[]";

        // Check for network connection
        if(false == NetworkManager.is_network_available(context) && null != handler) {
            // [ERROR] No network connection...
            Message msg = new Message();
            // The offline reply sets details to NO_NETWORK_CONNECTION and has no products key, so
            // receivers must tolerate a missing products entry.
            Bundle data = new Bundle();
            data.putString("message", "");
            data.putString("status", "FAILED");
            data.putString("details", "NO_NETWORK_CONNECTION");
            msg.setData(data);
            handler.sendMessage(msg);
            Log.i(CATTAG, "NO_NETWORK_CONNECTION");
        } else {
            // [OK] Network connection ok...
            Log.i(CATTAG, "NETWORK_CONNECTION_OK");
            // This branch also runs when no handler was given, because the offline branch requires
            // one; the request then goes ahead without a connectivity guard.
            String base_url = context.getResources().getString(R.string.ws_url);
            url = base_url + END_POINT + "?text=";
            try {
                // Example: text "tv 4k" becomes "tv+4k", giving
                // <ws_url>/api/Product/Search?text=tv+4k. If UTF-8 were rejected, the URL would
                // end at "?text=".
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
                // Any I/O or runtime error, in the request or in the storing loop below, reaches
                // the outer catch and leaves status FAILED.
                HttpResponse response = httpclient.execute(httpget);
                if(response != null) {
                    // Milliseconds spent in provider lookups, summed over all products of this
                    // response.
                    int query_time = 0;
                    // Get the response data
                    String payload = EntityUtils.toString(response.getEntity());
                    try {
                        // JSONUtility.getType picks the branch. A type other than ARRAY or OBJECT
                        // matches no case, so status stays FAILED and products stays "[]".
                        switch (JSONUtility.getType(payload)) {
                            case JSONUtility.ARRAY: {

                                JSONArray jresponse = new JSONArray(payload);

                                // Set status to done...
                                status = "SUCCESS";
                                // products is captured before anything is stored, so a
                                // JSONException on a later product sends FAILED together with the
                                // full array.
                                products = jresponse.toString();

                                // Insert into db accordingly...
                                ContentValues values = new ContentValues();
                                String batch_uri = "";

                                for(int i=0;i<jresponse.length();i++) {

                                    JSONObject jo = jresponse.getJSONObject(i);
                                    // Insert/Update each element in the array into
                                    // local database...
                                    values.clear();
                                    // getLong, getString and getBoolean throw JSONException when a
                                    // key is missing, which ends the loop for all remaining
                                    // products.
                                    values.put("rid",           jo.getLong("id"));
                                    values.put("family_rid",    jo.getLong("familyId"));
                                    values.put("brand",         jo.getString("brand"));
                                    values.put("model",         jo.getString("model"));
                                    values.put("image_url",     jo.getString("imageUrl"));
                                    values.put("is_free",       jo.getBoolean("isFree"));
                                    values.put("is_dont_buy",   jo.getBoolean("isDontBuy"));

                                    // An empty minPrice blanks all three price columns, even when
                                    // maxPrice has a value.
                                    if(jo.getString("minPrice").equals("")) {
                                        values.put("price_range", "");
                                        values.put("min_price", "");
                                        values.put("max_price", "");
                                    } else {
                                        String currency_sign    = context.getResources().getString(R.string.currency_sign);

                                        String min_price        = jo.getString("minPrice");
                                        // The character class keeps only digits, commas and the
                                        // literal '*' and '?' characters, so "1.299,00 EUR"
                                        // becomes "1299,00" before a space and the currency sign
                                        // are appended.
                                        if(false == min_price.equals(""))
                                            min_price           = min_price.replaceAll("[^\\d*,?\\d*]", "") + " " + currency_sign; // Clean

                                        values.put("min_price", min_price);
                                        String max_price        = jo.getString("maxPrice");
                                        if(false == max_price.equals(""))
                                            max_price           = max_price.replaceAll("[^\\d*,?\\d*]", "") + " " + currency_sign; // Clean

                                        values.put("max_price", max_price);

                                        // With an empty maxPrice the range is one-sided; for
                                        // example, min "12,50" gives "12,50 <sign> - ".
                                        String price_range      = min_price + " - " + max_price;
                                        values.put("price_range", price_range);
                                    }
                                    values.put("quality_percentage", jo.getInt("qualityPercentage"));
                                    values.put("is_best_buy",       jo.getBoolean("isBestBuy"));
                                    values.put("is_cheap_buy",      jo.getBoolean("isCheapBuy"));
                                    values.put("is_best_of_test",   jo.getBoolean("isBestOfTest"));

                                    batch_uri = CPROVIDER_BASE_URI + "/families/" + jo.getLong("familyId") + "/products";

                                    JSONArray json_search_text_entries = new JSONArray();
                                    long query_t1 = System.currentTimeMillis();
                                    Log.i(CATTAG, "[PROF] 1. timestamp=" + query_t1);
                                    // Looks up any existing row for this product id, which decides
                                    // between update and insert.
                                    Cursor c = context.getContentResolver().query(Uri.parse(batch_uri + "/" + jo.getLong("id")), null, null, null, null);
                                    long query_t2 = System.currentTimeMillis();
                                    Log.i(CATTAG, "[PROF] 2. timestamp=" + query_t2);
                                    query_time += (query_t2 - query_t1);
                                    // For an existing row, the stored JSON array of search texts
                                    // is parsed, and the text is appended only when its quoted
                                    // form is not already a substring. For example, stored ["tv"]
                                    // with text "tv" stays unchanged, while text "radio" gives
                                    // ["tv","radio"].
                                    if(c.moveToFirst()) {
                                        json_search_text_entries    = new JSONArray(c.getString(CompareProvider.PRODUCTS_COL_JSON_SEARCH_TEXT_ENTRIES));
                                        // Only update if not present...
                                        if(false == c.getString(CompareProvider.PRODUCTS_COL_JSON_SEARCH_TEXT_ENTRIES).contains("\"" + text + "\"")) {
                                            json_search_text_entries.put(text);
                                            values.put("json_search_text_entries", json_search_text_entries.toString());
                                        }
                                        // The update rewrites every fetched field, so prices and
                                        // flags are refreshed on each search.
                                        context.getContentResolver().update(Uri.parse(batch_uri + "/" + jo.getLong("id")), values, null, null);
                                    } else {
                                        // A new row starts its search-text list with only this
                                        // text.
                                        json_search_text_entries.put(text);
                                        values.put("json_search_text_entries", json_search_text_entries.toString());
                                        context.getContentResolver().insert(Uri.parse(batch_uri), values);
                                    }


                                    Log.i(CATTAG, "product=" + jo.toString());

                                    // Check if image has already been downloaded
                                    String imageUrl = jo.getString("imageUrl");
                                    // Only products whose image file is not yet stored trigger a
                                    // download.
                                    if(false == ImageManager.fileExists(context, imageUrl)) {
                                        ImageManager.download(context, imageUrl);
                                    }

                                    c.close();

                                    batch_uri = CPROVIDER_BASE_URI + "/products";
                                    // Observers of the products URI are notified after each
                                    // product and once more after the loop.
                                    context.getContentResolver().notifyChange(Uri.parse(batch_uri), null);

                                    // Logged on each iteration, so the last line shows the total
                                    // for all products.
                                    Log.i(CATTAG, "[PROF] total query time = " + query_time);
                                }
                                context.getContentResolver().notifyChange(Uri.parse(CPROVIDER_BASE_URI + "/products"), null);
                            }
                            break;

                            case JSONUtility.OBJECT: {
                                // An object body carries the server's text in "message" while
                                // status stays FAILED. A missing "message" key makes getString
                                // throw, and the catch below handles it.
                                JSONObject jresponse = new JSONObject(payload);
                                message = jresponse.getString("message");
                            }
                            break;
                        }
                    } catch(JSONException je) {
                        Log.i(CATTAG, "--[run]-- [EXCEPTION] >> " + je.toString());
                        status = "FAILED";
                    }
                } else {
                    Log.i(CATTAG, "--[run]-- Response was null");
                    status = "FAILED";
                }
            } catch(Exception e) {
                Log.i(CATTAG, "--[run]-- [EXCEPTION] >> " + e.toString());
                status = "FAILED";
            }
            // Runs after success and after every caught failure, releasing the client's
            // connections before the reply.
            httpclient.getConnectionManager().shutdown();
            // Without a handler the results are dropped, but the database writes have already
            // happened.
            if(null != handler) {
                // Send back the results
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("status", status);
                data.putString("message", message);
                data.putString("details", "");
                data.putString("products", products);

                msg.setData(data);
                handler.sendMessage(msg);
            }
        }
    }
}
