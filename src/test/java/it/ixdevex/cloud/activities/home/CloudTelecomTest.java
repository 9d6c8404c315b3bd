/*
 * Robolectric tests of how CloudTelecom starts. Without a session it starts Login for a result,
 * and after a login it starts FirstLaunch. After that it shows one action bar tab per Tabs value,
 * kept in step with a ViewPager. Each test plays the host's part: it takes the intent that was
 * started for a result, builds that activity from it, and delivers a result code back with
 * receiveResult. Other tests cover cancelling FirstLaunch or Login and moving between tabs from
 * either side.
 */
package it.ixdevex.cloud.activities.home;

import static it.ixdevex.cloud.StandIns.PASSWORD;
import static it.ixdevex.cloud.StandIns.USER;
import static it.ixdevex.cloud.StandIns.app;
import static it.ixdevex.cloud.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;

import it.ixdevex.cloud.CloudSession;
import it.ixdevex.cloud.R;
import it.ixdevex.cloud.StandIns;
import it.ixdevex.cloud.activities.firstLaunch.FirstLaunch;
import it.ixdevex.cloud.activities.login.Login;
import it.ixdevex.cloud.android.services.AndroidConfiguration;
import it.ixdevex.cloud.domain.Account;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudTelecomTest {

	@Before
	public void setUp() throws Exception {
		StandIns.cleanStart();
		// Besides the clean start, every test here has a device id set.
		StandIns.setDeviceId();
	}

	private static Intent launcher() {
		// The launcher intent that the package manager returns for the app's package, as a home
		// screen would send it.
		return app().getPackageManager().getLaunchIntentForPackage("it.ixdevex.cloud");
	}

	private static CloudTelecom launch(Intent intent) {
		return Robolectric.buildActivity(CloudTelecom.class, intent).setup().get();
	}

	/** The host's part: the activity that the launcher started for a result. */
	private static Intent startedFor(Activity activity, Class<?> expected) {
		// Takes the next activity started for a result and checks its class. The intent is
		// returned so that the test can build that activity and later answer the same request.
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(expected.getName(), started.getComponent().getClassName());
		return started;
	}

	@Test
	public void launcherWithoutSessionStartsLogin() {
		startedFor(launch(launcher()), Login.class);
	}

	@Test
	public void loginThenFirstLaunchThenTheTabs() {
		CloudTelecom home = launch(launcher());
		Intent loginIntent = startedFor(home, Login.class);
		// Builds Login from the very intent home started, so that the result can be delivered back
		// to home.
		Login login = Robolectric.buildActivity(Login.class, loginIntent).setup().get();
		EditText username = (EditText) login.findViewById(R.id.login__username_input);
		// The username field is filled asynchronously, so the test waits for it before typing over
		// it.
		waitFor(() -> username.length() > 0);
		username.setText(USER);
		((EditText) login.findViewById(R.id.login__password_input)).setText(PASSWORD);
		login.findViewById(R.id.login__login).performClick();
		waitFor(login::isFinishing);
		// Although the result is CANCELED, a session now exists, and home goes on to FirstLaunch
		// instead of closing.
		shadowOf(home).receiveResult(loginIntent, Activity.RESULT_CANCELED, null);

		Intent firstLaunchIntent = startedFor(home, FirstLaunch.class);
		FirstLaunch firstLaunch = Robolectric.buildActivity(FirstLaunch.class, firstLaunchIntent).setup().get();
		((EditText) firstLaunch.findViewById(R.id.firstLaunch__deviceName)).setText("Telefono");
		firstLaunch.findViewById(R.id.firstLaunch__ok).performClick();
		waitFor(firstLaunch::isFinishing);
		// RESULT_OK from FirstLaunch is what brings up the tabs checked below.
		shadowOf(home).receiveResult(firstLaunchIntent, Activity.RESULT_OK, null);

		ActionBar actionBar = home.getSupportActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, actionBar.getNavigationMode());
		assertEquals(Tabs.values().length, actionBar.getTabCount());
		for (Tabs tab : Tabs.values()) {
			// Tab i carries the text of the Tabs value whose Tabs.indexOf is i.
			assertEquals(home.getString(tab.tabText), actionBar.getTabAt(Tabs.indexOf(tab)).getText());
		}
		assertEquals(Tabs.values().length, ((ViewPager) home.findViewById(R.id.pager)).getAdapter().getCount());
	}

	@Test
	public void tabExtraAndNavigationKeepPagerAndTabsInStep() throws Exception {
		CloudTelecom home = StandIns.openTab(Tabs.History);
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		// openTab leaves the pager page and the action bar selection on the same index.
		assertEquals(Tabs.indexOf(Tabs.History), pager.getCurrentItem());
		assertEquals(Tabs.indexOf(Tabs.History), home.getSupportActionBar().getSelectedNavigationIndex());

		// navigateTo moves the action bar selection, and selecting an action bar item moves the
		// pager, so both directions are covered.
		home.navigateTo(Tabs.Trash);
		assertEquals(Tabs.indexOf(Tabs.Trash), home.getSupportActionBar().getSelectedNavigationIndex());
		home.getSupportActionBar().setSelectedNavigationItem(Tabs.indexOf(Tabs.Cloud));
		assertEquals(Tabs.indexOf(Tabs.Cloud), pager.getCurrentItem());
		// Home, made beside Cloud, has fetched its figures: none arrives after the test.
		waitFor(() -> HomeFragment.getLastAvailableSpace() > 0);
	}

	@Test
	public void cancelledFirstLaunchForgetsTheSessionAndLoginOnlyPrefills() {
		// A logged-in session with a saved account makes home ask for FirstLaunch first.
		StandIns.logIn();
		new AndroidConfiguration(app()).save(new Account(USER, PASSWORD));
		CloudTelecom home = launch(launcher());
		shadowOf(home).receiveResult(startedFor(home, FirstLaunch.class), Activity.RESULT_CANCELED, null);

		// Cancelling FirstLaunch drops the session and sends the user back to Login.
		assertNull(CloudSession.session());
		Intent loginIntent = startedFor(home, Login.class);
		Login login = Robolectric.buildActivity(Login.class, loginIntent).setup().get();
		// Login shows the saved username.
		assertEquals(USER, ((EditText) login.findViewById(R.id.login__username_input)).getText().toString());
		// No login started: neither its progress dialog nor its end.
		login.getSupportFragmentManager().executePendingTransactions();
		assertNull(login.getSupportFragmentManager().findFragmentByTag("loginDialogFragment"));
		assertFalse(login.isFinishing());
	}

	@Test
	public void loginClosedWithoutSessionClosesTheApp() {
		CloudTelecom home = launch(launcher());
		shadowOf(home).receiveResult(startedFor(home, Login.class), Activity.RESULT_CANCELED, null);
		// Without a session, a cancelled Login closes home itself.
		assertTrue(home.isFinishing());
	}
}
