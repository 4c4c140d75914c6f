/*
 * Each test runs against the web service that stubs.WebService starts at the ws_url address. The
 * splash test checks that starting A_main syncs families, filters, filter values, score borders
 * and family images into the provider and image store. The other tests call the REST request
 * classes straight through TestSupport.call and read the reply Bundle's status, message and data.
 * They also check what each request leaves in the provider.
 */
package it.selnenex.youfind;

import static it.selnenex.youfind.TestSupport.app;
import static it.selnenex.youfind.TestSupport.await;
import static it.selnenex.youfind.TestSupport.call;
import static it.selnenex.youfind.TestSupport.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import it.selnenex.youfind.rest.GET_family;
import it.selnenex.youfind.rest.GET_family_search_t;
import it.selnenex.youfind.rest.GET_product_eager_loaded;
import it.selnenex.youfind.rest.GET_product_search_f;
import it.selnenex.youfind.rest.POST_account_authenticate;
import it.selnenex.youfind.utils.ImageManager;
import it.selnenex.youfind.utils.LoginManager;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.service();
	}

	@Test
	public void splashSyncsTheCatalogue() throws Exception {
		Robolectric.buildActivity(A_main.class).setup();
		// The sync runs in the background, so the test waits for family 2's score borders and
		// image before checking the rest.
		await(() -> count("/families/2/score_boarders") == 3 && ImageManager.fileExists(app(), app().getString(R.string.ws_url) + "/images/family_2.png"));
		assertEquals(2, count("/families"));
		assertEquals(3, count("/families/1/score_boarders"));
		assertEquals(3, count("/families/1/filters/11/filter_values"));
		assertEquals(5, count("/families/2/filters/0/filter_values"));
		// one selected value a filter: the indifferent ones
		assertEquals(3, count("/families/1/filters"));
		assertTrue(ImageManager.fileExists(app(), app().getString(R.string.ws_url) + "/images/family_1.png"));
	}

	@Test
	public void directCallsAnswerWithTheServiceData() throws Exception {
		// A wrong password gives a FAILED reply with the reason in message, and no user is
		// asserted here.
		Bundle wrong = call(h -> new POST_account_authenticate(app(), h, "anna.rossi@example.org", "nope"));
		assertEquals("FAILED", wrong.getString("status"));
		assertEquals("InvalidCredentials", wrong.getString("message"));

		Bundle auth = call(h -> new POST_account_authenticate(app(), h, "anna.rossi@example.org", "anna1234"));
		assertEquals("SUCCESS", auth.getString("status"));
		// A successful authentication stores the user, with an empty password, and holds the token
		// the calls below send.
		Bundle user = LoginManager.get_user(app());
		assertEquals("Anna", user.getString("first_name"));
		assertEquals("1234567-89", user.getString("membership_id"));
		assertEquals("S-1001", user.getString("subscription_number"));
		assertEquals("", user.getString("password"));
		String token = user.getString("oauth_token");

		Bundle families = call(h -> new GET_family(app(), h, token));
		assertEquals("SUCCESS", families.getString("status"));
		assertEquals(2, new JSONArray(families.getString("families")).length());
		// GET_family also stores the two families in the provider, besides returning them as a
		// JSON array.
		assertEquals(2, count("/families"));

		Bundle found = call(h -> new GET_family_search_t(app(), h, token, "smart"));
		JSONArray arr = new JSONArray(found.getString("families"));
		// The search "smart" matches one family, which comes with its productsCount.
		assertEquals(1, arr.length());
		assertEquals("Smartphones", arr.getJSONObject(0).getString("name"));
		assertEquals(4, arr.getJSONObject(0).getInt("productsCount"));
	}

	@Test
	public void errorRepliesCarryDetails() throws Exception {
		// the screens read "details" on every FAILED reply
		Bundle missing = call(h -> new GET_product_eager_loaded(app(), h, "", 1, 999));
		assertEquals("FAILED", missing.getString("status"));
		assertEquals("ProductNotFound", missing.getString("message"));
		// A missing product still gives a details key, here an empty string.
		assertEquals("", missing.getString("details"));
		// Downloading an image the service lacks returns false.
		assertFalse(ImageManager.download(app(), app().getString(R.string.ws_url) + "/images/none.png"));
	}

	@Test
	public void aFilterValueIsSentEncoded() throws Exception {
		// The value holds a space, so it must be encoded to reach the service; the SUCCESS with no
		// products shows the request was accepted.
		Bundle found = call(h -> new GET_product_search_f(app(), h, "", 1, new JSONArray().put("11 1")));
		assertEquals("SUCCESS", found.getString("status"));
		assertEquals(0, new JSONArray(found.getString("products")).length());
	}
}
