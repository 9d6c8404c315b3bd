package it.ixdevex.cloud.activities.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import it.ixdevex.cloud.activities.login.Login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CloudTelecomTest {

	@Test
	public void launcherWithoutSessionStartsLogin() {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("it.ixdevex.cloud");
		CloudTelecom activity = Robolectric.buildActivity(CloudTelecom.class, launcher).setup().get();

		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Login.class.getName(), started.getComponent().getClassName());
	}
}
