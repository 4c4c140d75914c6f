/*
 * Application subclass that gives comScore the application context at process start and turns on
 * its secure setting.
 */
package it.selnenex.youfind;

import android.app.Application;

import com.comscore.analytics.comScore;

public class YouFind extends Application {
	
	public void onCreate() {
        super.onCreate();
        
        // Initialize ComScore module
        comScore.setAppContext(this.getApplicationContext());
        comScore.setSecure(true);
    }

}
