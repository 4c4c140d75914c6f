/*
 * A Robolectric test that the DEMO action resolves to A_demo, that its pager has six pages each
 * showing its own text, and that the last page, kept across recreation, leads to the families
 * screen.
 */
package it.selnenex.youfind;

import static it.selnenex.youfind.TestSupport.app;
import static it.selnenex.youfind.TestSupport.find;
import static it.selnenex.youfind.TestSupport.nextScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DemoTest {

	@Test
	public void demoPagesThroughSixPagesToFamilies() throws Exception {
		Intent demo = new Intent("it.selnenex.youfind.DEMO");
		assertEquals(A_demo.class.getName(), app().getPackageManager().resolveActivity(demo, 0).activityInfo.name);
		org.robolectric.android.controller.ActivityController<A_demo> controller = Robolectric.buildActivity(A_demo.class, demo).setup();
		A_demo screen = controller.get();
		ViewPager pager = (ViewPager) screen.findViewById(R.id.a_demo__view_pager);
		assertEquals(6, pager.getAdapter().getCount());
		int[] texts = { R.string.a_demo__header_text_1, R.string.a_demo__search_text, R.string.a_demo__filter_text,
				R.string.a_demo__select_text_1, R.string.a_demo__compare_text, R.string.a_demo__compare_2_text };
		for (int page = 0; page < 6; page++) {
			// Switching without smooth scrolling and then idling the main looper lets the page be
			// built before its text is looked for.
			pager.setCurrentItem(page, false);
			shadowOf(Looper.getMainLooper()).idle();
			// texts holds one string per page, in page order.
			assertTrue("page " + (page + 1), find(pager, app().getString(texts[page])) != null);
		}
		// turned on the last page, the screen keeps it
		pager = (ViewPager) controller.recreate().get().findViewById(R.id.a_demo__view_pager);
		shadowOf(Looper.getMainLooper()).idle();
		// The use-app button, found by its text on the kept last page, opens the families screen.
		find(pager, app().getString(R.string.a_demo__use_app)).performClick();
		assertEquals(A_families.class.getName(), nextScreen());
	}
}
