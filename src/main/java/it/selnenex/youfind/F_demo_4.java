/*
 * Inflates layout f_demo_4 as the fragment's view without attaching it to the container, since the
 * fragment host attaches it.
 */
package it.selnenex.youfind;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Demo page 4 of 6.
 */
public class F_demo_4 extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.f_demo_4, container, false);
	}
}
