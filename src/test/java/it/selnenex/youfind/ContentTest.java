/*
 * Robolectric tests that the privacy and user-terms screens show HTML from the service, that the
 * same HTML ends up in the app's content provider, and that both screens warn when offline.
 * assertShowsServiceHtml waits for the web view to load data containing the heading, then queries
 * the provider row and checks the given column.
 */
package it.selnenex.youfind;

import static it.selnenex.youfind.TestSupport.app;
import static it.selnenex.youfind.TestSupport.await;
import static it.selnenex.youfind.TestSupport.dialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ContentTest {

	static void assertShowsServiceHtml(Class<? extends Activity> cls, int webview, String uri, int column, String heading) throws Exception {
		TestSupport.service();
		Activity screen = Robolectric.buildActivity(cls).setup().get();
		ShadowWebView shown = shadowOf((WebView) screen.findViewById(webview));
		// Loading is asynchronous, so the wait ends only when the loaded data contains the
		// heading.
		await(() -> shown.getLastLoadDataWithBaseURL() != null && shown.getLastLoadDataWithBaseURL().data.contains(heading));
		assertTrue(shown.getLastLoadDataWithBaseURL().data.contains(heading));
		// The heading is looked for in column 1 for privacy and in column 0 for user terms.
		Cursor c = app().getContentResolver().query(Uri.parse("content://it.selnenex.youfind/" + uri), null, null, null, null);
		c.moveToFirst();
		assertTrue(c.getString(column).contains(heading));
		c.close();
	}

	@Test
	public void privacyShowsThePolicy() throws Exception {
		assertShowsServiceHtml(A_privacy.class, R.id.wv_privacy, "privacy", 1, "<h1>Privacy policy</h1>");
	}

	@Test
	public void userTermsShowTheTerms() throws Exception {
		assertShowsServiceHtml(A_user_terms.class, R.id.wv_user_terms, "user_terms", 0, "<h1>User terms</h1>");
	}

	@Test
	public void privacyAndUserTermsWarnWhenOffline() throws Exception {
		TestSupport.offline();
		for (Class<? extends Activity> cls : java.util.List.of(A_privacy.class, A_user_terms.class)) {
			Robolectric.buildActivity(cls).setup();
			await(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
			assertEquals(app().getString(R.string.common__no_network_connection), dialogMessage());
			// Clearing the latest dialog makes the next screen's wait need a fresh dialog.
			org.robolectric.shadows.ShadowDialog.reset();
		}
	}
}
