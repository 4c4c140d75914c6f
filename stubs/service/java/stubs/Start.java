/*
 * The app's start under its host here: starts the web service replacement, then lets Robolectric
 * start the manifest's launcher activity, prints what that screen shows and which screen it opens
 * next. Run by the README's start command.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import it.selnenex.youfind.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		WebService.start(app.getString(R.string.ws_url));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		String launcher = app.getPackageManager().resolveActivity(launch, 0).activityInfo.name;
		Activity screen = Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class), launch).setup().get();
		System.out.println("Started " + launcher + ", showing:");
		describe(screen.getWindow().getDecorView(), "  ");
		Intent next = null;
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(100);
			next = shadowOf(app).getNextStartedActivity();
		}
		System.out.println("Next screen: " + (next == null ? "none"
				: next.getAction() + " -> " + app.getPackageManager().resolveActivity(next, 0).activityInfo.name));
	}

	static void describe(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
		else if (view instanceof ImageView && view.getId() != View.NO_ID)
			System.out.println(indent + "ImageView " + view.getResources().getResourceEntryName(view.getId())
					+ " showing " + (((ImageView) view).getDrawable() == null ? "nothing"
							: "drawable " + view.getResources().getResourceEntryName(
									shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId())));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				describe(((ViewGroup) view).getChildAt(i), indent);
	}
}
