/*
 * Shows a sign-in or sign-out page in a WebView and reacts when each page finishes loading. The
 * URL comes from the "authenticate_url" extra. For the login URL, a JSInterface built with a
 * success action string is exposed to the page as HTMLOUT, and after each page load injected
 * JavaScript passes it the inner HTML of the first element named hiddenform. For the logout URL,
 * the finished page closes this activity, starts it again with the login URL and clears all
 * cookies. onPause finishes the activity, so it never resumes.
 */
package it.selnenex.youfind;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import it.selnenex.youfind.utils.JSInterface;

/**************************************************************************************************/
/*  CLASS: A_authenticate                                                                         */
/*                                                                                                */
/**************************************************************************************************/
public class A_authenticate extends Activity {

	private static String CATTAG = "A_authenticate";

	public WebView webview;

    // ----------------------------------------------------------------------------------------- //
	
	protected void onPause() {
		super.onPause();
		
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final String success_intent = "it.selnenex.youfind.FAMILIES";
		final JSInterface js_interface = new JSInterface(this, success_intent);
		
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to run before setContentView or the platform throws;
		// setFeatureInt then installs the custom title layout.
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE); 
		
		setContentView(R.layout.a_authenticate);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar_families);
		
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(getResources().getString(R.string.title__login));
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		
		Intent i = getIntent();
		Bundle extras = i.getExtras();
		final String authenticate_url = extras.getString("authenticate_url");
		
		CookieSyncManager.createInstance(this);
		webview.getSettings().setSavePassword(false);
		CookieManager.getInstance().setAcceptCookie(true);
		
		if(authenticate_url != null && authenticate_url.equals(getResources().getString(R.string.fa_login_url))) {
			// Only an exact match with the login URL string gets the bridge; any other start URL
			// loads with no HTMLOUT object.
			webview.addJavascriptInterface(js_interface, "HTMLOUT");
		}
		
		WebViewClient webviewclient = new WebViewClient() {
			public void onPageFinished(WebView view, String url) {
				
				Log.i(CATTAG, "--[onPageFinished]--  url=" + url);
				
				if(authenticate_url.equals(getResources().getString(R.string.fa_login_url))) {
					// Runs after every finished page, redirects included, as long as the activity
					// was started with the login URL.
					view.loadUrl("javascript:window.HTMLOUT.processHTML(document.getElementsByName('hiddenform')[0].innerHTML);");
				} else if(authenticate_url.equals(getResources().getString(R.string.fa_logout_url))) {
					finish();
					
					Intent authenticate = new Intent("it.selnenex.youfind.AUTHENTICATE");
					Bundle extras = new Bundle();
					extras.putString("authenticate_url", getResources().getString(R.string.fa_login_url));
					authenticate.putExtras(extras);
					// CLEAR_TOP removes activities above an existing instance of the target in the
					// task instead of stacking another one above them.
					authenticate.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(authenticate);

					// Clears cookies for every site the WebView holds, not only the sign-in site.
					CookieManager.getInstance().removeAllCookie();
				}
                
                super.onPageFinished(view, url);
            }
			
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
               
				// Only pages of the sign-in site load here, where the HTMLOUT bridge may be
				// registered; other links open in the browser.
				if (!JSInterface.isSignInPage(view.getContext(), url)) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
            }
			
			public void onLoadResource(WebView view, String url) {
               
				super.onLoadResource(view, url);
            }
			
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
               
				super.onPageStarted(view, url, favicon);
            }
		};
		
		webview.setWebViewClient(webviewclient);
		// The client is set before loading, so onPageFinished also sees the first page.
		webview.loadUrl(authenticate_url);
	}
	
	// ----------------------------------------------------------------------------------------- //
	
	public void ocuClicked(View button) {
		// The public (View) signature is the one layout onClick attributes need; the body only
		// writes a log line.
		Log.i(CATTAG, "--[ocuClicked]--");
	}
}
