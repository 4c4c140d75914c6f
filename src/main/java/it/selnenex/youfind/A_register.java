/*
 * Collects an email, a password typed twice and two consent choices, checks them locally, and then
 * registers and authenticates the account on a background thread. The sign-up button stays
 * disabled until the terms box is checked. The privacy field, flipped by the second box, is read
 * only when sign-up is pressed and is passed with the request. Before any request, a
 * content-provider row recording the free trial is read: a nonzero flag stops registration, and a
 * zero flag is set to 1 first. Results come back as a Message whose Bundle carries status, details
 * and message strings, and a Handler turns them into dialogs.
 */
package it.selnenex.youfind;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import it.selnenex.youfind.rest.AsyncRequest;
import it.selnenex.youfind.rest.POST_account_register_and_authenticate;

public class A_register extends Activity {

	/**
	 * Log tag used by the checkbox listeners' Log.i calls.
	 */
	private static String CATTAG = "A_register";
	/**
	 * Authority prefix; appending "/free_trial" gives the URI that is queried and updated on
	 * sign-up.
	 */
	private static String CPROVIDER_BASE_URI = "content://it.selnenex.youfind";

	private int version_code = -1;
	/**
	 * Privacy setting sent with the registration request; it starts at "PrivacyContentNever" and
	 * changes only through the consent checkbox listener.
	 */
	private String privacy = "PrivacyContentNever";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The custom title must be requested before setContentView, because Android rejects window
		// features requested after content has been added.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.a_register);

		// Installs the custom title layout that supplies the R.id.title view set on the next line;
		// this works only because the feature was requested above.
		getWindow().setFeatureInt (Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar_no_favs);

		((TextView)findViewById(R.id.title)).setText(R.string.title__register);

		final EditText a_signup__email = (EditText) findViewById(R.id.a_signup__email);
		final EditText a_signup__password_1 = (EditText) findViewById(R.id.a_signup__password_1);
		final EditText a_signup__password_2 = (EditText) findViewById(R.id.a_signup__password_2);
		final Button a_signup__signup = (Button) findViewById(R.id.a_signup__signup);

		final Button a_signup__privacy_policy = (Button) findViewById(R.id.a_signup__privacy_policy);
		final Button a_signup__terms_of_use = (Button) findViewById(R.id.a_signup__terms_of_use);
		final CheckBox a_signup__terms_conditions_accepted = (CheckBox) findViewById(R.id.a_signup__terms_conditions_accepted);
		final CheckBox a_signup__use_my_info_accepted = (CheckBox) findViewById(R.id.a_signup__use_my_info_accepted);
		
		// Sign-up starts disabled, so it cannot be pressed until the terms checkbox listener
		// enables it.
		a_signup__signup.setEnabled(false);

		// Mirrors the terms checkbox onto the sign-up button; isChecked already reflects the new
		// state when onClick runs, so checked means enabled.
		a_signup__terms_conditions_accepted.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				CheckBox cb = (CheckBox) arg0;

				if(!cb.isChecked()) {
					
					Log.i(CATTAG, "--[onCreate]-- Checkbox NOT SELECTED");

					a_signup__signup.setEnabled(false);
				}
				else {
					
					Log.i(CATTAG, "--[onCreate]-- Checkbox SELECTED");
					
					a_signup__signup.setEnabled(true);
				}
			}
		});
		
		// Unchecking the consent box sets privacy to "PrivacyContentInternal"; checking it again
		// restores the initial value.
		a_signup__use_my_info_accepted.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				CheckBox cb = (CheckBox) arg0;

				if(!cb.isChecked()) {
					
					Log.i(CATTAG, "--[onCreate]-- Checkbox NOT SELECTED");

					privacy = "PrivacyContentInternal";
				}
				else {
					
					Log.i(CATTAG, "--[onCreate]-- Checkbox SELECTED");

					privacy = "PrivacyContentNever";
				}
			}
		});		

		// Both policy buttons start activities by implicit action string, so they rely on intent
		// filters declared for those actions.
		a_signup__privacy_policy.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				startActivity(new Intent("it.selnenex.youfind.PRIVACY"));
			}
		});

		a_signup__terms_of_use.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				startActivity(new Intent("it.selnenex.youfind.USER_TERMS"));
			}
		});

		a_signup__signup.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				// Validation runs in a fixed order and stops at the first failure, each shown in
				// its own dismiss-only dialog: email pattern, password too short, password too
				// long, then mismatch.
				String email = a_signup__email.getText().toString();
				String password_1 = a_signup__password_1.getText().toString();
				String password_2 = a_signup__password_2.getText().toString();

				if(!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {

					AlertDialog.Builder builder = new AlertDialog.Builder(A_register.this);
					builder.setTitle(getResources().getString(R.string.common__oops));
					builder.setMessage(getResources().getString(R.string.a_signup__you_did_not_enter_a_valid_email));
					builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {

							dialog.cancel();
						}
					});

					AlertDialog ad = builder.create();
					ad.show();
				}
				else if(password_1.length() < 4) {

					// Length must lie in 4..10 inclusive: "abc" (3) is rejected here,
					// "abcdefghijk" (11) by the next branch, and "abcd" and "abcdefghij" pass.
					// Only password_1 is measured; password_2 then only has to equal it.
					AlertDialog.Builder builder = new AlertDialog.Builder(A_register.this);
					builder.setTitle(getResources().getString(R.string.common__oops));
					builder.setMessage(getResources().getString(R.string.a_signup__password_is_too_short));
					builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {

							dialog.cancel();
						}
					});

					AlertDialog ad = builder.create();
					ad.show();
				}
				else if(password_1.length() > 10) {
					
					AlertDialog.Builder builder = new AlertDialog.Builder(A_register.this);
					builder.setTitle(getResources().getString(R.string.common__oops));
					builder.setMessage(getResources().getString(R.string.a_signup__password_is_too_long));
					builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {

							dialog.cancel();
						}
					});

					AlertDialog ad = builder.create();
					ad.show();
				}
				else if(!password_1.equals(password_2)) {
					
					AlertDialog.Builder builder = new AlertDialog.Builder(A_register.this);
					builder.setTitle(getResources().getString(R.string.common__oops));
					builder.setMessage(getResources().getString(R.string.a_signup__password_mismatch));
					builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {

							dialog.cancel();
						}
					});

					AlertDialog ad = builder.create();
					ad.show();
				}
				else {
					
					// QUERY

					String uri_base = CPROVIDER_BASE_URI + "/free_trial";
					// managedQuery ties the cursor to this activity's lifecycle. If the cursor has
					// no row, the trial check and update are both skipped and registration goes
					// ahead.
					Cursor c = managedQuery(Uri.parse(uri_base), null, null, null, null);

					if(c.moveToFirst()) {
						
						// Reads the third column by position, so this depends on the provider's
						// column order; any nonzero value counts as used.
						int free_trial_used = c.getInt(2);
						
						if(free_trial_used != 0) {
							
							AlertDialog.Builder builder = new AlertDialog.Builder(A_register.this);
							builder.setTitle(getResources().getString(R.string.common__oops));
							builder.setMessage(getResources().getString(R.string.a_signup__trial_already_consumed));
							builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int whichButton) {

									dialog.cancel();
								}
							});

							AlertDialog ad = builder.create();
							ad.show();
							
							// Returning here stops before the progress dialog and the request, so
							// no network call is made once the trial is marked used.
							return;
						}
						else {
							
							// UPDATE: mark the free trial as used
	
							ContentValues values_not_used = new ContentValues();		
							// The flag is set to 1 before the request is sent and is not reset on
							// any result path below, so the next attempt hits the check above
							// whatever the server answered.
							values_not_used.put("free_trial_used", 1);
							getContentResolver().update(Uri.parse(uri_base), values_not_used, null, null);
						}
					}
					
					// The spinner stays up until handleMessage dismisses it; that dismissal is the
					// first step there, so every outcome removes it.
					final ProgressDialog pd = new ProgressDialog(A_register.this);
					pd.setMessage(getResources().getString(R.string.common__connecting));
					pd.setIndeterminate(true);
					pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pd.show();

					// The Handler is built in onClick on the main thread, so handleMessage runs
					// there and may show dialogs even though the request runs on another thread.
					final Handler handler = new Handler() {

						@Override
						public void handleMessage(Message msg) {

							pd.dismiss();

							// SUCCESS leads to a welcome dialog whose Proceed starts the DEMO
							// action with CLEAR_TOP, which finishes any activities above an
							// existing instance of it in the task.
							if(msg.getData().getString("status").equals("SUCCESS")) {
								
								AlertDialog.Builder builder = new AlertDialog.Builder(A_register.this);
								builder.setTitle(getResources().getString(R.string.a_signup__success));
								builder.setMessage(getResources().getString(R.string.a_signup__welcome));
								builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int whichButton) {

										dialog.cancel();

										Intent i = new Intent("it.selnenex.youfind.DEMO");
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
								// NO_NETWORK_CONNECTION; because && short-circuits, details is
								// read only for FAILED. Every other outcome falls to the last
								// branch.
								AlertDialog.Builder builder = new AlertDialog.Builder(A_register.this);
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

								AlertDialog.Builder builder = new AlertDialog.Builder(A_register.this);
								builder.setTitle(getResources().getString(R.string.common__oops));

								String message;
								// Known service codes map to localized strings and any other code
								// is shown verbatim: for example, "InvalidCredentials" becomes the
								// a_register__invalid_credentials text, while an unmapped code
								// appears as it arrived.
								String service_message = msg.getData().getString("message");

								if(service_message.equals("InvalidCredentials")) {
									message = getResources().getString(R.string.a_register__invalid_credentials);
								}
								else if(service_message.equals("EmailAlreadyRegistered")) {
									message = getResources().getString(R.string.a_register__email_already_registered);
								}
								else if(service_message.equals("UserNameExistsAlready")) {
									message = getResources().getString(R.string.a_register__user_name_already_exists);
								}
								else if(service_message.equals("AlreadyMember")) {
									message = getResources().getString(R.string.a_register__already_member);
								}
								else if(service_message.equals("AlreadyVisitor")) {
									message = getResources().getString(R.string.a_register__already_visitor);
								}
								else if(service_message.equals("FailedToGetToken")) {
									message = getResources().getString(R.string.a_register__failed_to_get_token);
								}
								else {
									message = service_message;
								}

								builder.setMessage(message);
								builder.setPositiveButton(getResources().getString(R.string.common__proceed), new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int whichButton) {

										dialog.cancel();
									}
								});

								AlertDialog ad = builder.create();
								ad.show();
							}
						}
					};

					// The request receives the current privacy value and password_1. Running it on
					// a plain Thread keeps the network work off the main thread, and its result
					// reaches the activity only through handler.
					AsyncRequest async_POST_account_register_and_authenticate = new POST_account_register_and_authenticate(A_register.this, handler, email, password_1, privacy);
					Thread thread_POST_account_register_and_authenticate = new Thread(async_POST_account_register_and_authenticate);
					thread_POST_account_register_and_authenticate.start();
				}
			}
		});
	}

	public void ocuClicked(View v) {		
	}
}
