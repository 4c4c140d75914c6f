/*
 * Shows a product's characteristics as a list of group headings, each followed by name/value rows,
 * and sends an analytics page view when it opens. onCreate reads the ids, token, names, version
 * and identity fields from the intent, builds the label map for comScore.view, starts a
 * CursorLoader on the provider path for the product, and runs a GET_product_eager_loaded request
 * on a separate thread. That request's Handler shows a dialog for a trial-expired or no-network
 * reply. Each non-null cursor reaching onLoadFinished goes to CompareAdapter.refreshModel, which
 * flattens the JSON column into heading and row entries. getView renders those entries and shows
 * "_yes" and "_no" as localized words.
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.comscore.analytics.comScore;

import it.selnenex.youfind.provider.CompareProvider;
import it.selnenex.youfind.rest.AsyncRequest;
import it.selnenex.youfind.rest.GET_product_eager_loaded;
import it.selnenex.youfind.utils.ComScoreConstants;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**************************************************************************************************/
/*  CLASS: A_characteristics                                                                      */
/**************************************************************************************************/
public class A_characteristics extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Log tag shared by the activity and its inner adapter.
	 */
	private static String CATTAG = "A_characteristics";
	/**
	 * Authority prefix; onCreate appends the families/products path to it.
	 */
	private static String CPROVIDER_BASE_URI = "content://it.selnenex.youfind";
	
	/**
	 * The only loader id; other ids get a null loader and their results are ignored.
	 */
	private final static int LOADER_PRODUCT = 0;
	
	private CompareAdapter adapter;
	
	private ListView lv_entries;
	private ProgressBar pb_progress_bar;
	private TextView tv_no_data;
	
	/**
	 * Counts non-null cursors delivered; the progress and no-data views change only when it
	 * reaches exactly 2.
	 */
	private int refresh_count = 0;

	private String family_name = "";
	private String product_name = "";
	/**
	 * Stays -1 only when there are no extras; with extras but no key, getInt returns 0.
	 */
	private int version_code = -1;
	private String identity_reference = null;
	private String membership_id = null;
	
    // ----------------------------------------------------------------------------------------- //
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.a_characteristics);
        
        // Fetch intent extras
        Intent i = getIntent();
        // With no extras the ids stay 0, the token null and the names empty, so the loader queries
        // families/0/products/0.
        Bundle extras = i.getExtras();
        
        int family_rid = 0;
		int product_rid = 0;
		String token = null;
		
		if(extras != null) {
			family_rid = extras.getInt("family_rid");
			product_rid = extras.getInt("product_rid");
			token = extras.getString("token");
			
			// getString returns null for a missing key, so these names can become null and are
			// then put into the labels as null.
			family_name = extras.getString("family_name");
			product_name = extras.getString("product_name");
			
			version_code = extras.getInt("version_code");
			
			identity_reference = extras.getString("identity_reference");
			membership_id = extras.getString("membership_id");
		} 
		
		// Built and sent on every onCreate, so a recreated activity, for example after rotation,
		// reports a second view.
		HashMap<String, String> labels = new HashMap<String, String>();
		labels.put("name", ComScoreConstants.PRODUCT_SELECT_CHARACTERISTICS);
		// Sent as a decimal string, for example "-1" when the intent had no extras.
		labels.put("version", String.valueOf(version_code));
		labels.put("productfamily", family_name);
		labels.put("product", product_name);
		
		// The email and member labels are sent only with an identity reference; the member label
		// also needs a '-' in the membership id.
		if(identity_reference != null) {
			labels.put("email", identity_reference);
			
			if(membership_id != null && membership_id.contains("-")) {
				// Keeps the text before the last '-'. Example: "123-45-6" becomes "123-45". An id
				// with no '-' sends no member label.
				labels.put("member", membership_id.substring(0, membership_id.lastIndexOf("-")));
			}
		}
		
		// Sent before the UI is set up and before any data loads.
		comScore.view(labels);
		
        // Retrieve UI references
        lv_entries = (ListView) findViewById(R.id.lv_entries);
		pb_progress_bar = (ProgressBar) findViewById(R.id.pb_progress_bar);
		tv_no_data = (TextView) findViewById(R.id.tv_no_data);
	 	
        // Initialize UI
        adapter = new CompareAdapter(this);
        // Attached before initLoader, which can deliver an existing cursor to onLoadFinished
        // before it returns.
        lv_entries.setAdapter(adapter);

        // Initialize LoaderManager
        String uri = CPROVIDER_BASE_URI + "/families/" + family_rid + "/products/" + product_rid;
        
        Bundle args = new Bundle();
		args.putString("uri", uri);
        
	 	LoaderManager lm = getSupportLoaderManager();
		
		// An existing loader with this id is reused: its args are ignored and its last cursor is
		// delivered again.
		lm.initLoader(LOADER_PRODUCT, args, A_characteristics.this);
		
		// Bound to the main looper because it is created on the UI thread, so dialogs can be shown
		// from handleMessage.
		Handler handler = new Handler() { 
	    	public void handleMessage(Message msg) { 
	    		// The "message" key is tested first; the network check runs only when the message
	    		// is not TRIAL_EXPIRED.
	    		if(msg.getData().getString("message").equals("TRIAL_EXPIRED")) {
	    			AlertDialog.Builder builder = new AlertDialog.Builder(A_characteristics.this);
	    			builder.setTitle(getResources().getString(R.string.common__oops));
	    			builder.setMessage(getResources().getString(R.string.service__trial_expired) + getString(R.string.a_signup__trial_expired_do_you_want_to_continue));
	    					
	    			builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
	    	        	public void onClick(DialogInterface dialog, int id) {
	    	        		dialog.cancel();
	    	        		
	    	        		// ACTION_CALL dials at once rather than opening the dialer; the
	    	        		// platform requires the call-phone permission for it.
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
	    			// Reached only for status FAILED with details NO_NETWORK_CONNECTION; other
	    			// replies show nothing.
	    			AlertDialog.Builder builder = new AlertDialog.Builder(A_characteristics.this);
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
	    
        AsyncRequest async_GET_product_eager_loaded = new GET_product_eager_loaded(getBaseContext(), handler, token, family_rid, product_rid);
    	Thread thread_GET_product_eager_loaded = new Thread(async_GET_product_eager_loaded);
    	// A plain Thread, started after the loader is registered and not bound to the activity
    	// lifecycle.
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
		// A null cursor is skipped and does not advance refresh_count.
		if(c != null) {
    		switch(loader.getId()) {
				case LOADER_PRODUCT:
					
					refresh_count++;
					
					Log.i(CATTAG, "Returned " + c.getCount() + " products");
					
					// Example: the first cursor keeps the bar spinning; the second hides it and
					// shows the no-data text if it has no rows; later cursors change neither view.
					if(refresh_count == 2) {
	    				pb_progress_bar.setVisibility(View.INVISIBLE);
	    				if(c.getCount() == 0) {
		    				tv_no_data.setVisibility(View.VISIBLE);
		    			}
					}
					
					// Runs for every delivered cursor, the first one included.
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
		
		A_characteristics activity = null;
		
		/**
		 * Flat list of JSONObjects, each with an id, a type and display fields, read by getCount,
		 * getItem and getView.
		 */
		JSONArray model = null;
		
		/**
		 * Stored under "type"; getView draws any type other than TITLE as a characteristic row.
		 */
		static final int TITLE = 0;
		static final int CHARACTERISTIC = 1;
		
		// ------------------------------------------------------------------------------------- //
		
		CompareAdapter(A_characteristics activity) {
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
			// Built locally and assigned to the field in one step, so the list is never read while
			// half built.
			JSONArray model = new JSONArray(); 
			
			// Ids run across headings and rows. Example: groups with two and one values give
			// heading 0, rows 1 and 2, heading 3, row 4.
			int id_counter = 0;
			
			// Column 17 holds the characteristic groups as JSON text; with an empty cursor, for a
			// product not stored yet, or a null column the previous model stays.
			if(c.moveToFirst() && c.getString(CompareProvider.PRODUCTS_COL_CHARACTERISTICS) != null) {
				try {
					// Expects an array of objects with "name" and a "values" array; each value
					// needs "name" and "value", or its getter throws.
					JSONArray characteristics_group = new JSONArray(c.getString(CompareProvider.PRODUCTS_COL_CHARACTERISTICS));
					
					for(int i = 0; i < characteristics_group.length(); i++) {
						
						JSONObject item = characteristics_group.getJSONObject(i);
						
						JSONObject entry = new JSONObject();
						entry.put("id", id_counter++);
						entry.put("type", TITLE);
						entry.put("value", item.getString("name"));
						model.put(entry);
						
						JSONArray values = item.getJSONArray("values");
						
						for(int j = 0; j < values.length(); j++) {
							
							JSONObject value = values.getJSONObject(j);
							
							JSONObject characteristic = new JSONObject();
							characteristic.put("id", id_counter++);
							characteristic.put("type", CHARACTERISTIC);
							characteristic.put("name", value.getString("name"));
							characteristic.put("value", value.getString("value"));
							
							model.put(characteristic);
						}
					}
				} catch (JSONException e) {
					// A JSONException ends parsing at the failing item; earlier entries are kept.
					Log.i(CATTAG, "[JSONException]>>" + e.toString());
				}
				
				// Assigned after a caught exception too, so a partial list replaces the old one.
				this.model = model;
				
				Log.i(CATTAG, "--[refreshModel]-- model=" + model.toString());
			 	
				// Makes the ListView call getCount and getView again.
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
				// An out-of-range position throws here, and null is returned.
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
				// An out-of-range position yields 0, the same id as the first heading.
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
					// A new row is inflated on every call and convertView is ignored; with one
					// reported view type, a recycled view could come from the other layout.
					convertView = inflater.inflate(R.layout.t_characteristics_title, parent, false);
					
					TextView tv_title = (TextView) convertView.findViewById(R.id.tv_title);
					tv_title.setText(entry.getString("value"));
				} else {
					convertView = inflater.inflate(R.layout.t_characteristics, parent, false);
					
					TextView tv_name = (TextView) convertView.findViewById(R.id.tv_name);
					tv_name.setText(entry.getString("name"));
					
					TextView tv_value = (TextView) convertView.findViewById(R.id.tv_value);
					
					// getResources here belongs to the enclosing activity, since the adapter is an
					// inner, non-static class. Example: "_yes" shows the common__yes string, and a
					// value such as "12 kg" is shown as is.
					if(entry.getString("value").equals("_yes")) {
						tv_value.setText(getResources().getString(R.string.common__yes));
					}
					else if(entry.getString("value").equals("_no")) {
						tv_value.setText(getResources().getString(R.string.common__no));
					}
					else {
						tv_value.setText(entry.getString("value"));
					}
				}
			} catch(JSONException e) {
				Log.i(CATTAG, "[JSONException]>>" + e.toString());
			}
			
			// After a JSONException the view inflated so far is returned, with unset fields left
			// as the layout has them.
			return(convertView);
		}
	}
}
