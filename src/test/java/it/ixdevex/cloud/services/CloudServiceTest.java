package it.ixdevex.cloud.services;

import static it.ixdevex.cloud.StandIns.app;
import static it.ixdevex.cloud.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.widget.AdapterView;
import android.widget.TextView;

import it.ixdevex.cloud.CloudSession;
import it.ixdevex.cloud.R;
import it.ixdevex.cloud.StandIns;
import it.ixdevex.cloud.activities.fsbrowser.CreateDestinationFileForUploadToCloud;
import it.ixdevex.cloud.activities.home.CloudTelecom;
import it.ixdevex.cloud.activities.home.TaskNotification;
import it.ixdevex.cloud.activities.home.TaskNotification.Operation;
import it.ixdevex.cloud.activities.home.Tabs;
import it.ixdevex.cloud.domain.Account;
import it.ixdevex.cloud.domain.BuildFilesList;
import it.ixdevex.cloud.domain.CopyTask;
import it.ixdevex.cloud.domain.CreateDestinationFile;
import it.ixdevex.cloud.domain.CreateDirectoryTree;
import it.ixdevex.cloud.domain.FileTask;
import it.ixdevex.cloud.domain.RegularFile;
import it.ixdevex.cloud.services.CopyTaskQueueItem.TaskStatus;
import it.ixdevex.cloud.services.rest.AccessClientJSON;
import it.ixdevex.cloud.services.rest.HTTPServiceClient;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudServiceTest {

	@Before
	public void setUp() throws Exception {
		StandIns.cleanStart();
	}

	/** A file of the given size on the phone. */
	public static RegularFile localFile(String name, int size) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		Files.write(file.toPath(), new byte[size]);
		return RegularFile.file(file.getPath(), size, CloudSession.session().localFileSystem());
	}

	/** Queues a copy as the app's fragments do (CloudFragment.runUpload, FileSystemBrowserFragment). */
	public static CopyTask copy(CreateDestinationFile destination, Operation operation, it.ixdevex.cloud.domain.File... files) {
		CopyTask task = new CopyTask(destination, new CreateDirectoryTree(), BuildFilesList.buildRegularFilesOnlyList(),
				new TaskNotification(files.length, operation, app()));
		CloudService.start(task, FileTask.from(Arrays.asList(files), TaskStatus.Pending), app());
		return task;
	}

	public static void upload(RegularFile... files) {
		CloudSession session = CloudSession.session();
		copy(new CreateDestinationFileForUploadToCloud(session.cloudAreaRootDirectory().fullPath(), session.remoteFileSystem()),
				Operation.CopyToCloud, files);
	}

	public static List<Notification> notifications() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	public static List<String> names(CopyTaskQueue queue) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < queue.getGroupCount(); i++) {
			names.add(queue.getGroup(i).getInitialFiles().get(0).file().name() + " " + queue.getGroup(i).getStatus());
		}
		return names;
	}

	@Test
	public void uploadsRunWithNotificationsRefreshTheCloudListingAndTapOpensHistory() throws Exception {
		StandIns.seed("cloud/nota.txt", "ciao");
		CloudTelecom home = StandIns.openTab(Tabs.Cloud);
		AdapterView<?> listing = (AdapterView<?>) StandIns.page(home, Tabs.Cloud).getView().findViewById(R.id.FilesGridView);
		waitFor(() -> listing.getAdapter().getCount() == 1);

		upload(localFile("foto.jpg", 300000));
		upload(localFile("lettera.txt", 1000));
		StandIns.runStartedServices();
		Notification progress = notifications().get(0);
		assertEquals("Copia nel Cloud in corso", progress.tickerText.toString());
		assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		waitFor(() -> listing.getAdapter().getCount() == 3);
		assertEquals(300000, new File(StandIns.userFolder(), "cloud/foto.jpg").length());
		assertEquals(Arrays.asList("1 file copiati su Il mio spazio remoto", "1 file copiati su Il mio spazio remoto"),
				Arrays.asList(notifications().get(0).tickerText.toString(), notifications().get(1).tickerText.toString()));
		Intent tapped = null;
		for (Notification done : notifications()) {
			done.contentIntent.send();
			tapped = shadowOf(app()).getNextStartedActivity();
			assertEquals(CloudTelecom.class.getName(), tapped.getComponent().getClassName());
		}
		CloudTelecom history = Robolectric.buildActivity(CloudTelecom.class, tapped).setup().get();
		assertEquals(Tabs.indexOf(Tabs.History), ((ViewPager) history.findViewById(R.id.pager)).getCurrentItem());
		assertEquals("2 trasferimenti completati",
				((TextView) StandIns.page(history, Tabs.History).getView().findViewById(R.id.history_completed_label)).getText().toString());
	}

	@Test
	public void queuedTasksRunOneAtATimeInQueueOrder() throws Exception {
		StandIns.logIn();
		upload(localFile("a.txt", 100));
		upload(localFile("b.txt", 100));
		upload(localFile("c.txt", 100));
		StandIns.runStartedServices();
		assertEquals(Arrays.asList("a.txt Running", "b.txt Pending", "c.txt Pending"), names(CopyTaskQueue.queue(app())));
		waitFor(() -> !CopyTaskQueue.queue(app()).hasNext());
		assertEquals(Arrays.asList("a.txt Completed", "b.txt Completed", "c.txt Completed"), names(CopyTaskQueue.stopped(app())));
	}

	@Test
	public void putAnswered507EndsTheTaskWithTheQuotaMessage() throws Exception {
		String user = "paolo.piccoli@esempio.it";
		StandIns.setDeviceId();
		CloudSession.createSession(new AccessClientJSON(new HTTPServiceClient(), app()).loginUser(new Account(user, "pocospazio")), app());
		File full = new File(StandIns.DAV_DATA, user + "/cloud/archivio.zip");
		full.getParentFile().mkdirs();
		Files.write(full.toPath(), new byte[1000000]);
		new ProcessBuilder("chown", "-R", "www-data:www-data", full.getParentFile().getPath()).start().waitFor();

		RegularFile photo = localFile("foto.jpg", 100000);
		upload(photo);
		waitFor(() -> CopyTaskQueue.stopped(app()).getGroupCount() == 1);
		assertEquals(Arrays.asList("foto.jpg Error"), names(CopyTaskQueue.stopped(app())));
		assertEquals("Spazio esaurito: la copia non è stata completata.", notifications().get(0).tickerText.toString());
		assertFalse(new File(full.getParentFile(), "foto.jpg").exists());
		assertEquals(0, StandIns.openHandles(new File(photo.fullPath())));
	}

	/** A PUT the server refuses, here for a session it no longer knows, ends the task in Error. */
	@Test
	public void anUploadTheServerRefusesEndsInError() throws Exception {
		StandIns.logIn();
		StandIns.expireSessions();

		upload(localFile("foto.jpg", 1000));
		waitFor(() -> CopyTaskQueue.stopped(app()).getGroupCount() == 1);
		assertEquals(Arrays.asList("foto.jpg Error"), names(CopyTaskQueue.stopped(app())));
		assertFalse(new File(StandIns.userFolder(), "cloud/foto.jpg").exists());
	}
}
