/*
 * Robolectric tests of the comparison screen and the favourites screen, over products set up in
 * setUp. The compare test opens two pagers from the intent's product array and finds each page by
 * its model text through header and analysis. It checks that dragging one analysis scrolls the
 * other by the same amount, then swaps the reference product through the paperclip dialog. The
 * favourites test inserts favourites straight into the content provider, refreshes the screen with
 * pause and resume, and checks the grouping by family, the opening of a product and the compare
 * intent built from two ticked products.
 */
package it.selnenex.youfind;

import static it.selnenex.youfind.TestSupport.app;
import static it.selnenex.youfind.TestSupport.find;
import static it.selnenex.youfind.TestSupport.nextIntent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import it.selnenex.youfind.utils.CompareScrollView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CompareTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.catalogue();
		TestSupport.products(1, 101, 102, 103);
	}

	/** The header of the page that shows the model, and the page's analysis. */
	static View header(View pager, String model) {
		// find is expected to return the view showing the model, and the grandparent of that view
		// is the page header.
		View header = find(pager, model);
		assertNotNull(model, header);
		return (View) header.getParent().getParent();
	}

	/**
	 * The analysis is taken as the second child of the header's parent, so this depends on that
	 * layout.
	 */
	static CompareScrollView analysis(View header) {
		return (CompareScrollView) ((android.view.ViewGroup) header.getParent()).getChildAt(1);
	}

	/**
	 * Sends a down, five evenly spaced moves 10 ms apart and an up at 60 ms, all at x 10; going
	 * from 150 to 20, the moves fall at 124, 98, 72, 46 and 20.
	 */
	static void drag(View view, float from_y, float to_y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, from_y, 0));
		for (int step = 1; step <= 5; step++)
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 10, MotionEvent.ACTION_MOVE, 10, from_y + (to_y - from_y) * step / 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, 10, to_y, 0));
	}

	@Test
	public void compareShowsBothSidesScrollsTogetherAndChangesReference() throws Exception {
		// The screen takes the family and the int array of products to compare.
		Intent intent = new Intent("it.selnenex.youfind.COMPARE").putExtra("active_family", 1).putExtra("active_products", new int[] { 101, 102, 103 });
		assertEquals(A_compare.class.getName(), app().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		// turned, the screen builds its pages again
		Activity screen = Robolectric.buildActivity(A_compare.class, intent).setup().recreate().get();
		View left = screen.findViewById(R.id.vp_pager_left), right = screen.findViewById(R.id.vp_pager_right);
		View left_header = header(left, "Pro 8000");
		View right_header = header(right, "Eco 7");
		assertEquals("82%", TestSupport.texts(left_header.findViewById(R.id.tv_quality_percentage)).get(0));
		assertEquals(List.of("Washing", "Washing result", "", "Rinsing", "", "Use", "Noise", "", "Programme time", "3 h 10 min"), TestSupport.texts(analysis(left_header)));
		assertEquals("Eco 7", TestSupport.texts(right_header.findViewById(R.id.tv_model)).get(0));

		CompareScrollView left_analysis = analysis(left_header), right_analysis = analysis(right_header);
		// An upward drag of 130 pixels must scroll the left analysis, and the right one must
		// scroll by the same amount.
		drag(left_analysis, 150, 20);
		assertTrue(left_analysis.getScrollY() > 0);
		assertEquals(left_analysis.getScrollY(), right_analysis.getScrollY());

		// Tapping the right header opens the details of product 102.
		right_header.performClick();
		assertEquals(102, nextIntent().getIntExtra("product_rid", 0));

		screen.findViewById(R.id.btn_paperclip).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView choices = (ListView) dialog.findViewById(R.id.lv_products);
		// The dialog lists all three products with the paperclip on row 0; clicking row 2 moves it
		// there, so only one row is marked at a time.
		assertEquals(3, choices.getCount());
		assertEquals(View.VISIBLE, choices.getAdapter().getView(0, null, choices).findViewById(R.id.iv_paperclip).getVisibility());
		choices.performItemClick(null, 2, 103);
		assertEquals(View.VISIBLE, choices.getAdapter().getView(2, null, choices).findViewById(R.id.iv_paperclip).getVisibility());
		assertEquals(View.INVISIBLE, choices.getAdapter().getView(0, null, choices).findViewById(R.id.iv_paperclip).getVisibility());
		dialog.findViewById(R.id.bt_ok).performClick();
		// Idling the main looper lets the pages rebuild after OK, so the left side then shows
		// Compact 6 and the right side Pro 8000.
		shadowOf(Looper.getMainLooper()).idle();
		header(left, "Compact 6");
		header(right, "Pro 8000");
	}

	/**
	 * Inserts a favourite row through the content provider without going through any screen.
	 */
	static void favourite(int family_rid, int product_rid) {
		ContentValues favourite = new ContentValues();
		favourite.put("product_rid", product_rid);
		favourite.put("family_rid", family_rid);
		app().getContentResolver().insert(Uri.parse("content://it.selnenex.youfind/favorites"), favourite);
	}

	@Test
	public void favouritesByFamilyOpenAndCompare() throws Exception {
		TestSupport.memberWithoutHyphen();
		org.robolectric.android.controller.ActivityController<A_favs> controller = Robolectric.buildActivity(A_favs.class).setup();
		Activity screen = controller.get();
		// With no favourites, the empty picture is shown.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_empty_favs).getVisibility());

		TestSupport.products(2, 201);
		favourite(1, 101);
		favourite(2, 201);
		favourite(1, 103);
		// back on the same screen
		controller.pause().resume();
		assertEquals(View.GONE, screen.findViewById(R.id.iv_empty_favs).getVisibility());
		ExpandableListView favs = (ExpandableListView) screen.findViewById(R.id.elv_favorites);
		// Each group shows its family name with its count of favourites.
		assertEquals(List.of("Washing machines (2)"), TestSupport.texts(favs.getExpandableListAdapter().getGroupView(0, false, null, favs)));
		assertEquals(List.of("Smartphones (1)"), TestSupport.texts(favs.getExpandableListAdapter().getGroupView(1, false, null, favs)));

		favs.expandGroup(0);
		// With group 0 expanded, flat position 0 is its header, 1 is its first child and 2 is its
		// second child, product 103.
		favs.performItemClick(favs.getExpandableListAdapter().getChildView(0, 1, false, null, favs), 2, 0);
		assertEquals(103, nextIntent().getIntExtra("product_rid", 0));

		View compare = screen.findViewById(R.id.btn_compare);
		// Ticking child 1 and then child 0 enables compare, and the intent is expected to list 103
		// before 101, the order of the two ticks.
		favs.getExpandableListAdapter().getChildView(0, 1, false, null, favs).findViewById(R.id.icon_and_marker).performClick();
		favs.getExpandableListAdapter().getChildView(0, 0, false, null, favs).findViewById(R.id.icon_and_marker).performClick();
		assertTrue(compare.isEnabled());
		compare.performClick();
		Intent compared = nextIntent();
		assertEquals("it.selnenex.youfind.COMPARE", compared.getAction());
		assertEquals(1, compared.getIntExtra("active_family", 0));
		assertArrayEquals(new int[] { 103, 101 }, compared.getIntArrayExtra("active_products"));
	}
}
