/*
 * Robolectric tests of FirstLaunch after a login through the app's own client. Naming the device
 * must give RESULT_OK, store the name in AndroidConfiguration, and leave on the server a device
 * folder carrying name and type properties. Each test starts from cleanStart, so the user's server
 * folder is empty and every area is made by the activity under test. The failure case removes
 * write permission from the user folder so that folder creation fails.
 */
package it.ixdevex.cloud.activities.firstLaunch;

import static it.ixdevex.cloud.StandIns.app;
import static it.ixdevex.cloud.StandIns.userFolder;
import static it.ixdevex.cloud.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import it.ixdevex.cloud.CloudSession;
import it.ixdevex.cloud.R;
import it.ixdevex.cloud.StandIns;
import it.ixdevex.cloud.android.services.AndroidConfiguration;
import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.File;
import it.ixdevex.cloud.domain.FileSystem;
import it.ixdevex.cloud.domain.TelecomProperties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirstLaunchTest {
	private FirstLaunch activity;

	@Before
	public void setUp() throws Exception {
		StandIns.cleanStart();
		StandIns.logIn();
		// setup drives the activity through create and resume, so its views and text watchers
		// exist.
		activity = Robolectric.buildActivity(FirstLaunch.class).setup().get();
	}

	private File nameDevice(String name) throws Exception {
		Button ok = (Button) activity.findViewById(R.id.firstLaunch__ok);
		EditText deviceName = (EditText) activity.findViewById(R.id.firstLaunch__deviceName);
		// With an empty name OK starts disabled, and setText enables it through the field's
		// watcher.
		assertFalse(ok.isEnabled());
		deviceName.setText(name);
		assertTrue(ok.isEnabled());
		ok.performClick();
		// Naming works in the background. isFinishing turns true when the activity closes itself
		// with its result.
		waitFor(activity::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(name, new AndroidConfiguration(app()).getDeviceName());
		FileSystem remote = CloudSession.session().remoteFileSystem();
		// This lists this device's backup folder. get(0) is expected to be the folder itself,
		// whose properties the callers check.
		return remote.ls(Directory.fromRelativePath(CloudSession.session().myBackupRootPath(), remote)).get(0);
	}

	/** A new account has no /backup: the device folder comes with /cloud and /.trash. */
	@Test
	public void okOnANewAccountCreatesTheAreasAndTheNamedDeviceFolder() throws Exception {
		File device = nameDevice("Il mio telefono");

		assertEquals("Il mio telefono", device.getProperty(TelecomProperties.deviceName()));
		assertEquals("ANDROID", device.getProperty(TelecomProperties.deviceType()));
		assertTrue(new java.io.File(userFolder(), "cloud").isDirectory());
		assertTrue(new java.io.File(userFolder(), ".trash").isDirectory());
	}

	@Test
	public void okWithAnExistingBackupAreaRenamesTheDevice() throws Exception {
		nameDevice("Vecchio nome");
		// A fresh activity opens on the same account, which is now populated. nameDevice's checks
		// run again, so OK must also start disabled on this new screen.
		activity = Robolectric.buildActivity(FirstLaunch.class).setup().get();

		assertEquals("Nuovo nome", nameDevice("Nuovo nome").getProperty(TelecomProperties.deviceName()));
	}

	/** The server cannot make the device folder: the screen says so and stays, and OK can be pressed again. */
	@Test
	public void aFailureOnTheServerIsShownAndTheScreenStays() throws Exception {
		// setWritable(false, false) removes write permission for everyone, so the server cannot
		// create the device folder. The finally block restores it even if the wait times out.
		userFolder().setWritable(false, false);
		try {
			((EditText) activity.findViewById(R.id.firstLaunch__deviceName)).setText("Telefono");
			activity.findViewById(R.id.firstLaunch__ok).performClick();
			// The error comes back as a toast, so its appearance marks the end of the attempt.
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		} finally {
			userFolder().setWritable(true, false);
		}

		assertEquals(activity.getString(R.string.connection_error_message), ShadowToast.getTextOfLatestToast());
		// The latest dialog shown during the attempt must be dismissed again.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(activity.isFinishing());
		// The typed name is still in the field. With write permission back, a second OK finishes
		// the screen and creates the device folder.
		activity.findViewById(R.id.firstLaunch__ok).performClick();
		waitFor(activity::isFinishing);
		assertTrue(new java.io.File(userFolder(), "backup/" + StandIns.DEVICE_ID).isDirectory());
	}

	@Test
	public void cancelGivesCanceledAndBackIsIgnored() {
		// Back alone does not finish the screen. Only cancel gives RESULT_CANCELED, and
		// CloudTelecom answers that by forgetting the session and reopening Login.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.firstLaunch__cancel).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}
}
