/*
 * Demo page fragment whose view has one button, which starts the activity for the FAMILIES action.
 * Its Activity constructor stores the stored user's identity reference in a field and sets a
 * logged-in flag. It also reads the app's version code. These values exist only on instances built
 * through that constructor.
 */
package it.selnenex.youfind;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import it.selnenex.youfind.utils.LoginManager;

public class F_demo_6 extends Fragment {
	
	private static String CATTAG = "F_demo_6";	
		
	private String email_address = "";	
	
	/**
	 * Stays -1 when the package lookup below fails.
	 */
	private int version_code = -1;
	
	private boolean logged_in = false;
	
	/**
	 * The system rebuilds the fragment after process death or rotation with this empty
	 * constructor; the page then reads no login state.
	 */
	public F_demo_6() {
	}
	
	/**
	 * Lint flags fragments that have argument constructors; the values read here are not put into
	 * fragment arguments, so they are lost when the fragment is rebuilt.
	 */
	@SuppressLint("ValidFragment")
	public F_demo_6(Activity activity) {
		
		Bundle user_bundle = LoginManager.get_user(activity);
		if (user_bundle != null) {			
			// Get user details from bundle
			email_address = user_bundle.getString("identity_reference");
			
			logged_in = true;
			
		} 
		
		try {
			// Looks up this app's own package, then keeps its versionCode; a lookup failure is
			// only logged.
			version_code = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.i(CATTAG, "--[EXCEPTION]-- >>" + e.toString());
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container.
		View v = inflater.inflate(R.layout.f_demo_6, container, false);  
		
		// Manage User button presses
		Button f_demo_6__use_app_button = (Button) v.findViewById(R.id.f_demo_6__use_app_button);
		f_demo_6__use_app_button.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {				
				startActivity(new Intent("it.selnenex.youfind.FAMILIES"));
			}
		});
		
		return v;
	}
	
}
