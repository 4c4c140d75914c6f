/*
 * Checks the product list screens against the catalogue that TestSupport.catalogue stores before
 * each test. The screens covered are a family's filtered list, the wide search grouped by family
 * and a single family's search. A list is only read once its progress bar has gone, which list and
 * turned wait for. Details and compare intents come from clicks and are read back with nextIntent.
 * Marking two products for comparison waits on productStored, so each details fetch has stored its
 * row before the compare button is checked. turned recreates a screen offline to show that its
 * list comes back from the kept loader rather than a new fetch.
 */
package it.selnenex.youfind;

import static it.selnenex.youfind.TestSupport.app;
import static it.selnenex.youfind.TestSupport.await;
import static it.selnenex.youfind.TestSupport.nextIntent;
import static it.selnenex.youfind.TestSupport.row;
import static it.selnenex.youfind.TestSupport.select;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

	@Before
	public void setUp() throws Exception {
		// Every test here needs a signed-in user and the stored families and filters, so this runs
		// first.
		TestSupport.catalogue();
	}

	/** Starts a product list and waits until it shows the service's answer. */
	static Activity list(Class<? extends Activity> cls, Intent intent) throws InterruptedException {
		Activity screen = Robolectric.buildActivity(cls, intent).setup().get();
		// The progress bar stays visible until the service answers, so leaving it means the list
		// holds the answer.
		await(() -> screen.findViewById(R.id.pb_progress_bar).getVisibility() != View.VISIBLE);
		return screen;
	}

	/** The list of a product list screen that is turned, offline, once it shows the service's
	 *  answer: it shows what its kept loader hands it again. */
	static View turned(Class<? extends Activity> cls, Intent intent, int list) throws InterruptedException {
		org.robolectric.android.controller.ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
		await(() -> controller.get().findViewById(R.id.pb_progress_bar).getVisibility() != View.VISIBLE);
		// Going offline before recreate means the recreated screen can show rows only from the
		// loader kept across the change.
		TestSupport.offline();
		return controller.recreate().get().findViewById(list);
	}

	@Test
	public void familyProductsMatchTheFiltersAndCompare() throws Exception {
		TestSupport.memberWithoutHyphen();
		// Selects value "111" of filter 11 in family 1; select sends it with the value rid
		// URL-safe Base64 encoded in the provider URI.
		select(1, 11, "111");
		Intent intent = new Intent("it.selnenex.youfind.PRODUCTS_FAMILY_FILTERS_SEARCH").putExtra("family_rid", 1);
		Activity screen = list(A_products_family_filters_search.class, intent);
		ListView products = (ListView) screen.findViewById(R.id.lv_products);
		assertEquals(2, products.getCount());
		// row gathers the texts of every TextView depth-first, so the list holds brand, model,
		// price range, a percentage and an empty last text in layout order.
		assertEquals(List.of("Lavex", "Eco 7", "399,00 € - 1049,00 €", "64%", ""), row(products, 0));
		// This view is built on its own only to read its two icons below: best price shown, best
		// buy gone.
		View second = products.getAdapter().getView(1, null, products);
		assertEquals(List.of("Spinna", "Compact 6", "279,00 € - 279,00 €", "47%", ""), row(products, 1));
		assertEquals(View.VISIBLE, second.findViewById(R.id.iv_best_price).getVisibility());
		assertEquals(View.GONE, second.findViewById(R.id.iv_best_buy).getVisibility());

		// Position 1 is the second row, so the details intent below must carry its product rid,
		// 103.
		products.performItemClick(null, 1, 0);
		Intent details = nextIntent();
		assertEquals("it.selnenex.youfind.DETAILS", details.getAction());
		assertEquals(103, details.getIntExtra("product_rid", 0));
		assertEquals(app().getPackageName(), details.getPackage());

		View compare = screen.findViewById(R.id.btn_compare);
		// Marking a product starts its details fetch; productStored waits until its prices are in
		// the provider and then tells the observers.
		products.getAdapter().getView(0, null, products).findViewById(R.id.icon_and_marker).performClick();
		TestSupport.productStored(1, 102);
		// With one product marked the compare button stays disabled.
		assertFalse(compare.isEnabled());
		products.getAdapter().getView(1, null, products).findViewById(R.id.icon_and_marker).performClick();
		TestSupport.productStored(1, 103);
		// It takes a second marked product to enable compare, and the enabling arrives through the
		// observers, hence the wait.
		await(compare::isEnabled);
		compare.performClick();
		Intent compared = nextIntent();
		assertEquals("it.selnenex.youfind.COMPARE", compared.getAction());
		// Here the rids come out in the order the products were marked, 102 then 103.
		assertArrayEquals(new int[] { 102, 103 }, compared.getIntArrayExtra("active_products"));

		// a recommendation value narrows the list on the device
		select(1, 0, "recommendations~best-buy");
		ListView narrowed = (ListView) list(A_products_family_filters_search.class, intent).findViewById(R.id.lv_products);
		// The narrowing is done on the device after the answer arrives, so the count is awaited,
		// not read at once.
		await(() -> narrowed.getCount() == 1);
		assertEquals("Eco 7", row(narrowed, 0).get(1));
		// The recreated screen still shows one row, so the selected value also narrows what the
		// kept loader hands back.
		assertEquals(1, ((ListView) turned(A_products_family_filters_search.class, intent, R.id.lv_products)).getCount());
	}

	@Test
	public void aFailedDetailsFetchStopsTheWheel() throws Exception {
		Activity screen = list(A_products_family_filters_search.class, new Intent().putExtra("family_rid", 1));
		ListView products = (ListView) screen.findViewById(R.id.lv_products);
		// The list has loaded already; going offline now makes the details fetch that the click
		// starts fail.
		TestSupport.offline();
		products.getAdapter().getView(0, null, products).findViewById(R.id.icon_and_marker).performClick();
		await(() -> screen.findViewById(R.id.loading_wheel).getVisibility() == View.GONE);
		assertEquals(View.GONE, screen.findViewById(R.id.loading_wheel).getVisibility());
	}

	@Test
	public void wideSearchGroupsByFamilyAndFamilySearchKeepsToItsFamily() throws Exception {
		TestSupport.memberWithoutHyphen();
		Activity wide = list(A_products_wide_search.class, new Intent("it.selnenex.youfind.PRODUCTS_WIDE_SEARCH").putExtra("search_text", "o"));
		ExpandableListView groups = (ExpandableListView) wide.findViewById(R.id.elv_products);
		// the list fills as the answer is stored, product by product
		await(() -> groups.getExpandableListAdapter().getGroupCount() == 2 && groups.getExpandableListAdapter().getChildrenCount(1) == 4);
		// A group header shows the family name with its product count, here 3.
		assertEquals(List.of("Washing machines (3)"), TestSupport.texts(groups.getExpandableListAdapter().getGroupView(0, false, null, groups)));
		assertEquals(List.of("Smartphones (4)"), TestSupport.texts(groups.getExpandableListAdapter().getGroupView(1, false, null, groups)));
		groups.expandGroup(1);
		// With group 0 collapsed and group 1 expanded, flat position 0 is group 0, 1 is group 1
		// and 2 is group 1's first child.
		groups.performItemClick(groups.getExpandableListAdapter().getChildView(1, 0, false, null, groups), 2, 0);
		Intent details = nextIntent();
		assertEquals(2, details.getIntExtra("family_rid", 0));
		assertEquals(app().getPackageName(), details.getPackage());

		// the search key on a family's Filters screen searches that family alone
		Activity filters = Robolectric.buildActivity(A_filters.class, new Intent("it.selnenex.youfind.FILTERS").putExtra("family_rid", 2).putExtra("family_name", "Smartphones")).setup().get();
		TextView search = (TextView) filters.findViewById(R.id.ac_search);
		search.setText("o");
		// The search key is sent as an editor action with IME_ACTION_SEARCH, as a keyboard would
		// send it.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Intent in_family = nextIntent();
		assertEquals(A_products_family_wide_search.class.getName(), app().getPackageManager().resolveActivity(in_family, 0).activityInfo.name);
		assertEquals(2, in_family.getIntExtra("family_rid", 0));
		ListView products = (ListView) list(A_products_family_wide_search.class, in_family).findViewById(R.id.lv_products);
		assertEquals(4, products.getCount());
		// Every one of the four rows names a brand of family 2, so no product from another family
		// comes in.
		for (int i = 0; i < 4; i++)
			assertTrue(List.of("Fonix", "Orbi").contains(row(products, i).get(0)));

		// Nothing matches "zzz", so the screen shows its no-products text instead of groups.
		Activity none = list(A_products_wide_search.class, new Intent().putExtra("search_text", "zzz"));
		assertEquals(View.VISIBLE, none.findViewById(R.id.tv_no_products_found).getVisibility());
		assertEquals(app().getString(R.string.a_products__oops_no_products_found), ((TextView) none.findViewById(R.id.tv_no_products_found)).getText().toString());

		assertEquals(4, ((ListView) turned(A_products_family_wide_search.class, in_family, R.id.lv_products)).getCount());
		assertEquals(2, ((ExpandableListView) turned(A_products_wide_search.class, new Intent().putExtra("search_text", "o"), R.id.elv_products)).getExpandableListAdapter().getGroupCount());
	}
}
