/*
 * Shows a swipeable run of six demo pages in a ViewPager. DemoAdapter builds each page's fragment
 * on first request, and the sixth one also receives the activity.
 */
package it.selnenex.youfind;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

public class A_demo extends FragmentActivity {

private static String CATTAG = "A_demo";
	
	private ViewPager a_demo__view_pager; 

	/**
	 * As a FragmentPagerAdapter, it keeps fragments it has created in the fragment manager, so
	 * getItem runs only the first time a page is needed.
	 */
	class DemoAdapter extends  FragmentPagerAdapter {
		
		public DemoAdapter(FragmentManager fm) {
			super(fm);
		}
	
		@Override
		public Fragment getItem(int page) {
			
			Fragment fragment;
	
			// Pages 0 to 5 map to the six demo fragments in order. The null default is never
			// reached while getCount returns 6.
			switch(page){
				case 0: fragment = new F_demo_1();
						break;
				case 1: fragment = new F_demo_2();
						break;
				case 2: fragment = new F_demo_3();
						break;
				case 3: fragment = new F_demo_4();
						break;
				case 4: fragment = new F_demo_5();
						break;
				case 5: fragment = new F_demo_6(A_demo.this);
						break;
				default: fragment = null;
						 break;
			}		 	
			
			return fragment;
		}
	
		@Override
		public int getCount() {
			return 6;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_demo);
		
		a_demo__view_pager = (ViewPager) findViewById(R.id.a_demo__view_pager);
		a_demo__view_pager.setAdapter(new DemoAdapter(getSupportFragmentManager()));
	
	}

}
