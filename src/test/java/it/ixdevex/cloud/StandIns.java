package it.ixdevex.cloud;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import it.ixdevex.cloud.domain.Account;
import it.ixdevex.cloud.domain.services.CachedServiceClient;
import it.ixdevex.cloud.domain.services.LoginUser;
import it.ixdevex.cloud.services.CopyTaskQueue;
import it.ixdevex.cloud.services.rest.AccessClientJSON;
import it.ixdevex.cloud.services.rest.HTTPServiceClient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: the stand-ins' users and data folder (started by stubs/start.sh), a clean
 * start for each test, and waiting on the app's background tasks.
 */
public final class StandIns {
	public static final String USER = "mario.rossi@alice.it";
	public static final String PASSWORD = "segreta";
	public static final String DEVICE_ID = "a1b2c3d4e5f60718";
	public static final File DAV_DATA = new File(System.getenv().getOrDefault("IXDEVEX_DAV_DATA", "/tmp/ixdevex-stubs/dav"));

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** No session, empty copy queues and caches, and the users' folders on the server emptied. */
	public static void cleanStart() throws IOException {
		if (CloudSession.session() != null) {
			CloudSession.session().forget();
		}
		CachedServiceClient.cache().invalidate();
		CopyTaskQueue.resetAll(app());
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
		setDeviceId();
		LoginUser loginUser = new AccessClientJSON(new HTTPServiceClient(), app()).loginUser(new Account(USER, PASSWORD));
		assertTrue(loginUser.toString(), loginUser.isOk());
		CloudSession.createSession(loginUser, app());
	}

	/** The host's part: Robolectric gives the device no id of its own. */
	public static void setDeviceId() {
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
	}

	/** Runs the main looper while background tasks work, until the condition holds. */
	public static void waitFor(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
