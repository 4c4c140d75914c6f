/*
 * Signs the user in through a web login page and stores the resulting identity. onCreate clears
 * cookies and cache, registers JSObject as the page-script bridge HTMLOUT and loads the login URL.
 * After each page finishes loading, the WebViewClient runs script that passes the hidden form's
 * HTML to JSObject.processHTML. processHTML cuts the Base64 token out of that HTML, reads the JWT
 * claims, and derives a membership id and a clock offset. It inserts one row into the content
 * provider's user table, then opens the families screen and finishes; any failure on the way is
 * only logged and leaves the login page showing.
 */
package it.selnenex.youfind;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import it.selnenex.youfind.utils.JSInterface;

import org.json.JSONArray;
import org.json.JSONObject;

public class A_login extends Activity
{
	public WebView webview = null;
    private static String CATTAG = A_login.class.getSimpleName();
	/**
	 * Authority prefix for content-provider URIs; processHTML appends /user to it.
	 */
	private static String CPROVIDER_BASE_URI = "content://it.selnenex.youfind";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, and the custom title layout can
        // only be set after it.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.a_login);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar_families);
        TextView title = (TextView)findViewById(R.id.title);
        title.setText(getResources().getString(R.string.title__login));

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        this.webview = (WebView) findViewById(R.id.webview);
        // JavaScript must be on for the javascript: URL in onPageFinished and for calls into the
        // HTMLOUT bridge.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        String url = getResources().getString(R.string.fa_login_url);
        
        // Clearing every cookie and the cache means the login page never reuses an earlier
        // session, so the user signs in afresh each time this screen opens.
        CookieSyncManager.createInstance(this);
        webview.getSettings().setSavePassword(false);
        webview.clearCache(true);
        CookieManager.getInstance().removeAllCookie();
        // The name HTMLOUT must match window.HTMLOUT in the script that onPageFinished loads.
        webview.addJavascriptInterface(new JSObject(), "HTMLOUT");

        WebViewClient client = new WebViewClient() 
        {
            // Runs after every page load. On a page with no element named hiddenform, the script
            // fails inside the page, so processHTML is not called.
            @Override
            public void onPageFinished(WebView view, String url) 
            {
                super.onPageFinished(view, url);
                Log.i("FA", "@@@ |onPageFinished| url="+url);
                // hand the hidden login form content over to JSObject.processHTML
                view.loadUrl("javascript:window.HTMLOUT.processHTML(document.getElementsByName('hiddenform')[0].innerHTML);");
            }
            
    		public boolean shouldOverrideUrlLoading(WebView view, String url) 
    		{
    			Log.i("FA", "|shouldOverrideUrlLoading| url="+url);
    			// Only pages of the sign-in site load here, where the HTMLOUT bridge is
    			// registered; other links open in the browser.
    			if (!JSInterface.isSignInPage(view.getContext(), url)) {
    				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    				return true;
    			}
    			// For sign-in pages the default result lets the WebView itself load the URL.
    			return(super.shouldOverrideUrlLoading(view, url));
    		}
    		
    		public void onLoadResource(WebView view, String url) 
    		{
    			Log.i("FA", "|onLoadResource| url="+url);
    			super.onLoadResource(view, url);
     		}
    		
    		public void onPageStarted(WebView view, String url, Bitmap favicon)
    		{
    			Log.i("FA", "@@@ |onPageStarted| url="+url);
    	        super.onPageStarted(view, url, favicon);	        
    		}
        };
        
        webview.setWebViewClient(client);
        Log.i(CATTAG, "@@@ Loading URL:"+url);
        webview.loadUrl(url);
    }

    public void ocuClicked(View ocu)
    {
        Log.i(CATTAG, "--[ocuClicked]--");
    }

    
    /**
     * An inner class, so processHTML can reach the activity's content resolver, startActivity and
     * finish.
     */
    public class JSObject 
    {
        /**
         * Only methods with this annotation can be called by page script on current Android
         * versions; this is the single entry point the injected script uses.
         */
        @JavascriptInterface
        public void processHTML(String html)
        {
            try
            {
            	String membership_id = "";
                
            	Log.i("JSObject", "@@@ |processHTML|");
                String decoded_token_1 = null;

            	String start_pattern = "&lt;wsse:BinarySecurityToken ValueType=&quot;urn:ietf:params:oauth:token-type:jwt&quot; EncodingType=&quot;http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary&quot; xmlns:wsse=&quot;http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd&quot;&gt;";
            	String end_pattern = "&lt;/wsse:BinarySecurityToken&gt;";
            	// The tag arrives entity-escaped inside innerHTML. lastIndexOf takes the last
            	// token, and adding the pattern length skips past the opening tag, so the
            	// substring is the tag body alone. If the closing tag is absent, end_pattern_pos
            	// is -1 and substring throws into the catch below.
            	int start_pattern_pos = html.lastIndexOf(start_pattern) + start_pattern.length();
            	int end_pattern_pos = html.lastIndexOf(end_pattern);
            	String raw_token = html.substring(start_pattern_pos, end_pattern_pos);
            	Log.i("JSObject", "|processHTML| raw_token length="+raw_token.length());

            	// The body is URL-safe Base64 wrapping the compact JWT text
            	// (header.payload.signature), and that decoded text is what gets stored as
            	// oauth_token.
            	byte[] byte_decoded_token_1 = Base64.decode(raw_token, Base64.URL_SAFE); 
            	decoded_token_1 = new String(byte_decoded_token_1);
            	Log.i("JSObject", "|processHTML| decoded_token_1 length="+decoded_token_1.length());

            	// the JWT payload sits between the first and the last dot
            	int start_pos = decoded_token_1.indexOf('.');
            	int end_pos = decoded_token_1.lastIndexOf('.');
            	String s_token_json = decoded_token_1.substring(start_pos, end_pos);
            	
            	// The payload segment is URL-safe Base64 JSON. getString and getLong below throw
            	// if a claim is missing, which aborts the whole login.
            	byte[] decoded_token_json = Base64.decode(s_token_json, Base64.URL_SAFE); 
            	String result = new String(decoded_token_json);
            	
            	JSONObject token_obj = new JSONObject(result);

            	String family_name = token_obj.getString("family_name");
            	String given_name = token_obj.getString("given_name");
            	long nbf = token_obj.getLong("nbf");
            	long exp = token_obj.getLong("exp");
            	String unique_name = token_obj.getString("unique_name");
            	
            	Log.i("JSObject", "family_name........."+family_name);
            	Log.i("JSObject", "given_name.........."+given_name);
            	Log.i("JSObject", "nbf................."+nbf);
            	Log.i("JSObject", "exp................."+exp);
            	Log.i("JSObject", "unique_name........."+unique_name);

            	String s_jsonarr = token_obj.getString("http://schemas.euroconsumers/ws/2013/04/identity/claims/userid");
            	
            	JSONArray jsonarr = new JSONArray(s_jsonarr);
            	for (int i = 0; i < jsonarr.length(); i++)
            	{
            	    String member_id_unsplit = (String)jsonarr.get(i);
            	    if (member_id_unsplit.contains("usr://customernumber"))
            	    {
            	    	// The last path segment is split before its final two characters; for
            	    	// example "…/customernumber/1234567" gives "1234567" and then "12345-67".
            	    	// A segment shorter than two characters makes substring throw.
            	    	int start_idx = member_id_unsplit.lastIndexOf("/");
            	    	String unsplit_customer_number = member_id_unsplit.substring(start_idx + 1);
            	    	String split_part_1 = unsplit_customer_number.substring(0, unsplit_customer_number.length()-2);
            	    	String split_part_2 = unsplit_customer_number.substring(unsplit_customer_number.length()-2, unsplit_customer_number.length());
            	    	membership_id = split_part_1 + "-" + split_part_2;
            	    	Log.i("JSObject", "member_id..........."+membership_id);
            	    	break;
            	    }
            	}

            	// The password and subscription_number columns are stored as empty strings; the
            	// identity comes only from the token.
            	ContentValues values = new ContentValues();
            	values.put("identity_reference", unique_name);
            	values.put("password", "");
            	values.put("oauth_token", decoded_token_1);
            	values.put("first_name",  given_name);
            	values.put("last_name",  family_name);
            	values.put("subscription_number", "");
            	values.put("membership_id", membership_id);
            	values.put("expiration_baseline", nbf);
            	values.put("expiration_ts", exp);
            			
            	long local_time = System.currentTimeMillis() / 1000;
            	Log.i(CATTAG, "local_time="+local_time);
            	// Both values are in seconds. With local_time 1000100 and nbf 1000000 the offset
            	// is 100, meaning the device clock reads 100 s past the token's not-before time.
            	int time_offset = (int)(local_time - nbf);
            	values.put("time_offset", time_offset);

            	String uri = CPROVIDER_BASE_URI+"/user";

            	// The row is inserted before the families screen starts, and finish removes the
            	// login screen from the back stack.
            	A_login.this.getContentResolver().insert(Uri.parse(uri), values);
            	
            	Intent intent = new Intent("it.selnenex.youfind.FAMILIES");
            	A_login.this.startActivity(intent);
            	A_login.this.finish();
            }
            catch(Exception e)
            {
            	// Failures are only logged; the WebView stays on the current page.
            	Log.i(CATTAG, "[EXCEPTION]>>"+e.toString());
            }
        }
    }
}
