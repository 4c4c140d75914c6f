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
		WebService.start(app().getString(R.string.ws_url));
	}

	/** Runs a request on this thread with a handler, as the screens do, and returns its reply. */
	static Bundle call(java.util.function.Function<Handler, Runnable> request) {
		final Bundle[] reply = new Bundle[1];
		request.apply(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				reply[0] = msg.getData();
			}
		}).run();
		shadowOf(Looper.getMainLooper()).idle();
		return reply[0];
	}

	/** Signs the account in through the service, which stores the user. */
	static void signIn(String email, String password) throws Exception {
		service();
		call(handler -> new POST_account_authenticate(app(), handler, email, password));
	}

	/** Waits for the next screen started and returns its intent. */
	static Intent nextIntent() throws InterruptedException {
		Intent next = null;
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
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
	}
}
