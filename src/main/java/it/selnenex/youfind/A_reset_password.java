/*
 * Asks for an email address, checks it locally and sends a password-reset request on a background
 * thread. The click listener rejects an empty field and then a malformed address, each with a
 * dismiss-only dialog. Otherwise it shows a spinner, builds a Handler on the main thread and
 * starts a POST_reset_password runnable that reports back through it. The Handler reads status,
 * details and message from the Message's Bundle and shows one dialog per outcome; success and
 * non-network failures both lead to the LOGIN action.
 */
package it.selnenex.youfind;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import it.selnenex.youfind.rest.AsyncRequest;
import it.selnenex.youfind.rest.POST_reset_password;

public class A_reset_password extends Activity {

	private static String CATTAG = "A_reset_password";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, since window features cannot be requested after content
		// has been added.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.a_reset_password);
		
		getWindow().setFeatureInt (Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar_no_favs);
		
		((TextView)findViewById(R.id.title)).setText(R.string.title__reset_password);		
		
		// Keeps the soft keyboard hidden when the window gains focus, even though the email field
		// is on screen.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		final EditText et_email_address = (EditText) findViewById(R.id.et_email_address);
		final Button bt_reset_password = (Button) findViewById(R.id.bt_reset_password);
		
		bt_reset_password.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View arg0) {
				
				String email_address = et_email_address.getText().toString();

				// The empty check comes first, so an empty field gets its own message instead of
				// the invalid-email one it would also trigger.
				if(email_address.equals("")) {

					AlertDialog.Builder builder = new AlertDialog.Builder(A_reset_password.this);
					builder.setTitle(getResources().getString(R.string.common__oops));
					builder.setMessage(getResources().getString(R.string.a_login__email_address_field_empty));
					builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {

							dialog.cancel();
						}
					});

					AlertDialog ad = builder.create();
					ad.show();
				}
				else if(!android.util.Patterns.EMAIL_ADDRESS.matcher(email_address).matches()) {

					AlertDialog.Builder builder = new AlertDialog.Builder(A_reset_password.this);
					builder.setTitle(getResources().getString(R.string.common__oops));
					builder.setMessage(getResources().getString(R.string.a_login__you_did_not_enter_a_valid_email));
					builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {

							dialog.cancel();
						}
					});

					AlertDialog ad = builder.create();
					ad.show();
				}
				else {

					// Indeterminate spinner; handleMessage dismisses it first for every outcome.
					final ProgressDialog pd = new ProgressDialog(A_reset_password.this);
					pd.setMessage(getResources().getString(R.string.common__connecting));
					pd.setIndeterminate(true);
					pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pd.show();

					// Created on the main thread inside onClick, so handleMessage runs there and
					// can show dialogs.
					final Handler handler = new Handler() {

						@Override
						public void handleMessage(Message msg) {

							pd.dismiss();

							if(msg.getData().getString("status").equals("SUCCESS")) {

								AlertDialog.Builder builder = new AlertDialog.Builder(A_reset_password.this);
								builder.setTitle(getResources().getString(R.string.common__success));
								builder.setMessage(getResources().getString(R.string.a_reset_password__success_text));
								builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int whichButton) {

										dialog.cancel();

										Intent i = new Intent("it.selnenex.youfind.LOGIN");
										// CLEAR_TOP finishes any activities above an existing
										// LOGIN instance in the task.
										i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(i);
									}
								});

								AlertDialog ad = builder.create();
								ad.show();
							}

							else if(msg.getData().getString("status").equals("FAILED") &&
									msg.getData().getString("details").equals("NO_NETWORK_CONNECTION")) {

								// Reached only when status is FAILED and details is
								// NO_NETWORK_CONNECTION; unlike the other two outcomes, this
								// dialog leaves the user on this screen.
								AlertDialog.Builder builder = new AlertDialog.Builder(A_reset_password.this);
								builder.setTitle(getResources().getString(R.string.common__oops));
								builder.setMessage(getResources().getString(R.string.common__no_network_connection));
								builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int whichButton) {

										dialog.cancel();
									}
								});

								AlertDialog ad = builder.create();
								ad.show();
							}
							else {


								AlertDialog.Builder builder = new AlertDialog.Builder(A_reset_password.this);
								builder.setTitle(getResources().getString(R.string.common__oops));

								String message;
								// Maps known codes to localized text and passes any other code
								// through unchanged; for example, "EmailAddressUnknown" shows the
								// a_reset_password__unknown_email_address string. Every case here,
								// "ResetEmailSent" included, uses the oops title.
								String service_message = msg.getData().getString("message");

								if(service_message.equals("ResetEmailSent")) {
									message = getResources().getString(R.string.a_reset_password__reset_email_sent);  
								}
								else if(service_message.equals("EmailAddressUnknown")) {
									message = getResources().getString(R.string.a_reset_password__unknown_email_address);  
								}
								else if(service_message.equals("RegistrationNotConfirmed")) {
									message = getResources().getString(R.string.a_reset_password__registration_not_confirmed);  
								}
								else {
									message = service_message;
								}

								builder.setMessage(message);
								builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int whichButton) {

										dialog.cancel();

										// Proceed on any of these outcomes also returns to LOGIN
										// with CLEAR_TOP, the same as the success path.
										Intent i = new Intent("it.selnenex.youfind.LOGIN");
										i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(i);
									}
								});

								AlertDialog ad = builder.create();
								ad.show();

							}		
									
						}
					};

					// Runs the request on a plain Thread so the network call stays off the main
					// thread; its only way back to this activity is the handler.
					AsyncRequest async_POST_reset_password = new POST_reset_password(A_reset_password.this, handler, email_address);
					Thread thread_POST_reset_password = new Thread(async_POST_reset_password);
					thread_POST_reset_password.start();
				}				
			}
		});		
	}	
	
	public void ocuClicked(View v) {		
	}

	
}
