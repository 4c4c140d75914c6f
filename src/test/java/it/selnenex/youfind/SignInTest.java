/*
 * Checks the sign-in screens. A_identify_me opens A_authenticate with the login URL. The HTML
 * hidden form that the sign-in page returns is handed to a screen's HTMLOUT interface, and the
 * user it stores is then checked. A later renewal from Settings replaces that user. The sign-in
 * WebViews send pages outside the sign-in site to the browser. hiddenForm produces each form by
 * posting to the sign-in page, and handOver feeds it to the screen the way its injected script
 * would.
 */
package it.selnenex.youfind;

import static it.selnenex.youfind.TestSupport.app;
import static it.selnenex.youfind.TestSupport.hiddenForm;
import static it.selnenex.youfind.TestSupport.nextIntent;
import static it.selnenex.youfind.TestSupport.nextScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import it.selnenex.youfind.utils.JSInterface;
import it.selnenex.youfind.utils.LoginManager;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	@Test
	public void identifyMeOpensTheSignInPage() throws Exception {
		Activity screen = Robolectric.buildActivity(A_identify_me.class).setup().get();
		screen.findViewById(R.id.a_identify_me).performClick();
		Intent next = nextIntent();
		assertEquals("it.selnenex.youfind.AUTHENTICATE", next.getAction());
		assertEquals(app().getString(R.string.fa_login_url), next.getStringExtra("authenticate_url"));
		// The intent has an action only, so the package manager must resolve it to A_authenticate.
		assertEquals(A_authenticate.class.getName(), app().getPackageManager().resolveActivity(next, 0).activityInfo.name);
	}

	/** Hands the hidden form to the screen's HTMLOUT interface, as its injected script does. */
	static void handOver(Class<? extends Activity> screen, String html) throws Exception {
		Intent intent = new Intent().putExtra("authenticate_url", app().getString(R.string.fa_login_url));
		handOver(Robolectric.buildActivity(screen, intent).setup().get(), R.id.webview, html);
	}

	static void handOver(Activity activity, int webview, String html) throws Exception {
		// The shadow gives back the object registered as HTMLOUT; getMethod looks up processHTML
		// on its runtime class, so no compile-time type is needed.
		Object htmlout = shadowOf((WebView) activity.findViewById(webview)).getJavascriptInterface("HTMLOUT");
		Method process = htmlout.getClass().getMethod("processHTML", String.class);
		process.invoke(htmlout, html);
	}

	static void assertSignedIn(Class<? extends Activity> screen, String email, String password, String first_name, String membership_id) throws Exception {
		// Clearing first means the user read below can only come from this hand-over.
		LoginManager.clear_user(app().getContentResolver());
		handOver(screen, hiddenForm(email, password));
		Bundle user = LoginManager.get_user(app());
		assertEquals(email, user.getString("identity_reference"));
		assertEquals(first_name, user.getString("first_name"));
		assertEquals(membership_id, user.getString("membership_id"));
		assertEquals(A_families.class.getName(), nextScreen());
	}

	static void assertWebSignIn(Class<? extends Activity> screen) throws Exception {
		assertSignedIn(screen, "anna.rossi@example.org", "anna1234", "Anna", "1234567-89");
		// The second account has an accented first name, which must come through as "Zoé".
		assertSignedIn(screen, "zoe.o.brien@example.org", "zoe12345", "Zoé", "9876543-21");
		LoginManager.clear_user(app().getContentResolver());
		// A wrong password must leave no user stored.
		handOver(screen, hiddenForm("zoe.o.brien@example.org", "wrong"));
		assertNull(LoginManager.get_user(app()));
	}

	@Test
	public void webSignInStoresTheUser() throws Exception {
		assertWebSignIn(A_authenticate.class);
	}

	@Test
	public void loginScreenStoresTheUser() throws Exception {
		assertWebSignIn(A_login.class);
	}

	@Test
	public void aRenewalReplacesTheStoredUser() throws Exception {
		// A default cookie handler lets HttpURLConnection keep the sign-in session between the two
		// hiddenForm calls; finally removes it so no other test shares the cookies.
		java.net.CookieHandler.setDefault(new java.net.CookieManager());
		try {
			LoginManager.clear_user(app().getContentResolver());
			handOver(A_authenticate.class, hiddenForm("anna.rossi@example.org", "anna1234"));
			String first = LoginManager.get_user(app()).getString("oauth_token");
			// Waits a second before the renewal, so that the check below expects a token different
			// from the first.
			Thread.sleep(1000);
			// Settings reloads the sign-in page on resume and hands the live session's form on
			handOver(Robolectric.buildActivity(A_settings.class).setup().get(), R.id.a_webview, hiddenForm(null, null));
			// Exactly one user row remains, so the renewal replaced the stored user rather than
			// adding one.
			assertEquals(1, TestSupport.count("/user"));
			assertNotEquals(first, LoginManager.get_user(app()).getString("oauth_token"));
		} finally {
			java.net.CookieHandler.setDefault(null);
		}
	}

	@Test
	public void signInScreensKeepToTheSignInSite() throws Exception {
		Intent intent = new Intent().putExtra("authenticate_url", app().getString(R.string.fa_login_url));
		for (Class<? extends Activity> screen : java.util.List.of(A_authenticate.class, A_login.class)) {
			WebView webview = (WebView) Robolectric.buildActivity(screen, intent).setup().get().findViewById(R.id.webview);
			android.webkit.WebViewClient client = shadowOf(webview).getWebViewClient();
			// false keeps the logout URL inside the WebView.
			assertFalse(client.shouldOverrideUrlLoading(webview, app().getString(R.string.fa_logout_url)));
			// a page elsewhere opens in the browser, out of reach of the HTMLOUT bridge
			assertTrue(client.shouldOverrideUrlLoading(webview, "http://elsewhere.example/page"));
			// The browser intent carries the outside page as its data URI.
			assertEquals("http://elsewhere.example/page", nextIntent().getDataString());
		}
	}

	@Test
	public void aTokenPayloadHoldsBase64urlCharacters() throws Exception {
		// The regex keeps the text between the escaped &gt; and &lt;/ of the form. That text is
		// decoded with the URL-safe Base64 decoder into a token string.
		String token = new String(java.util.Base64.getUrlDecoder().decode(hiddenForm("zoe.o.brien@example.org", "zoe12345").replaceAll(".*&gt;(.*)&lt;/.*", "$1")), "UTF-8");
		// The token's second dot-separated part must hold '-' or '_', characters that appear only
		// in the URL-safe Base64 alphabet.
		assertTrue(token.split("\\.")[1].matches(".*[-_].*"));
	}
}
