/*
 * Robolectric tests of HomeFragment's space summary, run against seeded files of 1000 bytes in the
 * cloud area, 3000 in this device's backup and 2000 in another device's backup, or 6000 bytes used
 * in all. The progress bar and label show used space against the TOTAL quota, and clicking parts
 * of the summary moves the pager to other tabs. A second view in the fragment's flipper lists the
 * backed-up devices with their sizes and icons, and Back returns from it to the summary.
 */
package it.ixdevex.cloud.activities.home;

import static it.ixdevex.cloud.StandIns.DEVICE_ID;
import static it.ixdevex.cloud.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.support.v4.view.ViewPager;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import it.ixdevex.cloud.CloudSession;
import it.ixdevex.cloud.R;
import it.ixdevex.cloud.StandIns;
import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.FileSystem;
import it.ixdevex.cloud.domain.PropertyName;
import it.ixdevex.cloud.domain.TelecomProperties;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
	/**
	 * 5120 MiB, or 5368709120 bytes, the quota these tests expect.
	 */
	private static final long TOTAL = 5120L * 1024 * 1024;
	private CloudTelecom home;
	private HomeFragment page;

	@Before
	public void setUp() throws Exception {
		StandIns.cleanStart();
		// The three seeded files add up to 6000 bytes, the used figure asserted below.
		StandIns.seed("cloud/nota.txt", "x".repeat(1000));
		StandIns.seed("backup/" + DEVICE_ID + "/foto.jpg", "x".repeat(3000));
		StandIns.seed("backup/pc-ufficio/relazione.doc", "x".repeat(2000));
		home = StandIns.openTab(Tabs.Home);
		page = (HomeFragment) StandIns.page(home, Tabs.Home);
	}

	@Test
	public void showsUsedOverTotalAndOpensTheOtherTabs() {
		ProgressBar bar = (ProgressBar) page.getView().findViewById(R.id.home_space_progressbar);
		// The figures arrive asynchronously, so the test waits until the bar has a maximum.
		waitFor(() -> bar.getMax() > 0);
		// The bar counts in units of 1000 bytes: its maximum is 5368709120 / 1000 = 5368709 and
		// its progress is 6000 / 1000 = 6.
		assertEquals(TOTAL / 1000, bar.getMax());
		assertEquals(6, bar.getProgress());
		assertEquals(TOTAL - 6000, HomeFragment.getLastAvailableSpace());
		String label = ((TextView) page.getView().findViewById(R.id.home_space_label)).getText().toString();
		assertTrue(label, label.contains(Formatter.formatFileSize(home, 6000)) && label.contains(Formatter.formatFileSize(home, TOTAL)));

		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		// The space label leads to the Cloud tab, and after returning to Home, the devices image
		// leads to Devices.
		page.getView().findViewById(R.id.home_my_cloud_space_label).performClick();
		assertEquals(Tabs.indexOf(Tabs.Cloud), pager.getCurrentItem());
		home.navigateTo(Tabs.Home);
		page.getView().findViewById(R.id.home_devices_image).performClick();
		assertEquals(Tabs.indexOf(Tabs.Devices), pager.getCurrentItem());
	}

	@Test
	public void spaceViewListsTheDevicesWithSizeAndIconAndBackReturns() throws Exception {
		FileSystem remote = CloudSession.session().remoteFileSystem();
		Map<PropertyName, Object> properties = new HashMap<PropertyName, Object>();
		properties.put(TelecomProperties.deviceName(), "Telefono");
		properties.put(TelecomProperties.deviceType(), "ANDROID");
		// Gives this device's backup root a name and the ANDROID type. The other device gets no
		// properties and is listed under its folder name with the generic icon.
		remote.setProperties(Directory.fromRelativePath(CloudSession.session().myBackupRootPath(), remote), properties);

		page.getView().findViewById(R.id.home_space_layout).performClick();
		// The flipper is the fragment view's first child. Child 1 is the device list, child 0 the
		// summary.
		ViewFlipper flipper = (ViewFlipper) ((ViewGroup) page.getView()).getChildAt(0);
		assertEquals(1, flipper.getDisplayedChild());
		ListView devices = (ListView) flipper.findViewById(R.id.space_listview);
		waitFor(() -> devices.getAdapter().getCount() == 2);
		Map<String, View> rows = new HashMap<String, View>();
		for (int i = 0; i < 2; i++) {
			// Rows are built straight from the adapter and keyed by their title, since the test
			// does not depend on their order.
			View row = devices.getAdapter().getView(i, null, devices);
			rows.put(((TextView) row.findViewById(R.id.Browse_Text)).getText().toString(), row);
		}
		assertRow(rows.get("Telefono"), 3000, R.drawable.ico_smartphone_64x64);
		assertRow(rows.get("pc-ufficio"), 2000, R.drawable.ico_il_mio_dispositivo_64x64);

		home.onBackPressed();
		assertEquals(0, flipper.getDisplayedChild());
		assertFalse(home.isFinishing());
		// Leaving the app and coming back keeps the summary, whose figures are fetched again.
		HomeFragment.setLastAvailableSpace(0);
		new Instrumentation().callActivityOnPause(home);
		new Instrumentation().callActivityOnResume(home);
		waitFor(() -> HomeFragment.getLastAvailableSpace() > 0);
		assertEquals(0, flipper.getDisplayedChild());
	}

	private void assertRow(View row, long size, int icon) {
		String space = ((TextView) row.findViewById(R.id.Browse_DeviceSpace)).getText().toString();
		assertTrue(space, space.contains(Formatter.formatFileSize(home, size)));
		// The shadow drawable tells which resource the icon was created from.
		assertEquals(icon, shadowOf(((ImageView) row.findViewById(R.id.Browse_Icon)).getDrawable()).getCreatedFromResId());
	}
}
