package it.selnenex.youfind;

import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.comscore.analytics.comScore;

import it.selnenex.youfind.provider.CompareProvider;
import it.selnenex.youfind.utils.ComScoreConstants;
import it.selnenex.youfind.utils.ImageManager;
import it.selnenex.youfind.utils.LoginManager;
import it.selnenex.youfind.utils.MenubarManager;

import java.util.HashMap;

public class A_details extends TabActivity {
	
	private static String CATTAG = A_details.class.getSimpleName();
	
	// variables to manage the content
	int product_rid = 0;
	int family_rid = 0;
	int current_tab = 0;
	boolean in_favs = false;
	private String product_name = "";
	private String family_name = "";
	private String token = null;
	private String identity_reference = null;
	private String membership_id = null;
	private int version_code = -1;

	// define the widgets
	TextView tv_brand;
	TextView tv_model;
	TextView tv_min_price;
	TextView tv_max_price;
	TextView tv_quality_percentage;
	ImageView iv_picture_static;
	ImageView iv_picture_dynamic;
	ImageView iv_best_of_test;
	ImageView iv_best_buy;
	ImageView iv_best_price;
	TextView tv_label;
	Button btn_favs;
	ProgressBar loading_wheel;
	
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// use CUSTOM TITLE BAR (search bar)
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		// set the layout
		setContentView(R.layout.a_details);
		
		// use CUSTOM TITLE BAR (search bar)
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar_favs);
		
		// set the title of the screen
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(this.getResources().getString(R.string.title__details));
		
		// connect the widgets
		tv_brand = (TextView) findViewById(R.id.tv_brand);
		tv_model = (TextView) findViewById(R.id.tv_model);
		tv_min_price = (TextView) findViewById(R.id.tv_min_price);
		tv_max_price = (TextView) findViewById(R.id.tv_max_price);
		tv_quality_percentage = (TextView) findViewById(R.id.quality_percentage);
		iv_picture_static = (ImageView) findViewById(R.id.iv_picture_static);
		iv_picture_dynamic = (ImageView) findViewById(R.id.iv_picture_dynamic);
		iv_best_of_test = (ImageView) findViewById(R.id.iv_best_of_test);
		iv_best_buy = (ImageView) findViewById(R.id.iv_best_buy);
		iv_best_price = (ImageView) findViewById(R.id.iv_best_price);
		tv_label = (TextView) findViewById(R.id.label);

		// determine which menubar item to highlight
		MenubarManager.select(this, MenubarManager.PRODUCTS);
		
		// get the token
		token = null;
		Bundle user_bundle = LoginManager.get_user(this);
		if (user_bundle != null) {
			token = user_bundle.getString("oauth_token");
			identity_reference = user_bundle.getString("identity_reference");
			membership_id = user_bundle.getString("membership_id");
		}
		else {
			// the current user has logged out: clear user data
			LoginManager.clear_user(getContentResolver());
			// go back to A_main
			startActivity(new Intent(this, A_main.class));
			finish();
		}		
		
		// get parameters passed to the activity (bundled in the intent)
		Intent i = getIntent();
		Bundle extras = i.getExtras();
		if (extras != null) {
			// Missing extras leave both rids at 0, and the content queries below then use 0 in
			// their paths.
			family_rid = extras.getInt("family_rid");
			product_rid = extras.getInt("product_rid");
		}
		
		// get family name
		String uri = "content://it.selnenex.youfind/families/"+family_rid;
		Cursor c_family = getContentResolver().query(Uri.parse(uri), null, null, null, null);
		// Column 2 of the families cursor is read as the family name. If no row is found, the name
		// stays an empty string.
		if (c_family.moveToFirst()) {
			family_name = c_family.getString(CompareProvider.FAMILIES_COL_NAME);
		}
		c_family.close();
		
		// get product data
		uri = "content://it.selnenex.youfind/families/" + family_rid + "/products/"+product_rid;
		Cursor c_product = getContentResolver().query(Uri.parse(uri), null, null, null, null);
		if (c_product.moveToFirst()) {
			tv_brand.setText(c_product.getString(CompareProvider.PRODUCTS_COL_BRAND));
			tv_model.setText(c_product.getString(CompareProvider.PRODUCTS_COL_MODEL));
			
			// The product name used for comScore and the tabs is brand (column 4), a space, then
			// model (column 3).
			product_name = c_product.getString(CompareProvider.PRODUCTS_COL_BRAND) + " " + c_product.getString(CompareProvider.PRODUCTS_COL_MODEL);
			
			// An empty price column leaves the layout's own text in place.
			if (!c_product.getString(CompareProvider.PRODUCTS_COL_MIN_PRICE).equals(""))
				tv_min_price.setText("> min. "+c_product.getString(CompareProvider.PRODUCTS_COL_MIN_PRICE));
			if (!c_product.getString(CompareProvider.PRODUCTS_COL_MAX_PRICE).equals(""))
				tv_max_price.setText("> max. "+c_product.getString(CompareProvider.PRODUCTS_COL_MAX_PRICE));
			
			String image_url = c_product.getString(CompareProvider.PRODUCTS_COL_IMAGE_URL);
			// The image column may hold the text "null". In that case, or when no cached file
			// exists, the default drawable is shown.
			if ( !image_url.equals("null") && ImageManager.fileExists(this, image_url) ) {
				Bitmap bitmap = BitmapFactory.decodeFile(ImageManager.getPath(this, image_url));
				iv_picture_static.setImageBitmap(bitmap);
				// Both views share one bitmap. The dynamic copy is the one that flies to the star
				// when the product is added to favourites.
				iv_picture_dynamic.setImageBitmap(bitmap);
			}
			else {
				iv_picture_static.setImageResource(R.drawable.default_product);
				iv_picture_dynamic.setImageResource(R.drawable.default_product);
			}
			
			// Columns 11, 14 and 13 are flags that only count when equal to 1. Any shown badge
			// hides the quality label below.
			boolean has_badge = false;
			if (c_product.getInt(CompareProvider.PRODUCTS_COL_IS_BEST_OF_TEST) == 1) {
				iv_best_of_test.setVisibility(View.VISIBLE);
				has_badge = true;
			}
			if (c_product.getInt(CompareProvider.PRODUCTS_COL_IS_CHEAP_BUY) == 1) {
				iv_best_price.setVisibility(View.VISIBLE);
				has_badge = true;
			}
			if (c_product.getInt(CompareProvider.PRODUCTS_COL_IS_BEST_BUY) == 1) {
				iv_best_buy.setVisibility(View.VISIBLE);
				has_badge = true;
			}
			
			int quality_percentage = c_product.getInt(CompareProvider.PRODUCTS_COL_QUALITY_PERCENTAGE);
			// The score-boarders lookup maps the quality percentage to a colour (column 2) and a
			// key (column 3). If no row is found, the percentage text is left unstyled.
			uri = "content://it.selnenex.youfind/families/"+family_rid+"/score_boarders?score="+quality_percentage;
			Cursor c = getContentResolver().query(Uri.parse(uri), null, null, null, null);
			if (c.moveToFirst()) {
				tv_quality_percentage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				tv_quality_percentage.setTypeface(tv_quality_percentage.getTypeface(), Typeface.BOLD);
				tv_quality_percentage.setText(quality_percentage+"%");
				tv_quality_percentage.setTextColor(c.getInt(CompareProvider.SCORE_BOARDERS_COL_COLOR));
				
				if (!has_badge) {
					tv_label.setVisibility(View.VISIBLE);
					tv_label.setTextColor(c.getInt(CompareProvider.SCORE_BOARDERS_COL_COLOR));
					// A key other than these three shows the label with its colour but keeps the
					// layout's default text.
					if (c.getString(CompareProvider.SCORE_BOARDERS_COL_LABEL).equals("PSScoreGoodQuality"))
						tv_label.setText(getResources().getString(R.string.score__good_quality));
					else if (c.getString(CompareProvider.SCORE_BOARDERS_COL_LABEL).equals("PSScoreAverageQuality"))
						tv_label.setText(getResources().getString(R.string.score__average_quality));
					else if (c.getString(CompareProvider.SCORE_BOARDERS_COL_LABEL).equals("PSScoreNotComparable"))
						tv_label.setText(getResources().getString(R.string.score__not_comparable));
				}
			}
			c.close();
		}
		c_product.close();
		
		// fetch the version code
		try {
			// If the package lookup fails, version_code stays -1, and that value is what gets
			// reported.
			version_code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e2) {
			e2.printStackTrace();
		}

		// send info to comscore
		HashMap<String,String> labels = new HashMap<String, String>();
		labels.put("name", ComScoreConstants.PRODUCT_SELECT);
		labels.put("version", String.valueOf(version_code));
		labels.put("productfamily", family_name);
		labels.put("product", product_name);
		// if the user is logged in, also add identity data to the labels
		if (user_bundle != null) {
			labels.put("email", identity_reference);
			if ((membership_id != null) && (membership_id.contains("-"))) {
				labels.put("member", membership_id.substring(0, membership_id.lastIndexOf("-")));
			}
		}
		comScore.view(labels);
		
		
		// determine if it's a favorite
		btn_favs = (Button) findViewById(R.id.btn_favs);
		uri = "content://it.selnenex.youfind/favorites/"+product_rid;
		Cursor c = getContentResolver().query(Uri.parse(uri), null, null, null, null);
		if (c.moveToFirst()) {
			in_favs = true;
			btn_favs.setText(R.string.common__in_favs);
			btn_favs.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.yellow_star), null);
		}
		else {
			in_favs = false;
			btn_favs.setText(R.string.common__add_to_favs);
			btn_favs.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.yellow_star_disabled), null);
		}
		c.close();
		
		// Management of the embedded tab activities
		// -------------------------------------------------------------------
		TabHost tab_host = getTabHost();
		// All three tabs share these params. Each gets weight 0.34, so together they fill the
		// width about equally.
		LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.34f);
		
		// temporary variable for holding a tab
		View tab;

		// inflate layout components for the tabs
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// show the ANALYSIS tab as first (default) tab
		tab_host = getTabHost(); // The activity TabHost
		
		// purify the tabhost so that even after restart the stack is not increased
		tab_host.setCurrentTab(0);
		// Clearing the tabs after moving to tab 0 means a second run of onCreate rebuilds exactly
		// three tabs instead of adding more to the host.
		tab_host.clearAllTabs();
		
		// set the parameters for the intent
		Bundle extras1 = new Bundle();
		extras1.putInt("family_rid", family_rid);
		extras1.putInt("product_rid", product_rid);
		
		extras1.putString("token", token);
		extras1.putString("family_name", family_name);
		extras1.putString("product_name", product_name);
		extras1.putInt("version_code", version_code);
		if (user_bundle != null) {
			extras1.putString("identity_reference", identity_reference);
			extras1.putString("membership_id", membership_id);
		}

		// The third argument is false, so the tab view is only inflated here, and addTab attaches
		// it to the widget later.
		tab = inflater.inflate(R.layout.tabs_1, getTabWidget(), false);
		tab.setLayoutParams(tabParams);
		// initial status for the analysis tab
		((TextView) tab.findViewById(R.id.tabs_1__label)).setText(getResources().getString(R.string.title__analysis));
		((TextView) tab.findViewById(R.id.tabs_1__label)).setBackgroundColor(getResources().getColor(R.color.selected_tab_background));
		((TextView) tab.findViewById(R.id.tabs_1__label)).setTextColor(getResources().getColor(R.color.selected_tab_foreground));
		
		Intent analysis_intent = new Intent(this, A_analysis.class);
		analysis_intent.putExtras(extras1);
		TabHost.TabSpec spec = tab_host.newTabSpec("ANALYSIS").setIndicator(tab).setContent(analysis_intent);
		tab_host.addTab(spec);
		
		tab = inflater.inflate(R.layout.tabs_1, getTabWidget(), false);
		tab.setLayoutParams(tabParams);
		// initial status for the characteristics tab
		((TextView) tab.findViewById(R.id.tabs_1__label)).setText(getResources().getString(R.string.title__characteristics));
		((TextView) tab.findViewById(R.id.tabs_1__label)).setBackgroundColor(getResources().getColor(R.color.unselected_tab_background));
		((TextView) tab.findViewById(R.id.tabs_1__label)).setTextColor(getResources().getColor(R.color.unselected_tab_foreground));
		
		Intent characteristics_intent = new Intent(this, A_characteristics.class);
		characteristics_intent.putExtras(extras1);
		spec = tab_host.newTabSpec("CHARACTERISTICS").setIndicator(tab).setContent(characteristics_intent);
		tab_host.addTab(spec);
		
		tab = inflater.inflate(R.layout.tabs_1, getTabWidget(), false);
		tab.setLayoutParams(tabParams);
		// initial status for the prices tab
		((TextView) tab.findViewById(R.id.tabs_1__label)).setText(getResources().getString(R.string.title__prices));
		((TextView) tab.findViewById(R.id.tabs_1__label)).setBackgroundColor(getResources().getColor(R.color.unselected_tab_background));
		((TextView) tab.findViewById(R.id.tabs_1__label)).setTextColor(getResources().getColor(R.color.unselected_tab_foreground));
		
		Intent prices_intent = new Intent(this, A_prices.class);
		prices_intent.putExtras(extras1);
		spec = tab_host.newTabSpec("PRICES").setIndicator(tab).setContent(prices_intent);
		tab_host.addTab(spec);
		
		// setup an OnTabChangeListener
		tab_host.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			// This looks each tab up by its position in the widget, so the tag order here must
			// match the order of addTab below: ANALYSIS 0, CHARACTERISTICS 1, PRICES 2.
			public void onTabChanged(String tag) {
				clearTabStyles();
				
				View tab = null;
				
				if (tag.equals("ANALYSIS"))
					tab = getTabWidget().getChildAt(0);
				else if (tag.equals("CHARACTERISTICS"))
					tab = getTabWidget().getChildAt(1);
				else if (tag.equals("PRICES"))
					tab = getTabWidget().getChildAt(2);
				
				((TextView) tab.findViewById(R.id.tabs_1__label)).setBackgroundColor(getResources().getColor(R.color.selected_tab_background));
				((TextView) tab.findViewById(R.id.tabs_1__label)).setTextColor(getResources().getColor(R.color.selected_tab_foreground));
			}
		});
	}
	
	protected void onStart() {
		super.onStart();
	}
	
	protected void onRestart() {
		super.onRestart();
	}
	
	protected void onResume() {
		super.onResume();
	}
	
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	/**
	 * This resets every tab label to the unselected colours. The change listener then paints only
	 * the current tab as selected.
	 */
	private void clearTabStyles() {
		for (int i = 0; i < getTabWidget().getChildCount(); ++i) {
			((TextView) getTabWidget().getChildAt(i).findViewById(R.id.tabs_1__label)).setBackgroundColor(getResources().getColor(R.color.unselected_tab_background));
			((TextView) getTabWidget().getChildAt(i).findViewById(R.id.tabs_1__label)).setTextColor(getResources().getColor(R.color.unselected_tab_foreground));
		}
	}
	
	
	public void favsClicked(View favs) {
		// Removal runs at once with no animation, and the button returns to the add state straight
		// away.
		if (in_favs) {
			in_favs = false;
			
			// remove the product from the favorites table
			String uri = "content://it.selnenex.youfind/favorites/"+product_rid;
			getContentResolver().delete(Uri.parse(uri), null, null);
			
			// get the updated list of favorites
			uri = "content://it.selnenex.youfind/favorites";
			Cursor c = getContentResolver().query(Uri.parse(uri), null, null, null, null);
			c.getCount();
			
			runOnUiThread(new Runnable() {
				public void run() {
					btn_favs.setText(R.string.common__add_to_favs);
					btn_favs.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.yellow_star_disabled), null);
				}
			});
			
			c.close();
			
		}
		else { // !in_favs
			int version_code = -1;
			try {
				version_code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e2) {
				e2.printStackTrace();
			}

			// alert comscore that the user is adding a product to the favorites area
			HashMap<String,String> labels = new HashMap<String, String>();
			labels.put("name", ComScoreConstants.SEND_TO_FAVS);
			labels.put("version", String.valueOf(version_code));
			labels.put("productfamily", family_name);
			labels.put("product", product_name);
			// if the user is logged in, also add identity data to the labels
			if (identity_reference != null) {
				labels.put("email", identity_reference);
				if ((membership_id != null) && (membership_id.contains("-"))) {
					labels.put("member", membership_id.substring(0, membership_id.lastIndexOf("-")));
				}
			}
			comScore.view(labels);

			// mark the product as favorite
			in_favs = true;
		
			// add the product to favorites table
			ContentValues content_values = new ContentValues();
			content_values.put("product_rid", product_rid);
			content_values.put("family_rid", family_rid);
			String uri = "content://it.selnenex.youfind/favorites";
			getContentResolver().insert(Uri.parse(uri), content_values);
			
			// disable the button until annimation is complete
			btn_favs.setEnabled(false);
			
	        // execute the transition animation
	        runOnUiThread(new Runnable() {
				public void run() {
					// locate the node on which to add the dynamic ImageView and add it
					RelativeLayout rl_container = (RelativeLayout) findViewById(R.id.rl_container);
					// locate the menubar, we will calculate the offset on top of it
					LinearLayout ll_menubar = (LinearLayout) findViewById(R.id.menubar);
					
					// get the ImageView which has to be animated toward the yellow star
					final ImageView iv_picture_dynamic = (ImageView) findViewById(R.id.iv_picture_dynamic);
					
					// bring the ImageView to foreground for the animation
					rl_container.bringChildToFront(iv_picture_dynamic);
					
					// calculate the offset for the animation - PointA
					final int pointA_x = Math.round(((rl_container.getWidth()/2) - (iv_picture_dynamic.getWidth()/2)));
					final int pointA_y = Math.round(((rl_container.getHeight()/2) - (iv_picture_dynamic.getHeight()/2)));
					// calculate the offset for the animation - PointB
					final int pointB_x = 0;
					// PointB moves the picture down by half the container height, less half the
					// menubar, plus half the picture. For example, a 400 px container, 50 px
					// menubar and 100 px picture give 200 - 25 + 50 = 225.
					final int pointB_y = Math.round(((rl_container.getHeight()/2) - (ll_menubar.getHeight()/2)) + (iv_picture_dynamic.getHeight()/2));
					
					// define the animation set for enclosing the two higher-level animation sets
			        AnimationSet root_anim = new AnimationSet(true);
			        // The root set shares its interpolator with every child animation, so all the
			        // moves and the fade accelerate the same way.
			        root_anim.setInterpolator(new AccelerateInterpolator());
						
			        // define the animation set for transitioning from center to center-top (max zoom)
			        AnimationSet anim_1 = new AnimationSet(true);
			        // define the animation set for transitioning from center-top (max zoom) to center-top (rapid fade)
			        AnimationSet anim_2 = new AnimationSet(true);
			
			        // animation for normal-to-max 
					TranslateAnimation trans_1 = new TranslateAnimation(Animation.ABSOLUTE,0,Animation.ABSOLUTE,pointA_x,Animation.ABSOLUTE,0,Animation.ABSOLUTE,pointA_y);
					trans_1.setStartOffset(0);
					trans_1.setDuration(800);
					trans_1.setFillAfter(true);
			
					// max zoom
					ScaleAnimation scale_1 = new ScaleAnimation(1.0f, 2.0f, 1.0f, 2.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f, TranslateAnimation.RELATIVE_TO_SELF, 0.5f);
		 			scale_1.setDuration(800);
					
		 			// first set (up to max zoom)
					anim_1.addAnimation(scale_1);
					anim_1.addAnimation(trans_1);
					anim_1.setFillAfter(true);
					
					// animation for max-to-min 
			        TranslateAnimation trans_2 = new TranslateAnimation(Animation.ABSOLUTE,0,Animation.ABSOLUTE,pointB_x,Animation.ABSOLUTE,0,Animation.ABSOLUTE,pointB_y);
			        // Both parts of the second set wait 1600 ms, so the enlarged picture holds
			        // still for 800 ms after the 800 ms first set ends, then moves and fades over
			        // 500 ms. The whole transition lasts 2100 ms.
			        trans_2.setStartOffset(1600);
					trans_2.setDuration(500);
					
					// rapid fade (remove from min position)
					AlphaAnimation alpha_2 = new AlphaAnimation(1.0f,0.0f);
					alpha_2.setStartOffset(1600);
					alpha_2.setDuration(500);
					
					// second set (down to min)
					anim_2.addAnimation(trans_2);
					anim_2.addAnimation(alpha_2);
					// Fill-after keeps the faded picture invisible once the animation stops,
					// instead of letting it jump back to its starting place.
					anim_2.setFillAfter(true);
					
					// enclose the two sets
					root_anim.addAnimation(anim_1);
					root_anim.addAnimation(anim_2);
					
					root_anim.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation) {
						}
						// The button switches to the in-favourites state only here, after the
						// fade, so the star changes when the picture reaches it.
						public void onAnimationEnd(Animation animation) {
							// query the updated list of favorites
							String uri = "content://it.selnenex.youfind/favorites";
							Cursor c = getContentResolver().query(Uri.parse(uri), null, null, null, null);
							c.getCount();

							// update the txt label on the button
							runOnUiThread(new Runnable() {
								public void run() {
									btn_favs.setText(R.string.common__in_favs);
									btn_favs.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.yellow_star), null);
									btn_favs.setEnabled(true);
								}
							});
							
							// close the cursor
							c.close();
						}
						
						public void onAnimationRepeat(Animation animation) {
						}
					});
			        
					// call start animation on ImageView
					iv_picture_dynamic.startAnimation(root_anim);
				}
			});
		}
	}
	
	public void ocuClicked(View ocu) {
		Log.i(CATTAG, "--[ocuClicked]--");
	}
}
