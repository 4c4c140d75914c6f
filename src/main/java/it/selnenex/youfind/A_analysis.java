/*
 * Shows a product's analysis as a list of group headings, each followed by rows that carry either
 * a 0–5 star image or a text value. onCreate reads the family id, product id and token from the
 * intent, starts a CursorLoader on the provider path for that product, and runs a
 * GET_product_eager_loaded request on a separate thread. That request's Handler shows a dialog for
 * a trial-expired or no-network reply. Each non-null cursor reaching onLoadFinished goes to
 * CompareAdapter.refreshModel, which flattens the JSON column into one list of heading and row
 * entries that getView renders. The progress bar is hidden only on the second cursor delivered.
 */
package it.selnenex.youfind;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.selnenex.youfind.provider.CompareProvider;
import it.selnenex.youfind.rest.AsyncRequest;
import it.selnenex.youfind.rest.GET_product_eager_loaded;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**************************************************************************************************/
/*  CLASS: A_analysis                                                                             */
/**************************************************************************************************/
public class A_analysis extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Log tag shared by the activity and its inner adapter.
	 */
	private static String CATTAG = "A_analysis";
	/**
	 * Authority prefix; onCreate appends the families/products path to it.
	 */
	private static String CPROVIDER_BASE_URI = "content://it.selnenex.youfind";
	
	/**
	 * The only loader id; onCreateLoader and onLoadFinished switch on it, so any other id gets a
	 * null loader and its results are ignored.
	 */
	private final static int LOADER_PRODUCT = 0;
	
	private CompareAdapter adapter;
	
	private ListView lv_entries;
	private ProgressBar pb_progress_bar;
	private TextView tv_no_data;
	
	/**
	 * Counts non-null cursors delivered for LOADER_PRODUCT; the progress and no-data views change
	 * only when it reaches exactly 2.
	 */
	private int refresh_count = 0;

    // ----------------------------------------------------------------------------------------- //
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_analysis);
        
        // Fetch intent extras
        Intent i = getIntent();
        // With no extras the ids stay 0 and the token stays null, so the loader queries
        // families/0/products/0.
        Bundle extras = i.getExtras();
        
        int family_rid = 0;
		int product_rid = 0;
		String token = null;
		
		if(extras != null) {
			// Bundle.getInt returns 0 for a missing key, the same as the no-extras default.
			family_rid = extras.getInt("family_rid");
			product_rid = extras.getInt("product_rid");
			token = extras.getString("token");
		} 
        
        // Retrieve UI references
        lv_entries = (ListView) findViewById(R.id.lv_entries);
		pb_progress_bar = (ProgressBar) findViewById(R.id.pb_progress_bar);
		tv_no_data = (TextView) findViewById(R.id.tv_no_data);
	 	
        // Initialize UI
        adapter = new CompareAdapter(this);
        // The adapter is attached before initLoader because initLoader can call onLoadFinished at
        // once when a loader with data already exists, and that callback uses the adapter.
        lv_entries.setAdapter(adapter);

        // Initialize LoaderManager
        String uri = CPROVIDER_BASE_URI + "/families/" + family_rid + "/products/" + product_rid;
        
        Bundle args = new Bundle();
		args.putString("uri", uri);
        
	 	LoaderManager lm = getSupportLoaderManager();
		
		// If a loader with this id already exists, as after a configuration change, it is reused,
		// the new args are ignored and its last cursor is delivered again.
		lm.initLoader(LOADER_PRODUCT, args, A_analysis.this);
		
		// Created on the UI thread, the Handler is bound to the main looper, so handleMessage runs
		// there and can show dialogs although the request runs on another thread.
		Handler handler = new Handler() { 
	    	public void handleMessage(Message msg) { 
	    		// The "message" key is tested first; the network check below runs only when the
	    		// message is not TRIAL_EXPIRED.
	    		if(msg.getData().getString("message").equals("TRIAL_EXPIRED")) {
	    			AlertDialog.Builder builder = new AlertDialog.Builder(A_analysis.this);
	    			builder.setTitle(getResources().getString(R.string.common__oops));
	    			// The two strings are joined directly, with no separator added between them.
	    			builder.setMessage(getResources().getString(R.string.service__trial_expired) + getString(R.string.a_signup__trial_expired_do_you_want_to_continue));
	    					
	    			builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
	    	        	public void onClick(DialogInterface dialog, int id) {
	    	        		dialog.cancel();
	    	        		
	    	        		// ACTION_CALL places the call at once instead of opening the dialer,
	    	        		// which the platform allows only with the call-phone permission.
	    	        		Intent intent = new Intent(Intent.ACTION_CALL);
	    	        		intent.setData(Uri.parse("tel:" + getResources().getString(R.string.a_signup__trial_expired_telephone_number)));
	    	                
	    	        		startActivity(intent);
	    	        	}
	    	        });
	    			
	    			builder.setNegativeButton(getResources().getString(R.string.common__cancel), new DialogInterface.OnClickListener() {
	    	        	public void onClick(DialogInterface dialog, int id) {
	    	                dialog.cancel();
	    	            }
	    	        });
	    			
	    			AlertDialog ad = builder.create();
	                ad.show();
	    		} 
	    		else if(msg.getData().getString("status").equals("FAILED") && msg.getData().getString("details").equals("NO_NETWORK_CONNECTION")) {
	    			// Reached only for status FAILED with details NO_NETWORK_CONNECTION; any other
	    			// reply shows nothing.
	    			AlertDialog.Builder builder = new AlertDialog.Builder(A_analysis.this);
	    			builder.setTitle(getResources().getString(R.string.common__oops));
	    			builder.setMessage(getResources().getString(R.string.common__no_network_connection));
	    					
	    			builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
	    	        	public void onClick(DialogInterface dialog, int id) {
	    	        		dialog.cancel();
	    	        	}
	    	        });
	    			
	    			AlertDialog ad = builder.create();
	                ad.show();
	    		} 
	    	}; 
	    }; 
	    
        // The request gets the handler for its reply, the token for the call and the same two ids
        // used in the loader URI.
        AsyncRequest async_GET_product_eager_loaded = new GET_product_eager_loaded(getBaseContext(), handler, token, family_rid, product_rid);
    	Thread thread_GET_product_eager_loaded = new Thread(async_GET_product_eager_loaded);
    	// A plain Thread, not bound to the activity lifecycle; it starts after the loader is
    	// registered.
    	thread_GET_product_eager_loaded.start();
    }

	// ----------------------------------------------------------------------------------------- //
    
	/**
	 * Initialize the loader that fetches the desired product data from the content provider 
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Stays null for any id other than LOADER_PRODUCT.
		Loader<Cursor> loader = null;
		
		String uri = args.getString("uri");
		
    	switch(id) {
			case LOADER_PRODUCT:
				// A null projection, selection and sort order return whole rows, which
				// refreshModel reads by column index.
				loader = new CursorLoader(this, Uri.parse(uri), null, null, null, null);
				break;
    	}
		
		return loader;
	}

	// ----------------------------------------------------------------------------------------- //
	
	/**
	 * Retrieve the data from the content provider
	 */
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		// A null cursor is skipped entirely and does not advance refresh_count.
		if(c != null) {
    		switch(loader.getId()) {
				case LOADER_PRODUCT:
					
					refresh_count++;
					
					Log.i(CATTAG, "Returned " + c.getCount() + " products");
					
					// Example: the first cursor leaves the bar spinning; the second hides it and,
					// if it has no rows, shows the no-data text; the third and later ones touch
					// neither view, so that text stays visible even if rows arrive afterwards.
					if(refresh_count == 2) {
	    				pb_progress_bar.setVisibility(View.INVISIBLE);
	    				if(c.getCount() == 0) {
		    				tv_no_data.setVisibility(View.VISIBLE);
		    			}
					}
					
					// Runs for every delivered cursor, including the first.
					adapter.refreshModel(c);
					
					break;
    		}
		}
	}
	
	// ----------------------------------------------------------------------------------------- //
	
	/**
	 * Called when the loader is reset 
	 */
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}
	
	// ----------------------------------------------------------------------------------------- //
    // INNER CLASS: CompareAdapter                                                               //
	// ----------------------------------------------------------------------------------------- //
	
	public class CompareAdapter extends BaseAdapter {
		 
		LayoutInflater inflater = null;
		
		A_analysis activity = null;
		
		/**
		 * Flat list of JSONObjects, each holding an id, a type and display fields; getCount,
		 * getItem and getView all read it.
		 */
		JSONArray model = null;
		
		/**
		 * Stored under "type" by refreshModel; getView draws any type other than TITLE as an
		 * analysis row.
		 */
		static final int TITLE = 0;
		static final int ANALYSIS = 1;
		
		// ------------------------------------------------------------------------------------- //
		
		CompareAdapter(A_analysis activity) {
			this.activity = activity;
			
			inflater = activity.getLayoutInflater();

			// Starts empty so getCount returns 0 before the first load.
			model = new JSONArray();
		}
		
		// ------------------------------------------------------------------------------------- //
	 	
		/**
		 * Refresh the adapter model based on the data retrieved from the content provider
		 */
		public void refreshModel(Cursor c) {
			// The list is built in a local variable and swapped into the field in one step, so
			// getView never reads a list that is half built.
			JSONArray model = new JSONArray(); 
			
			// Ids run across headings and rows in list order. Example: a group with two values,
			// then a group with one value, gives heading 0, rows 1 and 2, heading 3, row 4.
			int id_counter = 0;
			
			// Column 18 holds the analysis groups as JSON text; an empty cursor, for a product
			// not stored yet, or a null column leaves the current model as it is.
			if(c.moveToFirst() && c.getString(CompareProvider.PRODUCTS_COL_ANALYSIS) != null) {
				try {
					// Expects an array of objects, each with "name" and a "values" array; each
					// value needs name, score, hasScore and value, or its getter throws.
					JSONArray analysis_group = new JSONArray(c.getString(CompareProvider.PRODUCTS_COL_ANALYSIS));
					
					for(int i = 0; i < analysis_group.length(); i++) {
						
						JSONObject item = analysis_group.getJSONObject(i);
						
						JSONObject entry = new JSONObject();
						entry.put("id", id_counter++);
						entry.put("type", TITLE);
						entry.put("value", item.getString("name"));
						model.put(entry);
						
						JSONArray values = item.getJSONArray("values");
						
						for(int j = 0; j < values.length(); j++) {
							
							JSONObject value = values.getJSONObject(j);
							
							JSONObject analysis_entry = new JSONObject();
							analysis_entry.put("id", id_counter++);
							analysis_entry.put("type", ANALYSIS);
							analysis_entry.put("name", value.getString("name"));
							analysis_entry.put("score", value.getInt("score"));
							// The source key hasScore is stored as has_score, which getView reads.
							analysis_entry.put("has_score", value.getBoolean("hasScore"));
							analysis_entry.put("value", value.getString("value"));
							
							model.put(analysis_entry);
						}
					}
				} catch (JSONException e) {
					// A JSONException ends parsing at the failing item; the entries built before
					// it are kept.
					Log.i(CATTAG, "[JSONException]>>" + e.toString());
				}
				
				// Runs after a caught exception too, so a partly parsed list replaces the old one.
				this.model = model;
				
				Log.i(CATTAG, "--[refreshModel]-- model=" + model.toString());
			 	
				// Makes the ListView ask for getCount and getView again.
				notifyDataSetChanged();
			}
		}
		
		// ------------------------------------------------------------------------------------- //
		
		@Override
		public int getCount() {
			return(model.length());
		}

		// ------------------------------------------------------------------------------------- //
		
		@Override
		public Object getItem(int position) {
			Object o = null;
			
			try {
				// An out-of-range position throws JSONException here, and null is returned.
				o = model.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return(o);
		}
		
		// ------------------------------------------------------------------------------------- //

		@Override
		public long getItemId(int position) {
			long id = 0;
			
			try {
				// An out-of-range position returns 0, the same id the first heading gets.
				id = ((JSONObject) model.get(position)).getInt("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return(id);
		}
		
		// ------------------------------------------------------------------------------------- //
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			JSONObject entry = (JSONObject) getItem(position);
			
			Log.i(CATTAG, "--[getView]-- position=" + position);
			
			try {
				if(entry.getInt("type") == TITLE) {
					// convertView is never reused; a new row is inflated on every call. The
					// adapter reports a single view type, so a recycled view could come from the
					// other row layout.
					convertView = inflater.inflate(R.layout.t_analysis_title, parent, false);
					
					TextView tv_title = (TextView) convertView.findViewById(R.id.tv_title);
					tv_title.setText(entry.getString("value"));
				} else {
					convertView = inflater.inflate(R.layout.t_analysis, parent, false);
					
					TextView tv_analysis = (TextView) convertView.findViewById(R.id.tv_analysis);
					tv_analysis.setText(entry.getString("name"));
					
					ImageView iv_stars = (ImageView) convertView.findViewById(R.id.iv_stars);
					
					TextView tv_value = (TextView) convertView.findViewById(R.id.tv_value);
					
					// has_score chooses the stars or the text value; one is set VISIBLE and the
					// other GONE, so they never show together.
					if(entry.getBoolean("has_score")) {
						iv_stars.setVisibility(View.VISIBLE);
						
						tv_value.setVisibility(View.GONE);
						
						int score = entry.getInt("score");
						
						// A score outside 0–5 sets no image and leaves whatever image the inflated
						// layout provides.
						switch(score) {
							case 0:
								iv_stars.setImageResource(R.drawable.star_0);
								break;
							case 1:
								iv_stars.setImageResource(R.drawable.star_1);
								break;
							case 2:
								iv_stars.setImageResource(R.drawable.star_2);
								break;
							case 3:
								iv_stars.setImageResource(R.drawable.star_3);
								break;
							case 4:
								iv_stars.setImageResource(R.drawable.star_4);
								break;
							case 5:
								iv_stars.setImageResource(R.drawable.star_5);
								break;
						}
					} else {
						iv_stars.setVisibility(View.GONE);
						
						tv_value.setVisibility(View.VISIBLE);
						tv_value.setText(entry.getString("value"));
					}
				}
			} catch(JSONException e) {
				Log.i(CATTAG, "[JSONException]>>" + e.toString());
			}
			
			// After a JSONException the view inflated so far is returned, with any unset fields
			// left as the layout has them.
			return(convertView);
		}
	}
}
