/*
 * Lists the products of one family, narrowed by the filter values stored in the content provider,
 * and lets the user mark up to five of them for comparison before opening a compare screen.
 * onCreate reads the stored user and the family, builds a products URI from every filter value not
 * flagged indifferent, starts the list loader and a background search request, and feeds each
 * loader delivery into CompareAdapter. Marking a product calls fetchProductDetails, which adds its
 * rid to pending_rids and starts a loader keyed by that rid plus a background detail request.
 * onLoadFinished or a failed request removes the rid again. The compare button is enabled only
 * while pending_rids is empty and at least two products are marked. compareClicked sends analytics
 * labels and passes the marked rids, in marking order, to the compare screen.
 */
package it.selnenex.youfind;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.comscore.analytics.comScore;

import it.selnenex.youfind.provider.CompareProvider;
import it.selnenex.youfind.rest.AsyncRequest;
import it.selnenex.youfind.rest.GET_product_eager_loaded;
import it.selnenex.youfind.rest.GET_product_search_f;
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
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class A_products_family_filters_search extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>{
    
    private static String CATTAG = "A_products_family_filters_search";
	/**
	 * Prefix for the provider URIs built here from family and product rids.
	 */
	private static String CPROVIDER_BASE_URI = "content://it.selnenex.youfind";    

    /**
     * onLoadFinished treats this id as the product list and any other id as the details loader of
     * the product whose rid equals that id.
     */
    private static final int 
    	LOADER_PRODUCTS = 0;
    
    /**
     * Counts deliveries of the product list loader; only the second one hides the progress bar.
     */
    private int refresh_count = 0;
    /**
     * The wheel shows while product details are being fetched; the bar shows until the list has
     * been delivered twice.
     */
    private ProgressBar 
    	pb_loading_wheel, 
    	pb_progress_bar;
    private ListView lv_products;
    private TextView tv_no_products_found;
    private Button btn_compare;
    private CompareAdapter adapter;
    private WebView webview;
    
    
    /**
     * Stays 0 when the intent carries no extras.
     */
    int family_rid;
    /**
     * Integer rids whose details are still being fetched. Vector.remove(Object) drops only the
     * first equal entry, so each add needs its own remove.
     */
    Vector pending_rids = new Vector();
    /**
     * All three user values stay null when no user is stored; family_name stays null when the
     * provider has no row for the family.
     */
    String token, identity_reference=null, membership_id=null, family_name=null;
    
    
    /**
     * Builds the screen, reads the user and family, starts the product list loader and fires the
     * filtered search request on a worker thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, and the custom title layout
        // can only be set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.a_products);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar_compare);
        TextView title = (TextView)findViewById(R.id.title);
        title.setText(R.string.title__products);

		// Menubar selection
		MenubarManager.select(this, MenubarManager.PRODUCTS);
		
        token = null;
        Bundle user_bundle = LoginManager.get_user(this);
        if (user_bundle!=null){
        	token = user_bundle.getString("oauth_token");
        	identity_reference = user_bundle.getString("identity_reference");
        	membership_id = user_bundle.getString("membership_id");
        } else {
        	// Without a stored user, the stale login is cleared, the main screen is started and
        	// this one closes; onCreate still continues with a null token.
        	LoginManager.clear_user(getContentResolver());
            startActivity(new Intent(this,A_main.class));				    	
            finish();
        }
        

        Intent i = getIntent();
        Bundle extras = i.getExtras();
        if(extras != null) {
        	family_rid = extras.getInt("family_rid");
        }
        
        // The family name is read only for the analytics label sent in compareClicked.
        String uri_family = "content://it.selnenex.youfind/families/"+family_rid;
    	Cursor c_family = getContentResolver().query(Uri.parse(uri_family), null, null, null, null);
    	if (c_family.moveToFirst()){family_name = c_family.getString(CompareProvider.FAMILIES_COL_NAME);}
        c_family.close();	        
        
        lv_products = (ListView) findViewById(R.id.lv_products);
        pb_progress_bar = (ProgressBar) findViewById(R.id.pb_progress_bar);
        tv_no_products_found = (TextView) findViewById(R.id.tv_no_products_found);
        btn_compare = (Button) findViewById(R.id.btn_compare);
        pb_loading_wheel = (ProgressBar) findViewById(R.id.loading_wheel);
        webview = (WebView)findViewById(R.id.a_webview);

        // JavaScript must be on so the javascript: URL loaded in onPageFinished can run and call
        // the HTMLOUT bridge.
        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        adapter = new CompareAdapter(this);
		lv_products.setAdapter(adapter);
        
		// Opens the details screen for the tapped row, whose item is the JSONObject built in
		// refreshModel. If a rid is missing from it, the exception is logged and the intent goes
		// out without that rid.
		lv_products.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i(CATTAG,"--[onItemClick]-- position="+position);
                JSONObject product = (JSONObject) parent.getItemAtPosition(position);
				Intent i = new Intent("it.selnenex.youfind.DETAILS");
				// The token goes along, so only this app may take the intent.
				i.setPackage(getPackageName());
				Bundle extras = new Bundle();
				try {
					extras.putInt("family_rid",product.getInt("family_rid"));
					extras.putInt("product_rid",product.getInt("product_rid"));
				} catch (JSONException e) {
					Log.i(CATTAG,"[JSONException]>>"+e.toString());
				}
				extras.putString("token",token);
		        i.putExtras(extras);
				startActivity(i);
            }
		});
		
        
	    // Read selected filters out of the provider
		String uri = CPROVIDER_BASE_URI+"/families/"+family_rid+"/filters";
		// Only values whose indifferent flag is 0 are collected. The same array becomes the URI
		// query and is passed to the search request.
		Cursor c = getContentResolver().query(Uri.parse(uri), null, null, null, null);
		JSONArray filters = new JSONArray();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
			if (c.getInt(CompareProvider.FILTER_VALUES_COL_IS_INDIFFERENT)==0){
				String value = c.getString(CompareProvider.FILTER_VALUES_COL_RID);
				filters.put(value);
			}
		}
		String filters_uri=null;
	    c.close();

	    // The first value opens the query with "?" and each further one is appended with "&". For
	    // values 3 and 7 this gives "?filterValuesIds[]=3&filterValuesIds[]=7".
	    for (int index=0;index<filters.length();index++){
	    	try {
				if (filters_uri==null){
					filters_uri = "?filterValuesIds[]="+filters.getString(index);
				} else {
					filters_uri = filters_uri+"&filterValuesIds[]="+filters.getString(index);
				}
			} catch (JSONException e) {Log.i(CATTAG,"--[run]-- [EXCEPTION] >> "+e.toString());}
	    }
		// With no filters selected, the plain products URI is used.
		if (filters_uri==null){
			uri = CPROVIDER_BASE_URI+"/families/"+family_rid+"/products";
		} else {
			uri = CPROVIDER_BASE_URI+"/families/"+family_rid+"/products"+filters_uri;
		}
		
        // onCreateLoader reads the URI back from the "uri" key of these args.
        Bundle args = new Bundle();
        args.putString("uri", uri);
        getSupportLoaderManager().initLoader(LOADER_PRODUCTS, args, this);

        
		// Fetch filtered products
        Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.getData().getString("message").equals("TRIAL_EXPIRED")){
		            AlertDialog.Builder builder = new AlertDialog.Builder(A_products_family_filters_search.this);
		            builder.setTitle(getResources().getString(R.string.common__oops));
		            builder.setMessage(getResources().getString(R.string.service__trial_expired)+getString(R.string.a_signup__trial_expired_do_you_want_to_continue));
		            builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int which) {
		        			dialog.cancel();
		        			// ACTION_CALL dials the configured number directly instead of opening
		        			// the dialer.
		        			Intent intent = new Intent(Intent.ACTION_CALL);
		        			intent.setData(Uri.parse("tel:"+getResources().getString(R.string.a_signup__trial_expired_telephone_number)));
		        			startActivity(intent);
		        		}
		            });
		            builder.setNegativeButton(getResources().getString(R.string.common__cancel), new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int which) {
		        			dialog.cancel();
		        		}
		            });
		            AlertDialog ad = builder.create();
		            ad.show();
					
				} else {

					// Only a failure whose details report no network connection gets a dialog;
					// other results are ignored here.
					if (msg.getData().getString("status").equals("FAILED")&&msg.getData().getString("details").equals("NO_NETWORK_CONNECTION")){
						AlertDialog.Builder builder = new AlertDialog.Builder(A_products_family_filters_search.this);
			            builder.setTitle(getResources().getString(R.string.common__oops));
			            builder.setMessage(getResources().getString(R.string.common__no_network_connection));
			            builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
			        		public void onClick(DialogInterface dialog, int which) {dialog.cancel();}
			            });
						AlertDialog ad = builder.create();
						ad.show();
			        	
					}					
				}

			}
        };

		// The search request runs on its own thread with the token and the same filter array; it
		// reports back only through mHandler.
		AsyncRequest async_GET_product_search_f = new GET_product_search_f(this,mHandler,token,family_rid,filters);
		new Thread(async_GET_product_search_f).start();
    }
	
	
	/**
	 * Called when a product is marked. It blocks compare, shows the wheel, and starts both a
	 * loader on the product's provider row and a background detail request. The loader id is the
	 * product rid. initLoader reuses an existing loader with that id, so a product marked again
	 * keeps its first loader, and any data it already holds is delivered again.
	 */
	public void fetchProductDetails(int family_rid, int product_rid){
		// Signal View layer to show loading wheel
    	pending_rids.add(new Integer(product_rid));
		btn_compare.setEnabled(false);
		pb_loading_wheel.setVisibility(View.VISIBLE);
		
	    String uri = CPROVIDER_BASE_URI+"/families/"+family_rid+"/products/"+product_rid;
	    
        Log.i(CATTAG,"--[getProductDetails]-- uri="+uri);
        Log.i(CATTAG,"--[getProductDetails]-- pending_rids="+pending_rids.toString());

        Bundle args = new Bundle();
        args.putString("uri", uri);
        getSupportLoaderManager().initLoader(product_rid, args, this);

		// Fetch product details
        Handler mHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.getData().getString("message").equals("TRIAL_EXPIRED")){
		            AlertDialog.Builder builder = new AlertDialog.Builder(A_products_family_filters_search.this);
		            builder.setTitle(getResources().getString(R.string.common__oops));
		            builder.setMessage(getResources().getString(R.string.service__trial_expired)+getString(R.string.a_signup__trial_expired_do_you_want_to_continue));
		            builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int which) {
		        			dialog.cancel();
		        			Intent intent = new Intent(Intent.ACTION_CALL);
		        			intent.setData(Uri.parse("tel:"+getResources().getString(R.string.a_signup__trial_expired_telephone_number)));
		        			startActivity(intent);
		        		}
		            });
		            builder.setNegativeButton(getResources().getString(R.string.common__cancel), new DialogInterface.OnClickListener() {
		        		public void onClick(DialogInterface dialog, int which) {
		        			pb_loading_wheel.setVisibility(View.GONE);
		        			dialog.cancel();
		        		}
		            });
		            AlertDialog ad = builder.create();
		            ad.show();
				} else if (msg.getData().getString("status").equals("FAILED")) {
					// A failed fetch is no longer pending: the wheel stops and compare follows
					// the selection again.
					pending_rids.remove(new Integer(product_rid));
					// Same rule as in onLoadFinished: nothing pending and at least two products
					// marked.
					if (pending_rids.size()==0&&adapter.active_products.size()>=2){btn_compare.setEnabled(true);}
					pb_loading_wheel.setVisibility(View.GONE);
				}
			}
        };

		// Takes the base context, while the search request in onCreate takes the activity itself.
		AsyncRequest async_GET_product_eager_loaded = new GET_product_eager_loaded(getBaseContext(),mHandler,token,family_rid,product_rid);
		Thread thread_GET_product_eager_loaded = new Thread(async_GET_product_eager_loaded);
		thread_GET_product_eager_loaded.start();
	}
	
	
    /**
     * On every resume, registers the HTMLOUT bridge, installs a client that scrapes each finished
     * page, and reloads the login URL.
     */
    @Override
    protected void onResume() {
        super.onResume();        
        webview.addJavascriptInterface(new JSInterface(this, null), "HTMLOUT");
        WebViewClient client = new WebViewClient() {
                public void onPageFinished(WebView view, String url){
                	Log.i(CATTAG,"[onPageFinished]...");
                	// Passes the inner HTML of the first element named hiddenform to processHTML.
                	// On a page without such an element the script throws in the page and nothing
                	// is passed.
                	view.loadUrl("javascript:window.HTMLOUT.processHTML(document.getElementsByName('hiddenform')[0].innerHTML);"); 
                        super.onPageFinished(view, url);
                }
                // Only pages of the sign-in site load here, where the HTMLOUT bridge is registered.
                @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {return !JSInterface.isSignInPage(view.getContext(), url) || super.shouldOverrideUrlLoading(view, url);}
                // Only delegates to the default behavior.
                @Override public void onLoadResource(WebView view, String url) {super.onLoadResource(view, url);}
                @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                	Log.i(CATTAG,"[onPageStarted]...");
                	super.onPageStarted(view, url, favicon);
                }
        };
        webview.setWebViewClient(client); 
        webview.loadUrl(getResources().getString(R.string.fa_login_url));
    }
    
    
    /**
     * Both branches build the same CursorLoader on the URI passed in args; the id matters only in
     * onLoadFinished.
     */
    @Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String uri = args.getString("uri");
		CursorLoader loader = null;
		switch(id){
		case LOADER_PRODUCTS:
			loader = new CursorLoader(this, Uri.parse(uri) , null, null, null, null);
			break;
		default:
			loader = new CursorLoader(this, Uri.parse(uri) , null, null, null, null);
			break;
		}
		return loader;
	}


	/**
	 * Id LOADER_PRODUCTS refreshes the list. Any other id is a product rid, whose row clears its
	 * pending state once the analysis column holds data.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		if (c!=null){
			switch(loader.getId()){
				
				case LOADER_PRODUCTS:
					// The counter keeps growing with every later delivery, so the empty-list
					// notice can only appear on the second delivery.
					refresh_count++;
					Log.i(CATTAG,"refresh_count="+refresh_count+", returned "+c.getCount()+" products");
					// Signal View layer when cache materialization and screen rendering is complete!!!
					if (refresh_count==2){
						pb_progress_bar.setVisibility(View.INVISIBLE);
						if (c.getCount()==0){tv_no_products_found.setVisibility(View.VISIBLE);};
					}
					// Refreshing the model leaves active_products untouched, so marks survive list
					// reloads.
					adapter.refreshModel(c);
					break;
				default:
					Log.i(CATTAG,"LOADER_PRODUCT: returned "+c.getCount()+" product");
					// Signal View layer when product caching has been completed.
					if (c.moveToFirst()){
						// A null analysis means the details are not stored yet; the rid stays
						// pending until a later delivery carries them.
						if (c.getString(CompareProvider.PRODUCTS_COL_ANALYSIS)!=null) {
							pending_rids.remove(new Integer(loader.getId()));
							if (pending_rids.size()==0&&adapter.active_products.size()>=2){btn_compare.setEnabled(true);}
							pb_loading_wheel.setVisibility(View.GONE);
						}
					}
			}
		
		}
	}
	

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {} // No special release logic required
	
	
	/**
	 * Adapter over a JSON copy of the product cursor. It also holds the ordered list of marked
	 * product rids, which the activity reads to enable compare and to build the compare request.
	 */
	public class CompareAdapter extends BaseAdapter {

		/**
		 * One row view per product, sized in refreshModel and filled in getView.
		 */
		View[] views;
        LayoutInflater inflater = null; 
        A_products_family_filters_search activity = null;
        JSONArray model = null;
        /**
         * Marked product rids in marking order. Index 0 gets the clip marker, and this order is
         * passed to the compare screen.
         */
        Vector active_products = new Vector();
        
        CompareAdapter(A_products_family_filters_search activity){
            super();
            this.activity = activity;
            inflater = activity.getLayoutInflater();
            model = new JSONArray();
        }

		/**
		 * Copies every cursor row into a JSONObject, so the adapter never keeps the loader's
		 * cursor.
		 */
		public void refreshModel(Cursor c){
			// The new array is filled locally and swapped in whole, so getCount and getItem never
			// see a partly built model.
			JSONArray model = new JSONArray();
			views = new View[c.getCount()];
			Log.i(CATTAG,"--[refreshModel]-- c.getCount()="+c.getCount());
			
	        // The loop starts with moveToNext from before the first row, also for a cursor that
	        // is delivered again, e.g. after rotation.
	        c.moveToPosition(-1);
	        while (c.moveToNext()){
				int family_rid = c.getInt(CompareProvider.PRODUCTS_COL_FAMILY_RID);
				JSONObject product = new JSONObject();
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
					model.put(product);
				} catch (JSONException e) {
					Log.i(CATTAG,"[JSONException]>>"+e.toString());
				}
	        }
	        this.model = model;
			notifyDataSetChanged();
			
		}
		
        
        @Override
		public int getCount() {
        	return model.length(); 
        }

        @Override
        public Object getItem(int position) {
        	Object o=null;
			// Returns null when the position is outside the model, since JSONArray.get throws for
			// it.
			try {o=model.get(position);} catch (JSONException e) {e.printStackTrace();}
        	return o;
        }

        @Override
        public long getItemId(int position) {
        	long l=0L;
			// The row id is the product rid, or 0 when the row can't be read.
			try {l=((JSONObject)model.get(position)).getInt("product_rid");} catch (JSONException e) {e.printStackTrace();}
        	return l; 
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated every time instead of reusing convertView. Badges and the
            // label are only ever made visible here, never hidden, so a reused row would keep a
            // previous product's badges.
            View view = inflater.inflate(R.layout.t_product, parent, false);
            views[position] = view;
            TextView tv_brand = (TextView)view.findViewById(R.id.brand);
            TextView tv_model = (TextView)view.findViewById(R.id.model);
            TextView tv_quality_percentage = (TextView)view.findViewById(R.id.quality_percentage);
            TextView tv_price_range = (TextView)view.findViewById(R.id.price_range);
            TextView tv_label = (TextView)view.findViewById(R.id.label);
            ImageView iv_image  = (ImageView)view.findViewById(R.id.icon);
            ImageView iv_marker  = (ImageView)view.findViewById(R.id.marker);
            ImageView iv_best_of_test = (ImageView)view.findViewById(R.id.iv_best_of_test);
            ImageView iv_best_buy = (ImageView)view.findViewById(R.id.iv_best_buy);
            ImageView iv_best_price = (ImageView)view.findViewById(R.id.iv_best_price);
            RelativeLayout rl_icon_and_marker = (RelativeLayout)view.findViewById(R.id.icon_and_marker);
            
            JSONObject product = (JSONObject) getItem(position);

			int family_rid=-1, product_rid=-1;
	        try {
	        	boolean has_badge = false;

	        	family_rid = product.getInt("family_rid");
	        	product_rid = product.getInt("product_rid");
	            tv_brand.setText(product.getString("brand"));
	            tv_model.setText(product.getString("model"));
	            tv_price_range.setText(product.getString("price_range"));
	            String image_url = product.getString("image_url");
	            // The default image is used when the URL is the text "null" or the file is not in
	            // the image cache.
	            if (image_url.equals("null")||!ImageManager.fileExists(activity, image_url)){
	            	iv_image.setImageResource(R.drawable.default_product);
		        } else {
		        	File f = new File(ImageManager.getPath(activity,image_url));
		            BitmapFactory.Options options = new BitmapFactory.Options();
		            // A sample size of 8 decodes at one eighth of each side; an 800x600 image
		            // becomes 100x75.
		            options.inSampleSize = 8;
		            try {
						Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(f),null,options);
			            iv_image.setImageBitmap(bitmap);
					} catch (FileNotFoundException e) {Log.i(CATTAG,"--[EXCEPTION]-- >> "+e.toString());}
		        }
	            
	            // Promozioni
	            if (product.getInt("is_best_of_test")==1){
	                iv_best_of_test.setVisibility(View.VISIBLE);
	                has_badge = true;
	            };
	            if (product.getInt("is_cheap_buy")==1){
	                iv_best_price.setVisibility(View.VISIBLE);
	                has_badge = true;
	            };
	            if (product.getInt("is_best_buy")==1){
	                iv_best_buy.setVisibility(View.VISIBLE);
	                has_badge = true;
	            };
	            
	            // Punteggio e box giudizio
				int quality_percentage = product.getInt("quality_percentage");
				// The score boarder row for this score supplies the color and label key. Without a
				// row, the percentage view keeps its layout defaults.
				String uri = "content://it.selnenex.youfind/families/"+family_rid+"/score_boarders?score="+quality_percentage;
				Cursor c = getContentResolver().query(Uri.parse(uri), null, null, null, null);
				if (c.moveToFirst()){
		        	tv_quality_percentage.setTextSize(TypedValue.COMPLEX_UNIT_DIP,18);
		            tv_quality_percentage.setTypeface(tv_quality_percentage.getTypeface(), Typeface.BOLD);
		            tv_quality_percentage.setText(quality_percentage+"%");
		            tv_quality_percentage.setTextColor(c.getInt(CompareProvider.SCORE_BOARDERS_COL_COLOR));
		            if (!has_badge){
		            	tv_label.setVisibility(View.VISIBLE);
		            	tv_label.setTextColor(c.getInt(CompareProvider.SCORE_BOARDERS_COL_COLOR));
		            	// Three label keys map to localized strings. Any other key leaves the
		            	// label visible with its layout text, in the boarder color.
		            	if (c.getString(CompareProvider.SCORE_BOARDERS_COL_LABEL).equals("PSScoreGoodQuality")){tv_label.setText(getResources().getString(R.string.score__good_quality));
			        	} else if (c.getString(CompareProvider.SCORE_BOARDERS_COL_LABEL).equals("PSScoreAverageQuality")){tv_label.setText(getResources().getString(R.string.score__average_quality));
			        	} else if (c.getString(CompareProvider.SCORE_BOARDERS_COL_LABEL).equals("PSScoreNotComparable")){tv_label.setText(getResources().getString(R.string.score__not_comparable));
			        	};	            	
		            }
		        }
				c.close();

				// The price range is set a second time with the same value.
				tv_price_range.setText(product.getString("price_range"));

				// With active_products [12, 7], product 12 shows the clip and 7 shows checked;
				// unmarking 12 makes 7 the clip after the redraw.
				if (active_products.contains(new Integer(product_rid))){
        			if (active_products.indexOf(new Integer(product_rid))==0){
        				iv_marker.setImageResource(R.drawable.clip);
            		} else {
            			iv_marker.setImageResource(R.drawable.checked);
            		}
        		} else {
        			iv_marker.setImageResource(R.drawable.unchecked);
        		}
	        	
	        } catch (JSONException e) {
	        	Log.i(CATTAG,"[JSONException]>>"+e.toString());
			}
	        // Final copies for the click listener. They stay -1 when the JSON could not be read.
	        final int f_family_rid = family_rid;
	        final int f_product_rid = product_rid;
	        
	        // Tapping the icon area toggles the product in active_products. Adding also starts its
	        // detail fetch.
	        rl_icon_and_marker.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	        		Log.i(CATTAG,"--[onClick]-- family_rid="+f_family_rid+", f_product_rid="+f_product_rid);
	        		if (active_products.contains(new Integer(f_product_rid))){
	        			active_products.remove(new Integer(f_product_rid));
	            	} else {
	            		// Intercept if user added more than N products to comparison
	            		if (active_products.size()==5){
	            	        AlertDialog.Builder builder = new AlertDialog.Builder(A_products_family_filters_search.this);
	            	        builder.setTitle(getResources().getString(R.string.common__oops));
	            	        builder.setMessage(getResources().getString(R.string.a_products__comparison_limit_reached));
	            	        builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
	            	    		public void onClick(DialogInterface dialog, int which) {dialog.cancel();}
	            	        });
	            	        AlertDialog ad = builder.create();
	            	        ad.show();
	            	        
	            		} else {
		            		active_products.add(new Integer(f_product_rid));
		            		Log.i(CATTAG,"--[onClick]-- fetchProductDetails() for family_rid="+f_family_rid+", product_rid="+f_product_rid);
		            		// fetchProductDetails adds the rid to pending_rids first, so the check
		            		// below disables compare until the details arrive.
		            		activity.fetchProductDetails(f_family_rid,f_product_rid);		            		
	            		}
	            	};
	            	Log.i(CATTAG,"--[onClick]-- active_products="+active_products.toString());
		        	// More than one is the same threshold as at least two used in the loader and
		        	// failure paths.
		        	if (active_products.size()>1&&pending_rids.size()==0){
		        		btn_compare.setEnabled(true);
		        	} else {
		        		btn_compare.setEnabled(false);		        		
		        	}
	        		// Redraws all rows so the clip and check markers follow the new order.
	        		notifyDataSetChanged();
	            }
	        });
	        
            return view;
        }
	}
	 
	
	/**
	 * Sends a comScore view with the compare source, app version, family name and, when known, the
	 * user's email and member id. It then starts the compare screen with the family rid and the
	 * marked rids.
	 */
	public void compareClicked(View favs){
		
	    // Stays -1 if the package info can't be read, and is sent as "-1".
	    int version_code = -1;
	    try {
	    	version_code = this.getPackageManager().getPackageInfo(this.getPackageName(), 0 ).versionCode;
		} catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }
	    HashMap<String, String> labels = new HashMap<String, String>();
		labels.put("name", ComScoreConstants.COMPARE_FROM_LIST);
		labels.put("version", String.valueOf(version_code));
		labels.put("productfamily",family_name);
		if (identity_reference!=null){
			labels.put("email",identity_reference);
			// The member label drops everything from the last hyphen onward, for example "1234-5"
			// becomes "1234". An id without a hyphen sends no member label.
			if (membership_id!=null&&membership_id.contains("-")){labels.put("member",membership_id.substring(0,membership_id.lastIndexOf("-")));	}
		}
		comScore.view(labels);
		
		Intent i = new Intent("it.selnenex.youfind.COMPARE");
		Bundle extras = new Bundle();
		extras.putInt("active_family", family_rid);
		
		// Unboxes the marked rids into an int array, keeping marking order so the clipped product
		// comes first.
		Enumeration enum_contents = adapter.active_products.elements();
		int[] active_products = new int[adapter.active_products.size()];
		int index = 0;
		while (enum_contents.hasMoreElements()){
			active_products[index]=(Integer) enum_contents.nextElement();
			index++;
		}
		extras.putIntArray("active_products", active_products);
		i.putExtras(extras);
		
		startActivity(i);
	}
	

	/**
	 * Only logs the click.
	 */
	public void ocuClicked(View ocu){
        Log.i(CATTAG,"--[ocuClicked]--");
	}
	

}
