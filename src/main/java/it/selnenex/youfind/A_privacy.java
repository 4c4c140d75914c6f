/*
 * Shows the privacy policy as HTML in a WebView under a custom title bar. onCreate starts
 * LOADER_PRIVACY on the "/privacy" provider URI and runs GET_privacy_policy on a plain thread,
 * whose handler only shows a dialog when the network is missing. When the loader delivers a
 * non-empty cursor, onLoadFinished takes the policy text from the first row, hides the progress
 * bar and loads the text into the WebView.
 */
package it.selnenex.youfind;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.selnenex.youfind.provider.CompareProvider;
import it.selnenex.youfind.rest.AsyncRequest;
import it.selnenex.youfind.rest.GET_privacy_policy;

public class A_privacy 
	extends 
	    FragmentActivity 
		implements LoaderManager.LoaderCallbacks<Cursor> {
	
	// ===========================================================
	// STATIC CONSTANTS & VARIABLES
	// =========================================================== 
    private static final int LOADER_PRIVACY = 0;
	private static String CATTAG = "A_privacy";
	/**
	 * onCreate appends "/privacy" to this base to form the loader URI.
	 */
	private static String CPROVIDER_BASE_URI = "content://it.selnenex.youfind";

	/**
	 * Stays visible until a cursor with at least one row arrives.
	 */
	private ProgressBar a_privacy__progress;
	private WebView wv_privacy;
	
	// ===========================================================
	// INSTANCE METHODS - OVERRIDDEN
	// ===========================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	  //--- *** SUPER ***
	  super.onCreate(savedInstanceState);
	  
	  //--- *** ACTION BAR ***
	  requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
	  // requestWindowFeature has to come before setContentView, and setFeatureInt after it, for
	  // the custom title layout to apply.
	  setContentView(R.layout.a_privacy);
	  getWindow().setFeatureInt(
	    Window.FEATURE_CUSTOM_TITLE, 
		R.layout.custom_action_bar_no_favs);
	  //--- *** CUSTOM TITLE ON ACTION BAR ***
	  TextView title = (TextView)findViewById(R.id.title);
	  // The title view comes from the custom title layout installed just above.
	  title.setText(R.string.title__privacy);
	  
	  //--- *** PROGRESS ***
	  a_privacy__progress = (ProgressBar) findViewById(R.id.a_privacy__progress);
	  
	  //--- *** WEB VIEW ***
	  wv_privacy = (WebView) findViewById(R.id.wv_privacy);
	  
	  //--- *** CURSOR LOADER ***
	  String uri = 
		  CPROVIDER_BASE_URI + "/privacy" ;
	  Bundle args = new Bundle();
      args.putString("uri", uri);
      // The URI is passed in args because onCreateLoader only receives the id and this bundle.
      getSupportLoaderManager().initLoader(
    	LOADER_PRIVACY, 
    	args,
    	this);
	  
	  //--- *** GET PRIVACY POLICY ***
	  Handler handler = new Handler() {
		  @Override
		  public void handleMessage(Message msg) {
		  //--- *** CHECK FOR ERRORS ***
		  if (msg.getData().getString("status").equals("FAILED") == true) {	
		    // Only a no-network failure is reported; any other status or detail is ignored.
		    if (msg.getData().getString("details").equals("NO_NETWORK_CONNECTION") == true) {
				AlertDialog.Builder builder = new AlertDialog.Builder(A_privacy.this);
		    	builder.setTitle(getResources().getString(R.string.common__oops));
		    	builder.setMessage(getResources().getString(R.string.common__no_network_connection));
		    	builder.setPositiveButton(getResources().getString(R.string.common__proceed), 
		            new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog,
		            int which) {
		    		    dialog.cancel();
		    		}
		    	});
		    	AlertDialog ad = builder.create();
		    	ad.show();
		    };
		  };
		};
	  };
	  AsyncRequest async_GET_Privacy = new GET_privacy_policy(
		getBaseContext(),
		handler,
		null);
	  // The request runs on its own thread so onCreate returns without waiting for the network.
	  Thread thread_GET_Privacy = new Thread(async_GET_Privacy);
	  thread_GET_Privacy.start(); 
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
       // Any other id yields a null loader.
       switch (id) {
    	  case LOADER_PRIVACY:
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
      // A null or empty cursor is skipped, so the progress bar keeps spinning until a row arrives.
      if (c != null && 
    	  c.getCount() > 0) {
        switch (loader.getId()) {
		  case LOADER_PRIVACY:
			
	  		    Log.i(CATTAG, "--[onLoadFinished]-- loader=LOADER_PRIVACY" );
			  
			    //--- *** GET PRIVACY TEXT ***
			    c.moveToFirst();
			    // Only the first row's privacy column is read; any further rows are ignored.
			    String content = c.getString(CompareProvider.MISC_COL_PRIVACY);
			    //--- *** STOP PROGRESS BAR ***
			    a_privacy__progress.setVisibility(View.GONE);
			    
			    // Loads the text as UTF-8 HTML with "notreal/" as the base URL, against which
			    // relative links are resolved, and no history URL.
			    wv_privacy.loadDataWithBaseURL("notreal/", 
			      content, 
			      "text/html", 
			      "UTF-8", 
			      null);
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
		// UI EVENT LISTENERS
		// ===========================================================		
		public void ocuClicked(View v) {
		};
	    
}
