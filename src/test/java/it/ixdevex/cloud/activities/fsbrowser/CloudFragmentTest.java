/*
 * Robolectric tests drive the Cloud tab of the home activity through its views, context menu and
 * dialogs, then check both the adapter's listing and the files under userFolder(). setUp seeds a
 * root with folder documenti (holding lettera.txt) and file nota.txt, opens the tab and waits for
 * those two entries, so every test starts from a loaded root listing. Listings, counts and copies
 * finish asynchronously, so each step polls with waitFor before asserting. Upload and download
 * pass through a PickerActivity: picker() builds it from the intent the tab just started, the test
 * acts on it, and handBack() returns its result to the tab.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import static it.ixdevex.cloud.StandIns.contextItem;
import static it.ixdevex.cloud.StandIns.read;
import static it.ixdevex.cloud.StandIns.userFolder;
import static it.ixdevex.cloud.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.ixdevex.cloud.CloudSession;
import it.ixdevex.cloud.R;
import it.ixdevex.cloud.StandIns;
import it.ixdevex.cloud.activities.home.CloudTelecom;
import it.ixdevex.cloud.activities.home.HomeFragment;
import it.ixdevex.cloud.activities.home.Tabs;
import it.ixdevex.cloud.activities.openfile.OpenPictureActivity;
import it.ixdevex.cloud.activities.openfile.OpenPictureActivityTest;
import it.ixdevex.cloud.activities.upload.PickerActivity;
import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.File;
import it.ixdevex.cloud.domain.TelecomProperties;
import it.ixdevex.cloud.services.CopyTaskQueue;

import java.nio.file.Files;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CloudFragmentTest {
	private CloudTelecom home;
	/**
	 * Set by picker() and read by handBack(), so handBack() needs a prior picker() call in the
	 * same flow to match the result to its request.
	 */
	private Intent pickerIntent;
	private CloudFragment cloud;
	private FileSystemAdapter adapter;

	@Before
	public void setUp() throws Exception {
		StandIns.cleanStart();
		StandIns.seed("cloud/documenti/lettera.txt", "Cara Anna");
		StandIns.seed("cloud/nota.txt", "ciao");
		StandIns.seed(".trash/.keep", "");
		home = StandIns.openTab(Tabs.Cloud);
		cloud = (CloudFragment) StandIns.page(home, Tabs.Cloud);
		adapter = cloud.adapter();
		// Two entries means documenti and nota.txt at the cloud root; lettera.txt sits one level
		// down and is not counted.
		waitFor(() -> adapter.getCount() == 2);
	}

	/**
	 * Polls until the adapter shows exactly these labels in this order. A count mismatch returns
	 * false before any label is compared. Order matters: the tests expect folders first, then
	 * files by name, e.g. documenti, foto, nota.txt.
	 */
	private void waitForListing(String... labels) {
		waitFor(() -> {
			if (adapter.getCount() != labels.length) {
				return false;
			}
			for (int i = 0; i < labels.length; i++) {
				if (!adapter.getItem(i).label().equals(labels[i])) {
					return false;
				}
			}
			return true;
		});
	}

	/**
	 * In TrashFragmentTest a negative result from StandIns.position is read as "label not listed".
	 */
	private int position(String label) {
		return StandIns.position(adapter, label);
	}

	/** Builds the picker the tab started, as the host would. */
	private PickerActivity picker() {
		// getNextStartedActivityForResult consumes the recorded start. Each picker() call
		// therefore needs one fresh start by the tab; with none, Robolectric returns null and
		// .intent throws.
		pickerIntent = shadowOf(home).getNextStartedActivityForResult().intent;
		PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, pickerIntent).setup().get();
		FileSystemAdapter shown = PickerTest.adapter(picker);
		// Waits until the picker's first listing is done, meaning it has a current directory and
		// shows its action bar, so later taps land on real entries.
		waitFor(() -> shown.currentDirectory() != null && picker.findViewById(R.id.browsing_actionbar).isShown());
		return picker;
	}

	/** Hands the picker's result back to the tab, as the host would. */
	private void handBack(PickerActivity picker) {
		// Reuses the intent captured by picker(), so Robolectric matches the result to the tab's
		// pending request and calls its result handler.
		shadowOf(home).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	private static java.io.File local(String name) {
		// Device-side files live in Robolectric's external storage directory, which is the folder
		// the picker lists.
		return new java.io.File(Environment.getExternalStorageDirectory(), name);
	}


	/** Types a name into the text dialog that opens and confirms it. */
	private Dialog typeAndConfirm(String text) {
		// An earlier dialog may still be the latest, so this waits for one that actually holds the
		// text field.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.edittext_dialog_textEdit) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edittext_dialog_textEdit)).setText(text);
		// dialog_button3 is the confirm button in every dialog these tests drive.
		dialog.findViewById(R.id.dialog_button3).performClick();
		return dialog;
	}

	private static String latestDialogMessage() {
		// Reads the first child of the dialog's content. Callers use it only on dialogs that carry
		// a message; the confirmation test shows content can have no children.
		ViewGroup content = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content);
		return ((TextView) content.getChildAt(0)).getText().toString();
	}

	@Test
	public void browsesFoldersWithBreadcrumbAndLayouts() {
		assertEquals("documenti", adapter.getItem(0).label());
		GridView grid = (GridView) cloud.getView().findViewById(R.id.FilesGridView);
		// A row built with a null convertView fills its size line asynchronously. The expected
		// text reflects documenti's contents: one file (lettera.txt) and no subfolders.
		TextView counts = (TextView) adapter.getView(0, null, grid).findViewById(R.id.Browse_Size);
		waitFor(() -> counts.getText().toString().equals("1 file, 0 cartelle"));
		grid.performItemClick(null, 0, 0);
		waitForListing("lettera.txt");
		LinearLayout breadcrumb = (LinearLayout) cloud.getView().findViewById(R.id.browser_breadcrumb);
		// Two breadcrumb children: one for the root and one for documenti.
		assertEquals(2, breadcrumb.getChildCount());

		cloud.getView().findViewById(R.id.browsing_action_switchToListView).performClick();
		assertEquals(BrowserLayout.Details, cloud.getFileSystemBrowseConfig().layout());
		assertEquals(View.VISIBLE, cloud.getView().findViewById(R.id.browsing_action_switchToGalleryView).getVisibility());

		// Tapping the title returns to the root. At the root navigateBack() reports false, because
		// there is nothing left to go up to.
		cloud.getView().findViewById(R.id.browse_titleView).performClick();
		waitForListing("documenti", "nota.txt");
		assertTrue(cloud.navigateBack() == false);
	}

	@Test
	public void createsAFolderOnceThenReportsItExists() {
		cloud.getView().findViewById(R.id.browsing_action_createDirectory).performClick();
		typeAndConfirm("foto");
		// The new folder sorts between documenti and nota.txt because folders come first.
		waitForListing("documenti", "foto", "nota.txt");
		assertTrue(new java.io.File(userFolder(), "cloud/foto").isDirectory());

		cloud.getView().findViewById(R.id.browsing_action_createDirectory).performClick();
		Dialog mkdir = typeAndConfirm("foto");
		// The error dialog opens after the mkdir dialog closes, so the test waits for a different
		// latest dialog before reading its message.
		waitFor(() -> ShadowDialog.getLatestDialog() != mkdir);
		assertEquals(home.getString(R.string.mkdir_error_directory_already_exists), latestDialogMessage());
	}

	@Test
	public void renamesThenReportsAConflict() {
		cloud.onContextItemSelected(contextItem(R.id.browser_rename, position("nota.txt")));
		typeAndConfirm("appunti.txt");
		waitForListing("documenti", "appunti.txt");
		assertTrue(new java.io.File(userFolder(), "cloud/appunti.txt").isFile());

		cloud.onContextItemSelected(contextItem(R.id.browser_rename, position("appunti.txt")));
		// Renaming a file to the name of an existing folder is a conflict too, not only a clash
		// between two files.
		Dialog rename = typeAndConfirm("documenti");
		waitFor(() -> ShadowDialog.getLatestDialog() != rename);
		assertEquals(home.getString(R.string.rename_error_conflict), latestDialogMessage());
	}

	@Test
	public void deleteMovesToTheTrashWithWhereItCameFrom() throws Exception {
		cloud.onContextItemSelected(contextItem(R.id.browser_delete, position("nota.txt")));
		// Delete asks first; confirming removes nota.txt from the listing.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button3).performClick();
		waitForListing("documenti");

		Directory trash = Directory.fromRelativePath(CloudSession.session().trashRootPath(), CloudSession.session().remoteFileSystem());
		// The filter keeps only entries carrying a restore path, so anything else under the trash
		// root is left out of the count.
		List<File> trashed = trash.ls(entry -> entry.properties().contains(TelecomProperties.restorepath()));
		assertEquals(1, trashed.size());
		// The restore path is relative to the user folder ("cloud/nota.txt"), and the original
		// content type travels with the entry.
		assertEquals("cloud/nota.txt", trashed.get(0).getProperty(TelecomProperties.restorepath()));
		assertEquals("text/plain", trashed.get(0).getProperty(TelecomProperties.restorecontenttype()));
	}

	@Test
	public void uploadsAFilePickedOnTheDevice() throws Exception {
		Files.write(local("relazione.txt").toPath(), "testo della relazione".getBytes("UTF-8"));
		// Upload is checked against HomeFragment's last known free space. Waiting for a positive
		// value keeps a not-yet-queried space of zero from refusing the upload.
		waitFor(() -> HomeFragment.getLastAvailableSpace() > 0);
		cloud.getView().findViewById(R.id.browsing_action_uploadToCloud).performClick();
		PickerActivity picker = picker();
		PickerTest.grid(picker).performItemClick(null, StandIns.position(PickerTest.adapter(picker), "relazione.txt"), 0);
		// In file-picking mode, a tap on a file finishes the picker with RESULT_FILE_CHOSEN.
		assertEquals(PickerActivity.RESULT_FILE_CHOSEN, shadowOf(picker).getResultCode());
		handBack(picker);

		waitForListing("documenti", "nota.txt", "relazione.txt");
		assertEquals("testo della relazione", read(new java.io.File(userFolder(), "cloud/relazione.txt")));
	}

	@Test
	public void uploadLargerThanTheFreeSpaceIsRefused() throws Exception {
		Files.write(local("relazione.txt").toPath(), "testo della relazione".getBytes("UTF-8"));
		cloud.getView().findViewById(R.id.browsing_action_uploadToCloud).performClick();
		PickerActivity picker = picker();
		PickerTest.grid(picker).performItemClick(null, StandIns.position(PickerTest.adapter(picker), "relazione.txt"), 0);
		// The limit is set after the pick and before the result reaches the tab, so the tab's
		// check sees 5 bytes. The file holds 21 bytes of UTF-8 ("testo della relazione"), which is
		// more than 5, so nothing is queued.
		HomeFragment.setLastAvailableSpace(5);
		handBack(picker);

		assertEquals(home.getString(R.string.noSpaceLeft), latestDialogMessage());
		assertEquals(0, CopyTaskQueue.queue(home).getGroupCount());
	}

	@Test
	public void downloadsAFileAndAFolderAskingBeforeOverwriting() throws Exception {
		cloud.onContextItemSelected(contextItem(R.id.browser_download, position("nota.txt")));
		PickerActivity picker = picker();
		// Ok returns the folder the picker is showing, the storage root, as the download target.
		picker.findViewById(R.id.browsing_action_Ok).performClick();
		handBack(picker);
		waitFor(() -> local("nota.txt").exists());
		assertEquals("ciao", read(local("nota.txt")));

		// The local copy now holds 7 bytes ("vecchia"), so a second download of nota.txt collides
		// with it.
		Files.write(local("nota.txt").toPath(), "vecchia".getBytes("UTF-8"));
		cloud.onContextItemSelected(contextItem(R.id.browser_download, position("nota.txt")));
		picker = picker();
		picker.findViewById(R.id.browsing_action_Ok).performClick();
		handBack(picker);
		waitFor(() -> ShadowDialog.getLatestDialog() != null && home.getString(R.string.restore_file_error_message).equals(latestDialogMessage()));
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button3).performClick();
		// Confirming the overwrite replaces the 7 bytes with the 4 bytes of "ciao", so a length of
		// 4 shows the overwrite happened.
		waitFor(() -> local("nota.txt").length() == 4);

		cloud.onContextItemSelected(contextItem(R.id.browser_download, position("documenti")));
		picker = picker();
		picker.findViewById(R.id.browsing_action_Ok).performClick();
		handBack(picker);
		// A folder download recreates its tree locally, including documenti/lettera.txt.
		waitFor(() -> local("documenti/lettera.txt").exists());
		assertEquals("Cara Anna", read(local("documenti/lettera.txt")));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void opensPicturesInTheViewerAndOtherFilesInAnApp() throws Exception {
		OpenPictureActivityTest.seedPicture("cloud/mare.png", 64, 48);
		((CachedFileSystem) CloudSession.session().remoteFileSystem()).invalidate();
		adapter.reload();
		waitForListing("documenti", "mare.png", "nota.txt");
		GridView grid = (GridView) cloud.getView().findViewById(R.id.FilesGridView);
		// The Icons layout shows the picture's preview from the server (black) in place of its type icon.
		cloud.getView().findViewById(R.id.browsing_action_switchToGalleryView).performClick();
		Supplier<Drawable> preview = () -> ((ImageView) grid.getChildAt(position("mare.png")).findViewById(R.id.Browse_Icon)).getDrawable();
		// The preview counts as loaded once the grid has all three rows and the icon is a bitmap
		// whose corner pixel is black, which is the server preview rather than the type icon.
		waitFor(() -> grid.getChildCount() == 3 && preview.get() instanceof BitmapDrawable
				&& ((BitmapDrawable) preview.get()).getBitmap().getPixel(0, 0) == Color.BLACK);
		grid.performItemClick(null, position("mare.png"), 0);
		assertEquals(OpenPictureActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		// Registers an activity that handles ACTION_VIEW for text/plain file URIs, so tapping a
		// non-picture file finds an app to open it.
		ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
		IntentFilter text = new IntentFilter(Intent.ACTION_VIEW);
		text.addDataType("text/plain");
		text.addDataScheme("file");
		shadowOf(home.getPackageManager()).addActivityIfNotPresent(viewer);
		shadowOf(home.getPackageManager()).addIntentFilterForActivity(viewer, text);
		grid.performItemClick(null, position("nota.txt"), 0);
		waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
		Intent open = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("text/plain", open.getType());
		// The started intent points at a file on disk that holds the downloaded content of
		// nota.txt.
		assertEquals("ciao", read(new java.io.File(open.getData().getPath())));
	}

	/** DeleteAlertDialog.setMessage(0) turns the text off: the dialog has its title and buttons alone. */
	@Test
	public void aConfirmationWithoutAMessageShowsItsTitleAndButtons() {
		// The callback returns null and is never reached, since nothing is confirmed; the dialog
		// is shown for the first root entry.
		new DeleteAlertDialog<File>(files -> null, home).setMessage(0).show(adapter.getItem(0));

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(home.getString(R.string.browser_delete), ((TextView) dialog.findViewById(R.id.dialog_title_textview)).getText().toString());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.dialog_button3).getVisibility());
		assertEquals(0, ((ViewGroup) dialog.findViewById(R.id.dialog_content)).getChildCount());
	}

	@Test
	public void failedListingOffersRetry() throws Exception {
		java.io.File folder = new java.io.File(userFolder(), "cloud/documenti");
		// Clearing read and execute permission on the backing folder makes listing it fail. The
		// cache is then invalidated so the tap really reaches the disk.
		folder.setExecutable(false, false);
		folder.setReadable(false, false);
		((CachedFileSystem) CloudSession.session().remoteFileSystem()).invalidate();
		GridView grid = (GridView) cloud.getView().findViewById(R.id.FilesGridView);
		grid.performItemClick(null, position("documenti"), 0);
		waitFor(() -> ShadowDialog.getLatestDialog() != null && home.getString(R.string.connection_error_message).equals(latestDialogMessage()));

		// Permissions are restored before pressing retry, so the repeated listing succeeds and
		// shows lettera.txt.
		folder.setExecutable(true, false);
		folder.setReadable(true, false);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button3).performClick();
		waitForListing("lettera.txt");
	}
}
