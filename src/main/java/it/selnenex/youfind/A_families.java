/*
 * Lists the product families held in the app's content provider, and offers a live product search.
 * A family row opens the filters screen, the keyboard's search key opens a wide search, and a
 * picked suggestion opens the product details. onCreate wires the widgets and listeners and builds
 * the loader arguments. onResume restarts the families loader and reloads the sign-in page in the
 * WebView. onLoadFinished routes each result by loader id: the families cursor goes to the list
 * adapter, and a product-details cursor becomes a DETAILS intent. The inner autocomplete adapter
 * fetches suggestions off the UI thread and keeps the JSON array so a later pick can read it
 * again.
 */
package it.selnenex.youfind;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.comscore.analytics.comScore;

import it.selnenex.youfind.provider.CompareProvider;
import it.selnenex.youfind.rest.AsyncRequest;
import it.selnenex.youfind.rest.GET_product_eager_loaded;
import it.selnenex.youfind.rest.GET_sync_product_search_t;
import it.selnenex.youfind.utils.ComScoreConstants;
import it.selnenex.youfind.utils.ImageManager;
import it.selnenex.youfind.utils.JSInterface;
import it.selnenex.youfind.utils.LoginManager;
import it.selnenex.youfind.utils.MenubarManager;
import it.selnenex.youfind.utils.NetworkManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as its own loader callback, so both loaders report back to the onCreateLoader,
 * onLoadFinished and onLoaderReset methods below.
 */
public class A_families extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor>  
{
	// Globals
	private static String CATTAG = "A_families"; // LogCat tag
	
	// Content provider
	private static String CPROVIDER_BASE_URI = "content://it.selnenex.youfind";
		
	private int refresh_count = 0;
	private boolean loading = false; 
	
	// Widgets 
	private ListView families; 
	private Button bt_cancel_search;
	private AutoCompleteTextView ac_search;
	private ProgressBar pb_loading_wheel; 
	private WebView webview; 
	/**
	 * Starts with no cursor; onLoadFinished swaps in the families cursor and onLoaderReset clears
	 * it.
	 */
	private SimpleCursorAdapter mAdapter;
	
	// Loaders related
	private static final int LOADER_FAMILIES = 0;
	/**
	 * Both ids build the same kind of CursorLoader; only onLoadFinished treats them differently.
	 */
	private static final int LOADER_PRODUCT_DETAILS = 1;
	/**
	 * Built once in onCreate and reused by every restart in onResume; the autocomplete pick builds
	 * its own bundle instead.
	 */
	private Bundle args;

	// User's oauth token and related data
	private String token = null;
	private String identity_reference = null;
	/**
	 * Sent to tracking only as the part before its last dash.
	 */
	private String membership_id = null;

	// We're storing a reference to it in order to access it comScore Tracking API later
	private Bundle user_bundle = null; 
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	// Standard android API
        super.onCreate(savedInstanceState);
           		
        // Screen related settings
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        // The custom title feature has to be requested before setContentView, because the window
        // refuses feature requests once content is set; setFeatureInt can only follow it.
        setContentView(R.layout.a_families); 
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar_families);
              
        // Title
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getResources().getString(R.string.app_name));
        
		// Bottom menubar
		MenubarManager.select(this, MenubarManager.PRODUCTS);

		// Forcing keyboard to not show when activity starts
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// User data
		user_bundle = LoginManager.get_user(this); 
		
		// User data insider reference
		if(user_bundle!=null)
		{
			// These stay null when no user is stored, and the null token is then passed on to the
			// search and product requests.
			token = user_bundle.getString("oauth_token");
			identity_reference = user_bundle.getString("identity_reference");
			membership_id = user_bundle.getString("membership_id");
		}
		
		// Widgets
		families = (ListView) findViewById(R.id.families);
		bt_cancel_search = (Button) findViewById(R.id.bt_cancel_search);
		ac_search = (AutoCompleteTextView) findViewById(R.id.ac_search);
		pb_loading_wheel = (ProgressBar) findViewById(R.id.loading_wheel);
		webview = (WebView) findViewById(R.id.a_webview);
		// JavaScript has to be on for the javascript: URL that onPageFinished loads to run.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);	
   		
		// Autocomplete
		ItemAutoTextAdapter adapter = new ItemAutoTextAdapter();
		ac_search.setAdapter(adapter);
		// The same adapter both supplies suggestions and handles picks, so a pick can read back
		// the products array that the adapter fetched.
		ac_search.setOnItemClickListener(adapter);
		ac_search.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
            {
            	boolean handled = false;
                // Only the search action is consumed; returning false for any other action leaves
                // the default editor behaviour in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) 
                {
                	// Comscore Tracking API call (ComScoreConstants)  
                    int version_code = -1;
                    try 
                    {
        				// If the lookup fails, the version sent to tracking stays -1.
        				version_code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        			} 
                    catch (PackageManager.NameNotFoundException e) 
        			{
        				e.printStackTrace();
        			}
            		// Filling in the data
    				HashMap<String,String> labels = new HashMap<String,String>();
    				labels.put("name", ComScoreConstants.FAMILIES_QUICK_SEARCH);
    				labels.put("version", String.valueOf(version_code));
    				if(user_bundle != null)
    	    		{
    					labels.put("email",identity_reference);
    					if((membership_id != null) && membership_id.contains("-"))
    					{
    						// For example, a membership id of "12-34-5" is sent as member "12-34";
    						// an id without a dash sends no member label.
    						labels.put("member",membership_id.substring(0,membership_id.lastIndexOf("-")));
    					}
    	    		}
			        labels.put("search", ac_search.getText().toString());
			        comScore.view(labels);
                	// The query is passed on under the key search_text; this screen does no
                	// searching of its own.
                	Intent i = new Intent("it.selnenex.youfind.PRODUCTS_WIDE_SEARCH");
                	Bundle b = new Bundle();
                	Log.i(CATTAG,"search_text=" + v.getText().toString());
                	b.putString("search_text", v.getText().toString());
                	i.putExtras(b);
                	startActivity(i);
                    handled = true;
                }
                else
                {
                	// Editor actions such as done or next come without a key event.
                	Log.i(CATTAG,"event label="+(event != null ? event.getDisplayLabel() : ""));
                }
                return handled;
            }
        });
		ac_search.setOnTouchListener(new View.OnTouchListener() 
		{
	        public boolean onTouch(View v, MotionEvent event) 				
	        {
	        	Log.i(CATTAG,"--[onTouch]--");
	        	bt_cancel_search.setVisibility(View.VISIBLE);
	  			// Returning false lets the touch still reach the text field, so it takes focus and
	  			// the keyboard can open.
	  			return false;
	        }
		});
		
		bt_cancel_search.setOnClickListener (new Button.OnClickListener() 
		{
			 public void onClick(View v) 
			 {
				 bt_cancel_search.setVisibility(View.GONE);
				 families.setVisibility(View.VISIBLE);
				 
				 // Clearing the text also empties the suggestion source, because the adapter
				 // returns no cursor for input shorter than three characters.
				 ac_search.setText("");
				  
				 // Ocultamos el teclado
				 InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				 in.hideSoftInputFromWindow(v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			 }
		});
		
		// Click listener --> please note the second parameter within onItemClick function! It is of type View, not Cursor!
		families.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,long id) 
			{
				// Select item, then open activity --> we need to pass to the next activity some data, i.e., the family reference
			    Cursor c = (Cursor) families.getItemAtPosition(position);	 
				
				// Comscore Tracking API call (ComScoreConstants)  
			    int version_code = -1;
			    try 
			    {
					version_code = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				} 
			    catch (PackageManager.NameNotFoundException e) 
				{
					e.printStackTrace();
				}
			    // Filling the data
        		HashMap<String,String> labels = new HashMap<String,String>();
		        labels.put("name", ComScoreConstants.FAMILY_SELECT);
		        labels.put("version", String.valueOf(version_code));
		        // The column constants are indices, not names; they must match the column order
		        // the provider returns, since the loader asks for every column.
		        labels.put("family", c.getString(CompareProvider.FAMILIES_COL_NAME));
		        if(user_bundle != null)
				{
		        	labels.put("email",identity_reference);
					if((membership_id != null) && membership_id.contains("-"))
					{
						labels.put("member",membership_id.substring(0, membership_id.lastIndexOf("-")));
					}
				}
		        comScore.view(labels);
				Intent i = new Intent("it.selnenex.youfind.FILTERS");
				Bundle b = new Bundle();
		    	b.putInt("family_rid",c.getInt(CompareProvider.FAMILIES_COL_RID)); 
		    	b.putString("family_name",c.getString(CompareProvider.FAMILIES_COL_NAME)); 
				i.putExtras(b);
				startActivity(i);
			}
		});

		/*
		 * Table data
		 */
		mAdapter = new SimpleCursorAdapter(this,
		                                    R.layout.t_family, 
		                                    null,
		                                    new String[]{"image_url","name","products_count"},
		                                    new int[]{R.id.icon,R.id.name,R.id.products_count},
		                                    0); // flags
									
		// Returns true for each mapped column, so the adapter's default binding never runs; each
		// case label must equal the index of image_url, name or products_count in the provider's
		// cursor.
		SimpleCursorAdapter.ViewBinder view_binder = new SimpleCursorAdapter.ViewBinder() 
    	{
			public boolean setViewValue(View view, Cursor cursor, int column_index) 
			{
				switch(column_index)
				{
					case CompareProvider.FAMILIES_COL_NAME:
					{
						TextView tv = (TextView) view;
						tv.setText(cursor.getString(column_index)); // name
						break;
					}
					case CompareProvider.FAMILIES_COL_PRODUCTS_COUNT:
					{
						TextView tv = (TextView) view;
						// A count of "12" is shown as "(12 " followed by the localized products
						// word and ")".
						tv.setText("("+cursor.getString(column_index)+" "+getResources().getString(R.string.common__products)+")"); // products_count
						break;
					}
					case CompareProvider.FAMILIES_COL_IMAGE_URL:
					{
						ImageView iv = (ImageView) view;
						String image_url = cursor.getString(column_index);
						// An image URL stored as the text "null", or one with no cached file,
						// falls back to the default family drawable.
						if(!image_url.equals("null") && ImageManager.fileExists(A_families.this,image_url))
						{
							File f = new File(ImageManager.getPath(A_families.this,image_url));
							BitmapFactory.Options options = new BitmapFactory.Options();  
							// A sample size of 1 decodes the cached file at full size.
							options.inSampleSize = 1;
							try 
							{
								Bitmap b = BitmapFactory.decodeStream(new FileInputStream(f), null, options);
								iv.setImageBitmap(b);
							} 
							catch (FileNotFoundException e) 
							{
								Log.i(CATTAG,"--[EXCEPTION]-- >> " + e.toString());
							}
						}
						else
						{
							iv.setImageResource(R.drawable.family);
						}
						break;
					}
				}
				return true;
			}
    	};
    	
    	mAdapter.setViewBinder(view_binder);
    		
		families.setAdapter(mAdapter); // will not be filled until onLoadFinished is called
			    
    	/*
    	 * Loader initialization
    	 */
    	String uri = CPROVIDER_BASE_URI + "/families";
    	args = new Bundle();
    	args.putString("uri",uri);
    }


    @Override
    protected void onResume()
    {
    	super.onResume();
    	Log.i(CATTAG,"--[onResume]--");
		
		// Restarting families Loader
    	Log.i(CATTAG,"Querying local database...");
    	// Calling restartLoader rather than initLoader re-queries the provider each time the
    	// screen comes back, so new or changed families show up.
    	getSupportLoaderManager().restartLoader(LOADER_FAMILIES, args, this);

		// Clears the UI left by an earlier pick or search: it hides the wheel and the cancel
		// button and empties the field.
		pb_loading_wheel.setVisibility(View.GONE);
		bt_cancel_search.setVisibility(View.GONE);
		ac_search.setText("");
			
		/*
		 * WebView setup
		 */
        // Javascript interface
		webview.addJavascriptInterface(new JSInterface(this,null), "HTMLOUT");
		
		// The interface added above is registered under the name HTMLOUT, and this client's
		// onPageFinished script calls it by that name.
		final WebViewClient client = new WebViewClient() 
		{
		    @Override
		    public void onPageFinished(WebView view, String url) 
		    {
		    	// Once a page finishes, this runs a script in it that hands the inner HTML of the
		    	// first element named hiddenform to processHTML on HTMLOUT.
		    	Log.i(CATTAG,"[onPageFinished]...");
		        // Pass the hidden form content to the javascript interface
		    	view.loadUrl("javascript:window.HTMLOUT.processHTML(document.getElementsByName('hiddenform')[0].innerHTML);");
		        super.onPageFinished(view, url);
		    }
		    
		    // Any other URL returns true, which stops the WebView from loading it at all.
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) 
		    { 
		        // Only pages of the sign-in site load here, where the HTMLOUT bridge is registered.
		        return !JSInterface.isSignInPage(view.getContext(), url) || super.shouldOverrideUrlLoading(view,url);
		    }
		    
		    @Override
		    public void onLoadResource (WebView view, String url)
		    {
		    	super.onLoadResource(view, url);
		    }
		    
		    @Override
		    public void onPageStarted (WebView view, String url, Bitmap favicon)
		    {
		    	Log.i(CATTAG,"[onPageStarted]...");
		    	super.onPageStarted(view, url, favicon);
		    }
		};
		
		// The client has to be set before the loadUrl below, so that the first page already
		// reaches onPageFinished.
		webview.setWebViewClient(client);

		// See onPageFinished for the JSInterface role and operation  
		webview.loadUrl(getResources().getString(R.string.fa_login_url));
    }

    /**
     * Both known ids read their URI from the bundle they were started with; any other id gets no
     * loader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) 
    {
        // Uri to the content provider
    	String uri = args.getString("uri");
    	
    	switch(id)
    	{
    		// Families and product details
    		case LOADER_FAMILIES:
    		case LOADER_PRODUCT_DETAILS:
    		{
        		// The null projection returns every column in the provider's own order, which the
        		// column constants rely on.
        		return new CursorLoader(this, Uri.parse(uri),
        							null, // projection, default: all
        							null, // selection
        							null, // selectionArgs
        							null); // sortOrder
    		}
    		default:
    			return null;
    	}
    }

    /**
     * Handles a null cursor by doing nothing; otherwise the loader id decides whether the rows
     * fill the list or start the details screen.
     */
    @Override
    @SuppressWarnings("deprecation")
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) 
    {
        // In the moment of this function call we have the table cursor (c) full with all the data (null otherwise!)
    	Log.i(CATTAG,"--[onLoadFinished]--");

    	if(c!=null)
    	{
	    	switch(loader.getId())
	    	{
		    	// swapCursor does not close the old cursor, unlike changeCursor; the loader owns
		    	// and closes the cursors it delivers.
		    	case LOADER_FAMILIES: 
		    	{
		    		// ListView filling and layout building
		    		mAdapter.swapCursor(c);
		    		break;
		    	}
		    	case LOADER_PRODUCT_DETAILS:
		    	{
		    		Log.i(CATTAG,"--[onLoadFinished]-- >> LOADER_PRODUCT_DETAILS");
		    		// An empty result starts nothing and leaves the details loader alive.
		    		if (c.moveToFirst())
		    		{
		    			// We call DETAILS with proper params
		    			Intent i2 = new Intent("it.selnenex.youfind.DETAILS");
		    			// The token goes along, so only this app may take the intent.
		    			i2.setPackage(getPackageName());
		    			Bundle b2 = new Bundle();
		    			b2.putInt("family_rid",c.getInt(CompareProvider.PRODUCTS_COL_FAMILY_RID));
		    			b2.putInt("product_rid",c.getInt(CompareProvider.PRODUCTS_COL_RID));
		    			b2.putString("token",token);
		    			Log.i(CATTAG,"--[onLoadFinished]-- c.getCount()="+c.getCount());
		    			Log.i(CATTAG,"--[onLoadFinished]-- family_rid="+c.getInt(CompareProvider.PRODUCTS_COL_FAMILY_RID));
		    			Log.i(CATTAG,"--[onLoadFinished]-- product_rid="+c.getInt(CompareProvider.PRODUCTS_COL_RID));
		    			i2.putExtras(b2);
		    			startActivity(i2);
		    			// Destroying the loader after the launch stops it from handing its cached
		    			// cursor back when this activity resumes, which would open DETAILS again.
		    			getSupportLoaderManager().destroyLoader(LOADER_PRODUCT_DETAILS);
		    		}
		    		break;
		    	}
		    	default:
		    	{
		    		
		    	}
	    	}
    	}
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) 
    {
    	
    	// Only the families loader feeds the adapter; changeCursor(null) drops the adapter's
    	// reference to the cursor the loader is about to release.
    	switch(loader.getId())
    	{
	    	case LOADER_FAMILIES:
	    	{
	    		mAdapter.changeCursor(null); // no cursor
	    		break;
	    	}
	    	default:
	    	{
	    		
	    	}
    	}
    }

    /**
     * Only logs; the public, void, single View parameter form is what Android needs for a click
     * handler named in a layout.
     */
    public void ocuClicked(View ocu)
    {
    	Log.i(CATTAG,"--[ocuClicked]--");
    }
	
    /**
     * Fills the search field's drop-down from a server search and turns a picked suggestion into a
     * details lookup.
     */
    class ItemAutoTextAdapter extends CursorAdapter implements AdapterView.OnItemClickListener 
    {
    	/**
    	 * Returned by convertToString, so after a pick the field shows "brand model" instead of
    	 * text taken from the cursor.
    	 */
    	private String last_selection = "";
    	/**
    	 * Written on the filter thread in runQueryOnBackgroundThread and read on the UI thread in
    	 * onItemClick; a suggestion's position is used as an index into this array.
    	 */
    	private JSONArray products = null;
		
		public ItemAutoTextAdapter() 
		{
            // Starts with no cursor; the filter supplies one for each query.
            super(A_families.this, null);
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) 
        {
        	// The filter calls this on its own worker thread, so the blocking search below does
        	// not hold up the UI.
        	boolean net_status = NetworkManager.is_network_available(A_families.this);

    		// Network
    		if(!net_status)
    		{
    			// The filter runs here on its own thread; the dialog is shown on the UI thread.
    			runOnUiThread(new Runnable()
    			{
    				public void run()
    				{
    			// An AlertDialog can only be built and shown on the UI thread, hence the
    			// runOnUiThread wrapper.
    			AlertDialog.Builder builder = new AlertDialog.Builder(A_families.this);
        		builder.setTitle(getResources().getString(R.string.common__oops));
        		builder.setMessage(getResources().getString(R.string.common__no_network_connection));
        		builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() 
        		{
        			public void onClick(DialogInterface dialog, int arg1) 
        			{
        				dialog.cancel();
        			}
        		}); 
        		final AlertDialog ad = builder.create();
        		ad.show();
    				}
    			});
    		}
        	
        	// Real command
        	if (constraint.length() >= 3) 
            {
        		// A query needs at least three characters: "ab" gets a null cursor and no
        		// suggestions, while "abc" makes a blocking search call on this thread.
        		GET_sync_product_search_t search = new GET_sync_product_search_t(A_families.this,token,constraint.toString());
        	    products = search.execute();
        	   
        	    /*
        	     * Fill the cursor manually, so it can be handled easily by the auto text 
        	     */
        	    MatrixCursor cursor = new MatrixCursor(new String[] {"_id","rid","family_rid","brand","model"}, products.length()+1);
        	    for(int i=0;i<products.length();i++)
        	    {
                    try 
                    {
                    	// Adding into the table
                    	cursor.addRow(new Object[]{i,
                    				products.getJSONObject(i).getLong("id"),
                    				products.getJSONObject(i).getLong("familyId"),
                    				products.getJSONObject(i).getString("brand"),
                    				products.getJSONObject(i).getString("model")});
					} 
                    catch (JSONException e) 
                    {
						e.printStackTrace();
					}
        	    }
        	    
        	    return cursor;
            }
            else 
            {
                return null;
            }
        }

        @Override
        public void changeCursor(Cursor cursor) 
        {
            // Only passes the call on to CursorAdapter.
            super.changeCursor(cursor);
        }

        @Override
        public String convertToString(Cursor cursor) 
        {
            // Ignores the row and always returns the last picked "brand model" text.
            return last_selection;          
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) 
        {
        	// Fill in the data into each item
        	String str = "<b>" + cursor.getString(4) + " </b>"; // model
        	// For model "M1" and brand "B", the row shows "<b>M1 </b>B", so the model is bold and
        	// followed by the brand.
        	str = str + cursor.getString(3); // brand
        	((TextView) view).setText(Html.fromHtml(str));
        }

        @Override
        public View newView (Context context, Cursor cursor, ViewGroup parent) 
        {
            final TextView view = new TextView(context);
            // Each suggestion row is a plain padded TextView made in code, with no layout file;
            // bindView fills in its text.
            view.setPadding(10, 10, 10, 10);
            return view;
        }
        
        // This function is meant to talk with the ListView attached to the Autotextview. 
        @Override
        public void onItemClick(AdapterView<?> listView, View view, int position, long id) 
        {
        	// Selected item brand and model
        	Log.i(CATTAG,"--[onItemClick]-- position="+position);
        	try 
        	{
        		// Reads brand and model again from the stored JSON at the same position, then
        		// writes the pair into the field.
        		last_selection = products.getJSONObject(position).getString("brand") + " " + products.getJSONObject(position).getString("model");
        		ac_search.setText(last_selection);
			} 
        	catch (JSONException e) 
        	{
				e.printStackTrace();
			}
        	
            	// Putting the loading wheel on
        		pb_loading_wheel.setVisibility(View.VISIBLE);
            	
            	// Product was previously selected
            	Cursor cursor = (Cursor) listView.getItemAtPosition(position);
            	// Index 2 is family_rid and index 1 is the product rid, following the column order
            	// of the MatrixCursor built in runQueryOnBackgroundThread.
            	int family_rid = cursor.getInt(2);
            	int product_rid = cursor.getInt(1);
            	Log.i(CATTAG,"--[onItemClick]-- family_rid="+family_rid);
            	Log.i(CATTAG,"--[onItemClick]-- product_rid="+product_rid);

            	/*
            	 * Loader initialization
            	 */
            	String uri = CPROVIDER_BASE_URI + "/families/" + family_rid + "/products/" + product_rid;
            	Log.i(CATTAG,"--[onItemClick]-- uri="+uri);
            	Bundle args = new Bundle();
            	args.putString("uri",uri);
            			        	
            	// Restarting replaces any earlier details query. The result comes back in
            	// onLoadFinished under LOADER_PRODUCT_DETAILS, which opens DETAILS and hides
            	// nothing itself.
            	getSupportLoaderManager().restartLoader(LOADER_PRODUCT_DETAILS, args, A_families.this);
            	cursor.close();
            	
            	// Asking the server for the product data in the background
            	AsyncRequest asyncRequest = new GET_product_eager_loaded(getBaseContext(), null, token, family_rid, product_rid); 
            	// The eager-loaded request runs on a plain new thread and is not waited for; the
            	// details loader above reads whatever the provider holds when it queries.
            	Thread t = new Thread(asyncRequest);
            	t.start();
        	
        }
    }
}
