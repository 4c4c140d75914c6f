/*
 * Lists the products of one family that match a search text, read from the app's content provider
 * by a CursorLoader, while a background request for the same search runs and reports trial or
 * network failures to a UI-thread Handler. Tapping a row opens the product's details. Tapping a
 * row's icon marks or unmarks it for comparison in the adapter's active_products, up to five. Each
 * newly marked product starts its own loader and detail fetch and stays in pending_rids until its
 * analysis arrives or the fetch fails. The compare button is enabled only with at least two marked
 * and nothing pending, and compareClicked sends the marked rids to the compare screen.
 */
package it.selnenex.youfind;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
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
import it.selnenex.youfind.rest.GET_product_search_ft;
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

public class A_products_family_wide_search extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	
	private static String CATTAG = "A_products_family_wide_search"; 
	private static String CPROVIDER_BASE_URI = "content://it.selnenex.youfind";
	
	/**
	 * Loader id of the product list; detail loaders use the product rid itself as their id, so
	 * onLoadFinished tells the two kinds apart by id alone.
	 */
	private static final int LOADER_PRODUCTS = 0;
    
	private ListView lv_products;
	private ProgressBar pb_progress_bar;
	private TextView tv_no_products_found;
	private Button btn_compare;
	private CompareAdapter adapter;
	
	private ProgressBar pb_loading_wheel;
	private WebView webview;
	
	/**
	 * Empty until a stored user is found; passed to every background request and to the details
	 * screen.
	 */
	String token="";
	/**
	 * Counts deliveries of the product-list cursor; only the second delivery hides the progress
	 * bar and may show the empty message.
	 */
	private int refresh_count = 0;

	/**
	 * Rids whose details were requested but are neither loaded nor failed; holds Integer objects,
	 * so remove(new Integer(x)) removes by value, not by index.
	 */
	Vector pending_rids = new Vector();
	/**
	 * Stays 0 when the intent carries no extras.
	 */
	int family_rid;
	
	/**
	 * These three values only feed the analytics labels in compareClicked; each stays null when
	 * its source is missing.
	 */
	String identity_reference=null;
	String membership_id=null;
	String family_name=null;
	
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, which is why the custom title layout can only be set
		// with setFeatureInt after the content view is in place.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.a_products);
		
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar_compare);
		((TextView) findViewById(R.id.title)).setText(R.string.title__products);
		
		MenubarManager.select(this, MenubarManager.PRODUCTS);

		
		Intent i = getIntent();
		Bundle extras = i.getExtras();
		
		family_rid = 0;
		String search_text = "";
		
		// Without extras the family rid stays 0 and the search text empty, and both still go into
		// the provider URIs and the search request.
		if (extras!=null) {
			family_rid = extras.getInt("family_rid");
			search_text = extras.getString("search_text");
		}
		
		//get family details
		String uri_family = CPROVIDER_BASE_URI + "/families/"+family_rid;
		// Only the family name is read from the row; with no row, family_name stays null.
		Cursor c_family = getContentResolver().query(
				    Uri.parse(uri_family), null, null, null, null);
		if (c_family.moveToFirst()) {
			family_name=c_family.getString(CompareProvider.FAMILIES_COL_NAME);
		}
		c_family.close();
		
		
		//get user
		Bundle user_bundle = LoginManager.get_user(this);
	    if (user_bundle!=null) {
	    	this.token = user_bundle.getString("oauth_token");
			this.identity_reference = user_bundle.getString("identity_reference");
			this.membership_id = user_bundle.getString("membership_id");
	    } else {
	    	// With no stored user, the token and identity fields keep their defaults and the rest
	    	// of onCreate still runs, though the screen closes.
	    	LoginManager.clear_user(getContentResolver());
			startActivity(new Intent(this, A_main.class));
			finish();
	    }
	    
	    lv_products = (ListView) findViewById(R.id.lv_products);
		
		pb_progress_bar = (ProgressBar) findViewById(R.id.pb_progress_bar);
		tv_no_products_found = (TextView) findViewById(R.id.tv_no_products_found);
		btn_compare = (Button) findViewById(R.id.btn_compare);
		pb_loading_wheel = (ProgressBar) findViewById(R.id.loading_wheel);
        
		webview = (WebView) findViewById(R.id.a_webview);
	    // JavaScript must be on for the javascript: URL run in onPageFinished to reach the HTMLOUT
	    // interface.
	    webview.getSettings().setJavaScriptEnabled(true);
	    webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		// --- START - set adapter ---
		adapter = new CompareAdapter(this);
		lv_products.setAdapter(adapter);

		lv_products.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.i(CATTAG, "--[onItemClick]-- position="+position);

				// Each item is the JSONObject that refreshModel built from one cursor row.
				JSONObject product = (JSONObject) parent.getItemAtPosition(position);

				Intent i = new Intent("it.selnenex.youfind.DETAILS");
				// The token goes along, so only this app may take the intent.
				i.setPackage(getPackageName());
				Bundle extras = new Bundle();
				// A missing key is only logged; the details screen still starts, with whatever
				// rids were put before the failure.
				try {
					extras.putInt("family_rid", product.getInt("family_rid"));
					extras.putInt("product_rid", product.getInt("product_rid"));
				} catch (JSONException e) {
					Log.i(CATTAG, "[JSONException]>>"+e.toString());
				}
				extras.putString("token", token);
				i.putExtras(extras);
				startActivity(i);
			}
		});
		
		
		// The search text is appended to the query string as given.
		String uri = CPROVIDER_BASE_URI + "/families/"+family_rid+"/products?text="+search_text;
		Bundle args = new Bundle();
		args.putString("uri", uri);

		// Id 0 routes every delivery of this loader to the LOADER_PRODUCTS branch of
		// onLoadFinished, which refills the adapter.
		getSupportLoaderManager().initLoader(LOADER_PRODUCTS, args, this);


		// Created on the main thread, so handleMessage runs there and may show dialogs; the
		// "message" key is checked first, and besides trial expiry only a FAILED status with
		// NO_NETWORK_CONNECTION details is shown, while results reach the list through the loader.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.getData().getString("message").equals("TRIAL_EXPIRED")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(A_products_family_wide_search.this);
					builder.setTitle(getResources().getString(R.string.common__oops));
					builder.setMessage(getResources().getString(R.string.service__trial_expired) + 
										getString(R.string.a_signup__trial_expired_do_you_want_to_continue));
					builder.setPositiveButton(getResources().getString(R.string.common__proceed),
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									// ACTION_CALL places the call directly rather than opening the
									// dialer with the number filled in.
									Intent intent = new Intent(Intent.ACTION_CALL);
									intent.setData(Uri.parse("tel:"+getResources().getString(R.string.a_signup__trial_expired_telephone_number)));
									startActivity(intent);
								}
					});
					builder.setNegativeButton(getResources().getString(R.string.common__cancel),
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
					});
					
					AlertDialog ad = builder.create();
					ad.show();
				} else if ((msg.getData().getString("status").equals("FAILED"))
						&&(msg.getData().getString("details").equals("NO_NETWORK_CONNECTION"))) {
					AlertDialog.Builder builder = new AlertDialog.Builder(A_products_family_wide_search.this);
					builder.setTitle(getResources().getString(R.string.common__oops));
					builder.setMessage(getResources().getString(R.string.common__no_network_connection));
					builder.setPositiveButton(getResources().getString(R.string.common__proceed),
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
					});
										
					AlertDialog ad = builder.create();
					ad.show();
				}
			}
		};

		
		// The search runs on a plain thread and reports back only through the handler above.
		AsyncRequest async_GET_product_search_ft = new GET_product_search_ft(this, handler, token, family_rid, search_text);
		Thread thread_GET_product_search_ft = new Thread(async_GET_product_search_ft);
		thread_GET_product_search_ft.start();
	}
	
	
	/**
	 * Called by the adapter each time a product is newly marked. Marking rids 12 then 34 makes
	 * pending_rids [12, 34], and compare stays disabled until onLoadFinished has seen a non-null
	 * analysis for both or their fetches have failed.
	 */
	public void fetchProductDetails(int family_rid, int product_rid) {
		pending_rids.add(new Integer(product_rid));
		btn_compare.setEnabled(false);
		pb_loading_wheel.setVisibility(View.VISIBLE);
		
		String uri = CPROVIDER_BASE_URI + "/families/"+family_rid+"/products/"+product_rid;
		
		Log.i(CATTAG, "--[getProductDetails]-- uri="+uri);
		Log.i(CATTAG, "--[getProductDetails]-- pending_rids="+pending_rids.toString());
		
		Bundle args = new Bundle();
		args.putString("uri", uri);
		
		// The product rid is the loader id; if a loader with that id already exists, initLoader
		// reuses it and hands any data it already holds straight back to onLoadFinished, which can
		// clear the rid again at once.
		getSupportLoaderManager().initLoader(product_rid, args, this);

		
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.getData().getString("message").equals("TRIAL_EXPIRED")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(A_products_family_wide_search.this);
					builder.setTitle(getResources().getString(R.string.common__oops));
					
					builder.setMessage(getResources().getString(R.string.service__trial_expired) + 
							getString(R.string.a_signup__trial_expired_do_you_want_to_continue));
					builder.setPositiveButton(getResources().getString(R.string.common__proceed),
												new android.content.DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														dialog.cancel();
														
														Intent intent = new Intent(Intent.ACTION_CALL);
														intent.setData(Uri.parse("tel:"+getResources().getString(R.string.a_signup__trial_expired_telephone_number)));
														startActivity(intent);

													}
												});
					// Declining the call only hides the wheel and closes the dialog.
					builder.setNegativeButton(getResources().getString(R.string.common__cancel),
							new android.content.DialogInterface.OnClickListener() {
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
					if (pending_rids.size()==0 && adapter.active_products.size()>=2) {btn_compare.setEnabled(true);}
					pb_loading_wheel.setVisibility(View.GONE);
				}
			}
		};

		AsyncRequest async_GET_product_eager_loaded = new GET_product_eager_loaded(getBaseContext(), handler, token, family_rid, product_rid);
		Thread thread_GET_product_eager_loaded = new Thread(async_GET_product_eager_loaded);
		thread_GET_product_eager_loaded.start();
		
	}
		
		
	
	@Override
	protected void onResume() {
		super.onResume();

		// Registered on each resume before the sign-in URL loads, under the name that the script
		// in onPageFinished calls.
		webview.addJavascriptInterface(new JSInterface(this, null), "HTMLOUT");
		
		WebViewClient client = new WebViewClient() {
	    	
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.i(CATTAG, "[onPageFinished]...");
				// After every finished page, the inner HTML of the first element named hiddenform
				// is passed to JSInterface.processHTML.
				view.loadUrl("javascript:window.HTMLOUT.processHTML(document.getElementsByName('hiddenform')[0].innerHTML);"); 
				super.onPageFinished(view, url);
			}
			
	    	@Override
	    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
	    		// Only pages of the sign-in site load here, where the HTMLOUT bridge is registered.
	    		return !JSInterface.isSignInPage(view.getContext(), url) || super.shouldOverrideUrlLoading(view, url);
	    	}
	    	
	    	@Override
	    	public void onLoadResource(WebView view, String url) {
	    		super.onLoadResource(view, url);
	    	}
	    	
	    	@Override
	    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    		Log.i(CATTAG, "[onPageStarted]...");
	    		super.onPageStarted(view, url, favicon);
	    	}
	    	
	    };
	    webview.setWebViewClient(client);
	    // Reloaded on each resume, so a return to this screen starts the sign-in page again.
	    webview.loadUrl(getResources().getString(R.string.fa_login_url));
	}	
	
	/**
	 * Both branches build the same unprojected CursorLoader from the "uri" argument; the id
	 * matters only when the results arrive.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		String uri = args.getString("uri");
		
		switch(id) {
			case LOADER_PRODUCTS:
				loader = new CursorLoader(this, Uri.parse(uri),
                        null, null, null, null);
				break;
			default:	
				loader = new CursorLoader(this, Uri.parse(uri),
		            	null, null, null, null);
		}

	    return loader;
	}

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
    	// A null cursor is ignored for both kinds of loader.
    	if (c != null) {
    		switch (loader.getId()) {
	    		case LOADER_PRODUCTS:
	    			Log.i(CATTAG, "Returned "+c.getCount()+ " products");
	    			refresh_count++;
	    			// Exactly the second delivery decides: if the first has 0 rows, the spinner
	    			// keeps turning and no message shows; if the second has 0 rows, the spinner
	    			// hides and the message shows and is not hidden again by this code.
	    			if (refresh_count == 2) {
	    				pb_progress_bar.setVisibility(View.INVISIBLE);
	    				if (c.getCount() == 0) {
	    					tv_no_products_found.setVisibility(View.VISIBLE);
	    				}
	    			}
	    			adapter.refreshModel(c);
	    			break;
    			default: 
    				Log.i(CATTAG,"LOADER_PRODUCT: returned "+c.getCount()+ " product");
    				// Any other id is a product rid from fetchProductDetails; a row whose analysis
    				// is still null leaves the rid pending and the wheel visible.
    				if (c.moveToFirst()) {
						String analysis = c.getString(CompareProvider.PRODUCTS_COL_ANALYSIS);
						
	    				if (analysis!=null) {
	    					// details for this product are loaded, it is no longer pending
	    					pending_rids.remove(new Integer(loader.getId()));
	    					// Compare needs at least two marked products as well as no pending
	    					// fetch.
	    					if (pending_rids.size()==0 && adapter.active_products.size() >= 2) {
	    						btn_compare.setEnabled(true);
	    					}
	    					pb_loading_wheel.setVisibility(View.GONE);
	    				} else {
	    					Log.i(CATTAG,"LOADER_PRODUCT: analysis=null");
	    				}
    				}
    				break;
    		}
    	}
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
    
	
	
	//compare button is clicked
	public void compareClicked(View favs) {
		// Stays -1 if the app's own package info cannot be read, and is sent as "-1".
		int version_code = -1;
    	try {
    		PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
    		version_code = pi.versionCode;
    	} catch (PackageManager.NameNotFoundException e) {
    		e.printStackTrace();
    	}

    	HashMap<String, String> labels = new HashMap<String, String>();
    	// Labels for an analytics view event sent just below through comScore.view.
    	labels.put("name", ComScoreConstants.COMPARE_FROM_LIST);
    	labels.put("version", String.valueOf(version_code));
    	labels.put("productfamily", family_name);
    	
    	if (identity_reference!=null) {
    		labels.put("email", identity_reference);
    		// Keeps the part before the last hyphen, e.g. "ab-cd-01" gives "ab-cd"; without a
    		// hyphen no member label is sent.
    		if (membership_id!=null && membership_id.contains("-")) {
    			labels.put("member", membership_id.substring(0, membership_id.lastIndexOf("-")));
    		}
    	}
    	
    	comScore.view(labels);
    	Log.i(CATTAG, "--[compareClicked]--");
    	
		Intent i = new Intent("it.selnenex.youfind.COMPARE");
		Bundle extras = new Bundle();
		extras.putInt("active_family", family_rid);
		
		// Copies the marked rids in marking order; with active_products [34, 12] the compare
		// screen gets {34, 12}, the first being the one shown with the clip marker.
		Enumeration enum_contents = adapter.active_products.elements(); 
		
		int[] active_products = new int[adapter.active_products.size()];
		
		int index = 0;
		
		while (enum_contents.hasMoreElements()) {
	        active_products[index] = (Integer)enum_contents.nextElement();
	        index++;
	    }
		
		extras.putIntArray("active_products", active_products);
		i.putExtras(extras);
		startActivity(i);
	}
	
	
	public void ocuClicked(View ocu) {
		Log.i(CATTAG, "--[ocuClicked]--");
	}
	
	

	/**
	 * Adapter over a JSONArray of product objects, with a built row view cached per position and
	 * the marked rids in active_products, which the activity also reads to enable compare and
	 * build the compare intent.
	 */
	public class CompareAdapter extends BaseAdapter {
		LayoutInflater inflater = null;
		A_products_family_wide_search activity = null;
		JSONArray model = null;
		/**
		 * One cached row per position; refreshModel replaces it with an all-null array sized to
		 * the cursor, so rows are rebuilt after each refresh.
		 */
		View[] views;
	    /**
	     * Marked product rids in marking order, at most five; index 0 is the first still marked.
	     */
	    Vector active_products = new Vector(); 
		
		CompareAdapter(A_products_family_wide_search activity) {
			this.activity = activity;
			inflater = activity.getLayoutInflater();
			model = new JSONArray();
		}

		/**
		 * Builds a fresh array from every cursor row and swaps it in only at the end, then asks
		 * the list to redraw.
		 */
		public void refreshModel(Cursor c) {
			JSONArray model = new JSONArray();
			views = new View[c.getCount()];
			
	    	Log.i(CATTAG, "--[refreshModel]-- c.getCount()="+c.getCount());
	    	
			// Starts before the first row, also for a cursor delivered again, e.g. after rotation.
			c.moveToPosition(-1);
			while(c.moveToNext()) {
				int family_rid = c.getInt(CompareProvider.PRODUCTS_COL_FAMILY_RID);
				
				JSONObject product = new JSONObject();
				// A row that fails to convert is left out of the model, while views stays sized to
				// the full cursor count.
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
					Log.i(CATTAG, "[JSONException]>>"+e.toString());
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
			Object o = null;
			try {
				o = model.get(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
    		return o;
		}

		@Override
		public long getItemId(int position) {
			long l = 0;
			try {
				// The row id is the product rid, or 0 if the item cannot be read.
				l = ((JSONObject) model.get(position)).getInt("product_rid");
			} catch (JSONException e) {
				e.printStackTrace();
			}

    		return l;
		}
		
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
				
			// A row already built for this position is returned as it is, without binding it
			// again.
			if (views[position] != null) {
				view = views[position];
			} else {
				view = inflater.inflate(R.layout.t_product, parent, false);

				TextView tv_brand = (TextView) view.findViewById(R.id.brand);
				TextView tv_model = (TextView) view.findViewById(R.id.model);
				TextView tv_quality_percentage = (TextView) view.findViewById(R.id.quality_percentage);
				TextView tv_price_range = (TextView) view.findViewById(R.id.price_range);
				TextView tv_label = (TextView) view.findViewById(R.id.label);

				ImageView iv_image = (ImageView) view.findViewById(R.id.icon);
				ImageView iv_marker = (ImageView) view.findViewById(R.id.marker);
				
				ImageView iv_best_of_test = (ImageView) view.findViewById(R.id.iv_best_of_test);
				ImageView iv_best_buy = (ImageView) view.findViewById(R.id.iv_best_buy);
				ImageView iv_best_price = (ImageView) view.findViewById(R.id.iv_best_price);
				
				RelativeLayout rl_icon_and_marker = (RelativeLayout) view.findViewById(R.id.icon_and_marker);
				
				JSONObject product = (JSONObject) getItem(position);
				int family_rid = -1;
				int product_rid = -1;
				
				try {
					boolean has_badge = false;
					family_rid = product.getInt("family_rid");
					product_rid = product.getInt("product_rid");
					tv_brand.setText(product.getString("brand"));
					tv_model.setText(product.getString("model"));
									
					String image_url = product.getString("image_url");
					// The literal text "null" and files ImageManager does not find both fall back
					// to the default product image.
					if (!image_url.equals("null") && ImageManager.fileExists(activity, image_url)) {
						File f = new File(ImageManager.getPath(activity, image_url));
						
						BitmapFactory.Options options = new BitmapFactory.Options();
						// Decodes at one eighth of width and height, so an 800x600 file becomes a
						// 100x75 bitmap, one sixty-fourth of the pixels.
						options.inSampleSize = 8;
						Bitmap bitmap;
						try {
							bitmap = BitmapFactory.decodeStream(new FileInputStream(f), null, options);
							iv_image.setImageBitmap(bitmap);
						} catch (FileNotFoundException e) {
							Log.i(CATTAG, "--[EXCEPTION]-- >> "+e.toString());
						}
					} else {
						iv_image.setImageResource(R.drawable.default_product);
					}
					
					// Each flag equal to 1 shows its badge and sets has_badge, which later keeps
					// the quality label hidden.
					if (product.getInt("is_best_of_test")==1) {
						iv_best_of_test.setVisibility(View.VISIBLE);
						has_badge = true;
					}
					if (product.getInt("is_cheap_buy")==1) {
						iv_best_price.setVisibility(View.VISIBLE);
						has_badge = true;
					}
					if (product.getInt("is_best_buy")==1) {
						iv_best_buy.setVisibility(View.VISIBLE);
						has_badge = true;
					}


					int quality_percentage = product.getInt("quality_percentage");
					// The score-border row for this family and percentage gives the colour of the
					// percentage and the key of the quality label.
					String uri = CPROVIDER_BASE_URI + "/families/"+family_rid+
								 "/score_boarders?score="+quality_percentage;
		
					Cursor c = getContentResolver().query(
									    Uri.parse(uri), null, null, null, null); 

					// With no matching row, the percentage text and label keep their layout
					// defaults; an unknown label key leaves the label text unset.
					if (c.moveToFirst()) {
						tv_quality_percentage.setText(quality_percentage+"%");
						tv_quality_percentage.setTextColor(c.getInt(CompareProvider.SCORE_BOARDERS_COL_COLOR));
						if (!has_badge) {
							tv_label.setVisibility(View.VISIBLE);
							tv_label.setTextColor(c.getInt(CompareProvider.SCORE_BOARDERS_COL_COLOR));
							if (c.getString(CompareProvider.SCORE_BOARDERS_COL_LABEL).equals("PSScoreGoodQuality")) {
								tv_label.setText(getResources().getString(R.string.score__good_quality));
							} else if (c.getString(CompareProvider.SCORE_BOARDERS_COL_LABEL).equals("PSScoreAverageQuality")) {
								tv_label.setText(getResources().getString(R.string.score__average_quality));
							} else if (c.getString(CompareProvider.SCORE_BOARDERS_COL_LABEL).equals("PSScoreNotComparable")) {
								tv_label.setText(getResources().getString(R.string.score__not_comparable));
							}
						}
					}
					c.close();
					
					
					tv_price_range.setText(product.getString("price_range"));
				
					// The first marked product shows the clip, other marked ones the check,
					// unmarked ones the empty box; with [34, 12], row 34 gets the clip and row 12
					// the check.
					if (active_products.contains(new Integer(product_rid))){
						if (active_products.indexOf(new Integer(product_rid)) == 0){
							iv_marker.setImageResource(R.drawable.clip);
						} else {
							iv_marker.setImageResource(R.drawable.checked);
						}	
					} else {
						iv_marker.setImageResource(R.drawable.unchecked);
					}
					
				} catch (JSONException e) {
					Log.i(CATTAG, "[JSONException]>>"+e.toString());
				}
				
				
				// Final copies for the click listener; each stays -1 if reading the product
				// failed.
				final int f_family_rid = family_rid;
				final int f_product_rid = product_rid;
				
				rl_icon_and_marker.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.i(CATTAG, "--[onClick]-- family_rid="+f_family_rid+", f_product_rid="+f_product_rid);
						

						// Unmarking only removes the rid from active_products and leaves
						// pending_rids as it is.
						if (active_products.contains(new Integer(f_product_rid))){
							active_products.remove(new Integer(f_product_rid));
						} else {
		    				// With five already marked, a sixth is refused with a dialog and not
		    				// added.
		    				if (active_products.size()==5) {
		    					AlertDialog.Builder builder = new AlertDialog.Builder(A_products_family_wide_search.this);
		    					builder.setTitle(getResources().getString(R.string.common__oops));
		    					builder.setMessage(getResources().getString(R.string.a_products__comparison_limit_reached));
		    					builder.setPositiveButton(getResources().getString(R.string.common__proceed),
		    							new android.content.DialogInterface.OnClickListener() {
		    								public void onClick(DialogInterface dialog, int which) {
		    									dialog.cancel();
		    								}
		    					});
		    					
		    					AlertDialog ad = builder.create();
		    					ad.show();
		    				}
		    				else {
				    			active_products.add(new Integer(f_product_rid));
				    			Log.i(CATTAG, "--[onClick]-- fetchProductDetails() for family_rid="+f_family_rid+", product_rid="+f_product_rid);
								activity.fetchProductDetails(f_family_rid, f_product_rid);
		    				}

						}
						
						Log.i(CATTAG, "--[onClick]-- active_products="+active_products.toString());
						
						// Recomputes compare on every toggle: more than one marked and no fetch
						// pending.
						if (active_products.size() > 1 && pending_rids.size()==0) {
							btn_compare.setEnabled(true);
						} else {
							btn_compare.setEnabled(false);
						}

						notifyDataSetChanged();
					}
				});
			}
			
			return view;
		}
	}
	
}
