/*
 * Robolectric tests of the catalogue screens: the families list, the menubar, the filters of a
 * family and the values of one filter. Each test builds its activity over the data set up by
 * TestSupport.catalogue(), acts through clicks, typing and editor actions, and checks the intent
 * the screen starts, read back with nextIntent(). pickSuggestion is shared by two tests to choose
 * a search suggestion from the drop-down. The last test shows state crossing screens: a value
 * picked on the values screen appears on a filters screen built afterwards.
 */
package it.selnenex.youfind;

import static it.selnenex.youfind.TestSupport.app;
import static it.selnenex.youfind.TestSupport.await;
import static it.selnenex.youfind.TestSupport.nextIntent;
import static it.selnenex.youfind.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.catalogue();
	}

	/** Types into the search field and picks the first suggestion. */
	static void pickSuggestion(Activity screen, String text, int count) throws InterruptedException {
		AutoCompleteTextView search = (AutoCompleteTextView) screen.findViewById(R.id.ac_search);
		search.requestFocus();
		search.setText(text);
		// Suggestions arrive asynchronously, so the wait ends only when the adapter holds exactly
		// count entries.
		await(() -> search.getAdapter().getCount() == count);
		assertEquals(count, search.getAdapter().getCount());
		search.showDropDown();
		// the user taps the first suggestion of the drop-down list, once it is laid out
		android.widget.ListPopupWindow popup = org.robolectric.util.ReflectionHelpers.getField(search, "mPopup");
		// Measuring and laying out the list at 480 by 800 gives it child views, which the item
		// click at position 0 needs.
		popup.getListView().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		popup.getListView().layout(0, 0, 480, 800);
		popup.performItemClick(0);
	}

	@Test
	public void familiesListSuggestSearchAndOpen() throws Exception {
		TestSupport.memberWithoutHyphen();
		Activity screen = Robolectric.buildActivity(A_families.class).setup().get();
		ListView families = (ListView) screen.findViewById(R.id.families);
		// The list fills asynchronously, and two families are expected.
		await(() -> families.getCount() == 2);
		assertEquals(java.util.List.of("Washing machines", "(4 products)"), row(families, 0));
		ImageView picture = (ImageView) families.getAdapter().getView(1, null, families).findViewById(R.id.icon);
		// The second family's icon is expected to be something other than the default family
		// drawable.
		assertTrue(shadowOf(picture.getDrawable()).getCreatedFromResId() != R.drawable.family);

		pickSuggestion(screen, "lavex eco", 1);
		TestSupport.productStored(1, 102);
		// Picking the suggestion opens details for product 102 of family 1, with the intent
		// limited to the app's own package.
		Intent details = nextIntent();
		assertEquals("it.selnenex.youfind.DETAILS", details.getAction());
		assertEquals(102, details.getIntExtra("product_rid", 0));
		assertEquals(1, details.getIntExtra("family_rid", 0));
		assertEquals(app().getPackageName(), details.getPackage());

		TextView search = (TextView) screen.findViewById(R.id.ac_search);
		search.setText("orbi");
		// done from the keyboard comes without a key event and starts nothing
		search.onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The search action starts the wide search and carries the typed text.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Intent wide = nextIntent();
		assertEquals("it.selnenex.youfind.PRODUCTS_WIDE_SEARCH", wide.getAction());
		assertEquals("orbi", wide.getStringExtra("search_text"));

		// Position 1 is the second family, so the filters screen gets family 2 and its name.
		families.performItemClick(null, 1, 0);
		Intent filters = nextIntent();
		assertEquals(A_filters.class.getName(), app().getPackageManager().resolveActivity(filters, 0).activityInfo.name);
		assertEquals(2, filters.getIntExtra("family_rid", 0));
		assertEquals("Smartphones", filters.getStringExtra("family_name"));
	}

	@Test
	public void menubarMarksItsSectionAndOpensTheOthers() throws Exception {
		Activity screen = Robolectric.buildActivity(A_families.class).setup().get();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_products_selected).getVisibility());
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.tv_favs_selected).getVisibility());
		int[] entries = { R.id.rl_menu_products, R.id.rl_menu_favs, R.id.rl_menu_settings };
		String[] actions = { "FAMILIES", "FAVS", "SETTINGS" };
		// Each menubar entry must start the action at the same index; on the families screen only
		// the products entry is marked, and on the settings screen only its own entry is marked.
		for (int i = 0; i < entries.length; i++) {
			screen.findViewById(entries[i]).performClick();
			assertEquals("it.selnenex.youfind." + actions[i], nextIntent().getAction());
		}
		Activity settings = Robolectric.buildActivity(A_settings.class).setup().get();
		assertEquals(View.VISIBLE, settings.findViewById(R.id.tv_settings_selected).getVisibility());
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.tv_products_selected).getVisibility());
	}

	static Activity filters() {
		Intent intent = new Intent("it.selnenex.youfind.FILTERS").putExtra("family_rid", 1).putExtra("family_name", "Washing machines");
		return Robolectric.buildActivity(A_filters.class, intent).setup().get();
	}

	@Test
	public void filtersShowResetSuggestAndSearch() throws Exception {
		// With value 112 selected for filter 11 of family 1, the Capacity row shows its chosen
		// value and the reset button is visible.
		TestSupport.select(1, 11, "112");
		Activity screen = filters();
		assertEquals("Washing machines", ((TextView) screen.findViewById(R.id.title)).getText().toString());
		ListView list = (ListView) screen.findViewById(R.id.lv_filters);
		await(() -> list.getCount() == 3);
		assertEquals(java.util.List.of("Recommendations", ""), row(list, 0));
		assertEquals(java.util.List.of("Capacity", "8 kg or more"), row(list, 1));
		assertEquals(java.util.List.of("Energy class", ""), row(list, 2));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.bt_reset).getVisibility());

		list.performItemClick(null, 1, 0);
		Intent values = nextIntent();
		assertEquals(A_filter_values.class.getName(), app().getPackageManager().resolveActivity(values, 0).activityInfo.name);
		// The filter id travels as a long extra, hence getLongExtra.
		assertEquals(11, values.getLongExtra("filter_rid", 0));

		screen.findViewById(R.id.bt_reset).performClick();
		// Reset clears the chosen value asynchronously; the wait ends once the second text of row
		// 1 is empty, and the reset button then hides.
		await(() -> row(list, 1).get(1).isEmpty());
		assertEquals(java.util.List.of("Capacity", ""), row(list, 1));
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.bt_reset).getVisibility());

		((TextView) screen.findViewById(R.id.ac_search)).onEditorAction(EditorInfo.IME_ACTION_DONE);
		// The done action is ignored here too; the search button starts the search limited to the
		// filters of family 1.
		screen.findViewById(R.id.bt_search).performClick();
		Intent search = nextIntent();
		assertEquals("it.selnenex.youfind.PRODUCTS_FAMILY_FILTERS_SEARCH", search.getAction());
		assertEquals(1, search.getIntExtra("family_rid", 0));

		// a washing machine and a smartphone are called "Max"
		pickSuggestion(screen, "max", 1);
		TestSupport.productStored(1, 104);
		assertEquals(104, nextIntent().getIntExtra("product_rid", 0));
	}

	@Test
	public void filterValuePickSelectsItAlone() throws Exception {
		// filter_rid is put as the long 12L, the same type the filters screen sends.
		Intent intent = new Intent("it.selnenex.youfind.FILTER_VALUES").putExtra("family_rid", 1).putExtra("filter_rid", 12L);
		Activity screen = Robolectric.buildActivity(A_filter_values.class, intent).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.filter_values);
		await(() -> list.getCount() == 3);
		View indifferent = list.getAdapter().getView(0, null, list);
		// Row 0 is ticked before any pick.
		assertEquals(View.VISIBLE, indifferent.findViewById(R.id.tickmark).getVisibility());
		assertEquals(View.INVISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.tickmark).getVisibility());

		// Picking row 1 closes the screen at once, and a filters screen built afterwards shows the
		// picked value A on its Energy class row.
		list.performItemClick(null, 1, 0);
		assertTrue(screen.isFinishing());
		ListView filters = (ListView) filters().findViewById(R.id.lv_filters);
		await(() -> filters.getCount() == 3);
		assertEquals(java.util.List.of("Energy class", "A"), row(filters, 2));
	}
}
