/*
 * Helpers shared by the Robolectric tests, which talk over HTTP and DAV to servers whose data
 * folder is on local disk. cleanStart resets the app's static state and empties that folder. logIn
 * and openTab build a session and launch the activity, and seed writes server files directly. The
 * app works on background threads and in a started service that Robolectric does not run by
 * itself, so waitFor loops, idling the main looper and calling runStartedServices, until a
 * condition holds. The static service field carries the running CloudService between those calls.
 */
package it.ixdevex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.GridView;

import it.ixdevex.cloud.activities.fsbrowser.FileSystemAdapter;
import it.ixdevex.cloud.activities.fsbrowser.FileSystemBrowserFragment;
import it.ixdevex.cloud.activities.home.CloudTelecom;
import it.ixdevex.cloud.activities.home.HomeFragment;
import it.ixdevex.cloud.activities.home.Tabs;
import it.ixdevex.cloud.activities.openfile.DownloadFile;
import it.ixdevex.cloud.android.services.AndroidConfiguration;
import it.ixdevex.cloud.dialogs.ErrorAlertDialog;

import it.ixdevex.cloud.domain.Account;
import it.ixdevex.cloud.domain.services.CachedServiceClient;
import it.ixdevex.cloud.domain.services.LoginUser;
import it.ixdevex.cloud.services.CloudService;
import it.ixdevex.cloud.services.CopyTaskQueue;
import it.ixdevex.cloud.services.rest.AccessClientJSON;
import it.ixdevex.cloud.services.rest.HTTPServiceClient;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the tests share: the stand-ins' users and data folder (started by stubs/start.sh), a clean
 * start for each test, and waiting on the app's background tasks.
 */
public final class StandIns {
	/**
	 * These are the credentials and device id the tests sign in with. DEVICE_ID also names this
	 * device's folder under backup/.
	 */
	public static final String USER = "mario.rossi@esempio.it";
	public static final String PASSWORD = "segreta";
	public static final String DEVICE_ID = "a1b2c3d4e5f60718";
	/**
	 * The folder the DAV server serves, with one subfolder per user. It can be overridden through
	 * IXDEVEX_DAV_DATA.
	 */
	public static final File DAV_DATA = new File(System.getenv().getOrDefault("IXDEVEX_DAV_DATA", "/tmp/ixdevex-stubs/dav"));

	/**
	 * The CloudService that runStartedServices feeds. It is null until the first started intent
	 * and is reset by cleanStart.
	 */
	private static CloudService service;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** No session, empty copy queues and caches, and the users' folders on the server emptied. */
	public static void cleanStart() throws IOException {
		// session() may be null before any login in this process, hence the check.
		if (CloudSession.session() != null) {
			CloudSession.session().forget();
		}
		CachedServiceClient.cache().invalidate();
		CopyTaskQueue.resetAll(app());
		HomeFragment.setLastAvailableSpace(0);
		service = null;
		// What a new process of the app would start with.
		ReflectionHelpers.setStaticField(ErrorAlertDialog.class, "alreadyShown", false);
		ReflectionHelpers.setStaticField(DownloadFile.class, "savedTask", null);
		// Only paths more than one level below DAV_DATA are deleted. With DAV_DATA at n name
		// elements, the user folder (n+1) stays and everything inside it (n+2 and deeper) goes.
		// The reverse sort puts children before their parents, so each folder is already empty
		// when its turn comes.
		try (Stream<Path> files = Files.walk(DAV_DATA.toPath())) {
			files.sorted(Comparator.reverseOrder()).filter(p -> p.getNameCount() > DAV_DATA.toPath().getNameCount() + 1)
					.forEach(p -> p.toFile().delete());
		}
	}

	public static File userFolder() {
		return new File(DAV_DATA, USER);
	}

	/** Signs in through the app's own client and session, as Login does. */
	public static void logIn() {
		// The id is set first, so everything the login does already sees DEVICE_ID.
		setDeviceId();
		LoginUser loginUser = new AccessClientJSON(new HTTPServiceClient(), app()).loginUser(new Account(USER, PASSWORD));
		// The LoginUser's toString becomes the assertion message when the login fails.
		assertTrue(loginUser.toString(), loginUser.isOk());
		CloudSession.createSession(loginUser, app());
	}

	/** The host's part: Robolectric gives the device no id of its own. */
	public static void setDeviceId() {
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
	}

	/**
	 * Writes a file into the user's folder on the server, an hour old (mod_dav_fs gives a file
	 * changed in the last second a weak ETag), and gives the folder back to the server's user.
	 */
	public static File seed(String path, String content) throws Exception {
		File file = new File(userFolder(), path);
		// mkdirs creates any missing parents, so a path several levels deep can be seeded in one
		// call.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		file.setLastModified(System.currentTimeMillis() - 3600000);
		giveToServer();
		return file;
	}

	private static void giveToServer() throws Exception {
		// The chown is recursive, so everything under the user folder changes owner. waitFor
		// blocks until chown exits, but its exit code is not checked.
		new ProcessBuilder("chown", "-R", "www-data:www-data", userFolder().getPath()).inheritIO().start().waitFor();
	}

	/** The position of the entry with this label in a listing, or -1. */
	public static int position(FileSystemAdapter adapter, String label) {
		// This is a linear scan by label. If two entries share a label, the first one wins.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).label().equals(label)) {
				return i;
			}
		}
		return -1;
	}

	/** Taps the entry with this label once the browser lists it. */
	public static void tap(FileSystemBrowserFragment browser, String label) {
		FileSystemAdapter adapter = browser.getFileSystemBrowseConfig().filesystemAdapter();
		// Listing runs in the background, so this idles until the entry appears. The position is
		// then looked up again because the adapter may have changed meanwhile.
		waitFor(() -> position(adapter, label) >= 0);
		int position = position(adapter, label);
		((GridView) browser.getView().findViewById(R.id.FilesGridView)).performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** How many of this process's open file handles point at the file. */
	public static long openHandles(File file) throws IOException {
		// This reads /proc/self/fd, so it works only on Linux. Each entry there is a link to
		// whatever that descriptor opened.
		try (Stream<Path> handles = Files.list(Paths.get("/proc/self/fd"))) {
			return handles.filter(handle -> {
				try {
					return Files.readSymbolicLink(handle).equals(file.toPath());
				} catch (IOException gone) {
					return false;
				}
			}).count();
		}
	}

	/** The account stand-in drops the user's sessions: the next DAV request gets 401. */
	public static void expireSessions() throws IOException {
		// The account service answers 200 once it has dropped the sessions. Any other code fails
		// the test.
		HttpURLConnection expire = (HttpURLConnection) new URL("http://127.0.0.1:18081/account/expire?user=" + USER).openConnection();
		expire.setRequestMethod("POST");
		assertEquals(200, expire.getResponseCode());
	}

	public static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/** The page that the pager shows for a tab. */
	public static Fragment page(CloudTelecom home, Tabs tab) {
		// The tag follows the format FragmentPagerAdapter gives its pages, with the Tabs index as
		// item id. It finds a page only after the pager has created it.
		return home.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + Tabs.indexOf(tab));
	}

	/**
	 * Signs in with a device that the first launch named (its areas on the server made) and
	 * opens the launcher on the given tab.
	 */
	public static CloudTelecom openTab(Tabs tab) throws Exception {
		// These are the three areas the first launch makes. They exist before login and belong to
		// the server's user.
		for (String area : new String[] { "cloud", ".trash", "backup/" + DEVICE_ID }) {
			new File(userFolder(), area).mkdirs();
		}
		giveToServer();
		logIn();
		// With the session from logIn, CloudTelecom skips Login. This non-empty name also makes
		// afterLogin go straight to showTabs.
		new AndroidConfiguration(app()).setDeviceName("Telefono");
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage("it.ixdevex.cloud");
		// showTabs reads the "tab" extra to choose the starting page. setup drives the activity
		// through create, start and resume.
		return Robolectric.buildActivity(CloudTelecom.class, launcher.putExtra("tab", Tabs.indexOf(tab))).setup().get();
	}

	/** A context-menu item chosen on the entry at the given position of a list. */
	public static MenuItem contextItem(int id, int position) {
		// Only getMenuInfo is overridden. It returns an AdapterContextMenuInfo with the position
		// as both position and id, and no target view.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, position, position);
			}
		};
	}

	/**
	 * The host's part for the copy service: each intent the app started goes to the one running
	 * CloudService, made anew once it stopped itself.
	 */
	public static void runStartedServices() {
		for (Intent intent = shadowOf(app()).getNextStartedService(); intent != null; intent = shadowOf(app()).getNextStartedService()) {
			// A service that stopped itself is replaced by a new one built from the current
			// intent, as the system would start it again.
			if (service == null || shadowOf(service).isStoppedBySelf()) {
				service = Robolectric.buildService(CloudService.class, intent).create().get();
			}
			// Every call passes flags 0 and startId 1.
			service.onStartCommand(intent, 0, 1);
		}
	}

	/**
	 * Runs the main looper and the started services while background tasks work, until the
	 * condition holds.
	 */
	public static void waitFor(BooleanSupplier condition) {
		// The deadline is twenty seconds away. Each pass idles the looper, runs queued services
		// and checks the condition, then sleeps 20 ms.
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
			if (condition.getAsBoolean()) {
				return;
			}
			// The deadline is checked only after the condition fails, so a condition that is
			// already true still returns past the deadline.
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
