/*
 * Robolectric tests of the sign-up and password-reset screens, driven through their forms as a
 * user would. submit fills the fields, clicks the button and waits for the next dialog message,
 * and each assertion compares that message with a string resource; signup and registerScreen build
 * on it. The register test runs its requests in a fixed order on one screen because later steps
 * depend on earlier ones: the successful sign-up stores the user and opens the demo, and only
 * after that does a second sign-up meet the used trial.
 */
package it.selnenex.youfind;

import static it.selnenex.youfind.TestSupport.app;
import static it.selnenex.youfind.TestSupport.await;
import static it.selnenex.youfind.TestSupport.dialogMessage;
import static it.selnenex.youfind.TestSupport.nextScreen;
import static it.selnenex.youfind.TestSupport.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import it.selnenex.youfind.utils.LoginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.service();
	}

	/**
	 * Sets each field id to the value at the same index, so values needs at least fields.length
	 * entries. The wait needs a message that differs from the previous dialog's, so two calls in a
	 * row that expect the same message would never see their wait condition hold.
	 */
	static String submit(Activity screen, int button, int[] fields, String... values) throws InterruptedException {
		for (int i = 0; i < fields.length; i++)
			((EditText) screen.findViewById(fields[i])).setText(values[i]);
		// With no dialog shown yet, before is empty and any first message counts as new.
		String before = org.robolectric.shadows.ShadowDialog.getLatestDialog() == null ? "" : dialogMessage();
		screen.findViewById(button).performClick();
		// a request answers after the progress dialog
		await(() -> !dialogMessage().equals(before) && !dialogMessage().equals(app().getString(R.string.common__connecting)));
		return dialogMessage();
	}

	static final int[] SIGNUP = { R.id.a_signup__email, R.id.a_signup__password_1, R.id.a_signup__password_2 };

	static String signup(Activity screen, String email, String password_1, String password_2) throws InterruptedException {
		return submit(screen, R.id.a_signup__signup, SIGNUP, email, password_1, password_2);
	}

	static Activity registerScreen() {
		Activity screen = Robolectric.buildActivity(A_register.class).setup().get();
		// The sign-up button stays disabled until the terms box is ticked.
		assertFalse(screen.findViewById(R.id.a_signup__signup).isEnabled());
		screen.findViewById(R.id.a_signup__terms_conditions_accepted).performClick();
		assertTrue(screen.findViewById(R.id.a_signup__signup).isEnabled());
		return screen;
	}

	@Test
	public void registerChecksTheFormRegistersOnceAndOpensTheDemo() throws Exception {
		Activity screen = registerScreen();
		// the consent unticked and ticked again
		screen.findViewById(R.id.a_signup__use_my_info_accepted).performClick();
		screen.findViewById(R.id.a_signup__use_my_info_accepted).performClick();
		assertEquals("PrivacyContentNever", org.robolectric.util.ReflectionHelpers.getField(screen, "privacy"));
		// The checks come in this order: a bad address, a 3-character password that is too short,
		// an 11-character one that is too long, then a mismatch; the 7-character secret1 passes.
		assertEquals(app().getString(R.string.a_signup__you_did_not_enter_a_valid_email), signup(screen, "new.user@", "secret1", "secret1"));
		assertEquals(app().getString(R.string.a_signup__password_is_too_short), signup(screen, "new.user@example.org", "abc", "abc"));
		assertEquals(app().getString(R.string.a_signup__password_is_too_long), signup(screen, "new.user@example.org", "abcdefghijk", "abcdefghijk"));
		assertEquals(app().getString(R.string.a_signup__password_mismatch), signup(screen, "new.user@example.org", "secret1", "secret2"));

		assertEquals(app().getString(R.string.a_signup__welcome), signup(screen, "new.user@example.org", "secret1", "secret1"));
		// After success the stored user holds the address as its identity reference and an empty
		// password.
		assertEquals("new.user@example.org", LoginManager.get_user(app()).getString("identity_reference"));
		assertEquals("", LoginManager.get_user(app()).getString("password"));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(A_demo.class.getName(), nextScreen());

		// The same screen, tried again with another address, now reports the trial as used.
		assertEquals(app().getString(R.string.a_signup__trial_already_consumed), signup(screen, "other.user@example.org", "secret1", "secret1"));
	}

	@Test
	public void registerMapsTheServiceMessage() throws Exception {
		// An error message from the service is shown as the local already-registered text.
		assertEquals(app().getString(R.string.a_register__email_already_registered), signup(registerScreen(), "anna.rossi@example.org", "anna1234", "anna1234"));
	}

	static final int[] RESET = { R.id.et_email_address };

	@Test
	public void resetPasswordChecksTheAddressAndMapsTheAnswer() throws Exception {
		Activity screen = Robolectric.buildActivity(A_reset_password.class).setup().get();
		// The reset messages come in this order: an empty field, an address without @, an unknown
		// address, an unconfirmed registration, then success, after which OK opens the login
		// screen.
		assertEquals(app().getString(R.string.a_login__email_address_field_empty), submit(screen, R.id.bt_reset_password, RESET, ""));
		assertEquals(app().getString(R.string.a_login__you_did_not_enter_a_valid_email), submit(screen, R.id.bt_reset_password, RESET, "anna.rossi"));
		assertEquals(app().getString(R.string.a_reset_password__unknown_email_address), submit(screen, R.id.bt_reset_password, RESET, "nobody@example.org"));
		assertEquals(app().getString(R.string.a_reset_password__registration_not_confirmed), submit(screen, R.id.bt_reset_password, RESET, "luca.bianchi@example.org"));
		assertEquals(app().getString(R.string.a_reset_password__success_text), submit(screen, R.id.bt_reset_password, RESET, "anna.rossi@example.org"));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(A_login.class.getName(), nextScreen());
	}
}
