/*
 * Checks the settings screen with a signed-in user: the user fields shown, four link buttons and
 * the logout dialog. Also checks that without a user it opens the splash, and that the more
 * information screen shows version and configuration. Logout is tried twice, first cancelled and
 * then confirmed. After the confirmed one, the test checks the cleared user, the logout page in
 * the screen's WebView and the identify-me screen that opens.
 */
package it.selnenex.youfind;

import static it.selnenex.youfind.TestSupport.app;
import static it.selnenex.youfind.TestSupport.nextIntent;
import static it.selnenex.youfind.TestSupport.nextScreen;
import static it.selnenex.youfind.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;

import it.selnenex.youfind.utils.LoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void settingsShowTheUserLinksAndLogout() throws Exception {
		// signIn starts the service and authenticates, which stores the user that the screen
		// reads.
		TestSupport.signIn("anna.rossi@example.org", "anna1234");
		Activity screen = Robolectric.buildActivity(A_settings.class).setup().get();
		assertEquals("Anna", text(screen, R.id.tv_first_name));
		assertEquals("Rossi", text(screen, R.id.tv_last_name));
		assertEquals("anna.rossi@example.org", text(screen, R.id.tv_user_name));
		assertEquals("1234567-89", text(screen, R.id.tv_subscription_number));

		// buttons and actions are parallel: the i-th button must start an intent whose action ends
		// with actions[i].
		int[] buttons = { R.id.a_settings__user_terms, R.id.a_settings__privacy, R.id.a_settings__see_demo, R.id.a_settings__more_information };
		String[] actions = { "USER_TERMS", "PRIVACY", "DEMO", "MORE_INFORMATION" };
		for (int i = 0; i < buttons.length; i++) {
			screen.findViewById(buttons[i]).performClick();
			assertEquals("it.selnenex.youfind." + actions[i], nextIntent().getAction());
		}

		screen.findViewById(R.id.a_settings__logout).performClick();
		// The negative button cancels, so the user is still stored.
		TestSupport.press(DialogInterface.BUTTON_NEGATIVE);
		assertNotNull(LoginManager.get_user(app()));

		screen.findViewById(R.id.a_settings__logout).performClick();
		// The positive button clears the user, loads the logout URL in a_webview and opens
		// A_identify_me.
		TestSupport.press(DialogInterface.BUTTON_POSITIVE);
		assertNull(LoginManager.get_user(app()));
		assertEquals(app().getString(R.string.fa_logout_url), shadowOf((WebView) screen.findViewById(R.id.a_webview)).getLastLoadedUrl());
		assertEquals(A_identify_me.class.getName(), nextScreen());
	}

	@Test
	public void settingsWithoutUserOpenTheSplash() throws Exception {
		Robolectric.buildActivity(A_settings.class).setup();
		assertEquals(A_main.class.getName(), nextScreen());
	}

	@Test
	public void moreInformationShowsVersionAndConfiguration() {
		Activity screen = Robolectric.buildActivity(A_more_information.class).setup().get();
		// The exact version text, including the part in brackets, is what the screen must show.
		assertEquals("Version: 1.0 (1.0_L1_VC1)", text(screen, R.id.tv_app_version));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_app_config_details).getVisibility());
		assertEquals(app().getString(R.string.ws_url), text(screen, R.id.tv_ws_url));
		assertEquals(app().getString(R.string.fa_logout_url), text(screen, R.id.tv_fa_logout_url));
	}
}
