/*
 * Splash screen that decides where the app starts. onCreate counts the rows in the content
 * provider's families table, and it shows a dialog that can only be dismissed when no network is
 * available. Whatever the network check finds, it starts GET_family_eager_loaded on a background
 * thread and reads the stored user through LoginManager. A second thread waits two seconds, then
 * opens the families screen if a user is stored or the identify screen if not, both with
 * FLAG_ACTIVITY_CLEAR_TOP. The lifecycle overrides only call super.
 */
package it.selnenex.youfind;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import it.selnenex.youfind.rest.AsyncRequest;
import it.selnenex.youfind.rest.GET_family_eager_loaded;
import it.selnenex.youfind.utils.LoginManager;
import it.selnenex.youfind.utils.NetworkManager;

public class A_main extends Activity 
{
    private static String CATTAG = A_main.class.getSimpleName();
    private static String CPROVIDER_BASE_URI = "content://it.selnenex.youfind";
    boolean has_stored_families = false;
    
	protected void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		setContentView(R.layout.a_main);

		ImageView splash_image = (ImageView)findViewById(R.id.splash_image);
		splash_image.setScaleType(ImageView.ScaleType.FIT_XY);
		
		String uri = CPROVIDER_BASE_URI+"/families";
    	Cursor c = getContentResolver().query(Uri.parse(uri),
                null, // projection
                null, // selection
                null, // selection args
                null); // sort order
    	
    	if (c.getCount() > 0)
    	{
    		has_stored_families = true;
    	}

		// Only the row count is needed, so the cursor is closed at once.
		c.close();
        boolean network_is_available = NetworkManager.is_network_available(this);

        // The dialog does not halt anything; the fetch and the timed redirect below still run.
        if (network_is_available == false)
        {
	        AlertDialog.Builder builder = new AlertDialog.Builder(A_main.this);
	               builder.setTitle(getResources().getString(R.string.common__oops));
	               builder.setMessage(getResources().getString(R.string.common__no_network_connection));
	               builder.setPositiveButton(getResources().getString(R.string.common__proceed),
	                       new DialogInterface.OnClickListener()
	                        {
					            @Override
					            public void onClick(DialogInterface dialog, int arg1)
					            {
					             dialog.cancel();
					            }
					        });
	          AlertDialog ad = builder.create();
	          ad.show();        	
        }
        
		// The request runs on its own thread, and the redirect thread does not wait for it to
		// finish.
		AsyncRequest async_GET_family_eager_loaded = new GET_family_eager_loaded(this.getBaseContext(), null);
        Thread thread_GET_family_eager_loaded = new Thread(async_GET_family_eager_loaded);
        thread_GET_family_eager_loaded.start();

		// The user is read once on the UI thread and kept final so the redirect thread can use it;
		// null means no one is signed in.
		final Bundle user_bundle = LoginManager.get_user(this);
        
		Thread t = new Thread(new Runnable()
	    {	        
	        @Override
	        public void run()
	        {
	            try 
	            {
	                // Holds the splash for two seconds. If the thread is interrupted, the stack
	                // trace is printed and no screen is opened.
	                Thread.sleep(2000);
	                if (user_bundle != null)
	                {
	                	Intent intent = new Intent("it.selnenex.youfind.FAMILIES");
	                	// CLEAR_TOP removes any activities above an existing instance of the
	                	// target screen.
	                	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                	A_main.this.startActivity(intent);
	                }
	                else
	                {
	                	Intent intent = new Intent("it.selnenex.youfind.IDENTIFY_ME");
	                	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                	A_main.this.startActivity(intent);                	
	                }
	            } 
	            catch (InterruptedException e) 
	            {
	                e.printStackTrace();
	            }
	        }
	    }
	    );        
	    
	    t.start();
	}

	@Override
	protected void onStart() 
	{
		super.onStart();
	}

	@Override
	protected void onRestart() 
	{
		super.onRestart();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
}
