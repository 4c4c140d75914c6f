/*
 * Shows the stored user's details, opens info screens and the store page, and handles logout after
 * a confirmation dialog. A WebView is set up in onCreate, and onResume uses it. Each time the
 * activity resumes, it registers a JSInterface under the name HTMLOUT and installs a client. That
 * client sends the first "hiddenform" element's HTML to the bridge after every page loads, and
 * then the login URL is loaded again. Logout clears the stored user, loads the logout URL in the
 * same WebView, removes all cookies and starts the IDENTIFY_ME activity with CLEAR_TOP.
 */
package it.selnenex.youfind;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import it.selnenex.youfind.utils.JSInterface;
import it.selnenex.youfind.utils.LoginManager;
import it.selnenex.youfind.utils.MenubarManager;

public class A_settings extends FragmentActivity {
	
	/**
	 * Tag passed to Log for every message from this activity.
	 */
	private static String CATTAG = "A_settings";
	private WebView webview;
	
	private String identity_reference = "";
	private String first_name = "";
	private String last_name = "";
	private String membership_id = "";
	private String token = "";
	
	/**
	 * Starts false and is not read or written anywhere else in this class.
	 */
	private boolean webview_timeout = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView; requesting one after content is
		// set throws an AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.a_settings);
		
		// Installs the custom title layout after the content view, so the lookup of R.id.title on
		// the next line finds the title TextView inside it.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar_no_favs);	
		
		TextView title = (TextView)findViewById(R.id.title);
		title.setText(getResources().getString(R.string.title__settings));
				
		MenubarManager.select(this, MenubarManager.SETTINGS);
		
		// Keeps the soft keyboard closed when this screen opens, even though the layout contains a
		// WebView.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// Display user details
		Bundle user_bundle = LoginManager.get_user(this);
		
		// With no stored user the fields stay empty strings, the main activity is started and this
		// one finishes; the rest of onCreate still runs.
		if (user_bundle != null) {
			user_bundle.getString("oauth_token");
			identity_reference = user_bundle.getString("identity_reference");
			first_name = user_bundle.getString("first_name");
			last_name = user_bundle.getString("last_name");
			membership_id = user_bundle.getString("membership_id");
		} else {
			LoginManager.clear_user(getContentResolver());
			startActivity(new Intent(this, A_main.class));
			finish();
		}
		TextView tv_first_name = (TextView) findViewById(R.id.tv_first_name);
		TextView tv_last_name = (TextView) findViewById(R.id.tv_last_name);
		TextView tv_user_name = (TextView) findViewById(R.id.tv_user_name);
		TextView tv_subscription_number = (TextView) findViewById(R.id.tv_subscription_number);
		// If a stored key is missing, getString returns null and the view is left blank; with no
		// stored user all four views show the empty-string defaults.
		tv_first_name.setText(first_name);
		tv_last_name.setText(last_name);
		tv_user_name.setText(identity_reference);
		tv_subscription_number.setText(membership_id);
		
		// Register listener to open the Complaints app page in the store
		ImageView iv_complaints = (ImageView) findViewById(R.id.iv_complaints);
		
		iv_complaints.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final String complaints_app_name = getResources().getString(R.string.complaints_app_name);
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + complaints_app_name)));
				} catch (ActivityNotFoundException e) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + complaints_app_name)));
				}
			}
		});
		
		// Assigned here and reused in onResume, which always runs after onCreate, so the field is
		// set by then.
		webview = (WebView) findViewById(R.id.a_webview);
		WebSettings webSettings = webview.getSettings();
		// JavaScript must be on for the javascript: URL injected in onPageFinished to run and
		// reach the HTMLOUT bridge.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		
		// Show user terms info page
		Button a_settings__user_terms = (Button) findViewById(R.id.a_settings__user_terms);
		a_settings__user_terms.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// These buttons start activities by implicit action string; if no intent filter
				// matches the action, startActivity throws ActivityNotFoundException.
				startActivity(new Intent("it.selnenex.youfind.USER_TERMS"));
			}
		});
		
		// Show privacy info page
		Button a_settings__privacy = (Button) findViewById(R.id.a_settings__privacy);
		a_settings__privacy.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent("it.selnenex.youfind.PRIVACY"));
			}
		});
		
		// Show demo
		Button a_settings__see_demo = (Button) findViewById(R.id.a_settings__see_demo);
		a_settings__see_demo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent("it.selnenex.youfind.DEMO"));
			}
		});
		
		// Show additional info pages
		Button a_settings__more_information = (Button) findViewById(R.id.a_settings__more_information);
		a_settings__more_information.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent("it.selnenex.youfind.MORE_INFORMATION"));
			}
		});
		
		// Trap logout request
		Button a_settings__logout = (Button) findViewById(R.id.a_settings__logout);
		a_settings__logout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				LayoutInflater factory = LayoutInflater.from(A_settings.this);
				// Inflated with no parent because the dialog builder attaches the view itself.
				final View view = factory.inflate(R.layout.d_proceed_with_logout, null);
				
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(A_settings.this);
				
				alertDialogBuilder.setView(view);
				
				// Back presses and outside touches do not close the dialog, so the user must pick
				// OK or Cancel.
				alertDialogBuilder.setCancelable(false);
				
				alertDialogBuilder.setPositiveButton(A_settings.this.getResources().getString(R.string.common__ok), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
						// Clear user details from DB
						LoginManager.clear_user(getContentResolver());
						
						// Start logout procedure in the webview and remove all cookies
						WebView webview = (WebView) findViewById(R.id.a_webview);
						// The client set in onResume stays installed, so the logout page also gets
						// the hidden-form script when it finishes loading.
						webview.loadUrl(getString(R.string.fa_logout_url));
						
						CookieManager.getInstance().removeAllCookie();
							
						// Open Identify me activity and clear the activities above it
						Intent i = new Intent("it.selnenex.youfind.IDENTIFY_ME");
						// This activity is not finished here; it is removed only if it sits above
						// IDENTIFY_ME in the task.
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						startActivity(i);
					}
				});

				alertDialogBuilder.setNegativeButton(A_settings.this.getResources().getString(R.string.common__cancel), new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				});
				
				AlertDialog alertDialog = alertDialogBuilder.create();
				
				// show it
				alertDialog.show();
			}
		});
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Execute login procedure again and pass the hidden form to the JS interface
		webview.addJavascriptInterface(new JSInterface(this, null), "HTMLOUT");
		
		WebViewClient client = new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.i(CATTAG, "[onPageFinished]...");
				// If the page has no element named hiddenform, the indexed lookup yields undefined
				// and the script throws in the page, so processHTML is not called for that page.
				view.loadUrl("javascript:window.HTMLOUT.processHTML(document.getElementsByName('hiddenform')[0].innerHTML);");
				
				super.onPageFinished(view, url);
			}
			
			// Returning true stops the WebView loading the URL. A sign-in page URL evaluates the
			// super call, which by default returns false and lets it load here. Any other URL
			// returns true and is dropped.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only pages of the sign-in site load here, where the HTMLOUT bridge is registered.
				return !JSInterface.isSignInPage(view.getContext(), url) || super.shouldOverrideUrlLoading(view, url);
			}
			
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
		
		// Loading the login page on every resume restarts the hidden-form flow each time the user
		// returns to this screen.
		webview.loadUrl(getResources().getString(R.string.fa_login_url));
		
	}
	
	/**
	 * The public void method taking a View has the signature that XML onClick attributes require;
	 * it only writes a log line.
	 */
	public void ocuClicked(View ocu) {
		Log.i(CATTAG, "--[ocuClicked]--");
	}
}
