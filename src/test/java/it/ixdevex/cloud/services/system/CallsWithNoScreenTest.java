package it.ixdevex.cloud.services.system;

import static it.ixdevex.cloud.StandIns.app;
import static it.ixdevex.cloud.StandIns.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import it.ixdevex.cloud.CloudSession;
import it.ixdevex.cloud.StandIns;
import it.ixdevex.cloud.activities.fsbrowser.AddDotDotElement;
import it.ixdevex.cloud.activities.fsbrowser.BrowseTask;
import it.ixdevex.cloud.activities.fsbrowser.FileSystemAdapter;
import it.ixdevex.cloud.activities.fsbrowser.FileSystemBrowserConfig;
import it.ixdevex.cloud.activities.history.MainHistoryFragment;
import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.File;
import it.ixdevex.cloud.domain.FileSystem;
import it.ixdevex.cloud.utils.PixelUtils;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The calls with no screen of their own. */
@RunWith(RobolectricTestRunner.class)
public class CallsWithNoScreenTest {
	private java.io.File pictures;

	/** The host's part: the gallery's media provider, answering for the one picture it holds. */
	public static class Gallery extends ContentProvider {
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {path, "image/jpeg", 5L});
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		StandIns.cleanStart();
		StandIns.logIn();
		pictures = new java.io.File(app().getFilesDir(), "Pictures");
		new java.io.File(pictures, "vacanze").mkdirs();
		Files.write(new java.io.File(pictures, "vacanze/mare.png").toPath(), "12345678".getBytes());
	}

	@Test
	public void sharedIntentsGiveTheLocalFiles() throws Exception {
		FileSystem local = CloudSession.session().localFileSystem();
		MediaStoreToFiles toFiles = new MediaStoreToFiles(app().getContentResolver(), local);
		Gallery.path = "/sdcard/DCIM/gatto.jpg";
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		Uri file = Uri.fromFile(new java.io.File(pictures, "vacanze/mare.png"));
		Uri content = Uri.parse("content://media/external/images/media/7");

		List<File> one = toFiles.filesList(new IntentToUris(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, file)).uris());
		assertEquals(1, one.size());
		assertEquals(file.getPath(), one.get(0).fullPath());
		assertEquals(8, one.get(0).size());

		Intent multiple = new Intent(Intent.ACTION_SEND_MULTIPLE)
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(file, content)));
		List<File> two = toFiles.filesList(new IntentToUris(multiple).uris());
		assertEquals(Arrays.asList(file.getPath(), "/sdcard/DCIM/gatto.jpg"), Arrays.asList(two.get(0).fullPath(), two.get(1).fullPath()));
		assertEquals("image/jpeg", two.get(1).contentType());
		assertEquals(5, two.get(1).size());

		assertThrows(MediaStoreToFiles.UnsupportedContentSharingException.class,
				() -> toFiles.filesList(new IntentToUris(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "ciao")).uris()));
	}

	@Test
	public void forgetEndsTheSession() {
		CloudSession.session().forget();
		assertNull(CloudSession.session());
		assertFalse(CloudSession.isLoggedIn());
	}

	@Test
	public void dotDotLeadsEachListingBelowTheRoot() {
		Directory root = Directory.fromFullPath(pictures.getPath() + "/", CloudSession.session().localFileSystem());
		FileSystemBrowserConfig config = FileSystemBrowserConfig.local("dotdot", root, app());
		FileSystemAdapter adapter = config.filesystemAdapter();
		BrowseTask.Factory browser = new BrowseTask.Factory(config, new AddDotDotElement(config));

		browser.browse(root);
		waitFor(() -> adapter.getCount() == 1);
		assertEquals("vacanze", adapter.getItem(0).label());
		browser.browse((Directory) adapter.getItem(0));
		waitFor(() -> adapter.getCount() == 2);
		assertEquals("..", adapter.getItem(0).label());
		assertTrue(adapter.getItem(0).fullPath(), ((Directory) adapter.getItem(0)).hasSamePath(root));
		assertEquals("mare.png", adapter.getItem(1).label());
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void historyPlaceholderAndPixels() {
		SherlockFragmentActivity host = Robolectric.setupActivity(SherlockFragmentActivity.class);
		MainHistoryFragment history = new MainHistoryFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, history).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		assertEquals(MainHistoryFragment.class.getName(), ((TextView) ((ViewGroup) history.getView()).getChildAt(0)).getText());

		assertEquals(5, PixelUtils.dpToPixel(3, host.getResources()));
		assertEquals(4, PixelUtils.dpToPixel(2.5, 1.5f));
	}
}
