/*
 * Checks where the splash screen A_main leads. With no stored user it opens A_identify_me. With a
 * user row inserted through the app's content provider it opens A_families. With no active network
 * it shows a dialog with the no-connection message. Each test builds the screen with Robolectric
 * and, where a screen follows, reads which one opens through TestSupport.nextScreen.
 */
package it.selnenex.youfind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static it.selnenex.youfind.TestSupport.nextScreen;

import android.content.ContentValues;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Test
	public void splashOpensIdentifyMeWithoutUser() throws Exception {
		Robolectric.buildActivity(A_main.class).setup();
		assertEquals(A_identify_me.class.getName(), nextScreen());
	}

	@Test
	public void splashOpensFamiliesWithStoredUser() throws Exception {
		ContentValues user = new ContentValues();
		user.put("identity_reference", "anna@example.org");
		user.put("oauth_token", "t");
		user.put("expiration_baseline", 0);
		user.put("expiration_ts", 0);
		// The row goes in before the splash starts, so the screen already finds a user when it
		// looks for one.
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://it.selnenex.youfind/user"), user);
		Robolectric.buildActivity(A_main.class).setup();
		assertEquals(A_families.class.getName(), nextScreen());
	}

	@Test
	public void splashWarnsWhenOffline() {
		// The network goes before setup, so the splash already finds no active network when it
		// starts.
		TestSupport.offline();
		Robolectric.buildActivity(A_main.class).setup();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(TestSupport.app().getString(R.string.common__no_network_connection), TestSupport.dialogMessage());
	}
}
