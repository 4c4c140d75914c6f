/*
 * Runs a free-text product search for one family and mirrors every returned product into the
 * content provider, recording which search texts have found each product. run URL-encodes text
 * into the query, sends an authorized GET and, for an array response, upserts each product under
 * the family's products URI, fetches missing images and notifies observers in batches. The result
 * goes to the handler as a Bundle of status, message, details and products, with details always
 * empty when the network check passes.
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

public class GET_product_search_ft extends AsyncRequest {
	
	private Context context;
	private Handler handler;
	private String token;
	private int family_rid;
	/**
	 * Sent encoded as the text parameter and also added to each stored product's list of search
	 * texts.
	 */
	private String text;
	private String url;
	private static String CATTAG = "GET_product_search_ft";
	private static String END_POINT = "/api/Product/Search";
	private static String CPROVIDER_BASE_URI = "content://it.selnenex.youfind";
	
	public GET_product_search_ft(
			Context context, 
			Handler handler, 
			String token, 
			int family_rid, 
			String text
		){
		this.context = context;
		this.handler = handler;
		this.token = token;
		this.family_rid = family_rid;
		this.text = text;
	}
	
	@Override
	public String toString(){
		String out = "";
		out += "context="+context.toString();
		out += ", token="+token;
		out += ", family_rid="+family_rid;
		out += ", text="+text;		
		return out;
	}

	@Override
	public void run(){
		// Check whether NETWORK_CONNECTION is available.
		if(
			NetworkManager.is_network_available(context) || 
			handler == null
		){
			Log.i(CATTAG, "NETWORK_CONNECTION_OK");
			
			String message = "";
			String status = "FAILED";
			String products = "[]";
			
			String s_tmp;
			
			// Set the url.
			String base_url = context.getResources().getString(R.string.ws_url);
			this.url = base_url+END_POINT+"?familyId="+family_rid+"&text=";
			try{
				// URLEncoder turns spaces into '+', so 'red shoes' is sent as text=red+shoes; if
				// encoding fails the URL ends with an empty text parameter.
				this.url += URLEncoder.encode(text, "UTF-8");
			}catch(UnsupportedEncodingException e){
				Log.i(CATTAG, "--[run]-- [EXCEPTION] >> "+e.toString());
			}
			
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(this.url);
			
			// Add headers.
			httpget.addHeader("Accept", "application/json");
			httpget.addHeader("Authorization", "Bearer "+token);
			
			try{
				// Execute the query.
				HttpResponse response;
				response = httpclient.execute(httpget);

				if(response != null){
					String payload = EntityUtils.toString(response.getEntity());
										
					try{
						// An object response only supplies message and leaves status FAILED; an
						// array is SUCCESS.
						switch(JSONUtility.getType(payload)){
						
						case JSONUtility.OBJECT:
							JSONObject obj = new JSONObject(payload);
							message = obj.getString("message");
							break;
							
						case JSONUtility.ARRAY:
							
							// Read from JSON.
							JSONArray arr = new JSONArray(payload);
							// Set before storing, so a JSONException mid-loop sets FAILED while
							// products keeps the whole array.
							status = "SUCCESS";
							products = arr.toString();
														
							// Set table's URI.
							String tbl_uri = 
								CPROVIDER_BASE_URI+
								"/families/"+family_rid+
								"/products";
							
							ContentValues cv = new ContentValues();
							Cursor cursor = null;
							JSONObject product = null;
							JSONArray json_search_text_entries = null;
							s_tmp = "";
							// Counts products stored since the last change notification.
							int batch_size = 0;
							
							// Insert/update data on DB.
							for(int i = 0; i < arr.length(); i++){
								
								batch_size++;
								product = arr.getJSONObject(i);
								
								cv.clear();
								cv.put("rid", 						product.getLong("id")				);
								cv.put("family_rid", 				product.getLong("familyId")			);							
								cv.put("brand", 					product.getString("brand")			);							
								cv.put("model", 					product.getString("model")			);							
								
								Log.i(CATTAG, "brand="+product.getString("brand") + ", model="+product.getString("model"));
								
								cv.put("image_url", 				product.getString("imageUrl")		);							
								cv.put("is_free", 					product.getBoolean("isFree")		);							
								cv.put("is_dont_buy",				product.getBoolean("isDontBuy")		);
								
								// An empty minPrice blanks all price columns; otherwise each price
								// keeps only digits, commas, '*' and '?' and gets the currency
								// sign appended, as in the filtered search.
								if(product.getString("minPrice").equals("") == true){
									cv.put("price_range", 			""									);
									cv.put("min_price", 			""									);
									cv.put("max_price", 			""									);
								}else{
									s_tmp = context.getResources().getString(R.string.currency_sign);
									
									String min_price = product.getString("minPrice");
									if(!min_price.equals("")){
										min_price = min_price.replaceAll("[^\\d*,?\\d*]", "") + " " + s_tmp;
									}
									cv.put("min_price", min_price);
									
									String max_price = product.getString("maxPrice");
									if(!max_price.equals("")){
										max_price = max_price.replaceAll("[^\\d*,?\\d*]", "") + " " + s_tmp;
									}
									cv.put("max_price", max_price);
									
									String price_range = min_price+" - "+max_price;	
									cv.put("price_range", price_range);
								}
										
								cv.put("quality_percentage", 		product.getInt("qualityPercentage")			);							
								cv.put("is_best_buy", 				product.getBoolean("isBestBuy")				);							
								cv.put("is_cheap_buy", 				product.getBoolean("isCheapBuy")			);							
								cv.put("is_best_of_test", 			product.getBoolean("isBestOfTest")			);	

								// New rows start with a one-element array holding text; existing
								// rows reuse their stored array.
								json_search_text_entries = new JSONArray();
								
								cursor = context.getContentResolver().query(
									Uri.parse(tbl_uri+"/"+product.getLong("id")), 
									null, 
									null, 
									null, 
									null
								);
								if(cursor.moveToFirst()){
									
									// The stored column must hold JSON array text, or the
									// JSONException handler ends the loop.
									json_search_text_entries = new JSONArray(cursor.getString(CompareProvider.PRODUCTS_COL_JSON_SEARCH_TEXT_ENTRIES));
									
									//Insert new text strings not into array.
									if(cursor.getString(CompareProvider.PRODUCTS_COL_JSON_SEARCH_TEXT_ENTRIES).contains("\""+text+"\"") == false){
										// Membership is tested on the stored text with the value
										// in quotes, e.g. '"tv"' inside '["tv","radio"]'; when
										// already present, cv carries no json_search_text_entries
										// value, so the update does not write that column.
										json_search_text_entries.put(text);
										cv.put("json_search_text_entries", json_search_text_entries.toString());
									}			
									
									context.getContentResolver().update(
										Uri.parse(tbl_uri+"/"+product.getLong("id")), 
										cv, 
										null, 
										null
									);									
								}else{
									
									json_search_text_entries.put(text);
									cv.put("json_search_text_entries", json_search_text_entries.toString());
									context.getContentResolver().insert(Uri.parse(tbl_uri), cv);									
								}
								
								Log.i(CATTAG, "product="+product.toString());
																
								// Download static data if necessary.
								s_tmp = product.getString("imageUrl");
								if(!ImageManager.fileExists(context, s_tmp)){
									ImageManager.download(context, s_tmp);
								}
								
								cursor.close();

								// Notify observers every 10 products and on the last one.
								if(
									batch_size == 10 ||
									i == arr.length()-1
								){
									// With 23 products, notifications fire after the 10th, 20th
									// and 23rd, then once more after the loop; batch_size restarts
									// at 0 each time.
									context.getContentResolver().notifyChange(Uri.parse(CPROVIDER_BASE_URI+"/families/"+family_rid+"/products"), null);
									batch_size = 0;
								}
												
							}
							
							context.getContentResolver().notifyChange(Uri.parse(CPROVIDER_BASE_URI+"/families/"+family_rid+"/products"), null);
							
							break;
							
						}						
					}catch(JSONException jsonException){
						Log.i(CATTAG, "--[run]-- [EXCEPTION] >> "+jsonException.toString());
						// No details are recorded on failure; the handler always receives an empty
						// details string from this path.
						status = "FAILED";
					}					
				}else{
					Log.i(CATTAG, "--[run]-- Response was null");
					status = "FAILED";				
				}
			}catch(Exception e){
				Log.i(CATTAG, "--[run]-- [EXCEPTION] >> "+e.toString());
				status = "FAILED";
			}
			// Reached on both success and failure, since every exception from the request is
			// caught above.
			httpclient.getConnectionManager().shutdown();

			if(handler != null){
				Message msg = new Message();
				Bundle data = new Bundle();

				data.putString("status", status);
				data.putString("message", message);
				data.putString("details", "");
				data.putString("products", products);

				msg.setData(data);
				handler.sendMessage(msg);				
			}	
			
		}else{
			Message msg = new Message();
			Bundle data = new Bundle();

			data.putString("message", "");
			data.putString("status", "FAILED");
			data.putString("details", "NO_NETWORK_CONNECTION");

			msg.setData(data);
			// handler is non-null here, because a null handler makes the condition above true.
			handler.sendMessage(msg);

			Log.i(CATTAG, "NO_NETWORK_CONNECTION");
		}
			
	}	
}
