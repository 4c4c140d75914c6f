/*
 * Shows a screen with a single button that launches the authentication activity, passing it the
 * login URL from the string resources and clearing any activities that sit above that activity in
 * the task.
 */
package it.selnenex.youfind;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class A_identify_me extends FragmentActivity {
	
	private static String CATTAG = "A_identify_me";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The custom title feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.a_identify_me);
		
		// The title layout is applied after the content view, so the R.id.title lookup finds its
		// view.
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar_no_favs);
		TextView title = (TextView) findViewById(R.id.title);
  		title.setText(getResources().getString(R.string.title__identify_me));
  		
  		Button a_identify_me = (Button) findViewById(R.id.a_identify_me);
  		
  		a_identify_me.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
	
            	// The target is chosen by the action string, with the login URL passed under
            	// "authenticate_url".
            	Intent authenticate = new Intent("it.selnenex.youfind.AUTHENTICATE");						
				Bundle extras = new Bundle();
			 	extras.putString("authenticate_url", getResources().getString(R.string.fa_login_url));
			 	
				authenticate.putExtras(extras);
				// If the authentication activity is already in the task, the activities above it
				// are finished and it is brought back rather than stacked again.
				authenticate.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				A_identify_me.this.startActivity(authenticate);  						
	        }
		});		
	}
	
	@Override
    protected void onResume() {
    	
		super.onResume();
	        
    }
    	
	/**
	 * Only logs.
	 */
	public void ocuClicked(View ocu) {
		
		Log.i(CATTAG, "--[ocuClicked]--");
					
	}
		
}
