/*
 * Drives the launcher the way a device would. Each activity the current top starts for a result
 * becomes the new top, so the loop ends on the first screen that starts nothing more. No login is
 * done here, so CloudTelecom begins by starting Login. A fixed wait then lets background work and
 * posted messages settle before the view tree is read.
 */
package it.ixdevex.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.ixdevex.cloud.activities.home.CloudTelecom;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start (README): runs the app in its host. Robolectric builds no activity that another one
 * starts, so this does the host's part: it launches CloudTelecom from the manifest's launcher
 * intent, builds each activity started for a result, then prints the texts of the visible views
 * of the one on top and writes its screenshot to target/screen.png. Not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		StandIns.setDeviceId();
		Intent launcher = StandIns.app().getPackageManager().getLaunchIntentForPackage("it.ixdevex.cloud");
		Activity top = Robolectric.buildActivity(CloudTelecom.class, launcher).setup().get();
		// Each pass asks the current top for its next started activity, so a chain of screens is
		// followed one link at a time. The activity that started each one stays built.
		for (ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult(); next != null;
				next = shadowOf(top).getNextStartedActivityForResult()) {
			// The intent's component names the class to build. asSubclass throws at once if that
			// class is not an Activity.
			Class<? extends Activity> started = Class.forName(next.intent.getComponent().getClassName()).asSubclass(Activity.class);
			top = Robolectric.buildActivity(started, next.intent).setup().get();
		}
		// There is no condition to wait on, so a fixed two-second window is spent idling the
		// looper and running started services.
		long settled = System.currentTimeMillis() + 2000;
		StandIns.waitFor(() -> System.currentTimeMillis() > settled);

		View screen = top.getWindow().getDecorView();
		System.out.println("== " + top.getClass().getSimpleName());
		print(screen);
		// The decor view must already be measured and laid out by setup. Otherwise its width and
		// height are 0, and createBitmap throws.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
			// The quality of 100 has no effect for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("== screenshot: target/screen.png");
	}

	private static void print(View view) {
		// isShown is false when this view or any ancestor is not visible, so a hidden subtree is
		// skipped as a whole.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// Password fields print one asterisk per character and never their text.
			CharSequence shown = text.getTransformationMethod() instanceof PasswordTransformationMethod
					? "*".repeat(text.length()) : text.getText();
			// An empty field prints its hint in brackets instead. For example, an empty EditText
			// with the hint Email prints "EditText: [Email]".
			System.out.println(text.getClass().getSimpleName() + ": " + (text.length() > 0 ? shown : "[" + text.getHint() + "]"));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
