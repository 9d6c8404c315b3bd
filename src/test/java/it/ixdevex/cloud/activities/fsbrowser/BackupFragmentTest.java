/*
 * Robolectric tests of the Devices tab, driven through the launcher as a user would. setUp logs in
 * and creates two device folders on the server: this one, typed ANDROID, and another, typed PC,
 * holding Documenti/tesi.txt. It then writes a local file under external storage and opens the tab
 * after Home has learnt the free space. Helpers open folders by tapping labels, long-press entries
 * for their context menu, build the picker activity the tab starts and hand its result back to
 * home, and wait for the copy service to finish a queued task. Menu items and dialog titles are
 * compared as the Italian strings the app shows.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import static it.ixdevex.cloud.StandIns.DEVICE_ID;
import static it.ixdevex.cloud.StandIns.app;
import static it.ixdevex.cloud.StandIns.userFolder;
import static it.ixdevex.cloud.StandIns.position;
import static it.ixdevex.cloud.StandIns.read;
import static it.ixdevex.cloud.StandIns.tap;
import static it.ixdevex.cloud.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.ixdevex.cloud.CloudSession;
import it.ixdevex.cloud.R;
import it.ixdevex.cloud.StandIns;
import it.ixdevex.cloud.activities.home.CloudTelecom;
import it.ixdevex.cloud.activities.home.HomeFragment;
import it.ixdevex.cloud.activities.home.Tabs;
import it.ixdevex.cloud.activities.upload.PickerActivity;
import it.ixdevex.cloud.domain.CreateDirectoryTree;
import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.File;
import it.ixdevex.cloud.domain.FileSystem;
import it.ixdevex.cloud.domain.PropertyName;
import it.ixdevex.cloud.domain.RegularFile;
import it.ixdevex.cloud.domain.TelecomProperties;
import it.ixdevex.cloud.services.CopyTaskQueue;
import it.ixdevex.cloud.services.CopyTaskQueueItem.TaskStatus;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BackupFragmentTest {
	/**
	 * The id of the second device's folder, which sits next to DEVICE_ID under backup/.
	 */
	private static final String OTHER_ID = "f00dcafe";
	private CloudTelecom home;
	private BackupFragment backup;
	/**
	 * The local file Documenti/nota.txt under external storage, holding the four bytes "ciao". It
	 * is the file backUp picks.
	 */
	private java.io.File local;

	@Before
	public void setUp() throws Exception {
		StandIns.cleanStart();
		StandIns.logIn();
		device(DEVICE_ID, "Telefono", "ANDROID");
		device(OTHER_ID, "Portatile", "PC");
		StandIns.seed("backup/" + OTHER_ID + "/Documenti/tesi.txt", "capitolo uno");
		local = new java.io.File(Environment.getExternalStorageDirectory(), "Documenti/nota.txt");
		local.getParentFile().mkdirs();
		Files.write(local.toPath(), "ciao".getBytes("UTF-8"));
		// The launcher opens on Home, which learns the free space; then the user picks Devices.
		HomeFragment.setLastAvailableSpace(0);
		home = StandIns.openTab(Tabs.Home);
		// The figure was set to 0 just before, so any positive value means Home's background fetch
		// has finished.
		waitFor(() -> HomeFragment.getLastAvailableSpace() > 0);
		home.navigateTo(Tabs.Devices);
		// The page is found by its pager tag after navigateTo has made the pager create it.
		backup = (BackupFragment) StandIns.page(home, Tabs.Devices);
	}

	/** A device folder as its first launch leaves it (with the areas the first launch makes). */
	private static void device(String id, String name, String type) throws Exception {
		FileSystem remote = CloudSession.session().remoteFileSystem();
		// The cloud and trash areas are created along with the device folder, matching what
		// FirstLaunchTest checks the first launch makes.
		new CreateDirectoryTree().createFor(CloudSession.session().cloudAreaRootDirectory());
		new CreateDirectoryTree().createFor(Directory.fromRelativePath(CloudSession.session().trashRootPath(), remote));
		Directory folder = Directory.fromRelativePath(CloudSession.session().backupRootPath() + "/" + id, remote);
		new CreateDirectoryTree().createFor(folder);
		Map<PropertyName, Object> properties = new HashMap<PropertyName, Object>();
		properties.put(TelecomProperties.deviceName(), name);
		properties.put(TelecomProperties.deviceType(), type);
		// Name and type are set as DAV properties of the folder. FetchStorageInfo gives the PC
		// icon only to folders without a type.
		remote.setProperties(folder, properties);
	}

	/** The local file as an earlier backup left it on the server. */
	private void backedUp(String content) throws Exception {
		// local.getPath() is absolute, so the copy lands at backup/DEVICE_ID followed by the full
		// local path.
		java.io.File copy = StandIns.seed("backup/" + DEVICE_ID + local.getPath(), content);
		FileSystem remote = CloudSession.session().remoteFileSystem();
		// The server path is the DAV base path plus the copy's path below the user folder. Cutting
		// userFolder's length off the disk path gives that suffix, so userFolder()/backup/x/a.txt
		// yields /backup/x/a.txt.
		String path = remote.getBaseUrl().getPath() + copy.getPath().substring(userFolder().getPath().length());
		// The restore test relies on originalPath pointing at local's path.
		remote.setProperties(RegularFile.file(path, copy.length(), remote),
				Collections.<PropertyName, Object>singletonMap(TelecomProperties.originalPath(), local.getPath()));
	}

	private static GridView grid(FileSystemBrowserFragment browser) {
		return (GridView) browser.getView().findViewById(R.id.FilesGridView);
	}

	/** Opens a device, then the folders of a path below it. */
	private void open(String device, String path) {
		tap(backup, device);
		// The path is split on '/' and empty parts are skipped. An absolute path like
		// local.getParent() therefore opens each folder from the device's root down, and "" opens
		// only the device.
		for (String folder : path.split("/")) {
			if (!folder.isEmpty()) {
				tap(backup, folder);
			}
		}
	}

	/** Long-presses an entry: the context menu's dialog, or null when no menu shows. */
	private AlertDialog longPress(String label) {
		// This waits until the entry is listed and every item has a row view, because
		// getChildAt(position) matches the adapter position only while all rows are laid out from
		// position 0.
		waitFor(() -> position(backup.adapter(), label) >= 0 && grid(backup).getChildCount() == backup.adapter().getCount());
		View row = grid(backup).getChildAt(position(backup.adapter(), label));
		// showContextMenuForChild returns false when no menu is built. Otherwise the menu is the
		// latest dialog shown.
		return grid(backup).showContextMenuForChild(row) ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
	}

	private static List<String> items(AlertDialog menu) {
		List<String> items = new ArrayList<String>();
		ListView list = menu.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			items.add(list.getAdapter().getItem(i).toString());
		}
		return items;
	}

	private void choose(String label, String item) {
		AlertDialog menu = longPress(label);
		// Items are chosen by their shown text, so a renamed label changes which item is clicked.
		shadowOf(menu).clickOnItem(items(menu).indexOf(item));
	}

	/** The user's part in the picker the tab started (taps, then OK when offered), the host's in handing back its result. */
	private void pick(String... labels) {
		// The picker was started by home and is not built automatically, so the test builds it
		// from the recorded intent.
		ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, started.intent).setup().get();
		PickerFragment browser = (PickerFragment) picker.getSupportFragmentManager().findFragmentByTag("pickFragment");
		for (String label : labels) {
			tap(browser, label);
		}
		// A tap may already have closed the picker with its result. Only if it is still open does
		// the test wait for the last tapped folder to be current and then press OK. With no
		// labels, OK picks the folder the picker opened on.
		if (!picker.isFinishing()) {
			waitFor(() -> browser.adapter().currentDirectory() != null
					&& (labels.length == 0 || browser.adapter().currentDirectory().label().equals(labels[labels.length - 1])));
			browser.getView().findViewById(R.id.browsing_action_Ok).performClick();
		}
		assertTrue(picker.isFinishing());
		// The picker's result code and intent go back to home through the intent that started it,
		// as onActivityResult would receive them.
		shadowOf(home).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** The copy service has run the task the tab queued. */
	private static void waitForTheCopy() {
		// This waits for exactly one completed task in the stopped queue. cleanStart emptied the
		// queues, so the count covers only this test's task.
		waitFor(() -> CopyTaskQueue.stopped(app()).getByStatus(TaskStatus.Completed).size() == 1);
	}

	private static String dialogTitle() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Reads the title view of the app's dialog layout. It returns null when the latest dialog
		// is missing or no longer showing.
		return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(R.id.dialog_title_textview)).getText().toString() : null;
	}

	private void backUp() {
		View backupAction = backup.getView().findViewById(R.id.browsing_action_backup);
		// The action becomes visible only after the device is opened, so the click waits for it.
		waitFor(() -> backupAction.getVisibility() == View.VISIBLE);
		backupAction.performClick();
		// Picks local through its folder, tapping Documenti and then nota.txt.
		pick("Documenti", "nota.txt");
	}

	@Test
	public void listsTheDevicesThisOneFirstThenOpensOneInTheBrowsersLayout() {
		GridView grid = grid(backup);
		// Each row's size and icon come from the storage figures fetched for it.
		waitFor(() -> grid.getChildCount() == 2
				&& ((TextView) grid.getChildAt(0).findViewById(R.id.Browse_DeviceSpace)).getText().length() > 0
				&& ((TextView) grid.getChildAt(1).findViewById(R.id.Browse_DeviceSpace)).getText().length() > 0);
		// By name alone "Portatile" would come first.
		assertEquals("Telefono", ((TextView) grid.getChildAt(0).findViewById(R.id.Browse_Text)).getText().toString());
		assertEquals("Portatile", ((TextView) grid.getChildAt(1).findViewById(R.id.Browse_Text)).getText().toString());
		// Portatile's size is the 12 bytes of "capitolo uno", as reported by the storage figures
		// for that folder name.
		assertEquals("Spazio occupato: 12 B", ((TextView) grid.getChildAt(1).findViewById(R.id.Browse_DeviceSpace)).getText().toString());
		// Telefono, typed ANDROID, shows the smartphone icon. Portatile, typed PC, shows the other
		// drawable.
		assertEquals(R.drawable.ico_smartphone_64x64, shadowOf(((ImageView) grid.getChildAt(0).findViewById(R.id.Browse_Icon)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.ico_il_mio_dispositivo_64x64, shadowOf(((ImageView) grid.getChildAt(1).findViewById(R.id.Browse_Icon)).getDrawable()).getCreatedFromResId());
		// The root of the tab uses the Devices layout, and opening a device switches it to
		// Details.
		assertEquals(BrowserLayout.Devices, backup.getFileSystemBrowseConfig().layout());

		open("Portatile", "");
		waitFor(() -> position(backup.adapter(), "Documenti") >= 0);
		assertEquals(BrowserLayout.Details, backup.getFileSystemBrowseConfig().layout());
	}

	@Test
	public void backsUpALocalFileUnderItsPathInThisDevicesFolder() throws Exception {
		open("Telefono", "");
		backUp();

		waitForTheCopy();
		// The stored copy sits at backup/DEVICE_ID followed by the absolute local path.
		java.io.File stored = new java.io.File(userFolder(), "backup/" + DEVICE_ID + local.getPath());
		assertEquals("ciao", read(stored));
		FileSystem remote = CloudSession.session().remoteFileSystem();
		// Listing the file's own path gives the file as the first entry, so its properties can be
		// read.
		File copy = remote.ls(RegularFile.file(remote.getBaseUrl().getPath() + "/backup/" + DEVICE_ID + local.getPath(), 0, remote)).get(0);
		assertEquals(local.getPath(), copy.getProperty(TelecomProperties.originalPath()));
		// The size is stored as text: "4" for the four bytes of "ciao".
		assertEquals("4", copy.getProperty(TelecomProperties.size()));
	}

	@Test
	public void restoresABackedUpFileToItsOriginalPath() throws Exception {
		backedUp("copia di sicurezza");
		// Deleting the local file makes the restore a plain copy with no already-exists question,
		// unlike restoreOrCopyOntoAnExistingFileAsksBeforeCopying.
		assertTrue(local.delete());
		// local.getParent() is absolute, so open walks each of its folders inside the device's
		// backup.
		open("Telefono", local.getParent());
		choose("nota.txt", "Ripristina sul dispositivo");

		waitForTheCopy();
		assertEquals("copia di sicurezza", read(local));
	}

	@Test
	public void downloadsAFileFromAnotherDevicesBackup() throws Exception {
		// The Download folder must exist before the picker can offer it.
		new java.io.File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
		open("Portatile", "Documenti");
		choose("tesi.txt", "Scarica sul dispositivo");
		// Only a folder is picked, so the file keeps its name inside it.
		pick("Download");

		waitForTheCopy();
		assertEquals("capitolo uno", read(new java.io.File(Environment.getExternalStorageDirectory(), "Download/tesi.txt")));
	}

	@Test
	public void copiesAFolderToTheCloudArea() throws Exception {
		open("Portatile", "");
		choose("Documenti", "Copia nel mio spazio remoto");
		// There are no taps, so OK picks the folder the picker opens on. The copy landing at
		// cloud/Documenti shows that this is the cloud area's root.
		pick();

		waitForTheCopy();
		assertEquals("capitolo uno", read(new java.io.File(userFolder(), "cloud/Documenti/tesi.txt")));
	}

	@Test
	public void contextMenusOfferRestoreAndDeleteOnlyInThisDevicesBackupDownloadOnlyInAnothersAndNothingAtTheRoot() throws Exception {
		backedUp("copia di sicurezza");
		// A device entry at the root gets no context menu.
		assertNull(longPress("Telefono"));
		// This opens local's grandparent, so Documenti is listed there as a folder.
		open("Telefono", local.getParentFile().getParent());
		// In this device's backup a folder offers copy and delete. A file there also offers
		// restore.
		assertEquals(Arrays.asList("Copia nel mio spazio remoto", "Elimina"), items(longPress("Documenti")));
		tap(backup, "Documenti");
		assertEquals(Arrays.asList("Copia nel mio spazio remoto", "Ripristina sul dispositivo", "Elimina"), items(longPress("nota.txt")));

		backup.getView().findViewById(R.id.browse_titleView).performClick();
		open("Portatile", "Documenti");
		// A file in another device's backup offers copy and download, with no delete.
		assertEquals(Arrays.asList("Copia nel mio spazio remoto", "Scarica sul dispositivo"), items(longPress("tesi.txt")));
	}

	@Test
	public void restoreOrCopyOntoAnExistingFileAsksBeforeCopying() throws Exception {
		backedUp("copia di sicurezza");
		open("Telefono", local.getParent());
		choose("nota.txt", "Ripristina sul dispositivo");
		// nota.txt still exists locally, so restore asks first, and no service intent is started
		// before the answer.
		assertEquals("File già presente", dialogTitle());
		assertNull(shadowOf(app()).peekNextStartedService());
		// dialog_button3 goes ahead with the copy, as the completed task and the restored content
		// show.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button3).performClick();
		waitForTheCopy();
		assertEquals("copia di sicurezza", read(local));

		// An older cloud/nota.txt makes the copy to the cloud collide as well.
		StandIns.seed("cloud/nota.txt", "vecchia");
		choose("nota.txt", "Copia nel mio spazio remoto");
		pick();
		waitFor(() -> "File già presente".equals(dialogTitle()));
		assertNull(shadowOf(app()).peekNextStartedService());
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button3).performClick();
		// There are now two completed tasks: the restore above and this copy.
		waitFor(() -> CopyTaskQueue.stopped(app()).getByStatus(TaskStatus.Completed).size() == 2);
		assertEquals("copia di sicurezza", read(new java.io.File(userFolder(), "cloud/nota.txt")));
	}

	@Test
	public void aBackupLargerThanTheLastKnownFreeSpaceShowsTheNoSpaceDialog() throws Exception {
		// This is one byte less than the local file, so 4 bytes must fit into 3 free.
		HomeFragment.setLastAvailableSpace(local.length() - 1);
		open("Telefono", "");
		backUp();

		assertEquals("Errore", dialogTitle());
		// The dialog appears before any copy is queued, so no service intent was started.
		assertNull(shadowOf(app()).peekNextStartedService());
	}
}
