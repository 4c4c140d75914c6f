/*
 * Shows the vendor prices for one product as a clickable list. onCreate reads the family and
 * product ids and the tracking values from the intent extras, and reports a page view to comScore.
 * It then starts LOADER_PRODUCT on the provider URI for that product, and starts a
 * GET_product_eager_loaded request on a plain thread whose handler only reacts to failures. Each
 * cursor the loader delivers goes to CompareAdapter.refreshModel, which turns the JSON price
 * column into the adapter's model and starts downloads for icons not yet cached. getView draws
 * each entry, and a click on a row reports the shop and opens its vendor URL.
 */
package it.selnenex.youfind;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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

import com.comscore.analytics.comScore;

import it.selnenex.youfind.provider.CompareProvider;
import it.selnenex.youfind.rest.AsyncRequest;
import it.selnenex.youfind.rest.GET_product_eager_loaded;
import it.selnenex.youfind.utils.ComScoreConstants;
import it.selnenex.youfind.utils.ImageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class A_prices extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	
	// ===========================================================
	// STATIC CONSTANTS & VARIABLES
	// =========================================================== 
    private static final int LOADER_PRODUCT = 0;
    
	/**
	 * Log tag shared by every Log.i call in the activity and in its adapter.
	 */
	private static String CATTAG = "A_prices";
	/**
	 * Base content URI; onCreate appends "/families/<id>/products/<id>" to it to address one
	 * product row.
	 */
	private static String CPROVIDER_BASE_URI = "content://it.selnenex.youfind";
	
	// ===========================================================
	// INSTANCE FIELDS
	// ===========================================================
	private ListView lv_entries;
	/**
	 * Created in onCreate before the loader starts, so it exists before onLoadFinished calls
	 * refreshModel.
	 */
	private CompareAdapter adapter;
	private ProgressBar pb_progress_bar;
	private TextView tv_no_data;
    
    /**
     * Counts the non-null cursors delivered by LOADER_PRODUCT; only the second one hides the
     * progress bar and checks for missing data.
     */
    private int refresh_count = 0;
    /**
     * These values come from the extras and are reused by the page-view tracking in onCreate and
     * by the shop tracking in every row click listener.
     */
    private String product_name = "";
    private String family_name = "";
    /**
     * Stays -1 only when the intent has no extras at all; with extras but no "version_code" key,
     * getInt gives 0.
     */
    private int version_code = -1;
    private String identity_reference = null;
    private String membership_id = null;

    private Boolean no_data = false;
    
	// ===========================================================
	// INSTANCE METHODS - OVERRIDDEN
	// ===========================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	  //--- *** SUPER ***
	  super.onCreate(savedInstanceState);
	  
	  //--- *** VIEW ***
	  setContentView(R.layout.a_prices);
	  
	  //--- *** FETCH INTENT DATA ***
	  int product_id = 0;
	  // Both ids stay 0 without extras, giving the URI ".../families/0/products/0".
	  int family_id = 0;
	  String token = null;
	  Intent i = getIntent();
	  Bundle extras = i.getExtras();
	  // Missing keys give 0 from getInt and null from getString, so family_name and product_name
	  // can become null and lose their "" defaults.
	  if(extras!=null) {
		  family_id = extras.getInt("family_rid");
		  product_id = extras.getInt("product_rid");
		  token = extras.getString("token");
		  family_name = extras.getString("family_name");
		  product_name = extras.getString("product_name");
		  version_code = extras.getInt("version_code");
		  identity_reference = extras.getString("identity_reference");
		  membership_id = extras.getString("membership_id");
	  }

	  //--- *** TRACK PAGE ***
	  HashMap<String,String> labels = new HashMap<String,String>();
	  labels.put("name",ComScoreConstants.PRODUCT_SELECT_PRICES);
	  labels.put("version", String.valueOf(version_code));
	  labels.put("productfamily",family_name);
	  labels.put("product",product_name);
	  // The email label is only added when identity_reference is set, and the member label only
	  // when membership_id also contains a hyphen.
	  if (identity_reference != null) {
		labels.put("email", identity_reference);
	    if (membership_id != null && membership_id.contains("-")) {
		  // Keeps the text before the last hyphen, e.g. "ab-12-x" has its last hyphen at index 5
		  // and becomes "ab-12".
		  labels.put("member",membership_id.substring(0, membership_id.lastIndexOf("-")));
	    }
	  }
	  comScore.view(labels);
	  
	  //--- *** INIT UI & DATA ***
	  lv_entries = (ListView) findViewById(R.id.lv_entries);
	  pb_progress_bar = (ProgressBar) findViewById(R.id.pb_progress_bar);
	  tv_no_data = (TextView) findViewById(R.id.tv_no_data);
	  adapter = new CompareAdapter(this);
	  lv_entries.setAdapter(adapter);
	  
	  //--- *** CURSOR LOADER ***
	  String uri = 
		  CPROVIDER_BASE_URI + "/families/" + family_id + "/products/" + product_id;
	  // The URI travels in the args bundle because onCreateLoader receives only the id and this
	  // bundle; if a loader with this id already exists, initLoader reuses it.
	  Bundle args = new Bundle();
      args.putString("uri", uri);
      getSupportLoaderManager().initLoader(LOADER_PRODUCT, args, this);
	  
	  //--- *** GET PRODUCTS ***
	  Handler handler = new Handler() {
		  @Override
		  public void handleMessage(Message msg) {
		  //--- *** CHECK FOR ERRORS ***
		  if (msg.getData().getString("status").equals("FAILED") == true) {	
		    // Only the no-network failure shows a dialog; other failure details and all non-failed
		    // statuses are silently ignored.
		    if (msg.getData().getString("details").equals("NO_NETWORK_CONNECTION") == true) {
				AlertDialog.Builder builder = new AlertDialog.Builder(A_prices.this);
		    	builder.setTitle(getResources().getString(R.string.common__oops));
		    	builder.setMessage(getResources().getString(R.string.common__no_network_connection));
		    	builder.setPositiveButton(getResources().getString(R.string.common__proceed), 
		            new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog,
		            int which) {
		    		    // The single button just dismisses the dialog; nothing is retried.
		    		    dialog.cancel();
		    		}
		    	});
		    	AlertDialog ad = builder.create();
		    	ad.show();
		    };
		  };
		};
	  };
	  // Runs the request on its own thread with the token and both ids, and reports back through
	  // the handler above.
	  AsyncRequest async_GET_product_eager_loaded = new GET_product_eager_loaded(
		getBaseContext(),
		handler,
		token,
		family_id,
		product_id);
	  Thread thread_GET_product_eager_loaded = new Thread(async_GET_product_eager_loaded);
	  thread_GET_product_eager_loaded.start(); 
	};
	
	// ===========================================================
	// LOADER ROUTINES
	// ===========================================================
	/**
	 * Implementation for loader call
	 */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      //--- *** LOADER ***
      Loader<Cursor> loader = null;
	  String uri = args.getString("uri");
       // Any id other than LOADER_PRODUCT leaves the loader null.
       switch (id) {
    	  case LOADER_PRODUCT:
		      // Null projection, selection and sort order request the full row the provider
		      // returns for this URI.
		      loader = new CursorLoader(this,
		        Uri.parse(uri), null, null, null, null);
    		  break;
    	 };
    	 return loader;
    	};
    	
    /**
     * Implementation for load finished
     */
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
      // A null cursor is ignored completely, so it neither advances refresh_count nor touches the
      // list.
      if (c != null) {
        switch (loader.getId()) {
		  case LOADER_PRODUCT:
			//--- *** INCREASE COUNTER ***
        	    refresh_count++;
        	  
  	    	//--- *** PROCESSING TRACE ***		
		    Log.i(CATTAG, "Returned "+c.getCount()+" products");
        	  
		    // Example: the first cursor sets the count to 1 and only refreshes the list with the
		    // progress bar still spinning; the second sets it to 2, hides the bar and may show the
		    // no-data label; later cursors only refresh the list.
		    if (refresh_count == 2) {
	  		  //--- *** STOP PROGRESS BAR ***
	          pb_progress_bar.setVisibility(View.INVISIBLE);
			  //--- *** SHOW NO DATA? ***
	          // Column 16 of the product row holds the price list as JSON text; the literal "[]"
	          // means an empty list, so the no-data label is shown, as for a product not stored.
	          if (c.moveToFirst() == false || c.getString(CompareProvider.PRODUCTS_COL_PRICES).equals("[]") == true) {
	        	// Nothing in this class hides the label again, so it stays visible if later
	        	// cursors bring prices.
	        	tv_no_data.setVisibility(View.VISIBLE);	
			  };
		    };
	    
		    //--- *** REFRESH ***
			adapter.refreshModel(c);
	    
		    break;
        };
      };
    };
    
    /**
     * Implementation for load reset:
     * not used, not implemented
     */
    public void onLoaderReset(Loader<Cursor> loader) {
    		//--- *** Called when data reset during loading process ***
    	};
    	
	// ===========================================================
	// ADAPTER CLASS
	// ===========================================================
	public class CompareAdapter extends BaseAdapter {
 	  
		/**
		 * Taken from the activity once and used to inflate every row.
		 */
		LayoutInflater inflater = null;
		A_prices activity = null;
		/**
		 * JSON array of entry objects with keys id, type, vendor_url, image_url, image_alt, price
		 * and score; refreshModel replaces it as a whole.
		 */
		JSONArray model = null;
		
		//--- *** ENTRY TYPES ***
		final static int TITLE = 0;
		/**
		 * refreshModel only creates VENDOR entries, and getView only builds a row for VENDOR,
		 * returning convertView unchanged for any other type.
		 */
		final static int VENDOR = 1;
		
		//--- *** CONSTRUCTOR ***
		CompareAdapter(A_prices activity) {
 		  //--- *** CALLING ACTIVITY ***
          this.activity = activity;
          
          //--- *** INFLATER ***
          this.inflater = activity.getLayoutInflater();
          
          //--- *** LOAD DATA ***
          this.model = new JSONArray();
		};

 		//--- *** REFRESH ***
 		public void refreshModel(final Cursor c) {
 		  //--- *** REFRESH MODEL ***
 		  JSONArray model = new JSONArray();
 		  // Gives entries ids 0, 1, 2 … in list order, so getItemId returns the position of each
 		  // entry.
 		  int id_counter = 0;
 		  JSONObject entry = null;
 		  // A null price column, or an empty cursor for a product not stored, leaves the new model
 		  // empty, so the list is cleared rather than keeping the previous entries.
 		  //--- *** MOVE TO FIRST ***
 		  if (c.moveToFirst() && c.getString(CompareProvider.PRODUCTS_COL_PRICES) != null) {
 			// One try covers the whole loop, so a missing key stops parsing at that item. Example:
 			// with three prices where the second lacks "price", the exception is thrown before
 			// model.put, and only the first entry is kept.
 			try {
			  JSONArray prices_group = new JSONArray(c.getString(CompareProvider.PRODUCTS_COL_PRICES));
			  for (int i=0; i<prices_group.length(); i++) {
			    JSONObject item = prices_group.getJSONObject(i);
				entry = new JSONObject();
				entry.put("id", id_counter++);
				entry.put("type", VENDOR);
				// getString turns every value into text; score is stored as text and parsed again
				// by getInt in getView.
				entry.put("vendor_url", item.getString("url"));
				entry.put("image_url", item.getString("imageUrl"));
				entry.put("image_alt", item.getString("imageAlt"));
				entry.put("price", item.getString("price"));
				entry.put("score", item.getString("score"));
				model.put(entry);
	            //--- *** HANDLER ***
	            final String image_url = item.getString("imageUrl");
	            // One handler per price item, created on the main thread because refreshModel runs
	            // from onLoadFinished, so the redraw happens on that thread.
	            Handler handler = new Handler() {
	              @Override
	              public void handleMessage(Message msg) {
            	    // Only a true result redraws the list, so getView can find the icon that is
            	    // now cached; a failed download leaves the alt text in place.
            	    if (msg.getData().getBoolean("result") == true) {
            	      //--- *** NOTIFY DATASET CHANGE  ***
            		  CompareAdapter.this.notifyDataSetChanged();
    		          Log.i(CATTAG, "HANDLER HAS RECEIVED TRUE");
	            	};
	            	};
	              };
	            //--- *** START SYNC THREAD ONLY IF NOT ALREADY EXISTANT ***
	            if (ImageManager.fileExists(A_prices.this, image_url) == false) {
	            //--- *** DOWNLOAD AND SAVE ***
	            final Thread t = new Thread(new Runnable(){
	              // The download runs off the main thread and is only started when ImageManager
	              // reports no file for this URL.
	              public void run(){
	                ImageManager.download( 			
	                  A_prices.this,
	                  image_url,
	                  handler);
	            	};
	              });
	              //--- *** START THREAD ***
	              t.start();
		 	      };   
				  };
			} catch (JSONException e) {
				// JSON errors are only logged; the entries built so far are still saved below.
				Log.i(CATTAG, 
						"[JSONException]>>"+e.toString());
			};
 		    //--- *** SAVE MODEL ***
 		    this.model = model;
 		    Log.i(CATTAG, 
		    	    "--[refreshModel]-- model="+model.toString());
 		    //--- *** NOTIFY CHANGE ***
 		    notifyDataSetChanged();
 		    };
 		};

		/**
		 * Zero before the first refresh, so the list starts empty.
		 */
		@Override
		public int getCount() {
			return this.model.length();
		}

		@Override
		public Object getItem(int position) {
			// Returns null when the position is outside the model, because JSONArray.get throws
			// JSONException there.
			Object o = null;
			try {
				o = this.model.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return o;
		}

		@Override
		public long getItemId(int position) {
			// Falls back to 0 when the entry or its "id" cannot be read.
			long id = 0;
			try {
				id = ((JSONObject)this.model.get(position)).getInt("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			JSONObject entry = (JSONObject) getItem(position);
  		    Log.i(CATTAG, 
		    	    "--[getView]-- position="+position);
  		    
			try {
				// A new row is inflated on every call; a convertView passed in is replaced rather
				// than reused.
				if (entry.getInt("type") == VENDOR) {
	    		    //--- *** INFLATE VIEW ***
	        		convertView = inflater.inflate(R.layout.t_prices, parent, false);
	        		
	        		//--- *** PRICE ***
	        		TextView tv_price = (TextView) convertView.findViewById(R.id.tv_price);
					tv_price.setText(entry.getString("price"));
	           		
	        		//--- *** SCORES ***
	        		int score = 0;
	        		// getInt parses the stored text. Stars: 0 gives 0; 1–19 and any negative score
	        		// give 1; 20–39 give 2; 40–59 give 3; 60–79 give 4; 80 and above give 5, e.g.
	        		// 55 gives 3.
	        		int raw_score = entry.getInt("score");
	        		if (raw_score == 0) {
	        			score = 0;
	        		} else if (raw_score < 20) {
	        			score = 1;
	        		} else if (raw_score < 40) {
	        			score = 2;
	        		} else if (raw_score < 60) {
	        			score = 3;
	        		} else if (raw_score < 80) {
	        			score = 4;
	        		} else {
	        			score = 5;
	        		};
	        		// The switch covers all six values the mapping above can produce, so a star
	        		// image is always set.
	        		ImageView iv_stars = (ImageView) convertView.findViewById(R.id.iv_stars);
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
	        	    	};
	           		
	        		//--- *** ICON VENDOR VENDOR ***
	        		ImageView iv_vendor_icon = (ImageView) convertView.findViewById(R.id.iv_vendor_icon);
					
	        		//--- *** ALT VENDOR ***
					TextView tv_vendor_alt = (TextView) convertView.findViewById(R.id.tv_vendor_alt);
			     
	        		// Shows the cached icon only when the URL is not the text "null" and its file
	        		// exists; otherwise it shows the alt text with a leading "PT ", "IT ", "ES "
	        		// or "BE " cut off, e.g. "IT Shop" becomes "Shop".
	        		String image_url = entry.getString("image_url");
	        		//--- *** LOAD IMAGE FROM CACHE ***
	        	    if (image_url.equals("null") == false &&
	        	        ImageManager.fileExists(
	        	    	  this.activity,
	        	    	  image_url) == true) {
	        		  //--- *** SHOW IMAGE ***
	            	  iv_vendor_icon.setVisibility(View.VISIBLE);
	                
					  tv_vendor_alt.setVisibility(View.INVISIBLE);
				        
					  File f = new File(ImageManager.getPath(
					    this.activity,
					    image_url)); 
					    BitmapFactory.Options options = new BitmapFactory.Options(); 
					    // A sample size of 1 decodes the icon at full resolution.
					    options.inSampleSize = 1; 
					    try { 
					      Bitmap b = BitmapFactory.decodeStream(new FileInputStream(f), null, options);
					      //--- *** SET IMAGE ***
							iv_vendor_icon.setImageBitmap(b);
					    } catch (FileNotFoundException e) { 
					      // If the file vanished after the existence check, this is only logged
					      // and the icon stays visible with no bitmap.
					      Log.i(CATTAG, 
					        "--[EXCEPTION]-- >> "+e.toString()); 
					    };
				      } else {
				    	//--- *** DON'T SHOW IMAGE ***
				    	iv_vendor_icon.setVisibility(View.INVISIBLE);	        		    		
	    		  
				    	//--- *** SHOW ALT ***
	    		      tv_vendor_alt.setVisibility(View.VISIBLE);
				        
				    	//--- *** SHOW ALTERNATIVE TEXT ***
	            		String image_alt = entry.getString("image_alt");
	            		//--- *** REMOVE COUNTRY PREFIX ***
	            		if (image_alt.startsWith("PT ") == true ||
	       				    image_alt.startsWith("IT ") == true ||
						    image_alt.startsWith("ES ") == true ||
						    image_alt.startsWith("BE ") == true) {
						  //--- *** REMOVE FIRST 3 CHARACTERS ***
						  image_alt = image_alt.substring(3, image_alt.length());
						};
						//--- *** SET TEXT ***
						tv_vendor_alt.setText(
							image_alt);
					  };

	        		//--- *** ON CLICK LISTENER ***
	        		final String vendor_url = entry.getString("vendor_url");
		    		//--- **** GET ALT  ***
	        		final String shop = entry.getString("image_alt");
	        		// A listener is attached to each new row; it captures the URL and the raw alt
	        		// text at the time getView runs.
	        		convertView.setOnClickListener(new View.OnClickListener() {
					  @Override
					  public void onClick(View v) {
					    //--- *** TRACK *** 
						HashMap<String,String> labels = new HashMap<String,String>();
						labels.put("name",ComScoreConstants.PRODUCT_SELECT_SHOP);
						labels.put("version", String.valueOf(version_code));
						labels.put("productfamily",family_name);
						labels.put("product",product_name);
						// Uses the unmodified alt text, so a country prefix removed for display is
						// still sent here.
						labels.put("shop",shop);
						if (identity_reference != null) {
							labels.put("email", identity_reference);
				    	    if (membership_id != null && membership_id.contains("-")) {
							  labels.put("member",membership_id.substring(0, membership_id.lastIndexOf("-")));
				    	    }
				      	  }
						comScore.view(labels);
					    //--- *** LAUNCH URL FROM INTENT ***
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
								vendor_url));
	        			// Opens the vendor URL with ACTION_VIEW, handing it to whichever app
	        			// handles that link.
	        			A_prices.this.startActivity(intent);
					};
	        	  });
	    			  
	    		      };
	    		  } catch (JSONException e) {
	    		    // A JSON error inside the row is only logged, and the view returned may be
	    		    // partly filled.
	    		    Log.i(CATTAG, 
	    			  "[JSONException]>>"+e.toString());
	    		  };
	        return convertView;
	        };
	    
	}; 
};
