/*
 * Bridges a sign-in web page to the app. Page JavaScript passes the page's HTML to processHTML. It
 * pulls a JWT out of a security-token element and reads the user's claims from it. It then saves
 * them as the stored user through the content provider and also keeps them in the public values
 * field. After saving, a non-null success intent makes it replace the activity with the families
 * screen. isSignInPage compares a URL's host with the configured sign-in URL.
 */
package it.selnenex.youfind.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import it.selnenex.youfind.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSInterface {
  
  private static  String    CATTAG                = "JSInterface";
  private static  String    CPROVIDER_BASE_URI   = "content://it.selnenex.youfind";
  
  private Activity    activity = null;
  /**
   * Only tested for null; its text does not choose the screen that is opened.
   */
  private String      success_intent = null;
  
  /**
   * Assigned only once every required claim has been parsed; it then holds the last row written.
   */
  public  ContentValues      values = null;
  
  public JSInterface (Activity activity, String success_intent)
  {
    this.activity      = activity;
    this.success_intent = success_intent;    
  }
  
  // Whether the url is a page of the sign-in site, the only pages that may reach this bridge
  public static boolean isSignInPage(Context context, String url)
  {
    // Only hosts are compared, so any path or scheme on the sign-in host matches; a URL without a
    // host yields false.
    return Uri.parse(context.getString(R.string.fa_login_url)).getHost().equals(Uri.parse(url).getHost());
  }
  
  /**
   * Callable from page JavaScript through the annotation; WebView invokes it on its own background
   * thread, not the UI thread.
   */
  @JavascriptInterface
  public void processHTML(String html)
  {
    Log.i ( CATTAG, "html length == " + ( html != null ? html.length() : 0 ) );
    
    // Dump the raw HTML to a file
    File path = this.activity.getDir( "log", Context.MODE_PRIVATE );
    try
    {
      File file = new File(path, "JSInterface.txt");
      FileOutputStream stream = new FileOutputStream( file );
      stream.write( html.getBytes() );
      stream.close();
    }
    catch (IOException e)
    {}
        
    try
    {
      // Extract the JWT access token from the security-token markup (HTML-escaped tags)
      String start_pattern      = "&lt;wsse:BinarySecurityToken ValueType=&quot;urn:ietf:params:oauth:token-type:jwt&quot; EncodingType=&quot;http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary&quot; xmlns:wsse=&quot;http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd&quot;&gt;";
      String end_pattern        = "&lt;/wsse:BinarySecurityToken&gt;";
      // Variant with unescaped tags
      String start_pattern2     = "<wsse:BinarySecurityToken ValueType=&quot;urn:ietf:params:oauth:token-type:jwt&quot; EncodingType=&quot;http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary&quot; xmlns:wsse=&quot;http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd&quot;>";
      String end_pattern2       = "</wsse:BinarySecurityToken>";
      
      // start_pos is computed before the check, so a missing pattern gives -1 plus the pattern
      // length; the check below therefore tests lastIndexOf itself, not start_pos.
      int start_pos   = html.lastIndexOf(start_pattern) + start_pattern.length();
      int end_pos     = html.lastIndexOf(end_pattern);
      Log.i ( CATTAG, "start  pos == " + html.lastIndexOf(start_pattern) );
      Log.i ( CATTAG, "end pos == " + html.lastIndexOf(end_pattern) );
      Log.i ( CATTAG, "start  pos 2 == " + html.lastIndexOf(start_pattern2) );
      Log.i ( CATTAG, "end pos 2 == " + html.lastIndexOf(end_pattern2) );
      
      // Falls back to the unescaped tags when either escaped tag is absent; if those are missing
      // too, substring throws and the catch below stops with nothing saved.
      if ( (html.lastIndexOf(start_pattern) == -1) || (end_pos == -1) )
      {
        start_pos = html.lastIndexOf(start_pattern2) + start_pattern2.length();
        end_pos   = html.lastIndexOf(end_pattern2);
      }

      String      raw_token = html.substring ( start_pos, end_pos );
      // The element content is base64 of the JWT text in the URL-safe alphabet; decoded_token_1 is
      // that compact token, later stored as oauth_token.
      byte[]      byte_decoded_token_1 = Base64.decode( raw_token, Base64.URL_SAFE );
      String      decoded_token_1 = new String ( byte_decoded_token_1 ); 
      
      // The claims segment lies between the first and the last dot of header.claims.signature.
      start_pos         = decoded_token_1.indexOf( '.' );
      end_pos           = decoded_token_1.lastIndexOf( '.' );
      byte[] byte_decoded_token_2  = Base64.decode( decoded_token_1.substring( start_pos, end_pos ), Base64.URL_SAFE );
      String     decoded_token_2 = new String( byte_decoded_token_2 ); 
      
      JSONObject  passport  = new JSONObject ( decoded_token_2 );

      // getString and getLong throw when a claim is missing, so all five claims are required; nbf
      // and exp are epoch seconds.
      String family_name = passport.getString("family_name");
      String given_name = passport.getString("given_name");
      long nbf = passport.getLong("nbf");
      long exp = passport.getLong("exp");
      String unique_name = passport.getString("unique_name");
    

      Log.i ( "JSObject", "family_name........."+family_name);
      Log.i ( "JSObject", "given_name.........."+given_name);
      Log.i ( "JSObject", "nbf................."+nbf);
      Log.i ( "JSObject", "exp................."+exp);
      Log.i ( "JSObject", "unique_name........."+unique_name);
      
      // Same rule as in registration: an entry ending in customernumber/7654321 gives 76543-21,
      // and no match leaves member_id empty.
      JSONArray       arr     = new JSONArray ( passport.getString( "http://schemas.euroconsumers/ws/2013/04/identity/claims/userid" ) );
      String          member_id = "";
      for (int i = 0; i < arr.length (); i++)
      {
        String  entry = ( String ) arr.get(i);
        if ( entry.contains ( "usr://customernumber" ) )
        {
          member_id = entry.substring ( entry.lastIndexOf( "/" ) + 1 );
          String  first_part  = member_id.substring( 0, member_id.length() - 2 );
          String  second_part = member_id.substring( member_id.length() - 2, member_id.length() );
          member_id = first_part + "-" + second_part;
          Log.i("JSObject", "member_id..........."+member_id );
          break;
        }
      }
      
      // Roles are parsed only to be logged; no role is stored.
      JSONArray roles = new JSONArray ( passport.getString( "role" ) );
      Log.i ( "JSObject", "roles..............." + roles.toString() );

      // Build the ContentValues variable to write data into the local database
      this.values = new ContentValues ();
      
      // Save the identity reference in the database (username=email)
      values.put( "identity_reference", unique_name );

      // No password can be set - a sign-in session is used
      values.put  ( "password", "" );
      
      // Save the jwt access token
      values.put  ( "oauth_token", decoded_token_1 );
      
      values.put  ( "first_name", given_name );
      values.put  ( "last_name", family_name );
      // No subscription claim is read in this flow, so the column is set empty.
      values.put  ( "subscription_number", "" );
      values.put  ( "membership_id", member_id );
      values.put  ( "expiration_baseline", nbf );
      values.put  ( "expiration_ts", exp );
      
      long local_time   = System.currentTimeMillis() / 1000L;
      // Device clock minus nbf in seconds: a local time of 2000050 and an nbf of 2000000 store 50.
      int   time_offset = (int) ( local_time - nbf );
      values.put  ("time_offset", time_offset );
      
      // Save the user data in the local database
      String uri = CPROVIDER_BASE_URI + "/user";
      
      // Clearing runs only after every claim has parsed, so a page without a valid token leaves
      // the stored user untouched.
      LoginManager.clear_user( this.activity.getContentResolver() );
      this.activity.getContentResolver().insert( Uri.parse(uri), values );
      
      // Start the families activity and close the current one
      if ( success_intent != null )
      {
        // The action is fixed; finish() removes the sign-in activity so Back does not return to
        // it.
        Intent intent = new Intent ( "it.selnenex.youfind.FAMILIES" );
        this.activity.startActivity( intent );
        this.activity.finish();
      }
    }
    catch( Exception e )
    {
      // Any failure, such as a missing tag, bad base64 or a missing claim, is only logged, with no
      // navigation.
      Log.i ( CATTAG, "[EXCEPTION]>>" + e.toString() );
    }
  }
}
