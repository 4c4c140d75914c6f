/*
 * Authenticates a user against the account endpoint and stores the session built from the returned
 * token. run() checks connectivity, clears the stored user and POSTs IdentityReference and
 * Password as JSON. On HTTP 200 with an accessToken, it decodes the JWT claims into a user row
 * inserted at the /user provider URI. The row holds names, subscription and membership numbers,
 * the validity window and a clock offset. When a handler is given, every outcome is posted to it
 * as a Bundle with status and details, plus message after a request. Status is SUCCESS only after
 * the row is inserted.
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

public class POST_account_authenticate extends AsyncRequest {

    private static String CATTAG            = "POST_account_authenticate";
    private static String END_POINT         = "/api/Account/Authenticate";
    private static String CPROVIDER_BASE_URI= "content://it.selnenex.youfind";

    private Context context;
    private Handler handler;

    private String url;
    private String identity_reference;
    private String password;

    public POST_account_authenticate(Context context, Handler handler, String identity_reference, String password) {

        this.context = context;
        this.handler = handler;
        this.identity_reference = identity_reference;
        this.password = password;
    }

    @Override
    public String toString() {

        return ("context=" + context.toString() +
                ", identityReference=" + identity_reference +
                ", password=" + password);
    }

    @Override
    public void run() {

        // Stays FAILED unless the user row is inserted; message is filled from a server "message"
        // field when one is present.
        String status = "FAILED";
        String message = "";

        // Check for network connection
        if(false == NetworkManager.is_network_available(context) && null != handler) {

            // [ERROR] No network connection...
            Message msg = new Message();
            // The offline reply has no message key, unlike the reply sent after a request.
            Bundle data = new Bundle();
            data.putString("status", "FAILED");
            data.putString("details", "NO_NETWORK_CONNECTION");
            msg.setData(data);
            handler.sendMessage(msg);
            Log.i(CATTAG, "NO_NETWORK_CONNECTION");
        } else {

            // [OK] Network connection ok...
            Log.i(CATTAG, "NETWORK_CONNECTION_OK");

            // Also reached when no handler was given, because the offline branch requires one; the
            // request then goes ahead without a connectivity guard.
            String base_url = context.getResources().getString(R.string.ws_url);
            url = base_url + END_POINT;
            Log.i(CATTAG, ">>>> url=" + url);

            HttpClient httpclient = new DefaultHttpClient();

            // Clear user data
            LoginManager.clear_user(context.getContentResolver());

            // The stored user was cleared just before this request is built, so it is gone
            // whatever the login outcome.
            HttpPost auth_httppost = new HttpPost(url);
            // JSON payload for /Account/Authenticate
            JSONObject auth_request_payload = new JSONObject();

            try {

                // Build JSON payload for /Account/Authenticate
                auth_request_payload.put("IdentityReference", identity_reference);
                auth_request_payload.put("Password", password);

                Log.i(CATTAG, "--[run]-- Request for identityReference=" + identity_reference);

                // Example body: {"IdentityReference":"<id>","Password":"<pw>"}, sent with
                // Content-Type application/json.
                StringEntity auth_request_entity    = new StringEntity(auth_request_payload.toString());
                auth_httppost.addHeader("Content-Type", "application/json");
                auth_httppost.setEntity(auth_request_entity);

                HttpResponse auth_response          = httpclient.execute(auth_httppost);
                HttpEntity auth_response_entity     = auth_response.getEntity();

                int auth_response_code = auth_response.getStatusLine().getStatusCode();

                Log.i(CATTAG, "auth_response_code=" + auth_response_code);

                JSONObject obj = null;

                // Get the response data
                String payload = EntityUtils.toString(auth_response_entity);
                // Only 200 is handled as a login; any other code only yields an error message.
                if(auth_response_code == HttpStatus.SC_OK) {

                    try {

                        obj = new JSONObject(payload);

                        // A 200 body that has no accessToken but has a message reports that
                        // message and leaves status FAILED.
                        if (obj.has("accessToken")) {

                            String base64_encoded_token = obj.getString("accessToken");
                            Log.i(CATTAG, "token received");

                            // Decode the claims part of the JWT
                            byte[] data = Base64.decode(base64_encoded_token.split("\\.")[1], Base64.URL_SAFE);
                            String json_str = new String(data, "UTF-8");

                            JSONObject token_data = new JSONObject(json_str);

                            Log.i(CATTAG, "text=" + json_str);

                            ContentValues values = new ContentValues();
                            values.put("identity_reference", identity_reference);
                            // The full encoded token is stored, not the decoded claims.
                            values.put("oauth_token", base64_encoded_token);

                            // Each optional claim sets its column only when present; absent claims
                            // leave the column out of the insert.
                            if(token_data.has("given_name"))
                                values.put("first_name", token_data.getString("given_name"));

                            if (token_data.has("family_name"))
                                values.put("last_name", token_data.getString("family_name"));

                            // subscriptionNumber
                            if(token_data.has("http://schemas.euroconsumers/ws/2012/11/identity/claims/subcriptionnumber"))
                                values.put("subscription_number", token_data.getString("http://schemas.euroconsumers/ws/2012/11/identity/claims/subcriptionnumber"));

                            //userId
                            if(token_data.has("http://schemas.euroconsumers/ws/2013/04/identity/claims/userid")) {
                                Log.i(CATTAG, ">>> userid=" + token_data.getString("http://schemas.euroconsumers/ws/2013/04/identity/claims/userid"));
                                // The claim's value is itself a JSON array of identifier strings,
                                // hence the second parse.
                                JSONArray arr = new JSONArray(token_data.getString("http://schemas.euroconsumers/ws/2013/04/identity/claims/userid"));
                                String user_id = "";
                                for (int i=0;i<arr.length(); i++) {
                                    String el = (String)arr.get(i);
                                    if (el.contains("usr://customernumber")) {
                                        user_id = el.substring(el.lastIndexOf("/") + 1);
                                        user_id = user_id.substring(0, user_id.length() - 2) + "-" + user_id.substring(user_id.length() - 2, user_id.length());
                                        break;
                                    }
                                }
                                // When no element matches, the placeholder is used, so
                                // membership_id is set whenever the userid claim exists.
                                if (user_id.equals("")) {
                                    user_id = "0000000-00";
                                }
                                Log.i(CATTAG, ">>>> user_id=" + user_id);
                                values.put("membership_id", user_id);
                            }

                            // nbf and exp are the JWT not-before and expiry times in Unix seconds.
                            // time_offset is local seconds minus nbf; for example, a clock reading
                            // 1000 against nbf 940 stores 60.
                            if(token_data.has("nbf") && token_data.has("exp")) {
                                values.put("expiration_baseline", token_data.getInt("nbf"));
                                values.put("expiration_ts", token_data.getInt("exp"));
                                long local_time = System.currentTimeMillis() / 1000;
                                Log.i(CATTAG, "local_time=" + local_time);
                                int time_offset = (int)(local_time - token_data.getInt("nbf"));
                                values.put("time_offset", time_offset);
                            }

                            String uri = CPROVIDER_BASE_URI + "/user";
                            context.getContentResolver().insert(Uri.parse(uri), values);
                            // Reached only when the insert call returns without throwing.
                            status = "SUCCESS";

                        } else if(obj.has("message"))
                            message = obj.getString("message");
                    } catch (JSONException je) {
                        Log.i(CATTAG, "--[run]-- [JSONException] >> " + je.toString());
                    }

                } else {

                    // Server replied with some error...
                    try {
                        // A non-200 body that is not JSON is only logged, and message stays empty.
                        obj = new JSONObject(payload);
                        if (obj.has("message"))
                            message = obj.getString("message");
                    } catch (JSONException je) {

                        Log.i(CATTAG, "--[run]-- [JSONException] >> " + je.toString());
                    }
                }
            } catch (Exception e) {

                Log.i(CATTAG, "--[run]-- [EXCEPTION] >> " + e.toString());
                status = "FAILED";
            }
            // Runs after every caught outcome, releasing connections before the handler is told.
            httpclient.getConnectionManager().shutdown();

            // Without a handler the result is dropped, though a successful login has already
            // stored the user row.
            if(null != handler) {

                // Send back the results
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("status", status);
                data.putString("message", message);
                data.putString("details", "");

                msg.setData(data);
                handler.sendMessage(msg);
            }
        }
    }
}
