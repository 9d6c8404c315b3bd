/*
 * Robolectric tests of PickerActivity over the device's external storage. setUp logs in, creates
 * folder musica (holding canzone.mp3) and file leggimi.txt, and takes the cloud area root as the
 * upload target. open() builds the picker through createIntent with that target, the local root
 * and a mode, then waits for the expected first listing. The package-level adapter() and grid()
 * helpers are also used by CloudFragmentTest to act on a picker it builds itself.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import static it.ixdevex.cloud.StandIns.app;
import static it.ixdevex.cloud.StandIns.waitFor;
import static it.ixdevex.cloud.StandIns.position;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.GridView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;

import it.ixdevex.cloud.CloudSession;
import it.ixdevex.cloud.R;
import it.ixdevex.cloud.StandIns;
import it.ixdevex.cloud.activities.upload.PickerActivity;
import it.ixdevex.cloud.activities.upload.PickerBrowserMode;
import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.File;
import it.ixdevex.cloud.domain.RegularFile;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PickerTest {
	private final java.io.File root = Environment.getExternalStorageDirectory();
	private PickerActivity picker;
	private File target;

	static FileSystemAdapter adapter(PickerActivity picker) {
		// The picker's browser is found through its "pickFragment" fragment tag; a different tag
		// would make this return null.
		return ((PickerFragment) picker.getSupportFragmentManager().findFragmentByTag("pickFragment")).adapter();
	}

	static GridView grid(PickerActivity picker) {
		return (GridView) picker.findViewById(R.id.FilesGridView);
	}

	@Before
	public void setUp() throws Exception {
		StandIns.cleanStart();
		StandIns.logIn();
		new java.io.File(root, "musica").mkdirs();
		new java.io.File(root, "musica/canzone.mp3").createNewFile();
		new java.io.File(root, "leggimi.txt").createNewFile();
		// The target is passed into the intent and must come back unchanged as the first of
		// TARGET_FILES.
		target = CloudSession.session().cloudAreaRootDirectory();
	}

	private void open(PickerBrowserMode mode, String... labels) {
		Intent intent = PickerActivity.createIntent(target, R.string.pick_directory_title,
				CloudSession.session().localFileSystemRootDirectory(), mode, app());
		picker = Robolectric.buildActivity(PickerActivity.class, intent).setup().get();
		waitForListing(labels);
	}

	/**
	 * Builds the full list of shown labels and compares it with the expected list, order included.
	 * The action bar must also be visible, meaning the listing is done. With no labels, it waits
	 * for an empty folder.
	 */
	private void waitForListing(String... labels) {
		waitFor(() -> {
			ArrayList<String> shown = new ArrayList<String>();
			for (int i = 0; i < adapter(picker).getCount(); i++) {
				shown.add(adapter(picker).getItem(i).label());
			}
			return shown.equals(java.util.Arrays.asList(labels)) && picker.findViewById(R.id.browsing_actionbar).isShown();
		});
	}

	@Test
	public void pickFileReturnsTheTappedFileWithTheTargets() throws Exception {
		open(PickerBrowserMode.PickFile, "musica", "leggimi.txt");
		// Listing reads each file's type and leaves no file open.
		assertEquals(0, StandIns.openHandles(new java.io.File(root, "leggimi.txt")));
		grid(picker).performItemClick(null, position(adapter(picker), "musica"), 0);
		waitForListing("canzone.mp3");
		// canzone.mp3 is the only entry inside musica, so it sits at position 0. Tapping it ends
		// the picker.
		grid(picker).performItemClick(null, 0, 0);

		assertTrue(picker.isFinishing());
		assertEquals(PickerActivity.RESULT_FILE_CHOSEN, shadowOf(picker).getResultCode());
		Intent result = shadowOf(picker).getResultIntent();
		RegularFile chosen = result.getParcelableExtra(PickerActivity.FILE_CHOSEN);
		assertEquals(new java.io.File(root, "musica/canzone.mp3").getPath(), chosen.fullPath());
		ArrayList<Directory> targets = result.getParcelableArrayListExtra(PickerActivity.TARGET_FILES);
		// TARGET_FILES carries the directories passed to createIntent; here the single target is
		// the cloud root.
		assertEquals(target.fullPath(), targets.get(0).fullPath());
	}

	@Test
	public void pickDirectoryListsFoldersCreatesOneAndReturnsTheShownFolder() {
		// Directory mode lists folders only, so leggimi.txt is hidden.
		open(PickerBrowserMode.PickDirectory, "musica");
		picker.findViewById(R.id.browsing_action_createDirectory).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.edittext_dialog_textEdit) != null);
		Dialog mkdir = ShadowDialog.getLatestDialog();
		((EditText) mkdir.findViewById(R.id.edittext_dialog_textEdit)).setText("foto");
		mkdir.findViewById(R.id.dialog_button3).performClick();
		waitForListing("foto", "musica");
		assertTrue(new java.io.File(root, "foto").isDirectory());

		grid(picker).performItemClick(null, position(adapter(picker), "musica"), 0);
		// musica holds only a file, which directory mode hides, so the expected listing is empty.
		waitForListing();
		picker.findViewById(R.id.browsing_action_Ok).performClick();
		assertEquals(PickerActivity.RESULT_DIRECTORY_CHOSEN, shadowOf(picker).getResultCode());
		Directory chosen = shadowOf(picker).getResultIntent().getParcelableExtra(PickerActivity.FILE_CHOSEN);
		// A chosen directory's full path ends with a slash, which is appended here for the
		// comparison.
		assertEquals(new java.io.File(root, "musica").getPath() + "/", chosen.fullPath());
	}

	@Test
	public void backGoesUpThenClosesAndHomeCloses() {
		open(PickerBrowserMode.PickFile, "musica", "leggimi.txt");
		grid(picker).performItemClick(null, position(adapter(picker), "musica"), 0);
		waitForListing("canzone.mp3");
		// Back first climbs to the parent folder without finishing; a second back at the root
		// finishes the picker.
		picker.onBackPressed();
		waitForListing("musica", "leggimi.txt");
		assertFalse(picker.isFinishing());
		picker.onBackPressed();
		assertTrue(picker.isFinishing());

		open(PickerBrowserMode.PickFile, "musica", "leggimi.txt");
		// The home item finishes the picker straight away, from any folder.
		picker.onMenuItemSelected(0, new ActionMenuItem(picker, 0, android.R.id.home, 0, 0, "Home"));
		assertTrue(picker.isFinishing());
	}
}
