/*
 * Displays the user terms HTML, which it reads through a CursorLoader from the app's content
 * provider. A separate thread runs a GET_disclaimer request. The request posts status messages to
 * a main-thread Handler, which shows an alert only for a failed request with no network
 * connection. When the loader returns a non-empty cursor, the progress bar is hidden and the first
 * row's user-terms column is rendered in the WebView.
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
import it.selnenex.youfind.rest.GET_disclaimer;

public class A_user_terms extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	
	private static String CATTAG = "A_user_terms";
	
	private static String CPROVIDER_BASE_URI = "content://it.selnenex.youfind";
	
	/**
	 * The same ID is passed to initLoader and matched in both loader callbacks.
	 */
	private static final int LOADER_USER_TERMS = 0x00;
	
	private WebView wv_user_terms;
	private ProgressBar a_user_terms__progress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Request custom title bar
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.a_user_terms);
        
        // Display custom toolbar
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar_no_favs);
        
		// Set custom title
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(R.string.title__user_terms);
		
		a_user_terms__progress = (ProgressBar) findViewById(R.id.a_user_terms__progress);
		wv_user_terms = (WebView) findViewById(R.id.wv_user_terms);
		
		String uri = CPROVIDER_BASE_URI + "/" + "user_terms";
		Bundle args = new Bundle();
		args.putString("uri", uri);
		// If a loader with this ID already exists, initLoader reuses it and its last result
		// instead of calling onCreateLoader again.
		getSupportLoaderManager().initLoader(LOADER_USER_TERMS, args, this);
		
		// Handler to intercept network errors
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only the pair status "FAILED" with details "NO_NETWORK_CONNECTION" shows the
				// alert; any other message is ignored.
				if (msg.getData().getString("status").equals("FAILED") && msg.getData().getString("details").equals("NO_NETWORK_CONNECTION")) {
					
					AlertDialog.Builder builder = new AlertDialog.Builder(A_user_terms.this);
					builder.setTitle(A_user_terms.this.getResources().getString(R.string.common__oops));
					builder.setMessage(A_user_terms.this.getResources().getString(R.string.common__no_network_connection));
					builder.setPositiveButton(A_user_terms.this.getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int arg1) {
							dialog.cancel();
						}
					});
					AlertDialog ad = builder.create();
					ad.show();
				}
			}
		};
		
		// Execute GET disclaimer request as a thread
		AsyncRequest async_GET_disclaimer = new GET_disclaimer(getBaseContext(), handler, null);
		// The request runs on a plain thread and reports back only through the handler.
		Thread thread_GET_disclaimer = new Thread(async_GET_disclaimer);
		thread_GET_disclaimer.start();
		
	}
	
	public void ocuClicked(View v) {
	}

	/**
	 * An unknown ID leaves the loader null; the single case has no break, but it is the last case,
	 * so nothing falls through.
	 */
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader cl = null;
		
		String uri = args.getString("uri");
		
		switch(id) {
			case LOADER_USER_TERMS: {
				// Null projection, selection and sort order request every column and row that the
				// provider returns for this URI.
				cl = new CursorLoader(this, Uri.parse(uri), null, null, null, null);
			}
		}
		
		return cl;
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		// For a null or empty cursor, the progress bar stays visible and the WebView stays blank.
		if (c != null && c.getCount() > 0) {
			switch (loader.getId()) {
				case LOADER_USER_TERMS: {
					Log.i(CATTAG, "--[onLoadFinished]-- loader=LOADER_USER_TERMS");
					c.moveToFirst();
					String content = c.getString(CompareProvider.MISC_COL_USER_TERMS);
					a_user_terms__progress.setVisibility(View.GONE);
					// Renders the HTML string directly, with "notreal/" as the base for any
					// relative links in it.
					wv_user_terms.loadDataWithBaseURL("notreal/", content, "text/html", "UTF-8", null);
					break;
				}
			}
		}
	}

	public void onLoaderReset(Loader<Cursor> arg0) {
	}

}
