/*
 * Robolectric tests of the Trash tab over entries that other tabs moved there. setUp runs
 * SaveDeviceToWebDav to create this device's backup folder named "Telefono", waits for its finish
 * callback, then seeds a letter in the cloud area and a photo in the device backup.
 * trashLetterAndPhoto() deletes each one through its own tab and then opens Trash. The tests check
 * each entry's origin line, restore, permanent delete and emptying. Because listings run
 * asynchronously, the helpers wait for the action bar to reappear (listed) before trusting the
 * adapter.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import static it.ixdevex.cloud.StandIns.DEVICE_ID;
import static it.ixdevex.cloud.StandIns.contextItem;
import static it.ixdevex.cloud.StandIns.seed;
import static it.ixdevex.cloud.StandIns.userFolder;
import static it.ixdevex.cloud.StandIns.position;
import static it.ixdevex.cloud.StandIns.tap;
import static it.ixdevex.cloud.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import it.ixdevex.cloud.CloudSession;
import it.ixdevex.cloud.R;
import it.ixdevex.cloud.StandIns;
import it.ixdevex.cloud.activities.firstLaunch.SaveDeviceToWebDav;
import it.ixdevex.cloud.activities.home.CloudTelecom;
import it.ixdevex.cloud.activities.home.Tabs;
import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.FileSystem;
import it.ixdevex.cloud.domain.RegularFile;
import it.ixdevex.cloud.domain.TelecomProperties;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Trash tab over entries that the Cloud tab and this device's backup in the Devices tab moved
 * there with their own delete.
 */
@RunWith(RobolectricTestRunner.class)
public class TrashFragmentTest {
	/**
	 * Both paths are relative to userFolder(). PHOTO lies under this device's backup folder, keyed
	 * by DEVICE_ID.
	 */
	private static final String LETTER = "cloud/documenti/lettera.txt";
	private static final String PHOTO = "backup/" + DEVICE_ID + "/sdcard/foto/mare.txt";

	private CloudTelecom home;
	private TrashFragment trash;
	private FileSystemAdapter entries;

	@Before
	public void setUp() throws Exception {
		StandIns.cleanStart();
		StandIns.logIn();
		// The areas and this device's named backup folder, as the first launch makes them.
		FileSystem remote = CloudSession.session().remoteFileSystem();
		// Set from the task's finish callback and polled by waitFor, so seeding begins only once
		// the backup folder and its name exist.
		AtomicBoolean named = new AtomicBoolean();
		new SaveDeviceToWebDav(new SaveDeviceToWebDav.OnFinish() {
			@Override
			public void finish() {
				named.set(true);
			}

			@Override
			public void failed() {
			}
		}, Directory.fromRelativePath(CloudSession.session().myBackupRootPath(), remote), remote, StandIns.app()).execute("Telefono", DEVICE_ID);
		waitFor(named::get);
		seed(LETTER, "Cara Anna");
		seed(PHOTO, "onde");
		home = StandIns.openTab(Tabs.Cloud);
	}

	/** Deletes the letter on the Cloud tab and the photo in this device's backup, then opens the Trash tab. */
	private void trashLetterAndPhoto() {
		CloudFragment cloud = (CloudFragment) StandIns.page(home, Tabs.Cloud);
		tap(cloud, "documenti");
		delete(cloud, R.id.browser_delete, "lettera.txt");
		home.navigateTo(Tabs.Devices);
		BackupFragment devices = (BackupFragment) StandIns.page(home, Tabs.Devices);
		tap(devices, "Telefono");
		tap(devices, "sdcard");
		tap(devices, "foto");
		delete(devices, R.id.browser_delete, "mare.txt");
		home.navigateTo(Tabs.Trash);
		trash = (TrashFragment) StandIns.page(home, Tabs.Trash);
		entries = trash.adapter();
		// Two entries: the letter and the photo. Any seeded trash file without a restore path is
		// not counted.
		waitFor(() -> listed(trash) && entries.getCount() == 2);
	}

	/** The listing is over: the browser shows its action bar again. */
	private static boolean listed(FileSystemBrowserFragment page) {
		return page.getView().findViewById(R.id.browsing_actionbar).getVisibility() == View.VISIBLE;
	}

	/** Chooses the context item on the entry and confirms, then waits for the listing without it. */
	private static void delete(FileSystemBrowserFragment page, int item, String label) {
		// Waits for the entry to be listed, checks that the fragment handled the menu item,
		// confirms, then waits for a finished listing without the label.
		waitFor(() -> position(page.adapter(), label) >= 0);
		assertTrue(page.onContextItemSelected(contextItem(item, position(page.adapter(), label))));
		click(R.id.dialog_button3);
		waitFor(() -> listed(page) && position(page.adapter(), label) < 0);
	}

	private static void click(int button) {
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
	}

	/** A dialog with this title is on screen. */
	private static boolean showing(int title) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Compares the title with the app string, so it matches only the expected dialog and not
		// whichever dialog came last.
		return dialog != null && dialog.isShowing()
				&& ((TextView) dialog.findViewById(R.id.dialog_title_textview)).getText().toString().equals(StandIns.app().getString(title));
	}

	private static String text(String path) throws Exception {
		return StandIns.read(new File(userFolder(), path));
	}

	private boolean trashShows(int child) {
		// The fragment's first child is a ViewFlipper: child 0 is the list, child 1 is shown once
		// the trash is empty.
		return ((ViewFlipper) ((ViewGroup) trash.getView()).getChildAt(0)).getDisplayedChild() == child;
	}

	@Test
	public void listsTheEntriesWithTheirNamesAndWhereTheyCameFrom() throws Exception {
		// This entry has no restore path. The later count of 2 shows such entries are left out of
		// the list.
		seed(".trash/senza-percorso", "nessuno");
		trashLetterAndPhoto();

		assertTrue(trashShows(0));
		TextView letter = (TextView) entries.getView(position(entries, "lettera.txt"), null, null).findViewById(R.id.Browse_OtherInfo);
		TextView photo = (TextView) entries.getView(position(entries, "mare.txt"), null, null).findViewById(R.id.Browse_OtherInfo);
		waitFor(() -> photo.getText().length() > 0);
		// The first line names the area, or the device name for backups. The second line is the
		// original folder relative to that area, ending in a slash.
		assertEquals("Il mio spazio remoto\ndocumenti/", letter.getText().toString());
		assertEquals("Telefono\nsdcard/foto/", photo.getText().toString());

		// Entries whose restore path was written URL-encoded, as TrashFragment reads it too.
		FileSystem remote = CloudSession.session().remoteFileSystem();
		Directory trashRoot = Directory.fromRelativePath(CloudSession.session().trashRootPath(), remote);
		// Each pair is a trash file name and its percent-encoded restore path. "%20" becomes a
		// space in the label, so trash file "vecchia" is listed as "lettera vecchia.txt".
		String[][] encoded = { { "vecchia", "cloud/documenti/lettera%20vecchia.txt" }, { "estate", "backup/" + DEVICE_ID + "/sdcard/foto/al%20mare.txt" } };
		for (String[] entry : encoded) {
			seed(".trash/" + entry[0], "x");
			remote.setProperties(RegularFile.file(entry[0], trashRoot, 1), Collections.singletonMap(TelecomProperties.restorepath(), (Object) entry[1]));
		}
		entries.reload();
		// The count rises from 2 to 4, one for each encoded entry.
		waitFor(() -> listed(trash) && entries.getCount() == 4);
		assertEquals("Il mio spazio remoto\ndocumenti/", origin("lettera vecchia.txt"));
		assertEquals("Telefono\nsdcard/foto/", origin("al mare.txt"));
	}

	/** An entry from a backup folder that has no device name, or is gone, names the device by its id. */
	@Test
	public void entriesOfAnUnnamedOrVanishedDeviceShowItsId() throws Exception {
		trashLetterAndPhoto();
		FileSystem remote = CloudSession.session().remoteFileSystem();
		// With the deviceName property removed, the first line falls back to DEVICE_ID.
		remote.removeProperty(Directory.fromRelativePath(CloudSession.session().myBackupRootPath(), remote), TelecomProperties.deviceName());
		assertEquals(DEVICE_ID + "\nsdcard/foto/", origin("mare.txt"));

		// The backup folder is then removed from disk and the cache invalidated, so the lookup
		// really finds the folder gone; the id is still shown.
		new ProcessBuilder("rm", "-r", new File(userFolder(), "backup/" + DEVICE_ID).getPath()).start().waitFor();
		((CachedFileSystem) remote).invalidate();
		assertEquals(DEVICE_ID + "\nsdcard/foto/", origin("mare.txt"));
	}

	/** The second line of an entry's row: where it came from. */
	private String origin(String label) {
		TextView info = (TextView) entries.getView(position(entries, label), null, null).findViewById(R.id.Browse_OtherInfo);
		waitFor(() -> info.getText().length() > 0);
		return info.getText().toString();
	}

	@Test
	public void restoreMovesTheEntriesBackCreatingMissingFolders() throws Exception {
		// A '+' in the name must survive restore as a literal '+', not turn into a space, as the
		// assertion on this path checks.
		String recipe = "cloud/documenti/pasta+fagioli.txt";
		seed(recipe, "ceci");
		trashLetterAndPhoto();
		home.navigateTo(Tabs.Cloud);
		delete((CloudFragment) StandIns.page(home, Tabs.Cloud), R.id.browser_delete, "pasta+fagioli.txt");
		home.navigateTo(Tabs.Trash);
		((CachedFileSystem) CloudSession.session().remoteFileSystem()).invalidate();
		entries.reload();
		waitFor(() -> listed(trash) && entries.getCount() == 3);
		// File.delete only removes an empty folder. documenti is empty once both of its files are
		// trashed, and restoring must now recreate it.
		assertTrue(new File(userFolder(), "cloud/documenti").delete());

		assertTrue(trash.onContextItemSelected(contextItem(R.id.trash_restore, position(entries, "lettera.txt"))));
		waitFor(() -> listed(trash) && entries.getCount() == 2);
		assertTrue(trash.onContextItemSelected(contextItem(R.id.trash_restore, position(entries, "pasta+fagioli.txt"))));
		waitFor(() -> listed(trash) && entries.getCount() == 1);
		assertTrue(trash.onContextItemSelected(contextItem(R.id.trash_restore, position(entries, "mare.txt"))));
		// Restoring the last entry empties the trash, and the flipper switches to the empty view.
		waitFor(() -> trashShows(1));

		assertEquals("Cara Anna", text(LETTER));
		assertEquals("ceci", text(recipe));
		assertEquals("onde", text(PHOTO));
	}

	@Test
	public void restoreOntoAnExistingFileAsksToOverwrite() throws Exception {
		trashLetterAndPhoto();
		// A new letter now occupies the restore path, so restoring must ask first. Until
		// confirmation the existing text stays.
		seed(LETTER, "Gentile Anna");

		trash.onContextItemSelected(contextItem(R.id.trash_restore, position(entries, "lettera.txt")));
		waitFor(() -> showing(R.string.restore_file_error_title));
		assertEquals("Gentile Anna", text(LETTER));
		click(R.id.dialog_button3);
		waitFor(() -> listed(trash) && entries.getCount() == 1);

		assertEquals("Cara Anna", text(LETTER));
	}

	@Test
	public void restoreOfAVanishedEntryOffersToReloadTheTrash() throws Exception {
		trashLetterAndPhoto();
		// name() is the entry's file name inside .trash, while label() is its original name.
		// Deleting by name makes the entry vanish behind the listing's back.
		String vanished = entries.getItem(position(entries, "lettera.txt")).name();
		assertTrue(new File(userFolder(), ".trash/" + vanished).delete());

		trash.onContextItemSelected(contextItem(R.id.trash_restore, position(entries, "lettera.txt")));
		waitFor(() -> showing(R.string.restore_from_trash_error_title));
		// The error dialog leaves the listing unchanged. Only confirming reloads it, which drops
		// the vanished entry and restores nothing.
		assertEquals(2, entries.getCount());
		click(R.id.dialog_button3);
		waitFor(() -> listed(trash) && entries.getCount() == 1);

		assertEquals("mare.txt", entries.getItem(0).label());
		assertFalse(new File(userFolder(), LETTER).exists());
	}

	@Test
	public void deleteRemovesAnEntryForGood() {
		trashLetterAndPhoto();
		String letter = entries.getItem(position(entries, "lettera.txt")).name();

		delete(trash, R.id.trash_delete, "lettera.txt");

		assertEquals(1, entries.getCount());
		assertFalse(new File(userFolder(), ".trash/" + letter).exists());
		// A permanent delete removes the trash file and leaves the original path empty.
		assertFalse(new File(userFolder(), LETTER).exists());
	}

	@Test
	public void emptyTrashRemovesEveryEntryAndShowsTheEmptyView() {
		trashLetterAndPhoto();

		trash.getView().findViewById(R.id.browsing_action_emptyTrash).performClick();
		click(R.id.dialog_button3);
		waitFor(() -> trashShows(1));

		assertEquals(0, entries.getCount());
		// Names starting with a dot are not counted, so only real entries must be gone.
		assertEquals(0, new File(userFolder(), ".trash").list((dir, name) -> !name.startsWith(".")).length);
	}
}
