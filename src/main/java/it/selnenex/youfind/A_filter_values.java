/*
 * Shows the values of one filter of a product family, read from the app's content provider, and
 * lets the user pick one. onCreate reads the family and filter ids from the intent extras, sends
 * the user to A_main if no login is stored, builds the filter_values URI and starts a CursorLoader
 * through the loader callbacks. onLoadFinished hands the cursor to a SimpleCursorAdapter whose
 * ViewBinder turns the selected flag into a tick mark, an image name into a drawable and a few
 * known names into localized text. Tapping a row sends an update to that value's select URI and
 * closes the screen.
 */
package it.selnenex.youfind;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.selnenex.youfind.provider.CompareProvider;
import it.selnenex.youfind.utils.LoginManager;
import it.selnenex.youfind.utils.MenubarManager;

public class A_filter_values extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private static String CATTAG = "A_filter_values";
	/**
	 * Root of every URI built here; the paths below are appended as
	 * families/{family}/filters/{filter}/filter_values.
	 */
	private static String CPROVIDER_BASE_URI = "content://it.selnenex.youfind";
	/**
	 * Loader id; onCreateLoader and onLoadFinished act only on this id.
	 */
	private static final int LOADER_FILTER_VALUES = 0;
	private SimpleCursorAdapter mAdapter;
	private ListView filter_values;
	private boolean loading = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, and the custom title layout can
		// only be set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.a_filter_values);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_action_bar_no_favs);

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.title__filter_values));

		MenubarManager.select(this, MenubarManager.PRODUCTS);

		Intent i = getIntent();
		Bundle extras = i.getExtras();
		// Stay 0 when there are no extras; Bundle getInt and getLong also return 0 for a missing
		// key, so URIs then read families/0/filters/0.
		int family_rid = 0;
		long filter_rid = 0;
		if (extras != null) {
			family_rid = extras.getInt("family_rid");
			filter_rid = extras.getLong("filter_rid");
		}
		// Final copies so the anonymous click listener can capture the ids.
		final int f_family_rid = family_rid;
		final long f_filter_rid = filter_rid;

		Bundle user_bundle = LoginManager.get_user(this);
		// With no stored user, the saved login is cleared and the main screen is opened in place
		// of this one.
		if (user_bundle != null) {
			user_bundle.getString("oauth_token");
		} else {
			LoginManager.clear_user(this.getContentResolver());
			startActivity(new Intent(this, A_main.class));
			finish();
		}

        // Lista filter_values
        filter_values = (ListView) findViewById(R.id.filter_values);
        filter_values.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i(CATTAG, "STEP 1");
				// For a cursor adapter the item is the cursor moved to the tapped row, so the
				// column read below belongs to that value.
				Cursor c = (Cursor) filter_values.getItemAtPosition(position);
                Log.i(CATTAG, "STEP 2");
		        // UPDATE
		        String uri = new StringBuilder(CPROVIDER_BASE_URI)
		                .append("/families/").append(f_family_rid)
		                .append("/filters/").append(f_filter_rid).append("/")
		                .append("filter_values/").append(c.getString(CompareProvider.FILTER_VALUES_COL_RID_BASE64))
		                .append("/select")
		                .toString();
                Log.i(CATTAG, "STEP 3");
		        // No values or selection are passed; the provider gets only the URI path, and
		        // finish then returns to the previous screen.
		        getContentResolver().update(Uri.parse(uri), null, null, null);
                Log.i(CATTAG, "STEP 4");
                finish();
                Log.i(CATTAG, "STEP 5");
				
			}
		});
        // from and to pair by position: name goes to filter_value, selected to tickmark,
        // image_drawable to iv_image.
        String[] from = new String[] { "name", "selected", "image_drawable" };
        int[] to = new int[] { R.id.filter_value, R.id.tickmark, R.id.iv_image };
        // Starts with no cursor, so the list is empty until onLoadFinished swaps one in; flags 0
        // registers no content observer.
        mAdapter = new SimpleCursorAdapter(
        		this, R.layout.t_filter_value,
        		null, from, to, 0
        		);
        SimpleCursorAdapter.ViewBinder view_binder = new SimpleCursorAdapter.ViewBinder() {
            // Returning true for every column marks it as handled, so the adapter's default
            // binding never runs, even for columns the switch skips.
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                switch (columnIndex) {
        	        case CompareProvider.FILTER_VALUES_COL_SELECTED: {
	                    ImageView iv = (ImageView) view;
                        // Only a value of exactly 1 shows the tick; INVISIBLE keeps the space, so
                        // names stay aligned.
                        if (cursor.getInt(CompareProvider.FILTER_VALUES_COL_SELECTED) == 1) {
                        	iv.setVisibility(View.VISIBLE);
	                    } else {
	                    	iv.setVisibility(View.INVISIBLE);
	                    }
	                    break;
        	        }
        	        case CompareProvider.FILTER_VALUES_COL_IMAGE_DRAWABLE: {
	                    ImageView iv = (ImageView) view;
	                    
	                    // A null image name hides the view, which may show a recycled row's image.
	                    if (cursor.getString(CompareProvider.FILTER_VALUES_COL_IMAGE_DRAWABLE) != null) {
		                   	// Looks up the stored name as a drawable in this package;
		                   	// getIdentifier returns 0 when no such drawable exists.
		                   	int id =  getResources().getIdentifier(
			                "it.selnenex.youfind:drawable/"+
			                cursor.getString(CompareProvider.FILTER_VALUES_COL_IMAGE_DRAWABLE), null, null);
		                	iv.setImageResource(id);
		                	iv.setVisibility(View.VISIBLE);
		                } else {
		                	iv.setVisibility(View.GONE);
		                }

	                    break;
        	        }
        	        case CompareProvider.FILTER_VALUES_COL_NAME: {
	                    TextView tv = (TextView) view;
	                    // These fixed English names are shown through localized strings; any other
	                    // name is shown as stored.
	                    if (cursor.getString(columnIndex).equals("Indifferent")) {
	                    	tv.setText(getString(R.string.a_filters_values__indifferent));
	                    }
	                    else if (cursor.getString(columnIndex).equals("Recommended Products")) {
	                    	tv.setText(getString(R.string.a_filters_values__recommendations));
	                    }
	                    else if (cursor.getString(columnIndex).equals("Best of Tests")) {
	                    	tv.setText(getString(R.string.a_filters_values__best_of_test));
	                    }
	                    else if (cursor.getString(columnIndex).equals("Best Buy")) {
	                    	tv.setText(getString(R.string.a_filters_values__best_buy));
	                    }
	                    else if (cursor.getString(columnIndex).equals("Cheap Buy")) {
	                    	tv.setText(getString(R.string.a_filters_values__best_price));
	                    }
		                else {
	                        tv.setText(cursor.getString(columnIndex));
		                }
                        break;
        	        }
        	        default:
        	        	break;
                }
                return true;
            }
        };
        mAdapter.setViewBinder(view_binder);
        filter_values.setAdapter(mAdapter);
        
        // Ora chiedo al database locale l'elenco
        String uri = new StringBuilder(CPROVIDER_BASE_URI)
        .append("/families/").append(family_rid).append("/")
        .append("filters/").append(filter_rid).append("/")
        .append("filter_values")
        .toString();
        Bundle args = new Bundle();
        args.putString("uri", uri);
    	Log.i(A_filter_values.CATTAG, "Querying local database...");
        // initLoader reuses a loader that already has this id, for example after rotation;
        // otherwise it calls onCreateLoader with args.
        getSupportLoaderManager().initLoader(LOADER_FILTER_VALUES, args, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String uri = args.getString("uri");
		
	    CursorLoader cloader = null;
		switch (id) {
		case LOADER_FILTER_VALUES:
			// Null projection, selection and order ask for all columns in the provider's order,
			// which the CompareProvider column constants used in the binder rely on.
			cloader = new CursorLoader(this, Uri.parse(uri), null, null, null, null);
			break;
		}

		return cloader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    	// A null cursor leaves the adapter's current cursor in place.
    	if (cursor != null) {
            switch (loader.getId()) {
            case LOADER_FILTER_VALUES:
            	// swapCursor does not close the old cursor; cursors delivered by the loader are
            	// closed by the loader.
            	mAdapter.swapCursor(cursor);
            	Log.i(CATTAG, "Returned "+cursor.getCount()+" filter values from local database");
                break;

            }
    	}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Detaches the cursor the loader is about to release, so the list no longer reads from it.
		mAdapter.changeCursor(null);
	}

    /**
     * Takes a View, the signature Android uses for layout click handlers; here it only logs.
     */
    public void ocuClicked(View ocu) {
        Log.i(CATTAG, "--[ocuClicked]--");
    }

}
