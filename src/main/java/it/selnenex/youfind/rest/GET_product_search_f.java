/*
 * Runs a filtered product search for one family against the web service and mirrors the matching
 * results into the app's content provider. run builds a GET URL from the family id and each filter
 * token, except tokens that mention recommendations, which are held back and applied locally to
 * the returned array. Each product that passes is inserted or updated under the family's products
 * URI, its image is fetched if no file exists yet, and observers are notified. The outcome goes to
 * the handler as a Bundle of status, details, message and products strings.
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
import it.selnenex.youfind.utils.JSONUtility;
import it.selnenex.youfind.utils.NetworkManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the search inputs from the constructor; every network, parsing and database step happens
 * inside run.
 */
public class GET_product_search_f extends AsyncRequest {
	
	private Context context;
	private Handler handler;
	private String token;
	private int family_rid;
	/**
	 * Filter tokens read as strings; each is URL-encoded and either appended as a
	 * filterValuesIds[] parameter or, if it mentions recommendations, turned into a local filter.
	 * Must be non-null, since the constructor and toString call toString on it.
	 */
	private JSONArray filters;
	/**
	 * Rebuilt from the base URL each time run starts, so repeated runs do not stack parameters.
	 */
	private String url;
	private static String CATTAG = "GET_product_search_f";
	private static String END_POINT = "/api/Product/Search";
	/**
	 * Root of the provider URIs; product rows live at /families/<family_rid>/products and a single
	 * row at that path plus /<id>.
	 */
	private static String CPROVIDER_BASE_URI = "content://it.selnenex.youfind";
	
	/**
	 * Local recommendation modes: ANY keeps products with at least one of the three flags set,
	 * each other mode requires its own flag; run uses -1 for no recommendation filter.
	 */
	private static final int RECOMMENDATIONS_ANY = 0;
	private static final int RECOMMENDATIONS_BEST_BUY = 1;
	private static final int RECOMMENDATIONS_CHEAP_BUY = 2;
	private static final int RECOMMENDATIONS_BEST_OF_TEST = 3;
	
	public GET_product_search_f(
			Context context, 
			Handler handler, 
			String token, 
			int family_rid, 
			JSONArray filters
		){
		this.context = context;
		this.handler = handler;
		this.token = token;
		this.family_rid = family_rid;
		this.filters = filters;		
		Log.i(CATTAG, "--[constructor]-- >> filters == "+filters.toString());
	}
	
	@Override
	public String toString(){
		String out = "";
		out += "context="+context.toString();
		out += ", token="+token;
		out += ", family_rid="+family_rid;
		out += ", filters="+filters.toString();		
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
			// Defaults sent to the handler unless the response proves otherwise: FAILED status and
			// an empty products array.
			String status = "FAILED";
			String details = "";
			String products = "[]";
			// -1 means no recommendation filter; when several recommendation tokens are given, the
			// last one in filters wins because each overwrites this.
			int recommendations_filter = -1;
			
			String s_tmp;
			int i_tmp;
			
			// Set the url.
			String base_url = context.getResources().getString(R.string.ws_url);
			this.url = base_url+END_POINT+"?familyId="+family_rid;
					
			for(i_tmp = 0; i_tmp < filters.length(); i_tmp++){
				try{
					// <filter> may contain double quotes, spaces or other reserved characters.
					String filter = filters.getString(i_tmp);

					// Better to URL encode them than using them as they are.
					filter = Uri.encode(filter);
					
					// IMPORTANT: any filter dealing with recommendations is
					// managed locally; in other words no API
					// call with 'recommendations~...' token is performed (HTTP parameter 
					// 'filterValuesIds[]' is not added).
					
					if(!filter.contains("recommendations")){
						// Tested on the encoded token; Uri.encode leaves letters, digits, '~' and
						// '-' unchanged, so 'recommendations~best-buy' still equals the literals
						// below. Any other token containing 'recommendations' selects ANY.
						this.url += "&filterValuesIds[]="+filter;					
					}else if(filter.equals("recommendations~best-of-test")){
						recommendations_filter = RECOMMENDATIONS_BEST_OF_TEST;
					}else if(filter.equals("recommendations~best-buy")){
						recommendations_filter = RECOMMENDATIONS_BEST_BUY;
					}else if(filter.equals("recommendations~cheap-buy")){
						recommendations_filter = RECOMMENDATIONS_CHEAP_BUY;
					}else{
						recommendations_filter = RECOMMENDATIONS_ANY;
					}
					
					Log.i(CATTAG, "filter == "+filter);
					Log.i(CATTAG, "recommendations_filter == "+recommendations_filter);
					
				}catch(Exception e){
					// A token that cannot be read is only logged; the loop goes on with the
					// remaining tokens.
					Log.i(CATTAG, "--[run]-- [EXCEPTION] >> "+e.toString());
				}
			}
			Log.i(CATTAG, "Querying URL="+this.url);
			
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(this.url);
			
			// Add headers.
			httpget.addHeader("Accept", "application/json");
			// Sends token in a standard bearer Authorization header.
			httpget.addHeader("Authorization", "Bearer "+token);
			
			try{
				// Execute the query.
				HttpResponse response;
				response = httpclient.execute(httpget);

				if(response != null){
					String payload = EntityUtils.toString(response.getEntity());
					Log.i(CATTAG, ">>>> payload="+payload);

					try{
						// A JSON object response only supplies message and leaves status FAILED;
						// only an array counts as success, and any other type matches no case and
						// keeps the defaults.
						switch(JSONUtility.getType(payload)){
						
						case JSONUtility.OBJECT:
							JSONObject obj = new JSONObject(payload);
							message = obj.getString("message");
							break;
							
						case JSONUtility.ARRAY:
							
							// Read from JSON.
							JSONArray arr = new JSONArray(payload);
							// Status and products are set before storing, so a JSONException while
							// storing a product turns status back to FAILED while products still
							// holds the whole array.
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
							s_tmp = "";
							boolean recommendations_match;
							int matches_count = 0;
							
							// Insert/update data on DB.
							Log.i(CATTAG, "arr.length() == "+arr.length());
							for(i_tmp = 0; i_tmp < arr.length(); i_tmp++){		
																	
								product = arr.getJSONObject(i_tmp);
								recommendations_match = true;
								
								if(recommendations_filter != -1){
									// getBoolean throws when a checked flag is missing, which ends
									// the loop through the JSONException handler.
									switch(recommendations_filter){
									case RECOMMENDATIONS_ANY:
										if(
											!product.getBoolean("isBestBuy") && 
											!product.getBoolean("isCheapBuy") && 
											!product.getBoolean("isBestOfTest")
										){
											recommendations_match = false;											
										}										
										break;
									case RECOMMENDATIONS_BEST_BUY:
										if(!product.getBoolean("isBestBuy")){
											recommendations_match = false;											
										}										
										break;
									case RECOMMENDATIONS_CHEAP_BUY:
										if(!product.getBoolean("isCheapBuy")){
											recommendations_match = false;											
										}										
										break;
									case RECOMMENDATIONS_BEST_OF_TEST:
										if(!product.getBoolean("isBestOfTest")){
											recommendations_match = false;											
										}										
										break;
									}
								}
								
								if(!recommendations_match){
									Log.i(CATTAG, "recommendations_match == FALSE");
								}else{
									matches_count++;
									Log.i(CATTAG, "recommendations_match == TRUE");
									
									cv.clear();
									cv.put("rid", 						product.getLong("id")				);
									cv.put("family_rid", 				product.getLong("familyId")			);							
									cv.put("brand", 					product.getString("brand")			);							
									cv.put("model", 					product.getString("model")			);							
									cv.put("image_url", 				product.getString("imageUrl")		);							
									cv.put("is_free", 					product.getBoolean("isFree")		);							
									cv.put("is_dont_buy",				product.getBoolean("isDontBuy")		);
									
									// An empty minPrice blanks all three price columns even when
									// maxPrice has a value.
									if(product.getString("minPrice").equals("") == true){
										cv.put("price_range", 			""									);
										cv.put("min_price", 			""									);
										cv.put("max_price", 			""									);
									}else{
										s_tmp = context.getResources().getString(R.string.currency_sign);
										
										String min_price = product.getString("minPrice");
										Log.i(CATTAG, ">>>> min_price="+min_price);
										if(!min_price.equals("")){
											// The character class keeps digits, commas, '*' and
											// '?' and drops everything else, so '1.299,00' becomes
											// '1299,00'; a space and the currency_sign resource
											// are then appended.
											min_price = min_price.replaceAll("[^\\d*,?\\d*]", "") + " " + s_tmp;
										}
										cv.put("min_price", min_price);
										
										String max_price = product.getString("maxPrice");
										if(!max_price.equals("")){
											max_price = max_price.replaceAll("[^\\d*,?\\d*]", "") + " " + s_tmp;
										}
										cv.put("max_price", max_price);
										
										// Joins the two formatted prices with ' - '; when maxPrice
										// is empty the range ends in ' - '.
										String price_range = min_price+" - "+max_price;	
										cv.put("price_range", price_range);
									}
											
									cv.put("quality_percentage", 		product.getInt("qualityPercentage")			);							
									cv.put("is_best_buy", 				product.getBoolean("isBestBuy")				);							
									cv.put("is_cheap_buy", 				product.getBoolean("isCheapBuy")			);							
									cv.put("is_best_of_test", 			product.getBoolean("isBestOfTest")			);	
									// Records the whole filter set that produced this row, as the
									// JSON text of filters.
									cv.put("json_filters",				filters.toString()							);
									
									// Upsert: a query on the row URI decides between updating that
									// row and inserting under the table URI; the cursor is closed
									// only after the image step below.
									cursor = context.getContentResolver().query(
										Uri.parse(tbl_uri+"/"+product.getLong("id")), 
										null, 
										null, 
										null, 
										null
									);
									if(cursor.moveToFirst()){							
										context.getContentResolver().update(
											Uri.parse(tbl_uri+"/"+product.getLong("id")), 
											cv, 
											null, 
											null
										);
									}else{
										context.getContentResolver().insert(Uri.parse(tbl_uri), cv);
									}
									
									Log.i(CATTAG, "product="+product.toString());
									
									// Download static data if necessary.
									s_tmp = product.getString("imageUrl");
									// Downloads the image only when ImageManager reports no stored
									// file for this URL.
									if(!ImageManager.fileExists(context, s_tmp)){
										ImageManager.download(context, s_tmp);
									}
									
									cursor.close();

									// Observers are notified after every stored product and once
									// more after the loop, even when no product matched.
									context.getContentResolver().notifyChange(Uri.parse(CPROVIDER_BASE_URI+"/families/"+family_rid+"/products"), null);
								}
								
								
								
							}
							
							context.getContentResolver().notifyChange(Uri.parse(CPROVIDER_BASE_URI+"/families/"+family_rid+"/products"), null);
							
							
							break;
							
						}						
					}catch(JSONException jsonException){
						Log.i(CATTAG, "--[run]-- [EXCEPTION] >> "+jsonException.toString());
						status = "FAILED";
						details = jsonException.toString();
					}					
				}else{
					Log.i(CATTAG, "--[run]-- Response was null");
					status = "FAILED";
					details = "Response was null";					
				}
			}catch(Exception e){
				Log.i(CATTAG, "--[run]-- [EXCEPTION] >> "+e.toString());
				status = "FAILED";
				details = e.toString();
			}
			// Reached on both success and failure, since every exception from the request is
			// caught above.
			httpclient.getConnectionManager().shutdown();
			
			// Send back the response to handler.
			if(handler != null){
				// products is the raw response array, not narrowed by the recommendation filter.
				Message msg = new Message();
				Bundle data = new Bundle();

				data.putString("status", status);
				data.putString("details", details);
				data.putString("message", message);
				data.putString("products", products);

				msg.setData(data);
				handler.sendMessage(msg);				
			}	
			
		}else{
			// handler is non-null here, because a null handler makes the condition above true.
			Message msg = new Message();
			Bundle data = new Bundle();

			data.putString("message", "");
			data.putString("status", "FAILED");
			data.putString("details", "NO_NETWORK_CONNECTION");

			msg.setData(data);
			handler.sendMessage(msg);

			Log.i(CATTAG, "NO_NETWORK_CONNECTION");
		}
			
	}	
}
