/*
 * Shows the information screen. It displays static HTML text and a version line built from the
 * package info and two string resources. When the show_app_config_details boolean resource is
 * true, it also fills a panel with the configured web-service, login and logout URLs, the
 * complaints app name and the currency sign.
 */
package it.selnenex.youfind;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public class A_more_information extends Activity
{
	private LinearLayout ll_app_config_details;
	private TextView tv_app_version;
	private TextView tv_ws_url;
	private TextView tv_fa_login_url;
	private TextView tv_fa_logout_url;
	private TextView tv_complaints_app_name;
	private TextView tv_currency_sign;
	
	private boolean show_app_config_details;
	private static String CATTAG = A_more_information.class.getSimpleName();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.a_more_information);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_action_bar_no_favs);
        
        TextView title = (TextView)findViewById(R.id.title);
        title.setText(R.string.title__more_information);
        
        TextView content = (TextView)findViewById(R.id.a_more_information__content);
        // Html.fromHtml turns the markup in the string resource into styled text.
        content.setText(Html.fromHtml(getString(R.string.a_more_information__text)));
        
        tv_app_version = (TextView)findViewById(R.id.tv_app_version);
        // These defaults remain if the package lookup fails.
        int version_code = -1;
        String version_name = "";
		try {
			// The package info is looked up twice, once for each value. A NameNotFoundException is
			// only logged.
			version_code = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
	        version_name = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
	        Log.i(CATTAG, "--[EXCEPTION]-- >>"+e.toString());
		}
        
        // For example, version name 2.1, dev version d3, localized version 5 and code 21 give
        // "Version: 2.1 (d3_L5_VC21)". If the lookup failed, the line shows an empty name and
        // VC-1.
        tv_app_version.setText("Version: "+version_name+
        		" ("+getResources().getString(R.string.app_dev_version)+
        		"_L"+getResources().getString(R.string.app_localized_version)+
        		"_VC"+version_code+")");

        show_app_config_details = this.getResources().getBoolean(R.bool.show_app_config_details);
        // The panel's views are looked up only when the flag is true; otherwise those fields stay
        // null and the panel keeps its layout visibility.
        if (show_app_config_details == true)
        {
        	ll_app_config_details = (LinearLayout)findViewById(R.id.ll_app_config_details);
        	ll_app_config_details.setVisibility(View.VISIBLE);
        	tv_ws_url = (TextView)findViewById(R.id.tv_ws_url);
        	tv_ws_url.setText(getResources().getString(R.string.ws_url));
        	tv_fa_login_url = (TextView)findViewById(R.id.tv_fa_login_url);
        	tv_fa_login_url.setText(getResources().getString(R.string.fa_login_url));
        	tv_fa_logout_url = (TextView)findViewById(R.id.tv_fa_logout_url);
        	tv_fa_logout_url.setText(getResources().getString(R.string.fa_logout_url));
        	tv_complaints_app_name = (TextView)findViewById(R.id.tv_complaints_app_name);
        	tv_complaints_app_name.setText(getResources().getString(R.string.complaints_app_name));
        	tv_currency_sign = (TextView)findViewById(R.id.tv_currency_sign);
        	tv_currency_sign.setText(getResources().getString(R.string.currency_sign));
        }
    }

    /**
     * The public method taking a View matches the signature Android needs for an android:onClick
     * handler, but the body is empty.
     */
    public void ocuClicked(View v)
    {

    }
}
