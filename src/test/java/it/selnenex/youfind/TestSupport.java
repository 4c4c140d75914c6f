package it.selnenex.youfind;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import it.selnenex.youfind.rest.POST_account_authenticate;

import org.robolectric.RuntimeEnvironment;

import stubs.WebService;

/** What the tests share: the web service replacement, handler replies and started screens. */
final class TestSupport {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static void service() throws Exception {
		// Started at the app's own ws_url, so the app's requests reach it unchanged.
		WebService.start(app().getString(R.string.ws_url));
	}

	/** Runs a request on this thread with a handler, as the screens do, and returns its reply. */
	static Bundle call(java.util.function.Function<Handler, Runnable> request) {
		// A one-element array, because the anonymous handler can only write through a final
		// reference.
		final Bundle[] reply = new Bundle[1];
		// On the main looper like the screens' handlers, so the reply arrives only when that
		// looper runs.
		request.apply(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				reply[0] = msg.getData();
			}
		}).run();
		// Runs the posted reply. Without this, reply[0] stays null, and it also stays null if the
		// request sends no message.
		shadowOf(Looper.getMainLooper()).idle();
		return reply[0];
	}

	/** Signs the account in through the service, which stores the user. */
	static void signIn(String email, String password) throws Exception {
		service();
		call(handler -> new POST_account_authenticate(app(), handler, email, password));
	}

	/** Signs in on the sign-in stand-in and returns the inner HTML of its hidden form, as the
	 *  script that the screens inject hands it over; empty when the page has no hidden form.
	 *  With no email the page is only loaded again, for the session that a cookie handler keeps. */
	static String hiddenForm(String email, String password) throws Exception {
		service();
		// A plain HTTP connection, not a webview, fetches the sign-in page.
		java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(app().getString(R.string.fa_login_url)).openConnection();
		if (email != null) {
			// Writing a body turns the request into a POST; with no email it stays a GET.
			connection.setDoOutput(true);
			connection.getOutputStream().write(("email=" + java.net.URLEncoder.encode(email, "UTF-8") + "&password=" + password).getBytes("UTF-8"));
		}
		String page = new String(connection.getInputStream().readAllBytes(), "UTF-8");
		// The pattern has no DOTALL flag, so form content that spans lines is not matched and
		// gives "". The lazy group stops at the first </form>.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("<form name=\"hiddenform\"[^>]*>(.*?)</form>").matcher(page);
		return m.find() ? m.group(1) : "";
	}

	/** Stores the signed-in user again with a membership id that holds no hyphen. */
	static void memberWithoutHyphen() {
		Bundle user = it.selnenex.youfind.utils.LoginManager.get_user(app());
		android.content.ContentValues values = new android.content.ContentValues();
		values.put("identity_reference", user.getString("identity_reference"));
		values.put("oauth_token", user.getString("oauth_token"));
		// Columns not put here, such as the names, are not carried over. expiration_ts is kept and
		// the baseline is set to 0.
		values.put("membership_id", "123456789");
		values.put("expiration_baseline", 0);
		values.put("expiration_ts", user.getInt("expiration_ts"));
		// Cleared first so the user table holds only this row.
		it.selnenex.youfind.utils.LoginManager.clear_user(app().getContentResolver());
		app().getContentResolver().insert(android.net.Uri.parse("content://it.selnenex.youfind/user"), values);
	}

	/** Signs Anna in and stores the catalogue's families, filters and score borders. */
	static void catalogue() throws Exception {
		signIn("anna.rossi@example.org", "anna1234");
		// Sent without a token.
		call(handler -> new it.selnenex.youfind.rest.GET_family_eager_loaded(app(), handler));
	}

	/** Waits until the provider holds the product, then tells the observers of its row: Android
	 *  passes a change of a family's product list on to them, Robolectric's resolver does not. */
	static void productStored(int family_rid, int product_rid) throws InterruptedException {
		android.net.Uri uri = android.net.Uri.parse("content://it.selnenex.youfind/families/" + family_rid + "/products/" + product_rid);
		await(() -> {
			android.database.Cursor c = app().getContentResolver().query(uri, null, null, null, null);
			// A row counts as stored only once its prices column is filled.
			boolean stored = c.moveToFirst() && c.getString(it.selnenex.youfind.provider.CompareProvider.PRODUCTS_COL_PRICES) != null;
			c.close();
			return stored;
		});
		// The notice goes to the product's own URI.
		app().getContentResolver().notifyChange(uri, null);
	}

	/** The text that a view of the screen shows. */
	static String text(android.app.Activity screen, int id) {
		return ((android.widget.TextView) screen.findViewById(id)).getText().toString();
	}

	/** Takes the device off the network. */
	static void offline() {
		// A null active network is what makes the device read as offline.
		shadowOf((android.net.ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** Selects a value of a family's filter, as the filter values screen does. */
	static void select(int family_rid, int filter_rid, String value_rid) {
		// The value rid goes into the path as URL-safe Base64, so characters such as "~" do not
		// alter the URI.
		String rid_base64 = android.util.Base64.encodeToString(value_rid.getBytes(), android.util.Base64.URL_SAFE);
		app().getContentResolver().update(android.net.Uri.parse("content://it.selnenex.youfind/families/" + family_rid + "/filters/" + filter_rid
				+ "/filter_values/" + rid_base64 + "/select"), null, null, null);
	}

	/** The number of rows behind a URI of the app's provider. */
	static int count(String uri) {
		// Appended to the provider's authority, so callers pass the path with a leading slash.
		android.database.Cursor c = app().getContentResolver().query(android.net.Uri.parse("content://it.selnenex.youfind" + uri), null, null, null, null);
		// Throws if the provider gives no cursor for the URI.
		int n = c.getCount();
		c.close();
		return n;
	}

	/** The texts that a row of the list shows, bound by its adapter. */
	static java.util.List<String> row(android.widget.AdapterView<?> list, int position) {
		// Passing no view to reuse makes the adapter bind a fresh row on each call.
		return texts(list.getAdapter().getView(position, null, list));
	}

	static java.util.List<String> texts(android.view.View view) {
		java.util.List<String> texts = new java.util.ArrayList<String>();
		collect(view, texts);
		return texts;
	}

	static void collect(android.view.View view, java.util.List<String> texts) {
		// Buttons are TextViews too, so their labels are collected. Texts come depth-first in
		// layout order.
		if (view instanceof android.widget.TextView) texts.add(((android.widget.TextView) view).getText().toString());
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				collect(((android.view.ViewGroup) view).getChildAt(i), texts);
	}

	/** The view under root that shows the text, or null. */
	static android.view.View find(android.view.View root, String text) {
		// The first match in depth-first order wins.
		if (root instanceof android.widget.TextView && ((android.widget.TextView) root).getText().toString().equals(text)) return root;
		if (root instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				android.view.View found = find(((android.view.ViewGroup) root).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	/** Stores the products as the screens fetch them. */
	static void products(int family_rid, int... product_rids) {
		// Uses the stored user's token, so a user must be signed in first.
		String token = it.selnenex.youfind.utils.LoginManager.get_user(app()).getString("oauth_token");
		for (int product_rid : product_rids)
			call(handler -> new it.selnenex.youfind.rest.GET_product_eager_loaded(app(), handler, token, family_rid, product_rid));
	}

	/** Presses a button of the dialog on screen and lets its handler run. */
	static void press(int which) {
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(which).performClick();
		// Lets the click's handler run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the dialog on screen. */
	static String dialogMessage() {
		return shadowOf((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	/** Waits for the next screen started and returns its intent. */
	static Intent nextIntent() throws InterruptedException {
		Intent next = null;
		// Polls up to 100 times, 50 ms apart (about 5 seconds), and returns null if no screen
		// starts.
		for (int i = 0; i < 100 && next == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(app()).getNextStartedActivity();
			if (next == null) Thread.sleep(50);
		}
		return next;
	}

	/** Waits for the next screen started and names the activity its intent resolves to. */
	static String nextScreen() throws InterruptedException {
		return app().getPackageManager().resolveActivity(nextIntent(), 0).activityInfo.name;
	}

	/** Waits, letting the main looper run, until the condition holds. */
	static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// Up to 200 rounds of 50 ms (about 10 seconds). It returns without failing when the
		// condition never holds, so callers assert after it.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}
}
