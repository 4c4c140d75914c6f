/*
 * Robolectric tests of the product details screen, a TabActivity whose tabs are the analysis,
 * characteristics and prices activities. The four shadows let the real tab code run and build each
 * tab's activity with Robolectric, keyed by tab id, so tab() can switch tabs and fetch the list
 * from the tab's activity. The first test loads a product before opening the screen and checks the
 * header, the tabs, a shop link and the favourites button. The second test opens each tab activity
 * on its own, stores its product only after it is built, and waits for the list to fill.
 */
package it.selnenex.youfind;

import static it.selnenex.youfind.TestSupport.app;
import static it.selnenex.youfind.TestSupport.await;
import static it.selnenex.youfind.TestSupport.nextIntent;
import static it.selnenex.youfind.TestSupport.row;
import static it.selnenex.youfind.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.selnenex.youfind.rest.GET_product_eager_loaded;
import it.selnenex.youfind.utils.LoginManager;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { DetailsTest.RealTabActivity.class, DetailsTest.RealTabHost.class, DetailsTest.RealTabSpec.class, DetailsTest.TabActivities.class })
public class DetailsTest {

	/** Robolectric's own TabActivity and TabHost shadows keep tabs in a list of their own and
	 *  start no tab activity: these shadows leave Android's real code to run instead. */
	@Implements(android.app.TabActivity.class)
	public static class RealTabActivity extends org.robolectric.shadows.ShadowActivityGroup {
	}

	@Implements(android.widget.TabHost.class)
	public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
	}

	@Implements(android.widget.TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	/** Robolectric's activity thread can't start an embedded activity: the tab activities are
	 *  started as Robolectric starts any activity, and their windows handed to the tabs. */
	@Implements(android.app.LocalActivityManager.class)
	public static class TabActivities {
		/**
		 * Activities built so far, keyed by tab id and shared by startActivity and getActivity.
		 */
		private final java.util.Map<String, Activity> tabs = new java.util.HashMap<String, Activity>();

		@org.robolectric.annotation.Implementation
		protected android.view.Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			// Each id is built once from the intent's component class and run through create,
			// start, postCreate and resume; later calls reuse that activity and return its window.
			if (!tabs.containsKey(id))
				tabs.put(id, Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
						.create().start().postCreate(null).resume().get());
			return tabs.get(id).getWindow();
		}

		@org.robolectric.annotation.Implementation
		protected Activity getActivity(String id) {
			// Returns null for a tab id that was never started.
			return tabs.get(id);
		}
	}

	// Returns the resource id that the ImageView's drawable was created from.
	static int drawable(View row, int id) {
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The list of a tab, once it shows the product's rows. */
	static ListView tab(A_details screen, int index, String tag, int rows) throws InterruptedException {
		// Idling after the switch lets the tab host start the tab activity before its list is
		// fetched by tag.
		screen.getTabHost().setCurrentTab(index);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) screen.getLocalActivityManager().getActivity(tag).findViewById(R.id.lv_entries);
		await(() -> list.getCount() == rows);
		return list;
	}

	@Test
	public void detailsShowTheProductItsTabsAndFavourites() throws Exception {
		TestSupport.catalogue();
		String token = LoginManager.get_user(app()).getString("oauth_token");
		// The product request for family 2, product 202 runs before the screen is built.
		TestSupport.call(h -> new GET_product_eager_loaded(app(), h, token, 2, 202));
		Intent intent = new Intent("it.selnenex.youfind.DETAILS").putExtra("family_rid", 2).putExtra("product_rid", 202);
		A_details screen = Robolectric.buildActivity(A_details.class, intent).setup().get();
		assertEquals("Fonix", text(screen, R.id.tv_brand));
		assertEquals("Note 12", text(screen, R.id.tv_model));
		// The price uses a comma as the decimal separator and the euro sign.
		assertEquals("> min. 459,00 €", text(screen, R.id.tv_min_price));
		assertEquals("69%", text(screen, R.id.quality_percentage));
		assertEquals(app().getString(R.string.score__good_quality), text(screen, R.id.label));
		assertEquals(0xFF00AA00, ((TextView) screen.findViewById(R.id.label)).getCurrentTextColor());
		// the downloaded picture, not the default one
		assertEquals(-1, drawable(screen.getWindow().getDecorView(), R.id.iv_picture_static));

		ListView analysis = tab(screen, 0, "ANALYSIS", 6);
		assertEquals(List.of("Camera"), row(analysis, 0));
		assertEquals(R.drawable.star_5, drawable(analysis.getAdapter().getView(1, null, analysis), R.id.iv_stars));
		assertEquals(List.of("Charging time", "1 h 20 min"), row(analysis, 5));

		ListView characteristics = tab(screen, 1, "CHARACTERISTICS", 5);
		assertEquals(List.of("Screen size", "6.5 in"), row(characteristics, 1));
		assertEquals(List.of("NFC", app().getString(R.string.common__yes)), row(characteristics, 4));

		ListView prices = tab(screen, 2, "PRICES", 1);
		View shop = prices.getAdapter().getView(0, null, prices);
		assertEquals("459,00", ((TextView) shop.findViewById(R.id.tv_price)).getText().toString());
		assertEquals(R.drawable.star_4, drawable(shop, R.id.iv_stars));
		shop.performClick();
		assertEquals("http://localhost:18089/shop/beta/202", nextIntent().getDataString());

		Button favs = (Button) screen.findViewById(R.id.btn_favs);
		favs.performClick();
		// Three seconds of idle time pass before the first favourite is checked, while the second
		// click removes it without any wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1, TestSupport.count("/favorites"));
		assertEquals(app().getString(R.string.common__in_favs), favs.getText().toString());
		favs.performClick();
		assertEquals(0, TestSupport.count("/favorites"));
		assertEquals(app().getString(R.string.common__add_to_favs), favs.getText().toString());
	}

	@Test
	public void tabsOfAProductNotStoredYetFillOnceItIsFetched() throws Exception {
		TestSupport.catalogue();
		String token = LoginManager.get_user(app()).getString("oauth_token");
		int[] products = { 203, 201, 204 };
		List<Class<? extends Activity>> tabs = List.of(A_analysis.class, A_characteristics.class, A_prices.class);
		ListView list = null;
		for (int i = 0; i < 3; i++) {
			// Each tab activity gets the product and the token in its own intent.
			Intent intent = new Intent().putExtra("family_rid", 2).putExtra("product_rid", products[i]).putExtra("token", token);
			ListView entries = (ListView) Robolectric.buildActivity(tabs.get(i), intent).setup().get().findViewById(R.id.lv_entries);
			// The product is stored only after the screen is built, so the list must fill later;
			// the loop keeps the last list, which belongs to the prices tab.
			TestSupport.productStored(2, products[i]);
			await(() -> entries.getCount() > 0);
			list = entries;
		}
		// a shop with no picture shows its name
		assertEquals(List.of("OK", "155,00"), row(list, 1).subList(0, 2));
	}
}
