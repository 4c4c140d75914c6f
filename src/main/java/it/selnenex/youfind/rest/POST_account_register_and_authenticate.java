/*
 * Registers and signs in a user with one POST, then stores the identity from the reply in the
 * local database. run() checks connectivity and clears the stored user. It then posts a JSON body
 * built from the constructor arguments. On HTTP 200 it decodes the claims segment of the returned
 * accessToken into column values and inserts them through the app's content provider. Each outcome
 * reaches the handler as a Message whose Bundle carries status, SUCCESS or FAILED, plus details,
 * and after a request also message. run() blocks on network I/O for the whole exchange.
 */
package it.selnenex.youfind.rest;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import it.selnenex.youfind.R;
import it.selnenex.youfind.utils.LoginManager;
import it.selnenex.youfind.utils.NetworkManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class POST_account_register_and_authenticate extends AsyncRequest {
  
  private static String CATTAG  = "POST_account_register_and_authenticate";
  private static String END_POINT = "/api/Account/RegisterAndAuthenticate";
  /**
   * Authority of the app's content provider; the user row is inserted at its /user path.
   */
  private static String CPROVIDER_BASE_URI = "content://it.selnenex.youfind";
  
  private String      url = null;
  private Context     context = null;
  private Handler     handler = null;
  private String      identity_reference = null;
  private String      password = null;
  private String      privacy = null;
  
  // Account registration and authentication
  public POST_account_register_and_authenticate(Context context, Handler handler, String identity_reference, String password, String privacy)
  { 
    this.context  = context;
    this.handler = handler;
    this.identity_reference = identity_reference;    
    this.password = password;
    this.privacy = privacy;    
  }
  
 
  public String toString()
  {
    return 
        "context=" + this.context.toString() +
        ", identityReference="   + this.identity_reference  + 
        ", password="   + this.password  + 
        ", privacy="   + this.privacy;
  }
    
  public void run()
  {
    // Verify that the network request can be completed
    if ( (NetworkManager.is_network_available(this.context) == false) && (this.handler != null) )
    {
      Message       msg     = new Message();
      Bundle        data    = new Bundle();
      
      // Prepare the response message
      data.putString  ( "status",   "FAILED" );
      // This message has no message key, so a receiver calling getString on message gets null
      // rather than an empty string.
      data.putString  ( "details",  "NO_NETWORK_CONNECTION" );
      msg.setData(data);
      handler.sendMessage(msg);
      Log.i ( CATTAG, "NO_NETWORK_CONNECTION" );
    }
    // When network is available, perform the request
    else
    {
      Log.i ( CATTAG, "NETWORK_CONNECTION_OK" );
    
      // Create the URL
      String base_url = this.context.getResources().getString( R.string.ws_url );
      // END_POINT is appended with no separator, so ws_url is expected to end without a slash.
      this.url  = base_url + END_POINT;
      
      HttpClient        httpclient  = new DefaultHttpClient();
      // Starts as FAILED and becomes SUCCESS only after the user row is inserted; the outer catch
      // sets it back to FAILED.
      String            status      = "FAILED";
      // Filled only from the message field of a non-200 JSON body; it stays empty on every other
      // path.
      String            message     = "";
      
      // Clear all user identity data before the request begin ...
      LoginManager.clear_user( this.context.getContentResolver() );
      
      // Login && registration section
      HttpPost auth_httppost          = new HttpPost  ( this.url );
      JSONObject auth_request_payload = new JSONObject ();
      
      // The stored user is already cleared at this point, so a failed request, or a 200 without
      // accessToken, leaves no stored user data.
      try
      {
        // Build the request payload to authenticate the user
        auth_request_payload.put      ( "Privacy",           this.privacy  );
        auth_request_payload.put      ( "IdentityReference", this.identity_reference  );
        auth_request_payload.put      ( "Password",          this.password );
        // Nickname reuses the identity reference, because the constructor takes no separate
        // nickname.
        auth_request_payload.put      ( "Nickname",          this.identity_reference  );
        StringEntity auth_request_entity  = new StringEntity ( auth_request_payload.toString () );
        auth_httppost.addHeader       ( "Content-Type", "application/json" );
        auth_httppost.setEntity       ( auth_request_entity );        
      
        // Execute the login request
        HttpResponse     auth_response        = httpclient.execute ( auth_httppost );
        HttpEntity       auth_response_entity = auth_response.getEntity ();
        int auth_response_code = auth_response.getStatusLine().getStatusCode();
        
        // The body is read into payload once, before the status check, because the success branch
        // needs the token and the error branch needs the message.
        Log.i( CATTAG, "auth_response_code=" + auth_response_code );
        
        // Get the payload from the response-entity
        String payload = EntityUtils.toString(auth_response_entity);
        Log.i( CATTAG, "payload length=" + payload.length() );
        
        // Check the login status code
        if ( auth_response_code == HttpStatus.SC_OK )
        {
          // JSON errors in the success body are caught here, leaving status FAILED and message
          // empty; other errors, such as a token without a dot, go to the outer catch.
          try
          {
            // Get the acces token from the JSON object and then get the bearer data
            JSONObject obj = new JSONObject ( payload );
            // A 200 reply without accessToken stores nothing and leaves status FAILED, with no
            // message for the caller.
            if ( obj.has( "accessToken" ))
            {
              String[]    encoded_tokens;
              byte[]      data;
              String      text;
              String      token;
              
              token = obj.getString("accessToken");
              // A JWT has the form header.claims.signature, so index 1 after splitting on literal
              // dots is the claims segment; the dot is escaped because split takes a regex. A
              // token with no dot throws ArrayIndexOutOfBoundsException, which reaches the outer
              // catch.
              encoded_tokens = token.split  ( "\\." );
              data = Base64.decode(encoded_tokens[1], Base64.URL_SAFE);
              text = new String(data, "UTF-8");
              JSONObject  user_data = new JSONObject  ( text );
              
              Log.i   ( CATTAG, "text=" + text );
              // Optional claims are copied only when present, so a missing claim leaves its column
              // out of the insert.
              ContentValues values  = new ContentValues ();              
                  
              // Save the identity reference in the database (username=email)
              values.put( "identity_reference", this.identity_reference );
              
              // Save the oauth token in the database
              values.put( "oauth_token", token );
              
              if ( user_data.has ( "family_name" ) )
                values.put( "last_name", user_data.getString ( "family_name" ) );
              if ( user_data.has ( "http://schemas.euroconsumers/ws/2012/11/identity/claims/subcriptionnumber" ) )
                values.put( "subscription_number", user_data.getString ( "http://schemas.euroconsumers/ws/2012/11/identity/claims/subcriptionnumber" ) );            
              if ( user_data.has ( "http://schemas.euroconsumers/ws/2012/11/identity/claims/subcriptionnumber" ) )
                values.put( "subscription_number", user_data.getString ( "http://schemas.euroconsumers/ws/2012/11/identity/claims/subcriptionnumber" ) );            
              if ( user_data.has ( "http://schemas.euroconsumers/ws/2013/04/identity/claims/userid" ) )
              {
                Log.i( CATTAG, ">>> userid=" + user_data.getString( "http://schemas.euroconsumers/ws/2013/04/identity/claims/userid" ) );
                JSONArray       arr = new JSONArray ( user_data.getString( "http://schemas.euroconsumers/ws/2013/04/identity/claims/userid" ) );
                String          user_id = "";
                for (int i = 0; i < arr.length (); i++)
                {
                  String  entry = ( String ) arr.get(i);
                  if ( entry.contains ( "usr://customernumber" ) )
                  {
                    user_id = entry.substring ( entry.lastIndexOf( "/" ) + 1 );
                    String  first_part  = user_id.substring( 0, user_id.length() - 2 );
                    String  second_part = user_id.substring( user_id.length() - 2, user_id.length() );
                    user_id = first_part + "-" + second_part;
                    break;
                  }
                }
                Log.i( CATTAG, ">>>> user_id=" + user_id );
                values.put  ( "membership_id",  user_id );
              }

              // Both nbf and exp must be present. They are JWT epoch-second values:
              // expiration_baseline receives the not-before time, and expiration_ts receives the
              // expiry.
              if ( user_data.has ( "nbf" ) && user_data.has ( "exp" ) )
              {
                values.put( "expiration_baseline",  user_data.getInt ( "nbf" ) );
                values.put( "expiration_ts",        user_data.getInt ( "exp" ) );

                // Calculate the time-offset needed to use the correct time to generate the security-token for subsequent http requests
                long local_time   = System.currentTimeMillis() / 1000L;
                Log.i( CATTAG, "local_time=" + local_time );
                // Device clock minus nbf, in seconds: a local time of 1000100 and an nbf of
                // 1000000 give 100, meaning the device reads 100 s past the token's not-before
                // time.
                int   time_offset = (int) ( local_time - user_data.getInt ( "nbf" ));
                values.put  ("time_offset", time_offset );
              }
                  
              // Save the user data in the local database
              String uri = CPROVIDER_BASE_URI + "/user";
              this.context.getContentResolver().insert( Uri.parse(uri), values );
              // Set right after the insert, without checking the Uri the insert returns.
              status  = "SUCCESS";
            }
          }
          catch ( JSONException je )
          {
            Log.i( CATTAG, "--[run]-- [JSONException] >> " + je.toString ());
          }
        }   
        else
        {
          // Get the error message from the JSON payload
          try
          {          
            // An error body that is not JSON is only logged, and message stays empty.
            JSONObject obj = new JSONObject ( payload );
            if ( obj.has("message") )
              message   = obj.getString("message");
          }
          catch ( JSONException je )
          {
            Log.i( CATTAG, "--[run]-- [JSONException] >> " + je.toString ());
          }
        }
        
      }
      catch ( Exception e )
      {
        Log.i( CATTAG, "--[run]-- [EXCEPTION] >> " + e.toString ());        
        status = "FAILED";
      }
      // Runs after the try block on both the success path and any caught Exception, releasing the
      // client's connections.
      httpclient.getConnectionManager().shutdown();
      
      // Return the response back to the calling activity
      if ( handler != null )
      {
        // details is always empty here; the caller tells outcomes apart by status and message.
        Message msg             = new Message();
        Bundle  data            = new Bundle();
        data.putString  ( "status", status );
        data.putString  ( "message", message );
        data.putString  ( "details", "" );
        msg.setData(data);
        handler.sendMessage(msg);
      }
    }
  }
}
