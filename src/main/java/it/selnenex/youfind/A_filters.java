/*
 * Shows the filters of one product family, read from a local content provider, and lets the user
 * open a filter's values, run a filter-based search, reset every filter, or type a free-text
 * product search with autocomplete. onResume restarts two loaders on the family's filter URI. The
 * full list feeds the list adapter. The list without indifferent filters only switches the search
 * button label, the reset button and a separator. The autocomplete adapter searches over the
 * network on the filter thread. Picking a suggestion starts a third loader for the product row,
 * and once that loader returns a row it opens the product details and destroys the loader.
 * family_rid and token, taken from the launching intent and the login bundle, are shared by every
 * one of these paths.
 */
package it.selnenex.youfind;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.comscore.analytics.comScore;

import it.selnenex.youfind.provider.CompareProvider;
import it.selnenex.youfind.rest.AsyncRequest;
import it.selnenex.youfind.rest.GET_product_eager_loaded;
import it.selnenex.youfind.rest.GET_sync_product_search_ft;
import it.selnenex.youfind.utils.ComScoreConstants;
import it.selnenex.youfind.utils.LoginManager;
import it.selnenex.youfind.utils.MenubarManager;
import it.selnenex.youfind.utils.NetworkManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class A_filters extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>  {
	
	private static String CATTAG = "A_filters";
	
	/**
	 * Every URI in this class is built from this base as /families/<family_rid>/..., so the
	 * provider must accept these paths.
	 */
	private static String CPROVIDER_BASE_URI = "content://it.selnenex.youfind";
	/**
	 * onCreateLoader builds the same kind of CursorLoader for all three ids; only onLoadFinished
	 * tells them apart by id.
	 */
	private static final int LOADER_FILTERS = 0;
	private static final int LOADER_FILTERS_NO_INDIFFERENT = 1;
	private static final int LOADER_PRODUCT_DETAILS = 2;
	
	/**
	 * Starts with no cursor; each LOADER_FILTERS result is swapped in, and a loader reset clears
	 * it.
	 */
	private SimpleCursorAdapter mAdapter;
	/**
	 * Stays null when LoginManager returns no user; it is still passed to the product search, to
	 * the eager product load and to the details intent.
	 */
	private String token = null;
	private String identity_reference = null;
	private String membership_id = null;
	
	private ListView lv_filters;
	private Button bt_search;
	private Button bt_cancel_search;
	private Button bt_reset;
	private LinearLayout ll_select_search_filters;
	private ProgressBar pb_loading_wheel;
	
	private AutoCompleteTextView ac_search;
	
	/**
	 * Left at 0 when the intent has no extras or no "family_rid" key, so the provider URIs then
	 * use family 0.
	 */
	private int family_rid;
	private String family_name;
	
	Bundle user_bundle;
	private TextView tv_separator_2;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		
    	super.onCreate(savedInstanceState);
 
    	// A window feature must be requested before setContentView, or the request fails.
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.a_filters);
		
		// Swaps in the custom title layout after the content view is set, so the R.id.title lookup
		// below finds the view in that layout.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar_reset);
		TextView title = (TextView) findViewById(R.id.title);
  		title.setText(getResources().getString(R.string.title__filters));
		
  		MenubarManager.select(this, MenubarManager.PRODUCTS);
  		
  		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);		
		
		Intent i = getIntent();
		Bundle extras = i.getExtras();
		if (extras != null) {
			family_rid = extras.getInt("family_rid");
			family_name = extras.getString("family_name");
		}
		
		// Replaces the string set just above with the family name; if no name was passed, the
		// title text becomes null.
		title.setText(family_name);
		
		user_bundle = LoginManager.get_user(this);
		if (user_bundle != null) {			
			token = user_bundle.getString("oauth_token");
			identity_reference = user_bundle.getString("identity_reference");
			membership_id = user_bundle.getString("membership_id");
		}

		lv_filters = (ListView) findViewById(R.id.lv_filters);
		bt_search = (Button) findViewById(R.id.bt_search);
		bt_cancel_search = (Button) findViewById(R.id.bt_cancel_search);
		bt_reset = (Button) findViewById(R.id.bt_reset);
		ll_select_search_filters = (LinearLayout) findViewById(R.id.ll_select_search_filters);
		ac_search = (AutoCompleteTextView) findViewById(R.id.ac_search);
		pb_loading_wheel = (ProgressBar) findViewById(R.id.loading_wheel);		
		
		tv_separator_2 = (TextView) findViewById(R.id.separator_2);
		
		// Hidden until LOADER_FILTERS_NO_INDIFFERENT returns at least one row.
		tv_separator_2.setVisibility(TextView.INVISIBLE);
		
		// One object serves as both the suggestion source and the click listener, because its
		// click handler reads the products array that its query stored.
		ItemAutoTextAdapter adapter = new ItemAutoTextAdapter();
		ac_search.setAdapter(adapter);
		ac_search.setOnItemClickListener(adapter);
		 
		ac_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            
        	@Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        		
        		boolean handled = false;
        		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
        			
        			// The version label is sent as "-1" when the package lookup fails.
        			int version_code = -1;
    				try {
    					version_code = getPackageManager().getPackageInfo(getPackageName(), 0 ).versionCode;
    				} catch (PackageManager.NameNotFoundException e) {
    					e.printStackTrace();
    				}  
    				
        			HashMap<String, String> labels = new HashMap<String, String>();
        			
        			labels.put("name", ComScoreConstants.FAMILIES_QUICK_SEARCH);
        			labels.put("version", String.valueOf(version_code));
        			labels.put("productfamily", family_name);
        			
        			// The user fields are added only when a user bundle exists. The member label
        			// keeps the part of membership_id before its last '-'; for "123-4" it sends
        			// "123". An id with no '-' sends no member label.
        			if (user_bundle != null) {
        				labels.put("email", identity_reference);
        				if (membership_id != null && membership_id.contains("-")) {
        					labels.put("member", membership_id.substring(0, membership_id.lastIndexOf("-")));
        				}
        			}
        			
        			labels.put("search", ac_search.getText().toString());
        			comScore.view(labels);
        			
        			// The typed text and this family's rid go in the extras, so the search
        			// launched here covers the whole family rather than the chosen filters.
        			Intent i = new Intent("it.selnenex.youfind.PRODUCTS_FAMILY_WIDE_SEARCH");
					Bundle extras = new Bundle();
					extras.putInt("family_rid", family_rid);

					Log.i(CATTAG, "search_text=" + v.getText().toString());
					
					extras.putString("search_text", v.getText().toString());
					i.putExtras(extras);
					A_filters.this.startActivity(i);
        			
        			handled = true;	
        			
        		} else {
        			
        			// Any editor action other than search ends here and is reported unhandled.
        			// event is null for editor actions such as done or next.
        			Log.i(CATTAG, "event label=" + (event != null ? event.getDisplayLabel() : ""));
        		}
        		return handled;
        	}
        });
       
		// Touching the field shows cancel in place of search. Returning false leaves the touch to
		// the field itself, so it still takes focus and places the cursor.
		ac_search.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		    	
		    	Log.i(CATTAG, "--[onTouch]--");
				bt_cancel_search.setVisibility(TextView.VISIBLE);
				bt_search.setVisibility(TextView.GONE);
				return false;
		    }
		});
		
		// Undoes the touch state: restores the list and the filter panel, clears the typed text
		// and hides the soft keyboard.
		bt_cancel_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {	

				bt_cancel_search.setVisibility(TextView.GONE);
				lv_filters.setVisibility(ListView.VISIBLE);
				ll_select_search_filters.setVisibility(LinearLayout.VISIBLE);
				bt_search.setVisibility(TextView.VISIBLE);
				
				ac_search.setText("");
				
				InputMethodManager in = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				in.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
  		
		lv_filters.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
        	@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		
				// The row comes from mAdapter's cursor, so the CompareProvider column index
				// constants must match the layout of the filters query.
				final Cursor c = (Cursor) lv_filters.getItemAtPosition(position);  
				Intent i = new Intent("it.selnenex.youfind.FILTER_VALUES");
				Bundle extras = new Bundle();				
				extras.putInt("family_rid", c.getInt(CompareProvider.FILTER_VALUES_COL_FAMILY_RID));
				extras.putLong("filter_rid", c.getLong(CompareProvider.FILTER_VALUES_COL_FILTER_RID));
				i.putExtras(extras);
				A_filters.this.startActivity(i);				
			}
		});				
				
		bt_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				// Only the family is passed; the filter choices are not put in the extras.
				Intent i = new Intent("it.selnenex.youfind.PRODUCTS_FAMILY_FILTERS_SEARCH");				
				Bundle extras = new Bundle();				
				extras.putInt("family_rid", family_rid);
				i.putExtras(extras);
				A_filters.this.startActivity(i);				
			}
		});  		
  		
		// Paired by position with to_ids: filter_name fills R.id.name and name fills R.id.value.
		String[] from_columns = new String[]{
				"filter_name",
				"name"
    	};
    	int[] to_ids = new int[]{
    			R.id.name,
    			R.id.value
    	};

    	
      	// No cursor yet and flags 0, so the adapter does no requery of its own; new data arrives
      	// through onLoadFinished.
      	mAdapter = new SimpleCursorAdapter(this, R.layout.t_filter, null, from_columns, to_ids, 0);
      	        
        // i is the cursor column index, and the case labels are CompareProvider indexes, so they
        // must equal the indexes of filter_name and name in the provider's cursor. Returning true
        // for every column means the default binding never runs, so any other column gets no text.
        SimpleCursorAdapter.ViewBinder view_binder = new SimpleCursorAdapter.ViewBinder() {
        	
        	@Override
            public boolean setViewValue(View v, Cursor c, int i) {
     	       
     	    	switch (i) {
	     	    	
		     	    case CompareProvider.FILTER_VALUES_COL_FILTER_NAME:
		     	    	
		     	        TextView tv_name = (TextView)v;
		     	        // The stored name "Recommendations" is shown through a string resource;
		     	        // every other filter name is shown as stored.
		     	        if (c.getString(i).equals("Recommendations")) {
		     	        	tv_name.setText(getString(R.string.a_filters__recommendations));		     	        		
		     	        } else {
			     	        tv_name.setText(c.getString(i));
		     	        }
		     	        break;     	            
			     	case CompareProvider.FILTER_VALUES_COL_NAME:
			     	    
			     		TextView tv = (TextView)v;
			     		// A value is shown only when the row's is_indifferent column is 0;
			     		// indifferent filters get a blank value. Four fixed stored names map to
			     		// string resources and the rest pass through unchanged.
			     		if (c.getInt(CompareProvider.FILTER_VALUES_COL_IS_INDIFFERENT) == 0) {		     		
					     	if (c.getString(i).equals("Recommended Products")) {
					     		tv.setText(getString(R.string.a_filters_values__recommendations));
					     	} else if (c.getString(i).equals("Best of Tests")) {
					     		tv.setText(getString(R.string.a_filters_values__best_of_test));
					     	} else if (c.getString(i).equals("Best Buy")) {
					     		tv.setText(getString(R.string.a_filters_values__best_buy));
					     	} else if (c.getString(i).equals("Cheap Buy")) {
					     		tv.setText(getString(R.string.a_filters_values__best_price));
					     	} else {
					     		tv.setText(c.getString(i));
					     	}
			     		} else {
			     			tv.setText("");			     			
			     		}
			     	    break;     			     		
			     	default:
			     	 	break;
     	       }
     	       return true;
     	    }  
        };
        
	    mAdapter.setViewBinder(view_binder);		
	    lv_filters.setAdapter(mAdapter);      		
	}

    // LoaderCallbacks methods
	@Override
	public Loader<Cursor> onCreateLoader(int loader_id, Bundle args) {
		
		
		// Stays null for an id outside the three cases.
		Loader<Cursor> loader = null;

		// args must be non-null and hold "uri"; each restartLoader call in this class puts one in.
		String uri = args.getString("uri");
		
		switch (loader_id) {
				
			case LOADER_FILTERS:
				
				loader = new CursorLoader(
						this,
						Uri.parse(uri),
						null,
						null,
						null,
						null);
				
				break;
				
			case LOADER_FILTERS_NO_INDIFFERENT:
				
				loader = new CursorLoader(
						this,
						Uri.parse(uri),
						null,
						null,
						null,
						null);	
				
				break;
				
			case LOADER_PRODUCT_DETAILS:
				
				loader = new CursorLoader(
						this,
						Uri.parse(uri),
						null,
						null,
						null,
						null);	

				break;
				
		}
		return loader;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		
		// A null cursor is ignored for all three loaders.
		if (c != null) 
			
			switch (loader.getId()) {
			
				case LOADER_FILTERS:
					
					// swapCursor hands the new cursor to the adapter without closing the old one,
					// because the loader owns both.
					mAdapter.swapCursor(c);
					Log.i(CATTAG, "Returned " + c.getCount() + " filters from local database");
					break;
					
				case LOADER_FILTERS_NO_INDIFFERENT:
					
					// Only the count is used: any rows that are not indifferent (for example 2)
					// give the "search selected" label and show reset and the separator; 0
					// restores the plain label and hides them.
					if (c.getCount() > 0) {
		        		bt_search.setText(getResources().getString(R.string.a_filters__search_selected));
		        		bt_reset.setVisibility(Button.VISIBLE);  
						tv_separator_2.setVisibility(TextView.VISIBLE);
		        		
					} else {
						bt_search.setText(getResources().getString(R.string.a_filters__search));
		        		bt_reset.setVisibility(Button.INVISIBLE);
						tv_separator_2.setVisibility(TextView.INVISIBLE);
					}
					
					break;

				case LOADER_PRODUCT_DETAILS:
					
					Log.i(CATTAG, "--[onLoadFinished]-- >> LOADER_PRODUCT_DETAILS");
					
					// An empty result does nothing, and the loader stays alive.
					if (c.moveToFirst()) {	
			
						Intent i = new Intent("it.selnenex.youfind.DETAILS");
						// The token goes along, so only this app may take the intent.
						i.setPackage(getPackageName());
						Bundle extras = new Bundle();						
						extras.putInt("family_rid", c.getInt(CompareProvider.PRODUCTS_COL_FAMILY_RID));
						extras.putInt("product_rid", c.getInt(CompareProvider.PRODUCTS_COL_RID));
						extras.putString("token", token);
						
						Log.i(CATTAG, "--[onLoadFinished]-- c.getCount()=" + c.getCount());			
						Log.i(CATTAG, "--[onLoadFinished]-- family_rid=" + c.getInt(CompareProvider.PRODUCTS_COL_FAMILY_RID));
						Log.i(CATTAG, "--[onLoadFinished]-- product_rid=" + c.getInt(CompareProvider.PRODUCTS_COL_RID));

						i.putExtras(extras);									
						A_filters.this.startActivity(i);		
						
						// Destroying the loader keeps a later reload of the same URI from
						// delivering a row again and opening details a second time.
						LoaderManager loader_manager = getSupportLoaderManager();
						loader_manager.destroyLoader(LOADER_PRODUCT_DETAILS);
					}
					
					break;
			}			
		
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {		
		
		// Only the filter list holds a cursor from a loader; changeCursor(null) drops and closes
		// it.
		switch (loader.getId()) {
		
			case LOADER_FILTERS:
				mAdapter.changeCursor(null);
				break;
				
			case LOADER_FILTERS_NO_INDIFFERENT:
				break;
		}
	}
	
	@Override
    protected void onResume() {
    	
		super.onResume();
	 	    
      	// restartLoader rather than initLoader, so each return to this screen, for example from
      	// the filter values activity, queries the filters afresh.
      	String uri = CPROVIDER_BASE_URI + "/families/" + family_rid + "/filters";

      	Bundle args = new Bundle();                    
        args.putString("uri", uri);
		        
		LoaderManager loader_manager = getSupportLoaderManager();
		
        Log.i(CATTAG, "Re-querying local database...");
        loader_manager.restartLoader(LOADER_FILTERS, args, this);
	      
      	// Same family, with the query parameter includeIndifferent=false; its result is used only
      	// for its row count.
      	String uri_no_indifferent = CPROVIDER_BASE_URI + "/families/" + family_rid + "/filters?includeIndifferent=false";
	 	
	 	Bundle args_no_indifferent = new Bundle();                    
	 	args_no_indifferent.putString("uri", uri_no_indifferent);
        
		loader_manager.restartLoader(LOADER_FILTERS_NO_INDIFFERENT, args_no_indifferent, this);
        
		// Returns the screen to its starting state, which includes hiding the wheel that a
		// suggestion click shows.
		pb_loading_wheel.setVisibility(ProgressBar.GONE);
		bt_search.setVisibility(Button.VISIBLE);
		bt_cancel_search.setVisibility(Button.GONE);
		
		ac_search.setText("");		
    }
	
	public void resetClicked(View v) {
		
		Log.i(CATTAG, "--[resetClicked]--");	
		
		String uri = CPROVIDER_BASE_URI + "/families/" + family_rid + "/filters/reset";
		// Asks the provider to reset this family's filters through the reset URI with no values,
		// then restarts both loaders as onResume does, so the list and the buttons reflect the
		// reset.
		getContentResolver().update(Uri.parse(uri), null, null, null);
		
		uri = CPROVIDER_BASE_URI + "/families/" + family_rid + "/filters";		
		
 	    Bundle args = new Bundle();                    
	    args.putString("uri", uri);
	        
      	LoaderManager loader_manager = getSupportLoaderManager();
      	
        Log.i(CATTAG, "Re-querying local database...");
        loader_manager.restartLoader(LOADER_FILTERS, args, this);
         
		String uri_no_indifferent = CPROVIDER_BASE_URI + "/families/" + family_rid + "/filters?includeIndifferent=false";
			
		Bundle args_no_indifferent = new Bundle();                    
		args_no_indifferent.putString("uri", uri_no_indifferent);

		loader_manager.restartLoader(LOADER_FILTERS_NO_INDIFFERENT, args_no_indifferent, this);
		
	}
	
	/**
	 * Only logs.
	 */
	public void ocuClicked(View ocu) {
		
		Log.i(CATTAG, "--[ocuClicked]--");
	}
	
	/**
	 * Autocomplete adapter over network search results; it keeps the last result array so a click
	 * can read the full product.
	 */
	class ItemAutoTextAdapter extends CursorAdapter implements AdapterView.OnItemClickListener {

		/**
		 * convertToString returns this value, so picking a suggestion puts "brand model" in the
		 * field; before any pick it returns "".
		 */
		private String last_selection = "";
		/**
		 * Replaced on each query of three or more characters; onItemClick reads it by list
		 * position.
		 */
		private JSONArray products = null;
		
		public ItemAutoTextAdapter() {
		    super(A_filters.this, null);
		}
		
		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {

			// Shows a dialog on the UI thread, as this runs on the filter's worker thread; the
			// search below still runs when the network is down.
			if (NetworkManager.is_network_available(A_filters.this) == false) {
				runOnUiThread(new Runnable() {
				public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(A_filters.this);
				builder.setTitle(getResources().getString(R.string.common__oops));
				builder.setMessage(getResources().getString(R.string.common__no_network_connection));
				builder.setPositiveButton(getResources().getString(R.string.common__proceed),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								dialog.cancel();
					       }
				});
				AlertDialog ad = builder.create();
				ad.show();  
				}
				});
			}

			// Fewer than three characters gives no suggestions: "ab" returns null, "abc" runs the
			// search synchronously on the filter thread.
			if (constraint.length() >= 3){

				GET_sync_product_search_ft search = new GET_sync_product_search_ft(A_filters.this, token, family_rid, constraint.toString());
				products = search.execute();

				// _id is the loop index, because CursorAdapter needs an _id column. Column order
				// is _id 0, rid 1, family_rid 2, brand 3, model 4; bindView and onItemClick read
				// these by index.
				MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "rid", "family_rid", "brand", "model"}, products.length() + 1);

				for (int i=0; i < products.length(); i++) {
					try {
						cursor.addRow(new Object[] {i, products.getJSONObject(i).getLong("id"), products.getJSONObject(i).getLong("familyId"), products.getJSONObject(i).getString("brand"), products.getJSONObject(i).getString("model")});
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return cursor;
			} else {

				return null;
			}
		}
		
		@Override
	    public void changeCursor(Cursor cursor) {
	        super.changeCursor(cursor);
	    }

		@Override
		public String convertToString(Cursor cursor) {
			return last_selection;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			
			// The model is shown in bold, followed by the brand: model "X1" and brand "Acme" give
			// "<b>X1 </b>Acme".
			String str = "<b>" + cursor.getString(4) + " </b>" ;
			str += cursor.getString(3);
			
			((TextView) view).setText(Html.fromHtml(str));
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
		    // A plain TextView with 10 px padding on each side; bindView fills it.
		    final TextView view = new TextView(context);
		    view.setPadding(10, 10, 10, 10);        
		    return view;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			
			Log.i(CATTAG, "--[onItemClick]-- position=" + position);
			
			try {
				// Sets last_selection before setText, so the field and convertToString hold the
				// same "brand model" text.
				last_selection = products.getJSONObject(position).getString("brand") + " "  + products.getJSONObject(position).getString("model");
				ac_search.setText(last_selection);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// Stays visible until onResume hides it again.
			pb_loading_wheel.setVisibility(ProgressBar.VISIBLE);
			
			final Cursor c = (Cursor) parent.getItemAtPosition(position);

			// This local shadows the field and comes from the product row (column 2), so the
			// details URI uses the product's own family.
			final int family_rid = c.getInt(2);
			final int product_rid = c.getInt(1);

			Log.i(CATTAG, "--[onItemClick]-- family_rid=" + family_rid);
			Log.i(CATTAG, "--[onItemClick]-- product_rid=" + product_rid);
			
			String uri = CPROVIDER_BASE_URI + "/families/" + family_rid + "/products/" + product_rid;				
			Log.i(CATTAG, "--[onItemClick]-- uri=" + uri);
			
			Bundle args = new Bundle();                    
	        args.putString("uri", uri);						
			// Starts or restarts the details loader for this product; onLoadFinished opens the
			// details activity once the row arrives.
			getSupportLoaderManager().restartLoader(LOADER_PRODUCT_DETAILS, args, A_filters.this);
	        c.close();
	        
			// Runs the eager product request on its own thread, separately from the local details
			// loader above.
			AsyncRequest asyncRequest = new GET_product_eager_loaded(A_filters.this.getBaseContext(), null, token, family_rid, product_rid);
			Thread t = new Thread(asyncRequest);
			t.start();
		}
	 }
}
