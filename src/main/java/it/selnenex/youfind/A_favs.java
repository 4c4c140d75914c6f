/*
 * Shows the user's favourite products grouped by product family in an expandable list, and lets
 * the user pick up to five products of one family to compare. The inner adapter rebuilds a JSON
 * model from the app's content provider on create and on each resume: families first, then each
 * family's favourite products, then each product row. The list reads groups and children from that
 * model by position. Tapping a product's icon toggles it in the adapter's shared selection, which
 * the compare button sends to the compare screen after an analytics view event. Tapping the rest
 * of a row opens the details screen with the login token, and each resume loads the sign-in page
 * in a web view whose finished page passes a form's HTML to a JavaScript bridge.
 */
package it.selnenex.youfind;

import android.app.Activity;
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
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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

/**
 * Favorites screen
 * 
 */
public class A_favs extends	FragmentActivity 
											implements ExpandableListView.OnChildClickListener,
																 ExpandableListView.OnGroupClickListener,
																 ExpandableListView.OnGroupExpandListener,
																 ExpandableListView.OnGroupCollapseListener {
	private static String CATTAG = "A_favs";
	/**
	 * Base of every content provider URI built here; paths such as "/families/7" or
	 * "/favorites/families" are appended to it.
	 */
	private static String CPROVIDER_BASE_URI = "content://it.selnenex.youfind";
	
	private ExpandableListView elv_favorites = null;
	private ProgressBar pb_progress_bar = null;
	private TextView tv_no_results = null;
	private Button btn_compare = null;
	private ImageView iv_empty_favs = null;
	private WebView webview = null;
	
	/**
	 * Created in onCreate and used by onResume and compareClicked, so those calls rely on onCreate
	 * having run first.
	 */
	private JSONExpandableListAdapter adapter = null;
	/**
	 * OAuth token from the stored user; it goes to the details screen as the "token" extra and
	 * stays null when no user is stored.
	 */
	private String token = null;
	/**
	 * The identity reference and membership id feed only the analytics labels in compareClicked;
	 * family_name is filled there from the active family.
	 */
	String identity_reference = null;
	String membership_id 			= null;
	String family_name				= null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A custom title must be requested before setContentView, and its layout can only be set
		// with setFeatureInt after it; in the other order the window rejects the feature.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.a_favs);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar_compare);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getResources().getString(R.string.title__favs));
		
		MenubarManager.select(this, MenubarManager.FAVS);
		// Keeps the soft keyboard closed when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		Bundle user_bundle = LoginManager.get_user(this);
		if (user_bundle != null) {
			token 							= user_bundle.getString("oauth_token");
			identity_reference 	= user_bundle.getString("identity_reference");
			membership_id 			= user_bundle.getString("membership_id");
		}
		else {
			// Without a stored user the main screen is started and this one closes, but this
			// method still goes on and builds the list.
			LoginManager.clear_user(getContentResolver());
			startActivity(new Intent(this, A_main.class));
			finish();
		}
		
		elv_favorites = (ExpandableListView) findViewById(R.id.elv_favorites);
		pb_progress_bar = (ProgressBar) findViewById(R.id.pb_progress_bar);
		tv_no_results = (TextView) findViewById(R.id.tv_no_results);
		btn_compare = (Button) findViewById(R.id.btn_compare);
		iv_empty_favs = (ImageView) findViewById(R.id.iv_empty_favs);
		webview = (WebView) findViewById(R.id.a_webview);
		// JavaScript must be on for the script injected in onPageFinished to reach the HTMLOUT
		// bridge.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		
		adapter = new JSONExpandableListAdapter(this);
		// Builds the model before the adapter is attached, so the list's first layout already has
		// groups; onResume rebuilds it again right after.
		adapter.refreshModel();
		elv_favorites.setAdapter(adapter);
		elv_favorites.setOnChildClickListener(this);
		elv_favorites.setOnGroupClickListener(this);
		elv_favorites.setOnGroupExpandListener(this);
		elv_favorites.setOnGroupCollapseListener(this);
	}
	
	
	@Override
	protected void onResume() {
		// The progress bar is shown before the reload and hidden after it, and all of it runs
		// inside this call.
		pb_progress_bar.setVisibility(View.VISIBLE);
		super.onResume();
		adapter.refreshModel();
		adapter.notifyDataSetChanged();
		pb_progress_bar.setVisibility(View.INVISIBLE);
		// The empty-favorites image shows only while there are no favourites.
		if (adapter.products_count == 0)
			iv_empty_favs.setVisibility(View.VISIBLE);
		else
			iv_empty_favs.setVisibility(View.GONE);
		// Each resume registers a new bridge object under the name HTMLOUT, the name that the
		// script in onPageFinished calls.
		webview.addJavascriptInterface(new JSInterface(this,null), "HTMLOUT");
		
		WebViewClient client = new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.i(CATTAG, "[onPageFinished]...");
				// After any allowed page finishes, this script takes the inner HTML of the first
				// element named "hiddenform" and passes it to the bridge's processHTML.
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
			public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
				Log.i(CATTAG, "[onPageStarted]...");
				super.onPageStarted(view, url, favicon);
			}
						
		};
		webview.setWebViewClient(client);
		// Loading the sign-in URL on every resume starts the page, finish and bridge sequence
		// above again each time the screen returns.
		webview.loadUrl(getResources().getString(R.string.fa_login_url));
	}

	
	@Override
	public boolean onChildClick(ExpandableListView parent,
															View v, 
															int group_pos,
															int child_pos, 
															long id) {
		// The id logged here comes from getChildId, so group 2, child 3 logs id 2051.
		Log.i(CATTAG, "--[onChildClick]-- group_pos=" + group_pos + ", child_pos=" + child_pos + ", id=" + id);
		Log.i(CATTAG, "--[onChildClick]-- v=" + v.toString());
		// Access the JSONObject at the selected child position
		JSONObject product = (JSONObject) adapter.getChild(group_pos, child_pos);
		// Invoke the product details screen
		Intent details_intent = new Intent("it.selnenex.youfind.DETAILS");
		// The token goes along, so only this app may take the intent.
		details_intent.setPackage(getPackageName());
		Bundle extras = new Bundle();
		try {
			
			// If either id is missing from the product object, the exception skips the rest of
			// this block and the details screen gets the intent without these extras.
			extras.putInt("family_rid", product.getInt("family_rid"));
			extras.putInt("product_rid", product.getInt("product_rid"));
		}
		catch (JSONException e) {
			Log.i(CATTAG, "[JSONException]>>"+e.toString());
		}
		extras.putString("token", token);
		details_intent.putExtras(extras);
		startActivity(details_intent);
		// Returning false leaves the click unconsumed, so the list's own child-click handling
		// still runs.
		return false;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, 
															View v, 
															int group_pos, 
															long id) {
		Log.i(CATTAG, "--[onGroupClick]-- group_pos=" + group_pos + ", id=" + id);
		// Returning false lets the list expand or collapse the group as usual.
		return false;
	}

	@Override
	public void onGroupExpand(int group_pos) {
		Log.i(CATTAG, "--[onGroupExpand]-- group_pos=" + group_pos);
	}

	@Override
	public void onGroupCollapse(int group_pos) {
		Log.i(CATTAG, "--[onGroupCollapse]-- group_pos=" + group_pos);
	}
	
	/**
	 * OnClick event for the compare button
	 * @param favs
	 */
	public void compareClicked(View favs) {
		// Set the family name
		String uri_family = CPROVIDER_BASE_URI + "/families/" + adapter.active_family;
		// Looks up the name of the family whose products are selected; if no row matches,
		// family_name keeps whatever value it already had.
		Cursor c_family = getContentResolver().query(Uri.parse(uri_family), null, null, null, null);
		if (c_family.moveToFirst())
			family_name = c_family.getString(CompareProvider.FAMILIES_COL_NAME);
		c_family.close();
		
		// Get app version
		int version_code = -1;
		try {
			// On a lookup failure the version label is sent as "-1".
			version_code = this.getPackageManager().getPackageInfo(this.getPackageName(), 0 ).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		
		// Set comScore custom labels for context: name 
		HashMap<String, String> labels = new HashMap<String, String>();
		labels.put("name", ComScoreConstants.COMPARE_FROM_FAVS);
		labels.put("version", String.valueOf(version_code));
		labels.put("productfamily", family_name);
		if (identity_reference != null) {
			labels.put("email", identity_reference);
			
			// The member label is the id up to its last hyphen, e.g. "1234-56-7" gives "1234-56";
			// an id with no hyphen adds no member label.
			if (membership_id != null && membership_id.contains("-")) {
				labels.put("member", membership_id.substring(0, membership_id.lastIndexOf("-")));
			}
		}
		comScore.view(labels);
		
		Log.i(CATTAG, "--[compareClicked]--");
		Intent compare_intent = new Intent("it.selnenex.youfind.COMPARE");
		Bundle extras = new Bundle();
		extras.putInt("active_family", adapter.active_family);
		// Copies the selection in the order it was made, so array index 0 is the product shown
		// with the clip marker.
		Enumeration enum_contents = adapter.active_products.elements();
		int[] active_products = new int[adapter.active_products.size()];
		int index = 0;
		while (enum_contents.hasMoreElements()) {
			active_products[index] = (Integer)enum_contents.nextElement();
			index++;
		}
		extras.putIntArray("active_products", active_products);
		compare_intent.putExtras(extras);
		startActivity(compare_intent);
	}
	
	/**
	 * onClick event for the OCU button
	 * @param ocu
	 */
	public void ocuClicked(View ocu) {
		Log.i(CATTAG, "--[ocuClicked]--");
	}
	
	/**
	 * Exposes the JSON model to the list: each key is a family name, mapped to an array of product
	 * objects, and children are found by walking the keys to a position. The same object also
	 * holds the selection state (active family and its chosen products), which the icon click
	 * listeners change and the activity reads.
	 */
	public class JSONExpandableListAdapter extends BaseExpandableListAdapter {
		
		LayoutInflater inflater = null;
		Activity activity = null;
		JSONObject model = null;
		/**
		 * -1 means no family chosen yet; a product click replaces it with that product's family.
		 */
		int active_family = -1;
		/**
		 * Counts only favourites whose product row was found, so onResume can show the empty image
		 * when it is 0.
		 */
		int products_count = 0;
		/**
		 * Integer product ids in the order they were picked, at most five, all from active_family.
		 */
		Vector active_products = new Vector();
		
		/**
		 * Constructor
		 * @param activity
		 */
		JSONExpandableListAdapter(Activity activity) {
			this.activity = activity;
			inflater = activity.getLayoutInflater();
		}
		
		/**
		 * Reload the model from the content provider
		 */
		public void refreshModel() {
			// Built in a local object and assigned to the field only at the end, so the list keeps
			// reading the old model while this one is filled.
			JSONObject model = new JSONObject();
			products_count = 0;
			
			// Get the families in the favorites table
			String uri = CPROVIDER_BASE_URI + "/favorites/families";
			Cursor c_favs_families = activity.getContentResolver().query(Uri.parse(uri), null, null, null, null);
			// One group is added per row of the favourites-families query; column 0 of each row is
			// read as the family id.
			while (c_favs_families.moveToNext()) {
				String family_name = "";
				JSONArray products = new JSONArray();
															
				// Get the family name using the family id from the above cursor
				int family_rid = c_favs_families.getInt(0);
				uri = CPROVIDER_BASE_URI + "/families/" + family_rid;
				Cursor c_family = activity.getContentResolver().query(Uri.parse(uri), null, null, null, null);
				// If the family row is missing, the group key stays the empty string.
				if (c_family.moveToFirst())
					family_name = c_family.getString(CompareProvider.FAMILIES_COL_NAME);
				c_family.close();
				
				// Then get the products using family id and product id from the favorites table
				uri = CPROVIDER_BASE_URI + "/favorites/families/" + family_rid + "/products";
				Cursor c_favs_family_products = activity.getContentResolver().query(Uri.parse(uri), null, null, null, null);
				while (c_favs_family_products.moveToNext()) {
					int product_rid = c_favs_family_products.getInt(CompareProvider.FAVORITES_COL_PRODUCT_RID);
					uri = CPROVIDER_BASE_URI + "/families/" + family_rid + "/products/" + product_rid;
					Cursor c_product = activity.getContentResolver().query(Uri.parse(uri), null, null, null, null);
					// Favourites whose product row no longer exists are skipped and not counted.
					if (c_product.moveToFirst()) {
						products_count++;
						JSONObject product = new JSONObject();
						try {
							product.put("family_rid"					, family_rid);
							product.put("product_rid"					, c_product.getInt(CompareProvider.PRODUCTS_COL_RID));
							product.put("brand"      					, c_product.getString(CompareProvider.PRODUCTS_COL_BRAND));
							product.put("model"      					, c_product.getString(CompareProvider.PRODUCTS_COL_MODEL));
							product.put("image_url"						, c_product.getString(CompareProvider.PRODUCTS_COL_IMAGE_URL));
							product.put("price_range"					, c_product.getString(CompareProvider.PRODUCTS_COL_PRICE_RANGE));
							product.put("quality_percentage"	, c_product.getInt(CompareProvider.PRODUCTS_COL_QUALITY_PERCENTAGE));
							product.put("is_best_of_test"			, c_product.getInt(CompareProvider.PRODUCTS_COL_IS_BEST_OF_TEST));
							product.put("is_cheap_buy"				, c_product.getInt(CompareProvider.PRODUCTS_COL_IS_CHEAP_BUY));
							product.put("is_best_buy"					, c_product.getInt(CompareProvider.PRODUCTS_COL_IS_BEST_BUY));
						}
						catch (JSONException e) {
							Log.i(CATTAG, "[JSONException]>>"+e.toString());
						}
						products.put(product);
					}
					c_product.close();
				}
				c_favs_family_products.close();
				
				// Keys are family names, so two families with the same name end up in one group,
				// and the later family's array replaces the earlier one.
				try {
					model.put(family_name, products);
				} catch (JSONException e) {
					Log.i(CATTAG, "[JSONException]>>"+e.toString());
				}
			}
			c_favs_families.close();
			
			Log.i(CATTAG, "model=" + model.toString());
			this.model = model;
		}
		
		@Override
		public int getGroupCount() {
			return model.length();
		}

		@Override
		public Object getGroup(int group_pos) {
			// Finds the key at a position by stepping the iterator group_pos times, e.g. position
			// 2 skips two keys and returns the third; the cost grows with the position.
			Iterator iter = model.keys();
			while (group_pos > 0) {
				iter.next();
				group_pos--;
			}
			return iter.next();
		}

		@Override
		public long getGroupId(int group_pos) {
			return group_pos;
		}

		@Override
		public View getGroupView(int group_pos, 
														 boolean is_expanded, 
														 View convert_view,
														 ViewGroup parent) {
			View view;
			if (convert_view == null) {
				view = inflater.inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
			}
			else {
				view = convert_view;
			}
			
			TextView tv = (TextView) view.findViewById(android.R.id.text1);
			// Shows the family name with its child count, e.g. "Washers (3)".
			tv.setText(getGroup(group_pos).toString() + " (" + getChildrenCount(group_pos) + ")");
			return view;
		}

		@Override
		public int getChildrenCount(int group_pos) {
			int length = 0;
			try {
				JSONArray children = getChildren(group_pos);
				// A missing key is caught below and counted as 0 children.
				length = children.length();
			}
			catch (JSONException e) {
				Log.i(CATTAG, "[JSONException]>>"+e.toString());
			}
			return length;
		}

		@Override
		public Object getChild(int group_pos, int child_pos) {
			Object child = null;
			try {
				JSONArray children = getChildren(group_pos);
				// Returns null when the group key or the index cannot be read from the model.
				child = children.get(child_pos);
			}
			catch (JSONException e) {
				Log.i(CATTAG, "[JSONException]>>"+e.toString());
			}
			return child;
		}

		@Override
		public long getChildId(int group_pos, int child_pos) {
			// Packs both positions into one id, e.g. group 2, child 3 gives 2051; ids stay
			// distinct only while a group has fewer than 1024 children.
			return group_pos * 1024 + child_pos;
		}

		@Override
		public View getChildView(int group_pos, 
														 int child_pos, 
														 boolean is_last_child, 
														 View convert_view,
														 ViewGroup parent) {
			// A new row is inflated on each call and convert_view is not reused, so no state from
			// a recycled row carries over.
			View view = inflater.inflate(R.layout.t_product, parent, false);
			
			TextView tv_brand = (TextView) view.findViewById(R.id.brand);
			TextView tv_model = (TextView) view.findViewById(R.id.model);
			ImageView iv_image = (ImageView) view.findViewById(R.id.icon);
			TextView tv_price_range = (TextView) view.findViewById(R.id.price_range);
			TextView tv_quality_percentage = (TextView) view.findViewById(R.id.quality_percentage);
			ImageView iv_marker = (ImageView) view.findViewById(R.id.marker);
			ImageView iv_best_of_test = (ImageView) view.findViewById(R.id.iv_best_of_test);
			ImageView iv_best_buy = (ImageView) view.findViewById(R.id.iv_best_buy);
			ImageView iv_best_price = (ImageView) view.findViewById(R.id.iv_best_price);
			TextView tv_label = (TextView) view.findViewById(R.id.label);
			RelativeLayout rl_icon_and_marker = (RelativeLayout) view.findViewById(R.id.icon_and_marker);
			
			int family_rid = -1;
			int product_rid = -1;
			
			JSONObject product = (JSONObject)getChild(group_pos, child_pos);
			try {
				// Brand and model
				tv_brand.setText(product.getString("brand"));
				tv_model.setText(product.getString("model"));

				// Family and product ids
				family_rid = product.getInt("family_rid");
				product_rid = product.getInt("product_rid");
				
				// Price range
				tv_price_range.setText(product.getString("price_range"));
				
				// Image
				String image_url = product.getString("image_url");
				// The literal text "null" or a file not found by ImageManager falls back to the
				// default product drawable.
				if (image_url.equals("null") || !ImageManager.fileExists(activity, image_url)) {
					iv_image.setImageResource(R.drawable.default_product);
				}
				else {
					File f = new File(ImageManager.getPath(activity, image_url));
					// With a sample size of 8, an 800×600 image is decoded as 100×75, which cuts
					// the memory each row uses.
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = 8;	// scale down by 8;
					try {
						Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(f), null, options);
						iv_image.setImageBitmap(bitmap);
					}
					catch (FileNotFoundException e) {
						Log.i(CATTAG, "--[EXCEPTION]-- >> " + e.toString());
					}
				}
				
				// Product badges
				boolean has_badge = false;
				if (product.getInt("is_best_of_test") == 1) {
					iv_best_of_test.setVisibility(View.VISIBLE);
					has_badge = true;
				}
				if (product.getInt("is_cheap_buy") == 1) {
    			iv_best_price.setVisibility(View.VISIBLE);
    			has_badge = true;
				}
    		if (product.getInt("is_best_buy") == 1) {
	 				iv_best_buy.setVisibility(View.VISIBLE);
	 				has_badge = true;
    		}
    		
    		// Quality percentage
    		int quality_percentage = product.getInt("quality_percentage");
				// The score bands of the product's family are queried with this score, and the
				// first matching row supplies the text colour and the label key.
				String uri = CPROVIDER_BASE_URI + "/families/" + family_rid + "/score_boarders?score=" + quality_percentage;
				Cursor c = getContentResolver().query(Uri.parse(uri), null, null, null, null);
				if (c.moveToFirst()) {
    			tv_quality_percentage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
    			tv_quality_percentage.setTypeface(tv_quality_percentage.getTypeface(), Typeface.BOLD);
    			tv_quality_percentage.setText(quality_percentage + "%");
    			tv_quality_percentage.setTextColor(c.getInt(CompareProvider.SCORE_BOARDERS_COL_COLOR));
    			if (!has_badge) {
	    			tv_label.setVisibility(View.VISIBLE);
	    			tv_label.setTextColor(c.getInt(CompareProvider.SCORE_BOARDERS_COL_COLOR));
	    			// Only these three label keys set text; any other key leaves the label visible
	    			// in the band colour but with the layout's default text.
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
    		
				// Active product
    		if (active_products.contains(new Integer(product_rid))) {
    			if (active_products.indexOf(new Integer(product_rid)) == 0) {
    				iv_marker.setImageResource(R.drawable.clip);
    			}
    			else {
    				iv_marker.setImageResource(R.drawable.checked);
    			}
    		}
    		else {
    			iv_marker.setImageResource(R.drawable.unchecked);
    		}
			}
			catch (JSONException e) {
				Log.i(CATTAG, "[JSONException]>>"+e.toString());
			}
			
			// Set the OnClick event on the icon+marker
			final int f_family_rid = family_rid;
			final int f_product_rid = product_rid;
			rl_icon_and_marker.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// clip (first element in the active_products Vector) is only applied to first element
					Log.i(CATTAG, "--[onClick]-- family_rid=" + f_family_rid + ", f_product_rid=" + f_product_rid);
					// Handle the active_family field
					if (f_family_rid != active_family) {
						active_family = f_family_rid;
						active_products.clear();
					}
					// Handle the active_products field
					if (active_products.contains(new Integer(f_product_rid))) {
						active_products.remove(new Integer(f_product_rid));
					}
					else {
						// At five products a sixth is refused with a dialog and the selection
						// stays unchanged; a product that is already selected can still be removed
						// at any size.
						if (active_products.size() == 5) {
			    		AlertDialog.Builder builder = new AlertDialog.Builder(A_favs.this);
			    		builder.setTitle(getResources().getString(R.string.common__oops));
			    		builder.setMessage(getResources().getString(R.string.a_products__comparison_limit_reached));
			    		builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}});
			    		AlertDialog ad = builder.create();
			    		ad.show();
						}
						else {
							active_products.add(new Integer(f_product_rid));
						}
					}
					Log.i(CATTAG, "--[onClick]-- active_family=" + active_family);
					String contents = "[ ";
					Enumeration enum_contents = active_products.elements();
					while (enum_contents.hasMoreElements())
						contents += enum_contents.nextElement() + " ";
					contents += " ]";
					Log.i(CATTAG, "--[onClick]-- active_products=" + contents);
					
					// Comparing needs at least two products, so the button is enabled only above
					// one.
					if (active_products.size() > 1) {
						btn_compare.setEnabled(true);
					}
					else {
						btn_compare.setEnabled(false);
					}
					// Redraws the rows so the clip and check markers follow the new selection
					// order.
					notifyDataSetChanged();
				}
			});
			
			return view;
		}

		@Override
		public boolean isChildSelectable(int group_pos, int child_pos) {
			return true;
		}

		@Override
		public boolean hasStableIds() {
			// Ids follow the positions of a model that is rebuilt on every resume.
			return false;
		}
		
		/**
		 * Throws when the group's value is not an array, and callers turn that into 0 children or
		 * a null child.
		 */
		private JSONArray getChildren(int group_pos) throws JSONException {
			String key = getGroup(group_pos).toString();
			return model.getJSONArray(key);
		}
			
	}

}
