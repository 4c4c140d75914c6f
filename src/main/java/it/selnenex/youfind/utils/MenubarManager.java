/*
 * Puts an activity's bottom menu bar into the state for one selected tab and makes taps on the
 * tabs start their screens. select looks up three icons, three selection markers, three labels and
 * three tappable containers by id in the given activity. For the chosen tab it swaps in the
 * selected icon, shows only that tab's marker, colours its label and sets click listeners that
 * fire implicit intents by action string. The activity's layout is expected to contain every one
 * of these ids.
 */
package it.selnenex.youfind.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.selnenex.youfind.R;

public class MenubarManager {
	/**
	 * Tab values accepted by select; any other int falls through to the default branch.
	 */
	public static final int PRODUCTS = 0;
	public static final int FAVS     = 1;
	public static final int SETTINGS = 2;
	private static String CATTAG = "MenubarManager";
	
	/**
	 * Returns true only for the three tab constants. The activity is final because the anonymous
	 * listeners use it to start activities after this call returns.
	 */
	public static boolean select(final Activity activity,int menu) {
		TextView tv_products_selected 	= (TextView)activity.findViewById(R.id.tv_products_selected);
		TextView tv_favs_selected 			= (TextView)activity.findViewById(R.id.tv_favs_selected);
		TextView tv_settings_selected 			= (TextView)activity.findViewById(R.id.tv_settings_selected);
		ImageView iv_products 			= (ImageView)activity.findViewById(R.id.iv_products);
		ImageView iv_favs 					= (ImageView)activity.findViewById(R.id.iv_favs);
		ImageView iv_settings 				= (ImageView)activity.findViewById(R.id.iv_settings);
		
		RelativeLayout rl_menu_products 	= (RelativeLayout)activity.findViewById(R.id.rl_menu_products);
		RelativeLayout rl_menu_favs 		= (RelativeLayout)activity.findViewById(R.id.rl_menu_favs);
		RelativeLayout rl_menu_settings		= (RelativeLayout)activity.findViewById(R.id.rl_menu_settings);
		
		TextView tv_products 	= (TextView)activity.findViewById(R.id.tv_products);
		TextView tv_favs 			= (TextView)activity.findViewById(R.id.tv_favs);
		TextView tv_settings 			= (TextView)activity.findViewById(R.id.tv_settings);
		
		switch (menu) {
		case PRODUCTS:
			Log.i(CATTAG,"*** PRODUCTS ***");
			iv_products.setImageResource(R.drawable.products_icon_selected);
    		iv_favs.setImageResource(R.drawable.favs_icon);
    		iv_settings.setImageResource(R.drawable.settings_icon);
    	    
    		tv_products_selected.setVisibility(View.VISIBLE);
    		tv_favs_selected.setVisibility(View.INVISIBLE);
    		tv_settings_selected.setVisibility(View.INVISIBLE);
    		
    		// Exactly one label gets menubar_selected, matching the one visible marker and the one
    		// selected icon.
    		tv_products.setTextColor(activity.getResources().getColor(R.color.menubar_selected));
    		tv_favs.setTextColor(activity.getResources().getColor(R.color.menubar_unselected));
    		tv_settings.setTextColor(activity.getResources().getColor(R.color.menubar_unselected));
    		
    		// The products tab gets a listener even though it is the selected tab, so tapping it
    		// starts the families screen again.
    		rl_menu_products.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				activity.startActivity(new Intent("it.selnenex.youfind.FAMILIES"));
    			}
    		});
    		
    		rl_menu_favs.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				activity.startActivity(new Intent("it.selnenex.youfind.FAVS"));
    			}
    		});
    		
    		rl_menu_settings.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				activity.startActivity(new Intent("it.selnenex.youfind.SETTINGS"));
    			}
    		});

    		// Selecting products also asks the provider to delete through its products/prune path.
    		// ContentResolver.delete runs synchronously on the calling thread, each time this case
    		// runs.
    		String prune_uri = "content://it.selnenex.youfind/products/prune";
            activity.getContentResolver().delete(Uri.parse(prune_uri), null, null);

			return true;
		// Unlike the products case, no listener is set on the favourites container here, and
		// nothing is pruned.
		case FAVS:
			Log.i(CATTAG,"*** FAVS ***");
			iv_products.setImageResource(R.drawable.products_icon);
    		iv_favs.setImageResource(R.drawable.favs_icon_selected);
    		iv_settings.setImageResource(R.drawable.settings_icon);
    	    
    		tv_products_selected.setVisibility(View.INVISIBLE);
    		tv_favs_selected.setVisibility(View.VISIBLE);
    		tv_settings_selected.setVisibility(View.INVISIBLE);
    		
    		tv_products.setTextColor(activity.getResources().getColor(R.color.menubar_unselected));
    		tv_favs.setTextColor(activity.getResources().getColor(R.color.menubar_selected));
    		tv_settings.setTextColor(activity.getResources().getColor(R.color.menubar_unselected));
    		
    		rl_menu_products.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				activity.startActivity(new Intent("it.selnenex.youfind.FAMILIES"));
    			}
    		});
    		
    		// Only the other two tabs are wired here; the favourites container keeps whatever
    		// listener it already had.
    		rl_menu_settings.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				activity.startActivity(new Intent("it.selnenex.youfind.SETTINGS"));
    			}
    		});
			
			return true;
		// Settings likewise sets listeners only on the products and favourites containers and
		// leaves its own unchanged.
		case SETTINGS:
			Log.i(CATTAG,"*** SETTINGS ***");
			iv_products.setImageResource(R.drawable.products_icon);
    		iv_favs.setImageResource(R.drawable.favs_icon);
    		iv_settings.setImageResource(R.drawable.settings_icon_selected);
    	    
    		tv_products_selected.setVisibility(View.INVISIBLE);
    		tv_favs_selected.setVisibility(View.INVISIBLE);
    		tv_settings_selected.setVisibility(View.VISIBLE);
    		
    		tv_products.setTextColor(activity.getResources().getColor(R.color.menubar_unselected));
    		tv_favs.setTextColor(activity.getResources().getColor(R.color.menubar_unselected));
    		tv_settings.setTextColor(activity.getResources().getColor(R.color.menubar_selected));
    		
    		rl_menu_products.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				activity.startActivity(new Intent("it.selnenex.youfind.FAMILIES"));
    			}
    		});
    		
    		rl_menu_favs.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    				activity.startActivity(new Intent("it.selnenex.youfind.FAVS"));
    			}
    		});
			
			return true;
		// Unknown values change no view, although every lookup above has already run.
		default:
			Log.i(CATTAG,"*** NONE ***");
			return false;
		}
	}
}
