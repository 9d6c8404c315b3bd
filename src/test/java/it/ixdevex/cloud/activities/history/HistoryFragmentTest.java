/*
 * Robolectric tests of the History tab and the copy queue behind it. Real uploads and downloads go
 * through the CloudServiceTest helpers, then the tests check three things: the four summary
 * counters, the queue page (flipper child 1) and the stopped page (flipper child 2). The helpers
 * below find a page's list and give it a fixed 480x800 layout so that its rows exist as child
 * views, tap rows by position, and report which action buttons are visible. Other tests build a
 * CopyTaskQueue by hand to check the buttons for every status, and to check that
 * CopyTaskQueueExporter saves and restores every kind of destination.
 */
package it.ixdevex.cloud.activities.history;

import static it.ixdevex.cloud.StandIns.PASSWORD;
import static it.ixdevex.cloud.StandIns.USER;
import static it.ixdevex.cloud.StandIns.app;
import static it.ixdevex.cloud.StandIns.waitFor;
import static it.ixdevex.cloud.services.CloudServiceTest.copy;
import static it.ixdevex.cloud.services.CloudServiceTest.localFile;
import static it.ixdevex.cloud.services.CloudServiceTest.names;
import static it.ixdevex.cloud.services.CloudServiceTest.notifications;
import static it.ixdevex.cloud.services.CloudServiceTest.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import it.ixdevex.cloud.CloudSession;
import it.ixdevex.cloud.R;
import it.ixdevex.cloud.StandIns;
import it.ixdevex.cloud.activities.fsbrowser.CreateDestinationFileForDownload;
import it.ixdevex.cloud.activities.fsbrowser.CreateDestinationFileForRestore;
import it.ixdevex.cloud.activities.fsbrowser.CreateDestinationFileForUploadToCloud;
import it.ixdevex.cloud.activities.home.CloudTelecom;
import it.ixdevex.cloud.activities.home.TaskNotification;
import it.ixdevex.cloud.activities.home.Tabs;
import it.ixdevex.cloud.activities.login.Login;
import it.ixdevex.cloud.android.services.AndroidConfiguration;
import it.ixdevex.cloud.domain.Account;
import it.ixdevex.cloud.domain.BuildFilesList;
import it.ixdevex.cloud.domain.CopyTask;
import it.ixdevex.cloud.domain.CreateDestinationFile;
import it.ixdevex.cloud.domain.CreateDestinationFileForBackup;
import it.ixdevex.cloud.domain.CreateDestinationFileForCopyFromBackupToCloud;
import it.ixdevex.cloud.domain.CreateDestinationFileForCopyToCloud;
import it.ixdevex.cloud.domain.CreateDirectoryTree;
import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.FileSystem;
import it.ixdevex.cloud.domain.FileTask;
import it.ixdevex.cloud.domain.RegularFile;
import it.ixdevex.cloud.domain.TelecomProperties;
import it.ixdevex.cloud.services.CopyTaskQueue;
import it.ixdevex.cloud.services.CopyTaskQueueExporter;
import it.ixdevex.cloud.services.CopyTaskQueueItem;
import it.ixdevex.cloud.services.CopyTaskQueueItem.TaskStatus;
import it.ixdevex.cloud.services.system.LocalFileSystem;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so every count, list and notification asserted below starts from
		// the same StandIns.cleanStart state.
		StandIns.cleanStart();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String summary(View history) {
		// Joins the running, pending, completed and failed labels in that order, separated by ",
		// ", which is the exact shape of the strings that the tests compare against.
		return text(history, R.id.history_running_label) + ", " + text(history, R.id.history_pending_label) + ", "
				+ text(history, R.id.history_completed_label) + ", " + text(history, R.id.history_failed_label);
	}

	/** The queue (1) or stopped (2) page of the flipper, its list laid out. */
	private static ExpandableListView list(View page) {
		ExpandableListView list = (ExpandableListView) page.findViewById(R.id.history_listview);
		// An ExpandableListView creates its row views only during layout, so without this measure
		// and layout getChildCount would be 0 and both rows and tap would find nothing. Only rows
		// that fit in the 800 pixels become children, so child index equals visible position.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	private static View page(View history, int index) {
		// Index 1 is the queue page and index 2 is the stopped page, as the tests use them.
		return ((ViewGroup) history.findViewById(R.id.historyViewFlipper)).getChildAt(index);
	}

	private static List<String> rows(View page) {
		ExpandableListView list = list(page);
		List<String> rows = new ArrayList<>();
		// Reads only laid-out children in screen order, so a group row is followed by its file
		// rows only when the group is expanded.
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(text(list.getChildAt(i), R.id.queueAdapterTitle));
		}
		return rows;
	}

	private static void tap(View page, int position) {
		ExpandableListView list = list(page);
		// Clicks the row at its flat position with id 0. In these tests a second tap on the same
		// row clears the selection again.
		list.performItemClick(list.getChildAt(position), position, 0);
	}

	private static String buttons(View page) {
		// The result starts as "none" when the actions bar is hidden and empty when it is shown,
		// and each visible button then adds its name. For example, a hidden bar gives "none", a
		// shown bar with delete and resume gives "delete resume", and a shown bar with no button
		// gives "".
		String shown = page.findViewById(R.id.history_actions_layout).getVisibility() == View.VISIBLE ? "" : "none";
		int[] ids = {R.id.history_cancel, R.id.history_delete, R.id.history_resume};
		for (int i = 0; i < ids.length; i++) {
			if (page.findViewById(ids[i]).getVisibility() == View.VISIBLE) {
				// The names array follows the same order as ids, so index i names the button
				// checked.
				shown += " " + new String[] {"cancel", "delete", "resume"}[i];
			}
		}
		return shown.trim();
	}

	@Test
	public void historyCountsListsCancelsDeletesResumesAndKeepsTheStoppedList() throws Exception {
		View history = StandIns.page(StandIns.openTab(Tabs.History), Tabs.History).getView();
		// A file that leaves the phone before its turn, then comes back.
		RegularFile goneForAWhile = localFile("nota.txt", 4);
		// The file is created with 4 bytes and then deleted before it is queued, so its copy can
		// only fail when its turn comes.
		new File(goneForAWhile.fullPath()).delete();
		// a.jpg and b.jpg go into one task (later shown as "a.jpg (2 file)"). nota.txt and c.txt
		// each become a task of their own, giving three queue entries.
		upload(localFile("a.jpg", 1000), localFile("b.jpg", 2000));
		upload(goneForAWhile);
		upload(localFile("c.txt", 10));
		// Once the services run, the first task is running and the other two wait, which gives 1
		// running and 2 pending.
		StandIns.runStartedServices();
		assertEquals("1 trasferimento in corso, 2 trasferimenti in attesa, 0 trasferimenti completati, "
				+ "0 trasferimenti interrotti o non riusciti", summary(history));

		history.findViewById(R.id.history_running_tasks_layout).performClick();
		View queuePage = page(history, 1);
		// Position 2 on the queue page is c.txt, a pending task, so cancel is its only button.
		tap(queuePage, 2);
		assertEquals("cancel", buttons(queuePage));
		queuePage.findViewById(R.id.history_cancel).performClick();
		// The cancelled pending task leaves the queue altogether: it never reaches the stopped
		// list checked below.
		assertEquals(Arrays.asList("a.jpg Running", "nota.txt Pending"), names(CopyTaskQueue.queue(app())));

		// Waiting for an empty queue lets a.jpg finish and nota.txt fail on its missing file, so
		// the summary reads 1 completed and 1 failed.
		waitFor(() -> !CopyTaskQueue.queue(app()).hasNext());
		assertEquals("0 trasferimenti in corso, 0 trasferimenti in attesa, 1 trasferimento completato, "
				+ "1 trasferimento interrotto o non riuscito", summary(history));
		history.findViewById(R.id.history_stopped_tasks_layout).performClick();
		View stoppedPage = page(history, 2);
		// Expanding group 0 lays out the two files of the a.jpg task as rows under its group row.
		list(stoppedPage).expandGroup(0);
		assertEquals(Arrays.asList("a.jpg (2 file)", "a.jpg", "b.jpg", "nota.txt"), rows(stoppedPage));
		// Row 0 is the completed a.jpg task, for which delete is the only button.
		tap(stoppedPage, 0);
		assertEquals("delete", buttons(stoppedPage));
		stoppedPage.findViewById(R.id.history_delete).performClick();
		assertEquals(Arrays.asList("nota.txt Error"), names(CopyTaskQueue.stopped(app())));

		// Writes 4 bytes back to the path, the same size the file was created with, so a resume
		// can now find it.
		Files.write(new File(goneForAWhile.fullPath()).toPath(), "ciao".getBytes());
		// After the delete, row 0 is the failed nota.txt. An Error item offers both delete and
		// resume.
		tap(stoppedPage, 0);
		assertEquals("delete resume", buttons(stoppedPage));
		stoppedPage.findViewById(R.id.history_resume).performClick();
		// The resumed task stays on the stopped list and changes its status from Error to
		// Completed.
		waitFor(() -> names(CopyTaskQueue.stopped(app())).equals(Arrays.asList("nota.txt Completed")));
		assertEquals(4, new File(StandIns.userFolder(), "cloud/nota.txt").length());
		// The stopped list is written to USER + "_stopped.json" among the app's private files.
		assertTrue(app().getFileStreamPath(USER + "_stopped.json").exists());

		// The next start of the app: Login signs in with the saved account, then the History tab.
		CloudSession.session().forget();
		new AndroidConfiguration(app()).save(new Account(USER, PASSWORD));
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		waitFor(login::isFinishing);
		View again = StandIns.page(StandIns.openTab(Tabs.History), Tabs.History).getView();
		// Only nota.txt shows on the rebuilt stopped page, which was read back after the session
		// was dropped.
		assertEquals(Arrays.asList("nota.txt"), rows(page(again, 2)));
	}

	@Test
	public void cancelledRunningCopyEndsStoppedAndDeletesItsPartialFile() throws Exception {
		View history = StandIns.page(StandIns.openTab(Tabs.History), Tabs.History).getView();
		// 400000 zero bytes, the same size given to the RegularFile below, so that the download
		// has enough data to be cancelled mid-way.
		StandIns.seed("cloud/video.mp4", new String(new byte[400000]));
		RegularFile video = RegularFile.file("video.mp4", CloudSession.session().cloudAreaRootDirectory(), 400000);
		// A named pipe stands in for the phone's file, so that the copy is still writing into it
		// when the user cancels.
		File phone = Environment.getExternalStorageDirectory();
		File partial = new File(phone, "video.mp4");
		// Needs a system with mkfifo. Writes into the pipe block until something reads, so the
		// copy cannot finish before the test cancels it.
		new ProcessBuilder("mkfifo", partial.getPath()).start().waitFor();
		// Downloads the cloud file into the external storage directory, whose target is the pipe.
		copy(new CreateDestinationFileForDownload(video, Directory.fromFullPath(phone.getPath(), CloudSession.session().localFileSystem())),
				TaskNotification.Operation.CopyFromCloud, video);
		StandIns.runStartedServices();
		// Opening a FIFO for reading blocks until a writer opens it, so the open runs on its own
		// thread. The 20 second limit fails the test with a TimeoutException if the copy never
		// starts writing.
		FutureTask<FileInputStream> opened = new FutureTask<>(() -> new FileInputStream(partial));
		new Thread(opened).start();
		try (DataInputStream written = new DataInputStream(opened.get(20, TimeUnit.SECONDS))) {
			// Reading a full 8192 bytes proves the copy is writing before the cancel is pressed.
			written.readFully(new byte[8192]);
			tap(page(history, 1), 0);
			page(history, 1).findViewById(R.id.history_cancel).performClick();
			// Draining until end of stream keeps the writer from blocking on a full pipe, so the
			// copy can react to the cancel and close its end.
			while (written.read(new byte[8192]) != -1) {
			}
		}
		waitFor(() -> !CopyTaskQueue.queue(app()).hasNext());
		// A cancelled running copy ends on the stopped list as Stopped, and its partial
		// destination is gone.
		assertEquals(Arrays.asList("video.mp4 Stopped"), names(CopyTaskQueue.stopped(app())));
		assertFalse(partial.exists());
		assertEquals("Operazione annullata (1 file)", notifications().get(0).tickerText.toString());
	}

	/** Going to another tab and back builds the pages anew: the old ones no longer follow the queue. */
	@Test
	public void pagesLeftBehindNoLongerFollowTheQueue() throws Exception {
		CloudTelecom home = StandIns.openTab(Tabs.History);
		// Keeps the first queue page so that it can be compared with the one built after the round
		// trip.
		View old = page(StandIns.page(home, Tabs.History).getView(), 1);
		// Two tabs away and back, the pager's step ended: the History page's view is built anew.
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		pager.setCurrentItem(Tabs.indexOf(Tabs.Home), false);
		// Idling the main looper lets the pager finish each switch before the next one, so
		// fragment views are actually torn down and rebuilt.
		shadowOf(Looper.getMainLooper()).idle();
		pager.setCurrentItem(Tabs.indexOf(Tabs.History), false);
		shadowOf(Looper.getMainLooper()).idle();
		View now = page(StandIns.page(home, Tabs.History).getView(), 1);
		assertNotSame(old, now);

		// The upload happens only after the rebuild, so only a page that follows the queue can
		// show it.
		upload(localFile("a.jpg", 1000));
		StandIns.runStartedServices();
		tap(now, 0);
		assertEquals(View.VISIBLE, now.findViewById(R.id.history_listview).getVisibility());
		assertEquals("cancel", buttons(now));
		// The old page's list stays GONE and its bar hidden, showing it got no queue update.
		assertEquals(View.GONE, old.findViewById(R.id.history_listview).getVisibility());
		assertEquals("none", buttons(old));
		// Waits for the upload to end so that no copy runs on into the next test.
		waitFor(() -> !CopyTaskQueue.queue(app()).hasNext());
	}

	@Test
	public void checkedStatusesShowTheButtonsThatApply() {
		// A queue built by hand, with one Error, Completed, or other item per TaskStatus, each
		// holding a 1-byte file named after its status.
		CopyTaskQueue queue = new CopyTaskQueue(app());
		FileSystem phone = new LocalFileSystem();
		for (TaskStatus status : TaskStatus.values()) {
			CopyTask task = new CopyTask(new CreateDestinationFileForRestore(), new CreateDirectoryTree(), BuildFilesList.buildRegularFilesOnlyList(),
					new TaskNotification(1, TaskNotification.Operation.Restore, app()));
			queue.add(new CopyTaskQueueItem(task, FileTask.from(Arrays.asList(RegularFile.file("/sdcard/" + status, 1, phone)), status)).setStatus(status));
		}
		// Before any tap, nothing is selected and the actions bar is hidden.
		View page = new StoppedHistoryView(app(), queue).createView();
		assertEquals("none", buttons(page));
		// Completed, Error, Pending, Running, Stopped
		String[] shown = {"delete", "delete resume", "cancel", "cancel", "delete resume"};
		for (int i = 0; i < shown.length; i++) {
			// Selects row i, checks its buttons, then taps again to deselect it, so that each
			// check sees a single selection.
			tap(page, i);
			assertEquals(TaskStatus.values()[i].name(), shown[i], buttons(page));
			tap(page, i);
		}
		// With Error (row 1) and Running (row 3) both selected, the bar shows the union of their
		// buttons.
		tap(page, 1);
		tap(page, 3);
		assertEquals("cancel delete resume", buttons(page));
	}

	@Test
	public void queueItemsOfEachDestinationKindComeBackFromTheExporter() throws Exception {
		// Logs in so that the session can supply the file systems, cloud root and backup root used
		// below.
		StandIns.logIn();
		CloudSession session = CloudSession.session();
		FileSystem remote = session.remoteFileSystem();
		FileSystem phone = session.localFileSystem();
		Directory cloud = session.cloudAreaRootDirectory();
		Directory backup = Directory.fromRelativePath(session.myBackupRootPath() + "/sdcard/DCIM/", remote);
		RegularFile onPhone = RegularFile.file("/sdcard/DCIM/foto.jpg", 10, "image/jpeg", phone);
		RegularFile inBackup = RegularFile.file(backup.fullPath() + "viaggio/foto.jpg", 10, remote);
		inBackup.addProperty(TelecomProperties.originalPath(), "/sdcard/DCIM/viaggio/foto.jpg");
		RegularFile inCloud = RegularFile.file("foto.jpg", cloud, 10);
		// One CreateDestinationFile of each kind, paired by index with a source of the kind it
		// takes in sources.
		CreateDestinationFile[] kinds = {
				new CreateDestinationFileForBackup(remote, session.myBackupRootPath()),
				new CreateDestinationFileForCopyFromBackupToCloud(backup, cloud),
				new CreateDestinationFileForCopyToCloud(cloud),
				new CreateDestinationFileForDownload(inCloud, Directory.fromFullPath("/sdcard/Download/", phone)),
				new CreateDestinationFileForRestore(),
				new CreateDestinationFileForUploadToCloud(cloud.fullPath(), remote)};
		RegularFile[] sources = {onPhone, inBackup, inBackup, inCloud, inBackup, onPhone};
		CopyTaskQueue saved = new CopyTaskQueue(app());
		for (int i = 0; i < kinds.length; i++) {
			CopyTask task = new CopyTask(kinds[i], new CreateDirectoryTree(), BuildFilesList.buildRegularFilesOnlyList(),
					new TaskNotification(1, TaskNotification.Operation.Backup, app()));
			// Every item is saved in Error status, which is then checked after the restore.
			saved.add(new CopyTaskQueueItem(task, FileTask.from(Arrays.asList(sources[i]), TaskStatus.Error)).setStatus(TaskStatus.Error));
		}
		// Saves the queue under the name "stopped" and restores it into a new, empty queue.
		new CopyTaskQueueExporter(USER, app()).save("stopped", saved, session);
		CopyTaskQueue restored = new CopyTaskQueue(app());
		new CopyTaskQueueExporter(USER, app()).restore("stopped", restored, session);

		assertEquals(kinds.length, restored.getGroupCount());
		for (int i = 0; i < kinds.length; i++) {
			CopyTaskQueueItem item = restored.getGroup(i);
			CreateDestinationFile kind = item.task.getCreateDestinationFile();
			assertEquals(kinds[i].getClass(), kind.getClass());
			// Running create on the original and the restored kind with the same source must give
			// the same path on the same file system, which shows that the kind's settings survived
			// the round trip.
			RegularFile expected = kinds[i].create(sources[i]);
			RegularFile actual = kind.create(sources[i]);
			assertEquals(expected.fullPath() + " " + expected.fileSystem().getName(), actual.fullPath() + " " + actual.fileSystem().getName());
			// The restored item also keeps its source file and its status.
			assertEquals(sources[i].fullPath(), item.getInitialFiles().get(0).file().fullPath());
			assertEquals(TaskStatus.Error, item.getStatus());
		}
	}
}
