/*
 * Asks the server to reset the password for an email address and reports the result to a handler.
 * run() checks connectivity, then POSTs a JSON body whose only field is email. It treats HTTP 200
 * as SUCCESS without reading the body. For any other code it takes message from the JSON error
 * body. The handler receives a Bundle with status, message and details, where details holds an
 * exception's text if one was thrown.
 */
package it.selnenex.youfind.rest;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import it.selnenex.youfind.R;
import it.selnenex.youfind.utils.NetworkManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class POST_reset_password extends AsyncRequest {
  
  private static String CATTAG  = "POST_reset_password";
  /**
   * Appended to the ws_url resource with no separator to form the request URL.
   */
  private static String END_POINT = "/api/Account/PasswordReset";
    
  private String      url = null;
  private Context     context = null;
  private Handler     handler = null;
  private String      email = null;
  
  // Password reset
  public POST_reset_password(Context context, Handler handler, String email)
  { 
    this.context  = context;
    this.handler = handler;
    this.email = email;   
  }
  
 
  public String toString()
  {
    return 
        "context=" + this.context.toString() +
        ", email="   + this.email;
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
      // As in the register request, this message carries no message key.
      data.putString  ( "details",  "NO_NETWORK_CONNECTION" );
      msg.setData(data);
      this.handler.sendMessage(msg);
      Log.i ( CATTAG, "NO_NETWORK_CONNECTION" );
    }
    // When network is available, perform the request
    else
    {
      Log.i ( CATTAG, "NETWORK_CONNECTION_OK" );
    
      // Create the URL
      String base_url = this.context.getResources().getString( R.string.ws_url );
      this.url  = base_url + END_POINT;
      
      HttpClient        httpclient  = new DefaultHttpClient();
      HttpPost          httppost    = new HttpPost( this.url );
      String            status      = "FAILED";
      String            message     = "";
      // Set only from a caught exception's toString(); it stays empty when the server answers
      // normally.
      String            details     = "";
      
      // Reset-password
      JSONObject auth_request_payload = new JSONObject ();
      
      try
      {
        // Build the request payload to reset the password
        auth_request_payload.put      ( "email",  this.email  );
        // The logged payload includes the email address in clear text.
        Log.i( CATTAG, "--[run]-- Request payload=" + auth_request_payload.toString () );
      
        StringEntity auth_request_entity  = new StringEntity ( auth_request_payload.toString () );
        httppost.addHeader("Content-Type", "application/json" );
        httppost.setEntity(auth_request_entity);
      
        // Execute the request
        HttpResponse response = httpclient.execute(httppost);
        // Process the response
        int response_code = response.getStatusLine().getStatusCode();
        // Only exactly 200 counts as success; other codes, 2xx included, go to the error branch,
        // whose body is parsed as JSON.
        Log.i( CATTAG, "--[run]-- Response status code=" + response.getStatusLine().getStatusCode() );
        
        // On success, report it to the caller
        if ( response_code == HttpStatus.SC_OK )
          status  = "SUCCESS";
        else // Read the message
        {
        // Get the payload from the response-entity
        HttpEntity response_entity = response.getEntity ();
        // A reply with no entity, such as a 204, makes EntityUtils throw IllegalArgumentException,
        // which ends in FAILED with details set.
        String payload = EntityUtils.toString(response_entity);
        // A non-JSON error body throws JSONException, caught below, so details gets the parser
        // error and message stays empty.
        JSONObject obj = new JSONObject(payload);
        if ( obj.has("message") )
          message          = obj.getString("message");
        }
      }
      // There was an exception
      catch ( Exception e )
      {
        Log.i( CATTAG, "--[run]-- [EXCEPTION] >> " + e.toString ());
        status = "FAILED";
        details = e.toString ();
      }
      // Releases the client's connections after both a normal reply and a caught exception.
      httpclient.getConnectionManager().shutdown();
        
      // Return the response back to the calling activity
      if ( handler != null )
      {
        Message msg             = new Message();
        Bundle  data            = new Bundle();
        data.putString  ( "status", status );
        data.putString  ( "message", message );
        data.putString  ( "details", details );
        msg.setData(data);
        handler.sendMessage(msg);
      }
    }
  }
}
