/*
 * Shows the products that match a search text, grouped by family in an expandable list, and lets
 * the user pick up to five products of one family to compare. onCreate starts a cursor loader on
 * the local content provider for the matching products. It also starts a network search on a
 * worker thread, whose errors come back through a Handler as dialogs. The adapter rebuilds each
 * delivered cursor into a JSON model that maps family name to an array of products. Ticking a
 * product adds it to the adapter's selection and calls fetchProductDetails, which records its rid
 * in pending_rids and starts both a per-product loader and a network fetch; the compare button is
 * enabled only while at least two products are selected and no rid is pending, and compareClicked
 * hands the selection to the compare screen.
 */
package it.selnenex.youfind;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.comscore.analytics.comScore;

import it.selnenex.youfind.provider.CompareProvider;
import it.selnenex.youfind.rest.AsyncRequest;
import it.selnenex.youfind.rest.GET_product_eager_loaded;
import it.selnenex.youfind.rest.GET_product_search_t;
import it.selnenex.youfind.utils.ComScoreConstants;
import it.selnenex.youfind.utils.ImageManager;
import it.selnenex.youfind.utils.JSInterface;
import it.selnenex.youfind.utils.LoginManager;
import it.selnenex.youfind.utils.MenubarManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class A_products_wide_search extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupCollapseListener {
	private static String CATTAG = "A_products_wide_search";
	/**
	 * Base of every content URI built here; each provider query appends a path and, where needed,
	 * a query parameter to it.
	 */
	private	static String CPROVIDER_BASE_URI = "content://it.selnenex.youfind";
	
	private WebView webview;
	
	private Button btn_compare; 
	private ExpandableListView elv_products;
	private ProgressBar pb_progress_bar;
	private ProgressBar pb_loading_wheel;
	private TextView tv_no_products_found;
	
	/**
	 * OAuth token of the stored user; it stays empty when no user is stored. It goes to both
	 * network requests and to the details screen.
	 */
	private String token = "";	
	/**
	 * Counts deliveries of the product-list loader; only the second delivery hides the progress
	 * bar and may show the no-results text.
	 */
	private int refresh_count = 0;
		
	/**
	 * Loader id of the search list; every other loader id used in this activity is a product rid
	 * passed by fetchProductDetails.
	 */
	private final static int LOADER_PRODUCTS = 0;
		
	private JSONExpandableListAdapter adapter = null;
	/**
	 * Product rids whose detail fetch has started but whose analysis has not yet arrived in the
	 * provider; while it is non-empty the compare button stays disabled.
	 */
	Vector pending_rids = new Vector(); 
		
	/**
	 * Read from the stored user in onCreate and sent as analytics labels by compareClicked;
	 * family_name is filled there from the active family.
	 */
	String identity_reference = null;
	String membership_id = null;
    String family_name = null;
    	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        
        // The custom title feature has to be requested before setContentView, and its layout set
        // after it, or the window refuses the feature.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.a_products_wide_search);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.custom_action_bar_compare);
        TextView titleTextView = (TextView) findViewById(R.id.title);
        titleTextView.setText(R.string.title__products);
        MenubarManager.select(this, MenubarManager.PRODUCTS);         
        
		Intent i = getIntent();
		Bundle extras = i.getExtras();
		String search_text = "";
		
		// Without extras the search runs with an empty text.
		if (extras != null) search_text = extras.getString("search_text");		
		
		Bundle user_bundle = LoginManager.get_user(this);
		
		if (user_bundle != null) {
			
			token = user_bundle.getString("oauth_token");

			// Get the identity reference for Comscore integration. 				
        	identity_reference = user_bundle.getString("identity_reference");
            // Get the membership id to build the member component for Comscore integration. 				
        	membership_id = user_bundle.getString("membership_id");  			
  			
		} else {

			// With no stored user, the stored login is cleared and the main screen is started in
			// place of this one.
			LoginManager.clear_user(getContentResolver());
		    startActivity(new Intent(this, A_main.class));
		    finish();

		}
		
		elv_products = (ExpandableListView)findViewById(R.id.elv_products);
		pb_progress_bar = (ProgressBar)findViewById(R.id.pb_progress_bar);		
		tv_no_products_found = (TextView)findViewById(R.id.tv_no_products_found);
		btn_compare = (Button)findViewById(R.id.btn_compare);
		pb_loading_wheel = (ProgressBar)findViewById(R.id.loading_wheel);
				
		webview = (WebView)findViewById(R.id.a_webview);
        // JavaScript must be on for the script that onResume injects after each page load to run.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		
		adapter = new JSONExpandableListAdapter(this);
		
		elv_products.setAdapter(adapter);
		elv_products.setOnChildClickListener(this);
		elv_products.setOnGroupClickListener(this);
		elv_products.setOnGroupExpandListener(this);
		elv_products.setOnGroupCollapseListener(this);
		
	    // The search text travels as the text query parameter; this URI is handed to
	    // onCreateLoader through the args bundle.
	    String uri = CPROVIDER_BASE_URI + "/products?text=" + search_text;	
		Bundle args = new Bundle();
		args.putString("uri", uri);
		
		// If a loader with this id already exists, as after a configuration change, initLoader
		// reuses it and delivers its last cursor again.
		getSupportLoaderManager().initLoader(LOADER_PRODUCTS, args, this);
             
        // Created on the main thread, so handleMessage runs there and may show dialogs; the worker
        // reports through a Bundle with message, status and details strings.
        Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                Bundle response = msg.getData();
                
                // A trial-expired reply takes precedence over the network check; any other reply,
                // including success, shows nothing here.
                if (response.getString("message").equals("TRIAL_EXPIRED")) {
                	
                	AlertDialog.Builder builder = new AlertDialog.Builder(A_products_wide_search.this);
                	builder.setTitle(getResources().getString(R.string.common__oops));
                    builder.setMessage(getResources().getString(R.string.service__trial_expired) + getString(R.string.a_signup__trial_expired_do_you_want_to_continue))
                    	   			.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
								    		public void onClick(DialogInterface dialog, int id) {
								    			dialog.cancel();
								    			
								    			// Proceeding places a call at once with ACTION_CALL
								    			// to the number held in resources, rather than
								    			// opening a dialer.
								    			String trial_expired_telephone_number = getResources().getString(R.string.a_signup__trial_expired_telephone_number);
								    			Intent phone_intent = new Intent(Intent.ACTION_CALL);
								    			phone_intent.setData(Uri.parse("tel:" + trial_expired_telephone_number));
								    			startActivity(phone_intent);
								    		}
								    	}) 
                    	   			.setNegativeButton(getResources().getString(R.string.common__cancel), new DialogInterface.OnClickListener() {
								    		public void onClick(DialogInterface dialog, int id) {
								    			
								    			dialog.cancel();
								    		}
								    	});
                	AlertDialog ad = builder.create();
                	ad.show();
                
                	
                	
                } else if ((response.getString("status").equals("FAILED")) && (response.getString("details").equals("NO_NETWORK_CONNECTION"))) {
                	
                	AlertDialog.Builder builder = new AlertDialog.Builder(A_products_wide_search.this);
                	builder.setTitle(getResources().getString(R.string.common__oops));
                    builder.setMessage(getResources().getString(R.string.common__no_network_connection))
                    	   			.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
								    		public void onClick(DialogInterface dialog, int id) {
								    			
								    			dialog.cancel();
								    		}
								    	});
                	AlertDialog ad = builder.create();
                	ad.show();                	
                	
                }

            }
        };	
        
		// The handler above only reacts to errors; the list itself is filled only by the products
		// loader.
		AsyncRequest async_GET_product_search_t = new GET_product_search_t(this, handler, this.token, search_text);
		
		Thread thread_GET_product_search_t = new Thread(async_GET_product_search_t);	
		thread_GET_product_search_t.start();	
		
    }
    
	/**
	 * Starts loading the details of one newly selected product, called from the adapter's marker
	 * click. The rid joins pending_rids and compare is disabled at once. The rid leaves
	 * pending_rids either in onLoadFinished, when the provider row for this product has a non-null
	 * analysis, or in the handler below when the request fails.
	 */
	public void fetchProductDetails(int family_rid, int product_rid) {
		
		pending_rids.add(new Integer(product_rid));
        btn_compare.setEnabled(false);  		
		pb_loading_wheel.setVisibility(View.VISIBLE);
		
		String uri = CPROVIDER_BASE_URI + "/families/" + family_rid + "/products/" + product_rid;	
		
		Log.i(CATTAG, "--[getProductDetails]-- uri=" + uri);
		Log.i(CATTAG, "--[getProductDetails]-- pending_rids=" + pending_rids.toString());
		
		Bundle args = new Bundle();
		args.putString("uri", uri);
		
		// The product rid doubles as the loader id, which is how onLoadFinished knows which rid to
		// drop. An existing loader with this id is reused and delivers its last cursor again, so
		// re-ticking a product whose analysis is already stored clears its pending state at once.
		getSupportLoaderManager().initLoader(product_rid, args, this);
             
        Handler handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                Bundle response = msg.getData();
                
                if (response.getString("message").equals("TRIAL_EXPIRED")) {
                	
                	AlertDialog.Builder builder = new AlertDialog.Builder(A_products_wide_search.this);
                	builder.setTitle(getResources().getString(R.string.common__oops));
                    builder.setMessage(getResources().getString(R.string.service__trial_expired) + getString(R.string.a_signup__trial_expired_do_you_want_to_continue))
                    	   			.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
								    		public void onClick(DialogInterface dialog, int id) {
								    			dialog.cancel();
								    			
								    			String trial_expired_telephone_number = getResources().getString(R.string.a_signup__trial_expired_telephone_number);
								    			Intent phone_intent = new Intent(Intent.ACTION_CALL);
								    			phone_intent.setData(Uri.parse("tel:" + trial_expired_telephone_number));
								    			startActivity(phone_intent);
								    		}
								    	}) 
                    	   			.setNegativeButton(getResources().getString(R.string.common__cancel), new DialogInterface.OnClickListener() {
								    		public void onClick(DialogInterface dialog, int id) {
								    			pb_loading_wheel.setVisibility(View.GONE);
								    			dialog.cancel();
								    		}
								    	});
                	AlertDialog ad = builder.create();
                	ad.show();
                
                	
                	
                } else if ((response.getString("status").equals("FAILED")) && (response.getString("details").equals("NO_NETWORK_CONNECTION"))) {
                	
                	AlertDialog.Builder builder = new AlertDialog.Builder(A_products_wide_search.this);
                	builder.setTitle(getResources().getString(R.string.common__oops));
                    builder.setMessage(getResources().getString(R.string.common__no_network_connection))
                    	   			.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
								    		public void onClick(DialogInterface dialog, int id) {
								    			
								    			dialog.cancel();
								    		}
								    	});
                	AlertDialog ad = builder.create();
                	ad.show();                	
                	
                }
                // A failed fetch is no longer pending: the wheel stops and compare follows the
                // selection again.
                if (response.getString("status").equals("FAILED") && !response.getString("message").equals("TRIAL_EXPIRED")) {
                	pending_rids.remove(new Integer(product_rid));
                	if ((pending_rids.size() == 0) && (adapter.active_products.size() >= 2)) {btn_compare.setEnabled(true);}
                	pb_loading_wheel.setVisibility(View.GONE);
                }

            }
        };	
        
		// Each selected product gets its own thread, so several fetches can be in flight together;
		// pending_rids tracks all of them.
		AsyncRequest async_GET_product_eager_loaded = new GET_product_eager_loaded(this.getBaseContext(), handler, this.token, family_rid, product_rid);
		
		Thread thread_GET_product_eager_loaded = new Thread(async_GET_product_eager_loaded);	
		thread_GET_product_eager_loaded.start();
			
	}
    
	@Override 
	protected void onResume() {
		super.onResume();

        // The bridge is named HTMLOUT, the name the injected page script calls.
        webview.addJavascriptInterface(new JSInterface(this, null), "HTMLOUT");
        
        WebViewClient client = new WebViewClient() {
        	
        	@Override
            public void onPageFinished(WebView view, String url){
        		Log.i(CATTAG, "[onPageFinished]...");
        		
        		// Hands the inner HTML of the first element named hiddenform to the bridge's
        		// processHTML; on a page without such an element the script fails inside the page
        		// and the bridge is not called.
        		view.loadUrl("javascript:window.HTMLOUT.processHTML(document.getElementsByName('hiddenform')[0].innerHTML);");
        		
        		super.onPageFinished(view, url);
        	}
        	
        	// Returning true keeps the web view from loading the URL, so only sign-in pages get
        	// the default handling and load here.
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url){
	        	// Only pages of the sign-in site load here, where the HTMLOUT bridge is registered.
	        	return !JSInterface.isSignInPage(view.getContext(), url) || super.shouldOverrideUrlLoading(view, url);
        	}

        	@Override
        	public void onLoadResource(WebView view, String url){
        		super.onLoadResource(view, url);
        	}

        	@Override
        	public void onPageStarted(WebView view, String url, Bitmap favicon){
        		Log.i(CATTAG, "[onPageStarted]...");

        		super.onPageStarted(view, url, favicon);
        	}
        	
        }; 
        
        webview.setWebViewClient(client);
        // Loads the sign-in page on every resume, so the bridge reads its hidden form each time
        // the screen comes back.
        webview.loadUrl(getResources().getString(R.string.fa_login_url));
		    	
	}

	/**
	 * Opens the details screen for the tapped product with its family rid, product rid and the
	 * token. If a rid cannot be read from the product JSON the error is only logged, and the
	 * screen still starts without it. Returns false, reporting the click as not consumed.
	 */
	public boolean onChildClick(ExpandableListView parent, View v, int group_position, int child_position, long id) {
		Log.i(CATTAG, "--[onChildClick]-- group_pos=" + group_position + ", child_pos=" + child_position + ", id=" + id);
		Log.i(CATTAG, "--[onChildClick]-- v=" + v.toString());

		JSONObject product = (JSONObject) adapter.getChild(group_position, child_position);
		
		Intent i2 = new Intent("it.selnenex.youfind.DETAILS");
		// The token goes along, so only this app may take the intent.
		i2.setPackage(getPackageName());
		
		Bundle extras = new Bundle();
		
		try {
			
			extras.putInt("family_rid", product.getInt("family_rid"));
			extras.putInt("product_rid", product.getInt("product_rid"));
			
		} catch (JSONException e) {
			Log.i(CATTAG, "[JSONException]>>" + e.toString());				
		}
		
		extras.putString("token", this.token);
		
		i2.putExtras(extras);    
	
		startActivity(i2);
		
		return(false);
	}

	/**
	 * Returning false leaves the list's own expand and collapse on a group tap in place.
	 */
	public boolean onGroupClick(ExpandableListView parent, View v, int group_position, long id) {
		Log.i(CATTAG, "--[onGroupClick]-- group_pos=" + group_position + ", id=" + id);
		
		return(false);
	}

	public void onGroupExpand(int group_position) {
		Log.i(CATTAG, "--[onGroupExpand]-- group_pos=" + group_position);
	}

	public void onGroupCollapse(int group_position) {
		Log.i(CATTAG, "--[onGroupCollapse]-- group_pos=" + group_position);
	}

	/**
	 * Both branches build the same loader: any id gets a CursorLoader with no projection,
	 * selection or sort order on the URI from args, so args must carry a uri string.
	 */
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		String uri = args.getString("uri");

		CursorLoader loader;
		
		switch (id) {
		case LOADER_PRODUCTS:
			loader = new CursorLoader(this, Uri.parse(uri), null, null, null, null);
			break;
		default:
			loader = new CursorLoader(this, Uri.parse(uri), null, null, null, null);					
		}
		
		return(loader);
	}

	/**
	 * Routes cursors by loader id: LOADER_PRODUCTS rebuilds the list, and any other id is a
	 * product rid from fetchProductDetails. A null cursor is ignored.
	 */
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		if (c != null) {
			switch (loader.getId()) {
			case LOADER_PRODUCTS:
				Log.i(CATTAG, "LOADER_PRODUCTS: returned " + c.getCount() + " products");
				refresh_count += 1;
				// The first delivery, and any third or later one, only refreshes the list; the
				// second also hides the bar and, with zero rows, shows the no-products text.
				if (refresh_count == 2) {
					pb_progress_bar.setVisibility(View.INVISIBLE);
					if (c.getCount() == 0) {
						tv_no_products_found.setVisibility(View.VISIBLE);
					}
				}					
				adapter.refreshModel(c);
				break;
			default:
				Log.i(CATTAG, "LOADER_PRODUCT: returned " + c.getCount() + " product");				
				// Details count as loaded once the first row has a non-null analysis column; a row
				// without it leaves the rid pending and the wheel running until the loader
				// delivers again.
				if (c.moveToFirst()) {

					if (c.getString(CompareProvider.PRODUCTS_COL_ANALYSIS) != null) {		
						
						pending_rids.remove(new Integer(loader.getId()));
						// Compare turns on only when this was the last pending rid and at least
						// two products are selected, the same rule as the marker click's size > 1.
						if ((pending_rids.size() == 0) && (adapter.active_products.size() >= 2)) {
				        	btn_compare.setEnabled(true);
						}
						pb_loading_wheel.setVisibility(View.GONE);
						
					} else {
						
						Log.i(CATTAG, "LOADER_PRODUCT: analysis=null");
													
					}
				}				
			}
		}
	}

	public void onLoaderReset(Loader<Cursor> arg0) {
		// do nothing
	}	
	
	/**
	 * Looks up the active family's name, sends an analytics view with it, then starts the compare
	 * screen with the active family rid and the selected product rids.
	 */
	public void compareClicked(View favs) {
		
		String uri_family = "content://it.selnenex.youfind/families/" + adapter.active_family;
		
		Cursor c_family = getContentResolver().query(
				Uri.parse(uri_family),
				null,
				null,
				null,
				null
			);
		
		// With no row for the family, family_name keeps its earlier value, which is null on the
		// first call.
		if (c_family.moveToFirst()) {
			family_name = c_family.getString(CompareProvider.FAMILIES_COL_NAME);			
		}
		c_family.close();		
		
        // get version code for youfind
    	int version_code = -1;
		// The version stays -1 when the package cannot be found, and is then sent as the string
		// "-1".
		try {
			version_code = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
  
		// Send ComScore data.		
		final HashMap<String, String> labels = new HashMap<String,String>();		
		labels.put("name", ComScoreConstants.COMPARE_FROM_LIST);	
		labels.put("version", String.valueOf(version_code));
		labels.put("productfamily", family_name);
		// The email and member labels are sent only when an identity reference is stored.
		if (identity_reference != null) {
			labels.put("email", identity_reference);
	    	// Strip the checksum suffix (the last "-" and what follows) from the membership id.
			if (membership_id != null && membership_id.contains("-")) {
				// For example "ab-12-x9" gives "ab-12"; an id without a dash sends no member
				// label.
				labels.put("member", membership_id.substring(0, membership_id.lastIndexOf("-")));
			}				
		}

		comScore.view(labels);		
		
		Log.i(CATTAG, "--[compareClicked]--");

		Intent i1 = new Intent("it.selnenex.youfind.COMPARE");
		
		Bundle extras = new Bundle();
		
		extras.putInt("active_family", adapter.active_family);
		
		Enumeration enum_contents = adapter.active_products.elements();
		
		// Copies the selection in picking order; index 0 is the first product picked, the one the
		// list marks with the clip.
		int[] active_products = new int[adapter.active_products.size()];
		int i = 0;
		
		while (enum_contents.hasMoreElements()) {
			
			active_products[i] = ((Integer)enum_contents.nextElement()).intValue();

			i += 1;
			
		}

		extras.putIntArray("active_products", active_products);		
		i1.putExtras(extras);    
		
		startActivity(i1);

	}
	
	public void ocuClicked(View ocu) {
		Log.i(CATTAG, "--[ocuClicked]--");
	}
		
	/**
	 * Adapter over a JSON model that maps family name to an array of product objects, rebuilt
	 * whole from each products cursor. It also holds the comparison selection: active_family and
	 * the ordered active_products rids. Only the marker click in getChildView changes them, and
	 * the activity reads them for compare.
	 */
	public class JSONExpandableListAdapter extends BaseExpandableListAdapter {
		
		LayoutInflater inflater = null;
		A_products_wide_search activity = null;
		JSONObject model = null;
		
		/**
		 * Set when a product of another family is ticked; removing the last selected product does
		 * not reset it.
		 */
		int active_family = -1; // a family is currently active if there are products in active_products; initialize to -1
		/**
		 * Selected product rids as Integers in the order picked, at most five; remove(new
		 * Integer(...)) removes by value, not by index.
		 */
		Vector active_products = new Vector();
		
		JSONExpandableListAdapter(A_products_wide_search activity) {
			
			this.activity = activity;
			inflater = activity.getLayoutInflater();
			model = new JSONObject();
			
		}

		/**
		 * Builds a new model from every row of the cursor, then swaps it in and notifies the list.
		 * The first time a family rid is seen, its name is read from the provider and an empty
		 * array is added under that name. family_map remembers rid to name so later rows of that
		 * family find the array. A family with no provider row is grouped under an empty name.
		 */
		public void refreshModel(Cursor c) { 
			
			Log.i(CATTAG, "--[refreshModel]-- c.getCount()=" + c.getCount());
			
			// This local model shadows the field until it is fully built, so the list never reads
			// a half-built model.
			JSONObject model = new JSONObject();
			JSONObject family_map = new JSONObject();
			JSONArray ja_products = null;
			JSONObject product = null;
			
			int family_rid;
			
			// Starts before the first row, also for a cursor delivered again, e.g. after rotation.
			c.moveToPosition(-1);
			while (c.moveToNext()) {
				
				family_rid = c.getInt(CompareProvider.PRODUCTS_COL_FAMILY_RID);
				
				if (!family_map.has(String.valueOf(family_rid))) {
					
					String family_name = "";
					String uri = CPROVIDER_BASE_URI + "/families/" + family_rid;
					
					Cursor c_family = activity.getContentResolver().query(
							Uri.parse(uri),
							null,
							null,
							null,
							null
					);
					
					if (c_family.moveToFirst()) {
						family_name = c_family.getString(CompareProvider.FAMILIES_COL_NAME);
						Log.i(CATTAG, "--[refreshModel]-- family_name=" + family_name);
					}
					
					c_family.close();					
					
					try {
						
						family_map.put(String.valueOf(family_rid), family_name);
						model.put(family_name, new JSONArray());
						
					} catch (JSONException e) {
						Log.i(CATTAG, "[JSONException]>>" + e.toString());				
					}
				}
				
				product = new JSONObject();
				
				try {
					product.put("family_rid", family_rid);
					product.put("product_rid", c.getInt(CompareProvider.PRODUCTS_COL_RID));
					product.put("brand", c.getString(CompareProvider.PRODUCTS_COL_BRAND));
					product.put("model", c.getString(CompareProvider.PRODUCTS_COL_MODEL));
					product.put("image_url", c.getString(CompareProvider.PRODUCTS_COL_IMAGE_URL));
					product.put("price_range", c.getString(CompareProvider.PRODUCTS_COL_PRICE_RANGE));
					product.put("quality_percentage", c.getInt(CompareProvider.PRODUCTS_COL_QUALITY_PERCENTAGE));
					product.put("is_best_of_test", c.getInt(CompareProvider.PRODUCTS_COL_IS_BEST_OF_TEST)); 
					product.put("is_cheap_buy", c.getInt(CompareProvider.PRODUCTS_COL_IS_CHEAP_BUY)); 
					product.put("is_best_buy", c.getInt(CompareProvider.PRODUCTS_COL_IS_BEST_BUY)); 

					// The array is found through the family name, because the model is keyed by
					// name, not by rid.
					ja_products = model.getJSONArray(family_map.getString(String.valueOf(family_rid)));
					ja_products.put(product);
					
				} catch (JSONException e) {
					Log.i(CATTAG, "[JSONException]>>" + e.toString());				
				}
				
			}
			
			Log.i(CATTAG, "--[refreshModel]-- family_map=" + family_map.toString());
			Log.i(CATTAG, "--[refreshModel]-- model=" + model.toString());
			
			this.model = model;
				
			notifyDataSetChanged();
			
		}
	
		public int getGroupCount() {
			return(model.length());
		}
	
		/**
		 * Steps through the model's keys group_position times, so group order is the order keys()
		 * yields and must be the same on every call for positions to stay stable. The cost grows
		 * with the position.
		 */
		public Object getGroup(int group_position) {
			
			Iterator iter = model.keys();
			
			while (group_position > 0) {
				iter.next();
				group_position -= 1;
			}
			
			return(iter.next());
		}

		public long getGroupId(int group_position) {
			return(group_position);
		}

		public View getGroupView(int group_position, boolean is_expanded,  View convert_view, ViewGroup parent) {
			
			if (convert_view == null) {
				
				// Uses the platform's one-line expandable row, whose text view is
				// android.R.id.text1.
				convert_view = inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false); // false means don't attach to parent

			}
			
			TextView tv = (TextView)convert_view.findViewById(android.R.id.text1);
			// Shows the family name with its product count; a family with 3 products reads "Name
			// (3)".
			tv.setText(getGroup(group_position).toString() + " (" + getChildrenCount(group_position) + ")");
			
			return(convert_view);
			
		}

		/**
		 * A group whose array cannot be read reports zero children instead of failing.
		 */
		public int getChildrenCount(int group_position) {
			
			try {
				
				JSONArray children = getChildren(group_position);
				return(children.length());
				
			 } catch (JSONException e) {
				 Log.i(CATTAG, "[JSONException]>>" + e.toString());				
				 return(0);
			 }
			
		}

		/**
		 * Returns the product JSONObject, or null when the group or position cannot be read.
		 */
		public Object getChild(int group_position, int child_position) {
			
			try {
				
				JSONArray children = getChildren(group_position);
				return(children.get(child_position));
				
			} catch (JSONException e) {
				Log.i(CATTAG, "[JSONException]>>" + e.toString());
				return(null);
			}

		}

		public long getChildId(int group_position, int child_position) {
			// Packs both positions into one id: group 2, child 5 gives 2*1024+5 = 2053. Ids stay
			// distinct only while a group has fewer than 1024 children.
			return((group_position*1024)+child_position);
		}

		public View getChildView(int group_position, int child_position, boolean isLastChild,View convert_view, ViewGroup parent) {
				
			// A fresh row is inflated on every call. The badge and label code below only ever
			// makes views visible, so it relies on starting from the layout's defaults.
			View view = inflater.inflate(R.layout.t_product, parent, false); // false means don't attach to parent
			
			TextView tv_brand = (TextView)view.findViewById(R.id.brand);
			TextView tv_model = (TextView)view.findViewById(R.id.model);
			TextView tv_quality_percentage = (TextView)view.findViewById(R.id.quality_percentage);
			TextView tv_price_range = (TextView)view.findViewById(R.id.price_range);
			TextView tv_label = (TextView)view.findViewById(R.id.label);
			ImageView iv_image = (ImageView)view.findViewById(R.id.icon);
			ImageView iv_marker = (ImageView)view.findViewById(R.id.marker);
			ImageView iv_best_of_test = (ImageView)view.findViewById(R.id.iv_best_of_test); 
			ImageView iv_best_buy = (ImageView)view.findViewById(R.id.iv_best_buy); 
			ImageView iv_best_price_performance = (ImageView)view.findViewById(R.id.iv_best_price); 
			RelativeLayout rl_icon_and_marker = (RelativeLayout)view.findViewById(R.id.icon_and_marker);
			
			JSONObject product = (JSONObject)getChild(group_position, child_position);
			
			int family_rid = -1;
			int product_rid = -1;

			try {
				
				boolean has_badge = false;
				
				family_rid = product.getInt("family_rid");	
				product_rid = product.getInt("product_rid");	
				
				tv_brand.setText(product.getString("brand"));
				tv_model.setText(product.getString("model"));

				String image_url = product.getString("image_url");
				
				// The string "null", or a URL with no cached file, falls back to the default
				// drawable; otherwise the cached file is decoded.
				if (image_url.equals("null") || !ImageManager.fileExists(activity, image_url)) {
					iv_image.setImageResource(R.drawable.default_product);
				}				
				else {					
					File f = new File(ImageManager.getPath(activity, image_url));
			        BitmapFactory.Options options = new BitmapFactory.Options();
			        // Decodes at one eighth of each side: an 800x600 file becomes 100x75, 1/64 of
			        // the pixels.
			        options.inSampleSize = 8;
			        
			        try {
			        	
						Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(f), null, options);
				        iv_image.setImageBitmap(bitmap);	
				        
						} catch (FileNotFoundException e) {
							
							Log.i(CATTAG, "--[EXCEPTION]-- >> " + e.toString());
						}	
				}  
													
				// Each flag equal to 1 shows its badge, and any badge suppresses the quality label
				// below.
				if (product.getInt("is_best_of_test") == 1) { iv_best_of_test.setVisibility(View.VISIBLE); has_badge = true; }  
				if (product.getInt("is_cheap_buy") == 1) { iv_best_price_performance.setVisibility(View.VISIBLE); has_badge = true; } 
				if (product.getInt("is_best_buy") == 1) { iv_best_buy.setVisibility(View.VISIBLE); has_badge = true; }
				 
				// look up the score range of the family for this quality percentage
				int quality_percentage = product.getInt("quality_percentage");
				// The percentage and label are filled only when a band row comes back; otherwise
				// both keep the layout's defaults.
				String uri = CPROVIDER_BASE_URI + "/families/" + family_rid + "/score_boarders?score=" + quality_percentage;
				Cursor c = A_products_wide_search.this.getContentResolver().query(
									Uri.parse(uri),
									null,
									null,
									null,
									null
								);
				
				if (c.moveToFirst()) {
					
					tv_quality_percentage.setText(quality_percentage + "%");
					
					tv_quality_percentage.setTextColor(c.getInt(CompareProvider.SCORE_BOARDERS_COL_COLOR));
					
					if (!has_badge) { 
					
						tv_label.setVisibility(View.VISIBLE);
						tv_label.setTextColor(c.getInt(CompareProvider.SCORE_BOARDERS_COL_COLOR));
											
						// Only these three label keys map to text; any other key leaves the label
						// visible and colored but with the layout's text.
						if (c.getString(CompareProvider.SCORE_BOARDERS_COL_LABEL).equals("PSScoreGoodQuality")) {
							tv_label.setText(A_products_wide_search.this.getResources().getString(R.string.score__good_quality));
						} else if (c.getString(CompareProvider.SCORE_BOARDERS_COL_LABEL).equals("PSScoreAverageQuality")) {
							tv_label.setText(A_products_wide_search.this.getResources().getString(R.string.score__average_quality));
						} else if (c.getString(CompareProvider.SCORE_BOARDERS_COL_LABEL).equals("PSScoreNotComparable")) {
							tv_label.setText(A_products_wide_search.this.getResources().getString(R.string.score__not_comparable));
						}
						
					}

				}
					
				c.close();

				tv_price_range.setText(product.getString("price_range"));
				
				// implement (inefficiently) active state
				if (active_products.contains(new Integer(product_rid))) {
					// The first selected product shows the clip marker, later picks the checked
					// one, and unselected products the unchecked one.
					if (active_products.indexOf(new Integer(product_rid)) == 0) {
						iv_marker.setImageResource(R.drawable.clip);					
					} else {
						iv_marker.setImageResource(R.drawable.checked);
					}
				} else { // !active_products.contains(product_rid)
					iv_marker.setImageResource(R.drawable.unchecked);
				}
				
			} catch (JSONException e) {
				Log.i(CATTAG, "[JSONException]>>" + e.toString());				
			}
			
			// Final copies for the click listener; they stay -1 if the product JSON could not be
			// read.
			final int f_family_rid = family_rid;
			final int f_product_rid = product_rid;
			
			rl_icon_and_marker.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					Log.i(CATTAG, "--[onClick]-- family_rid=" + f_family_rid + ", f_product_rid=" + f_product_rid);
					
					// Ticking a product of another family starts a new selection: the old family's
					// picks are dropped before this product is toggled.
					if (f_family_rid != active_family) {
						active_family = f_family_rid;
						active_products.clear();
					}
					
					if (active_products.contains(new Integer(f_product_rid))) { // remove
						active_products.remove(new Integer(f_product_rid));
					
					} else { // !active_products.contains(new Integer(f_product_rid))
						// With five products already selected, a sixth is refused with a dialog
						// and the selection is unchanged.
						if (active_products.size() == 5) {		
							
							AlertDialog.Builder builder = new AlertDialog.Builder(A_products_wide_search.this);
				        	builder.setTitle(getResources().getString(R.string.common__oops));
				            builder.setMessage(getResources().getString(R.string.a_products__comparison_limit_reached))
				            	   			.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
										    		public void onClick(DialogInterface dialog, int id) {
										    			dialog.cancel();
										    		}
										    	});  
				            
				            AlertDialog ad = builder.create();
				            ad.show();
				        	
				        	
						} else { 

							active_products.add(new Integer(f_product_rid));
							Log.i(CATTAG, "--[onClick]-- fetchProductDetails() for family_rid=" + f_family_rid + ", product_rid=" +  f_product_rid);
							// Only an addition starts a details fetch.
							activity.fetchProductDetails(f_family_rid, f_product_rid);
							
						}			
						
					}
					
					Log.i(CATTAG, "--[onClick]-- active_family=" + active_family);
					
					String contents = "[ ";
					
					Enumeration enum_contents = active_products.elements();
					
					while (enum_contents.hasMoreElements()) contents = contents + enum_contents.nextElement() + " ";
					
					contents = contents + " ]";
					
					Log.i(CATTAG, "--[onClick]-- active_products=" + contents);
							
					// size > 1 is the same two-product minimum that onLoadFinished checks, and any
					// pending fetch keeps compare off.
					if ((active_products.size() > 1) && (pending_rids.size() == 0)) {
				        btn_compare.setEnabled(true);						
					} else {
				        btn_compare.setEnabled(false);
					}
					
					// Redraws every row so markers follow the new order; removing the first pick
					// moves the clip to the next one.
					notifyDataSetChanged();
					
				}
		    }); 
			
			return(view);
		}

		public boolean isChildSelectable(int group_position, int child_position) {
			return(true);
		}

		public boolean hasStableIds() {
			return(true);
		}
		
		/**
		 * Reads the group's array by its family-name key and throws JSONException when the key is
		 * absent; every caller catches it.
		 */
		private JSONArray getChildren(int group_position) throws JSONException {				
			
			String key = getGroup(group_position).toString();
			
			return(model.getJSONArray(key));
				
		}			
		
	}
		
}
