/*
 * Shows a side-by-side comparison of products from one family: a left pager with a single page for
 * the reference product, which is the first entry of active_products, and a right pager that
 * swipes through the other products. Each page is a CompareFragment. It queries the content
 * provider for its product row, fills a header and a list of analysis rows, and stores its
 * CompareScrollView in its adapter's scroll_views. The page-change listeners use those arrays to
 * link the two visible scroll views as peers. The paperclip dialog picks a new reference product,
 * moves it to the front of the array and rebuilds both pagers.
 */
package it.selnenex.youfind;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.selnenex.youfind.provider.CompareProvider;
import it.selnenex.youfind.utils.CompareScrollView;
import it.selnenex.youfind.utils.ImageManager;
import it.selnenex.youfind.utils.LoginManager;
import it.selnenex.youfind.utils.MenubarManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the product list that both pagers and every CompareFragment read through the enclosing
 * instance, so a reorder here changes what each page shows once it is rebuilt.
 */
public class A_compare extends FragmentActivity {
	private static String CATTAG = "A_compare";
	/**
	 * OAuth token of the stored user, read in onCreate and passed to both adapters and into the
	 * details intents; it stays null when no user is stored.
	 */
	String token = null;
	
	int active_family;
	/**
	 * Product ids from the intent: index 0 is the reference product on the left, and indexes 1 and
	 * up fill the right pager in order.
	 */
	int active_products[];
	/**
	 * Product id marked with the paperclip in the dialog; it starts as active_products[0] and
	 * changes on each row click, even if the dialog is then cancelled.
	 */
	int selected_rid;
	
	ComparePagerAdapter pager_adapter_left;
	ComparePagerAdapter pager_adapter_right;
	
	/**
	 * Scroll views of the currently visible left and right pages, reassigned by the page-change
	 * listeners before they are linked as peers.
	 */
	CompareScrollView left_page;
	CompareScrollView right_page;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Nothing is saved: the pages are built again from the intent, as each CompareFragment
		// needs its pager adapter and can't be restored on its own.
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and its layout can
		// only be set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.a_compare);
		
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar_ref_product);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.title__compare));
		
		MenubarManager.select(A_compare.this, MenubarManager.PRODUCTS);
		Intent i = getIntent();
		Bundle extras = i.getExtras();
		if (extras != null) {
			active_family = extras.getInt("active_family");
			active_products = extras.getIntArray("active_products");
		}
		
		// Builds a readable copy of the ids for the log only, e.g. {12, 7} gives "[ 12 7  ]".
		String active_products_hr = "[ ";
		for (int k = 0; k < active_products.length; k++) {
			active_products_hr += active_products[k] + " ";
		}
		active_products_hr += " ]";
		Log.i(CATTAG, "active_family="+active_family+", active_products="+active_products_hr);
		
		selected_rid = active_products[0];
		
		// With no stored user, the user data is cleared and the main screen is started. finish()
		// does not end this method, so the pagers below are still built with a null token.
		Bundle user_bundle = LoginManager.get_user(A_compare.this);
		if (user_bundle != null) {
			token = user_bundle.getString("oauth_token");
		}
		else {
			LoginManager.clear_user(getContentResolver());		
			startActivity(new Intent(A_compare.this, A_main.class));
			finish();
		}
		
		ViewPager vp_pager_left = (ViewPager) findViewById(R.id.vp_pager_left);
		// The tag decides each adapter's page count, its scroll_views size and which product its
		// pages load. Both adapters share the activity's support fragment manager.
		pager_adapter_left = new ComparePagerAdapter(A_compare.this, getSupportFragmentManager(), "LEFT", active_family, token);
		vp_pager_left.setAdapter(pager_adapter_left);
		
		ViewPager vp_pager_right = (ViewPager) findViewById(R.id.vp_pager_right);
		pager_adapter_right = new ComparePagerAdapter(A_compare.this, getSupportFragmentManager(), "RIGHT", active_family, token);
		vp_pager_right.setAdapter(pager_adapter_right);
		
		// Peers are set here, before the pagers lay out their first pages, because
		// CompareFragment.onCreateView reads peer_pager_adapter.scroll_views.
		pager_adapter_right.setPeer(pager_adapter_left);
		pager_adapter_left.setPeer(pager_adapter_right);
		
		// The left pager has one page, so this only reports position 0. It records the position,
		// takes the right pager's current scroll view and links the two both ways.
		vp_pager_left.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrollStateChanged(int arg0) { }
			public void onPageScrolled(int arg0, float arg1, int arg2) { }
			public void onPageSelected(int position) {
				pager_adapter_left.current_position = position;
				left_page = pager_adapter_left.scroll_views[position];
				right_page = pager_adapter_right.scroll_views[pager_adapter_right.current_position];
				
				right_page.peer = left_page;
				left_page.peer = right_page;
			}
		});
		
		vp_pager_right.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrollStateChanged(int arg0) { }
			public void onPageScrolled(int arg0, float arg1, int arg2) { }
			// The left view is moved to the new right page's vertical offset before the two are
			// relinked, so their rows line up. For example, if the new right page sits at scrollY
			// 300, the left view scrolls to 300.
			public void onPageSelected(int position) {
				pager_adapter_right.current_position = position;
				right_page = pager_adapter_right.scroll_views[position];
				left_page = pager_adapter_left.scroll_views[pager_adapter_left.current_position];
		
				left_page.scrollTo(0, right_page.getScrollY());
					
				left_page.peer = right_page;
				right_page.peer = left_page;
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Only logs the click.
	 */
	public void ocuClicked(View ocu) {
		Log.i(CATTAG, "--[ocuClicked]--");
	}
	
	/**
	 * Opens a dialog with one row per product. A row click moves the paperclip to that product. OK
	 * reorders active_products so the choice comes first and rebuilds both pagers. Cancel only
	 * closes the dialog.
	 */
	public void paperclipClicked(View favs) {
		Log.i(CATTAG, "--[compareClicked]--");
		
		final Dialog d = new Dialog(A_compare.this);
		d.setTitle(this.getString(R.string.title__reference_product));
		d.setContentView(R.layout.d_reference_product);
		ListView products = (ListView) d.findViewById(R.id.lv_products);
		
		final LayoutInflater inflater = getLayoutInflater();
		products.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				return active_products.length;
			}

			// Queries the provider for the product on each call and packs brand, model, image path
			// and the selected flag into a JSONObject. If the cursor is empty, the object stays
			// empty and getView's first read throws, so the row keeps its empty defaults.
			@Override
			public Object getItem(int position) {
				
				JSONObject product = new JSONObject();
				String uri = "content://it.selnenex.youfind/families/"+active_family+"/products/"+active_products[position];
				Cursor c = getContentResolver().query(Uri.parse(uri), null, null, null, null);
				if (c.moveToFirst()) {	
					try {
						if (selected_rid == c.getInt(CompareProvider.PRODUCTS_COL_RID)) {						
							product.put("selected", true);
						}
						else {
							product.put("selected", false);
						}
						
						product.put("brand", c.getString(CompareProvider.PRODUCTS_COL_BRAND));
						product.put("model", c.getString(CompareProvider.PRODUCTS_COL_MODEL));
						product.put("image_url", c.getString(CompareProvider.PRODUCTS_COL_IMAGE_URL));						
						
					} catch (JSONException e) {
						Log.i(CATTAG, "--[JSONException]-- >> "+e.toString());
					}		
				}	
				c.close();
				
				return product;
			}

			@Override
			public long getItemId(int position) {
				
				// The product id becomes the row id, which the click listener receives as its id
				// argument.
				return active_products[position];
			}

			@Override
			public View getView(int position, View convert_view, android.view.ViewGroup parent) {
				
				// Each call inflates a fresh row and never reuses convert_view.
				JSONObject product = (JSONObject) getItem(position);
				
				boolean selected = false;
				String brand = "";
				String model = "";
				String image_url = "";			
				
				try {
					selected = product.getBoolean("selected");
					brand = product.getString("brand");
					model = product.getString("model");
					image_url = product.getString("image_url");
				} catch (JSONException e) {
					Log.i(CATTAG, "--[JSONException]-- >> "+e.toString());
				}
				
				View t_reference_product = inflater.inflate(R.layout.t_reference_product, parent, false);
				ImageView iv_paperclip = (ImageView) t_reference_product.findViewById(R.id.iv_paperclip);
				TextView tv_brand = (TextView) t_reference_product.findViewById(R.id.tv_brand);
				TextView tv_model = (TextView) t_reference_product.findViewById(R.id.tv_model);
				ImageView iv_image = (ImageView) t_reference_product.findViewById(R.id.iv_product);
				
				/* --- IMAGE */
				if (image_url.equals("null") == false && ImageManager.fileExists(A_compare.this, image_url)) {
		
					// Reached only when the stored path is not the literal string "null" and
					// ImageManager reports the file as present; otherwise the default picture is
					// used.
					File f = new File(ImageManager.getPath(A_compare.this, image_url));
		
					BitmapFactory.Options options = new BitmapFactory.Options();
					// A sample size of 8 decodes at one eighth of the width and height, i.e. one
					// sixty-fourth of the pixels, which keeps the list rows light.
					options.inSampleSize = 8;
					try {
						Bitmap bitmap = BitmapFactory.decodeStream(new FileInputStream(f), null, options);
						iv_image.setImageBitmap(bitmap);
					} catch (FileNotFoundException e) {
						Log.i(CATTAG, "--[EXCEPTION]-- >> "+e.toString());
					}	
				}
				else {
					iv_image.setImageResource(R.drawable.default_product);
				}
				/* --- END IMAGE */
				
				if (selected) {
					iv_paperclip.setVisibility(View.VISIBLE);
				}
				else {
					iv_paperclip.setVisibility(View.INVISIBLE);
				}
				
				tv_brand.setText(brand);
				tv_model.setText(model);
								
				return t_reference_product;
			}
			
		});
		
		// The adapter is read back from the list so the click listener can redraw the rows.
		final BaseAdapter adapter = (BaseAdapter) products.getAdapter();
		final Button bt_ok = (Button) d.findViewById(R.id.bt_ok);
		final Button bt_cancel = (Button) d.findViewById(R.id.bt_cancel);
		
		products.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				// id is the product id from getItemId. notifyDataSetChanged then rebuilds the
				// rows, so getItem sees the new selected_rid and the paperclip moves.
				selected_rid = (int) id;
				Log.i(CATTAG, "selected_rid="+selected_rid);
				
				adapter.notifyDataSetChanged();
				
				ViewGroup.LayoutParams layoutParams = bt_ok.getLayoutParams();
				layoutParams.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
				layoutParams = bt_cancel.getLayoutParams();
				layoutParams.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
			}
		});			
		
		bt_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(CATTAG, "OK");
				
				// Moves the chosen id to the front and keeps the others in their order. For
				// example, {5, 8, 9} with 9 chosen becomes {9, 5, 8}. The length is unchanged, so
				// each adapter's scroll_views array still fits.
				int new_active_products[] = new int[active_products.length];
				new_active_products[0] = selected_rid;
				
				int index = 1;
                for(int k=0; k<active_products.length; k++){
                	if(active_products[k] != selected_rid){
                		new_active_products[index] = active_products[k];
                		index++;
                	}              	
                }
                
                active_products = new_active_products;
                
				// Because getItemPosition returns POSITION_NONE, these calls recreate every page,
				// and the new fragments read the reordered active_products.
				pager_adapter_left.notifyDataSetChanged();
		        pager_adapter_right.notifyDataSetChanged();
		        
				
				d.dismiss();
			}
		});
		
		bt_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(CATTAG, "Cancel");	
				d.dismiss();
			}
		});
		
		d.show();
	}
	
	/**
	 * One comparison page: a header with product facts and a scrollable analysis list. Being an
	 * inner class, it reads active_products from the activity at the time its view is built.
	 */
	class CompareFragment extends Fragment {
		private static final String KEY_POSITION = "position";
		private static final String CATTAG = "CompareFragment";
		
		ComparePagerAdapter pager_adapter;
		int position;
		ListView list_view;
		
		/**
		 * The position is kept both in the field, which onCreateView uses, and in the arguments
		 * bundle under KEY_POSITION.
		 */
		CompareFragment(int position, ComparePagerAdapter pager_adapter) {
			this.position = position;
			this.pager_adapter = pager_adapter;
			
			Bundle args = new Bundle();
			args.putInt(KEY_POSITION, position);
			setArguments(args);
		}
		
		@Override
		public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
				
			int family_rid = pager_adapter.active_family;
			int product_rid;
			
			// The left page always shows the reference product, while right page p shows
			// active_products[p + 1]. For example, with {5, 8, 9}, right position 1 shows product
			// 9.
			if(pager_adapter.tag.equals("LEFT")) {
				product_rid = active_products[0];	
			}
			else {
				product_rid = active_products[position+1];
			}
			
			String uri = "content://it.selnenex.youfind/families/" + family_rid +
											  "/products/" + product_rid;
			Cursor c_product = pager_adapter.activity.getContentResolver().query(Uri.parse(uri), null, null, null, null);
			
			LinearLayout compare_view = (LinearLayout) inflater.inflate(R.layout.compare_view, null);
			RelativeLayout compare_header = (RelativeLayout) inflater.inflate(R.layout.compare_header, null);
			
			final int product_rid_final = product_rid;
			
			// A tap on the header opens the details screen for this product. setPackage keeps the
			// intent, which carries the token, inside this app.
			compare_header.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent("it.selnenex.youfind.DETAILS");
					// The token goes along, so only this app may take the intent.
					i.setPackage(pager_adapter.activity.getPackageName());
					Bundle extras = new Bundle();
					extras.putInt("family_rid", family_rid);
					extras.putInt("product_rid", product_rid_final);
					extras.putString("token", pager_adapter.token);
					i.putExtras(extras);
					startActivity(i);
				}
			});
			
			TextView tv_brand = (TextView) compare_header.findViewById(R.id.tv_brand);
			TextView tv_model = (TextView) compare_header.findViewById(R.id.tv_model);
			TextView tv_label = (TextView) compare_header.findViewById(R.id.tv_label);
			ImageView iv_picture = (ImageView) compare_header.findViewById(R.id.iv_picture);
			TextView tv_quality_percentage = (TextView) compare_header.findViewById(R.id.tv_quality_percentage);
			TextView tv_price_range = (TextView) compare_header.findViewById(R.id.tv_price_range);
			ImageView iv_badge = (ImageView) compare_header.findViewById(R.id.iv_badge);
			ImageView iv_paperclip = (ImageView) compare_header.findViewById(R.id.iv_paperclip);
			
			ImageView iv_bullet_1 = (ImageView) compare_header.findViewById(R.id.iv_bullet_1);
			ImageView iv_bullet_2 = (ImageView) compare_header.findViewById(R.id.iv_bullet_2);
			ImageView iv_bullet_3 = (ImageView) compare_header.findViewById(R.id.iv_bullet_3);
			ImageView iv_bullet_4 = (ImageView) compare_header.findViewById(R.id.iv_bullet_4);
			
			// The left header shows the paperclip and no page bullets.
			if(pager_adapter.tag.equals("LEFT")) {
				iv_paperclip.setVisibility(View.VISIBLE);
				iv_bullet_1.setVisibility(View.GONE);
				iv_bullet_2.setVisibility(View.GONE);
				iv_bullet_3.setVisibility(View.GONE);
				iv_bullet_4.setVisibility(View.GONE);
			}
			else {
				iv_paperclip.setVisibility(View.GONE);
				// One bullet is shown per right page, and a single right page shows none. Counts
				// above 4 match no case and leave the bullets as the layout sets them.
				switch(active_products.length-1) {
					case 1:
						iv_bullet_1.setVisibility(View.GONE);
						iv_bullet_2.setVisibility(View.GONE);
						iv_bullet_3.setVisibility(View.GONE);
						iv_bullet_4.setVisibility(View.GONE);
						break;
					case 2:
						iv_bullet_1.setVisibility(View.VISIBLE);
						iv_bullet_2.setVisibility(View.VISIBLE);
						iv_bullet_3.setVisibility(View.GONE);
						iv_bullet_4.setVisibility(View.GONE);
						break;
					case 3:
						iv_bullet_1.setVisibility(View.VISIBLE);
						iv_bullet_2.setVisibility(View.VISIBLE);
						iv_bullet_3.setVisibility(View.VISIBLE);
						iv_bullet_4.setVisibility(View.GONE);
						break;
					case 4:
						iv_bullet_1.setVisibility(View.VISIBLE);
						iv_bullet_2.setVisibility(View.VISIBLE);
						iv_bullet_3.setVisibility(View.VISIBLE);
						iv_bullet_4.setVisibility(View.VISIBLE);
						break;
				}
			}
			
			// Only the bullet for this page's own position is filled; the others keep the layout
			// image.
			if(pager_adapter.tag.equals("RIGHT")) {
				switch(position) {
					case 0:
						iv_bullet_1.setImageResource(R.drawable.bullet_full);
						break;
					case 1:
						iv_bullet_2.setImageResource(R.drawable.bullet_full);
						break;
					case 2:
						iv_bullet_3.setImageResource(R.drawable.bullet_full);
						break;
					case 3:
						iv_bullet_4.setImageResource(R.drawable.bullet_full);
						break;
				}
			}
			
			CompareScrollView analysis_view;
			
			// The left and right sides use different layouts for the analysis scroll view.
			if(pager_adapter.tag.equals("LEFT")) {
				analysis_view = (CompareScrollView) inflater.inflate(R.layout.analysis_left, null);
			}
			else {
				analysis_view = (CompareScrollView) inflater.inflate(R.layout.analysis_right, null);
			}
			
			LinearLayout ll_entries = (LinearLayout) analysis_view.findViewById(R.id.ll_entries);
			
			boolean has_badge = false;
			
			// The header and list are filled only when the provider returns the product row;
			// otherwise they keep their layout defaults and the list stays empty.
			if (c_product.moveToFirst()) {
				
				tv_brand.setText(c_product.getString(CompareProvider.PRODUCTS_COL_BRAND));
				tv_model.setText(c_product.getString(CompareProvider.PRODUCTS_COL_MODEL));
				
				/* IMAGE */
			    String image_url = c_product.getString(CompareProvider.PRODUCTS_COL_IMAGE_URL);
			    
			    if(image_url.equals("null") == false && ImageManager.fileExists(pager_adapter.activity, image_url)) {
			
					Bitmap bitmap;
					String path = ImageManager.getPath(pager_adapter.activity, image_url);
					bitmap = BitmapFactory.decodeFile(path);
					iv_picture.setImageBitmap(bitmap);
					
					iv_picture.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent("it.selnenex.youfind.DETAILS");
							// The token goes along, so only this app may take the intent.
							i.setPackage(pager_adapter.activity.getPackageName());
							Bundle extras = new Bundle();
							extras.putInt("family_rid", family_rid);
							extras.putInt("product_rid", product_rid_final);
							extras.putString("token", token);
							i.putExtras(extras);
							
							startActivity(i);
						}
					});
				}
				else {
					iv_picture.setImageResource(R.drawable.default_product);
				}
				
				/* BADGES */
		    	if(c_product.getInt(CompareProvider.PRODUCTS_COL_IS_BEST_OF_TEST) == 1) {
					// The flags are checked in the order best of test, cheap buy, best buy. Only
					// the first flag equal to 1 sets the badge, and has_badge then suppresses the
					// quality label below.
					iv_badge.setImageResource(R.drawable.best_of_test);
					iv_badge.setVisibility(View.VISIBLE);
					has_badge = true;
				}
				else if(c_product.getInt(CompareProvider.PRODUCTS_COL_IS_CHEAP_BUY) == 1) {
					iv_badge.setImageResource(R.drawable.best_price);
					iv_badge.setVisibility(View.VISIBLE);
					has_badge = true;
				}
				else if(c_product.getInt(CompareProvider.PRODUCTS_COL_IS_BEST_BUY) == 1) {
					iv_badge.setImageResource(R.drawable.best_buy);
					iv_badge.setVisibility(View.VISIBLE);
					has_badge = true;
				}
				
				/* QUALITY PERCENTAGE & LABEL */
				int quality_percentage = c_product.getInt(CompareProvider.PRODUCTS_COL_QUALITY_PERCENTAGE);
				
				// Looks up the score border row for this quality percentage; its color and label
				// key style the percentage and the label.
				uri = "content://it.selnenex.youfind/families/" + family_rid +
						      "/score_boarders?score=" + quality_percentage;
				    
				Cursor c = pager_adapter.activity.getContentResolver().query(Uri.parse(uri), null, null, null, null);
				if (c.moveToFirst()) {
					// Size, weight, text and color are set only when a border row exists. Without
					// one, the percentage text stays as the layout sets it.
					tv_quality_percentage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
					tv_quality_percentage.setTypeface(tv_quality_percentage.getTypeface(), Typeface.BOLD);
					tv_quality_percentage.setText(quality_percentage+"%");
					tv_quality_percentage.setTextColor(c.getInt(CompareProvider.SCORE_BOARDERS_COL_COLOR));
					
					// The label is shown only when no badge is displayed. Only the three known
					// keys set its text; any other key keeps the layout text but still applies the
					// color.
					if (!has_badge) {
						tv_label.setVisibility(View.VISIBLE);
						tv_label.setTextColor(c.getInt(CompareProvider.SCORE_BOARDERS_COL_COLOR));
						if(c.getString(CompareProvider.SCORE_BOARDERS_COL_LABEL).equals("PSScoreGoodQuality")) {
							tv_label.setText(getResources().getString(R.string.score__good_quality));
						}
						else if(c.getString(CompareProvider.SCORE_BOARDERS_COL_LABEL).equals("PSScoreAverageQuality")) {
							tv_label.setText(getResources().getString(R.string.score__average_quality));
						}
						else if(c.getString(CompareProvider.SCORE_BOARDERS_COL_LABEL).equals("PSScoreNotComparable")) {
							tv_label.setText(getResources().getString(R.string.score__not_comparable));
						}
					}
				}
				
				/* PRICE RANGE */
				tv_price_range.setText(c_product.getString(CompareProvider.PRODUCTS_COL_PRICE_RANGE));
				// Only the score cursor is closed here; c_product is closed after the analysis
				// rows are built.
				c.close();
				
				/* ANALYSYS VALUES */
				try {
					// The analysis column holds a JSON array of groups, each with a "name" and a
					// "values" array. Each value has a "name" and "hasScore", plus "score" or
					// "value". A malformed entry throws and stops the loop, and the rows already
					// added remain.
					JSONArray analysis_group = new JSONArray(c_product.getString(CompareProvider.PRODUCTS_COL_ANALYSIS));
					for (int group_index = 0; group_index < analysis_group.length(); group_index++) {
						JSONObject item = analysis_group.getJSONObject(group_index);
						Log.i(CATTAG, "item=" + item.toString());
						JSONArray values = item.getJSONArray("values");
	
						View view = inflater.inflate(R.layout.t_analysis_title_compare, null);
						TextView title = (TextView) view.findViewById(R.id.tv_title);
						title.setText(item.getString("name"));
						ll_entries.addView(view);
	
						for (int j = 0; j < values.length(); j++) {
							JSONObject value = values.getJSONObject(j);
	
							view = inflater.inflate(R.layout.t_analysis, null);
							TextView tv_analysis = (TextView) view.findViewById(R.id.tv_analysis);
							tv_analysis.setText(value.getString("name"));
	
							ImageView iv_stars = (ImageView) view.findViewById(R.id.iv_stars);
							TextView tv_value = (TextView) view.findViewById(R.id.tv_value);
	
							if (value.getBoolean("hasScore")) {
								iv_stars.setVisibility(View.VISIBLE);
								tv_value.setVisibility(View.GONE);
	
								// Scores outside 0 to 5 leave the stars image as the layout sets
								// it.
								switch (value.getInt("score")) {
	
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
							}
							else {
								iv_stars.setVisibility(View.GONE);
								tv_value.setVisibility(View.VISIBLE);
								tv_value.setText(value.getString("value"));
							}
							
							ll_entries.addView(view);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			c_product.close();
			
			/* SCROLLING SYNCHRONIZATION */
			pager_adapter.scroll_views[position] = analysis_view;
			
			// The view was just stored in scroll_views[position], where the page-change listeners
			// and the peer pager look for it. The left side hides its scroll bar, so only the
			// right side shows one.
			if(pager_adapter.tag.equals("LEFT")) {				
				analysis_view.setVerticalScrollBarEnabled(false);
			}
			
			// This only links the two first pages. Whichever position-0 view is created second
			// finds the other in the peer's scroll_views[0] and links both. Views for later pages
			// are linked by the page-change listeners.
			boolean peer_scroll_view_ready = false;
			if(pager_adapter.peer_pager_adapter.scroll_views[0] != null) peer_scroll_view_ready = true;
			Log.i(CATTAG, "--[onCreateView]-- tag="+pager_adapter.tag+", position="+position+
						  ", peer="+pager_adapter.peer_pager_adapter.tag+
						  ", peer_scroll_view_ready="+peer_scroll_view_ready);
			if(peer_scroll_view_ready == true && position == 0) {
				pager_adapter.peer_pager_adapter.scroll_views[0].peer = analysis_view;
				analysis_view.peer = pager_adapter.peer_pager_adapter.scroll_views[0];
			}
			
			compare_view.addView(compare_header);
			compare_view.addView(analysis_view);
			
			return compare_view;
		}

	}
	
	/**
	 * There is one adapter for each side. The "LEFT" tag gives a single page, and any other tag
	 * gives one page per product after the first. Each adapter holds its peer and the scroll views
	 * its fragments create.
	 */
	private class ComparePagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * The page last selected in this pager, read by the other pager's listener; it starts at 0
		 * to match the pager's first page.
		 */
		int current_position = 0;
		
		String token;
		Activity activity;
		
		String tag;
		int active_family;
		
		ComparePagerAdapter peer_pager_adapter;
		CompareScrollView[] scroll_views;

		public ComparePagerAdapter(Activity activity, FragmentManager fm, String tag, int active_family, String token) {
			super(fm);
			this.activity = activity;
			
			this.tag = tag;
			this.active_family = active_family;
			
			this.token = token;
			if(tag.equals("LEFT")) {
				scroll_views = new CompareScrollView[1];
			}
			else {
				// The array is sized once, from the product count at construction. The OK handler
				// keeps that count the same, so the indexes stay valid.
				scroll_views = new CompareScrollView[active_products.length-1];
			}
		}
		
		public void setPeer(ComparePagerAdapter peer_pager_adapter) {
			this.peer_pager_adapter = peer_pager_adapter;
		}
		
		@Override
		public int getCount() {
			if(tag.equals("LEFT")) {
				return 1;
			}
			else {
				return active_products.length-1;	
			}		
		}

		@Override
		public android.support.v4.app.Fragment getItem(int position) {
			// Each call builds a new fragment bound to this adapter, so the page writes its scroll
			// view into this adapter's array.
			CompareFragment frag = new CompareFragment(position, this);
			return frag;
		}
		
		 @Override
	     public int getItemPosition(Object object) {
			 // POSITION_NONE marks every page as stale, so notifyDataSetChanged drops and
			 // recreates all of them.
			 return POSITION_NONE;
	     }
	}

}
