package it.ixdevex.cloud.activities.openfile;

import static it.ixdevex.cloud.StandIns.DEVICE_ID;
import static it.ixdevex.cloud.StandIns.app;
import static it.ixdevex.cloud.StandIns.tap;
import static it.ixdevex.cloud.StandIns.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import it.ixdevex.cloud.CloudSession;
import it.ixdevex.cloud.R;
import it.ixdevex.cloud.StandIns;
import it.ixdevex.cloud.activities.fsbrowser.CacheManager;
import it.ixdevex.cloud.activities.fsbrowser.FileSystemBrowserFragment;
import it.ixdevex.cloud.activities.fsbrowser.InputStreamProvider;
import it.ixdevex.cloud.activities.home.CloudTelecom;
import it.ixdevex.cloud.activities.home.Tabs;
import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.FileSystem;
import it.ixdevex.cloud.domain.TelecomProperties;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The picture viewer opened from the Cloud and Devices tabs, and sharing from it. */
@RunWith(RobolectricTestRunner.class)
public class OpenPictureActivityTest {
	private CloudTelecom home;

	@Before
	public void setUp() throws Exception {
		StandIns.cleanStart();
	}

	/** A real picture in the user's server folder (seeded as StandIns.seed does). */
	public static File seedPicture(String path, int width, int height) throws Exception {
		File file = StandIns.seed(path, "");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", png);
		Files.write(file.toPath(), png.toByteArray());
		file.setLastModified(System.currentTimeMillis() - 3600000);
		return file;
	}

	/** The viewer the tab started for a result, built as the host would. */
	private OpenPictureActivity startedViewer() {
		Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(OpenPictureActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(OpenPictureActivity.class, intent).setup().get();
	}

	private OpenPictureActivity viewFromTheCloudTab(String name) throws Exception {
		home = StandIns.openTab(Tabs.Cloud);
		tap((FileSystemBrowserFragment) StandIns.page(home, Tabs.Cloud), name);
		OpenPictureActivity viewer = startedViewer();
		shown(viewer);
		return viewer;
	}

	private static Bitmap shown(OpenPictureActivity viewer) {
		ImageView image = (ImageView) viewer.findViewById(R.id.imageView);
		waitFor(() -> image.getDrawable() != null);
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	private static String details(OpenPictureActivity viewer) {
		viewer.findViewById(R.id.open_file_details).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ((DialogFragment) viewer.getSupportFragmentManager().findFragmentByTag("fileDetails")).getDialog();
		ListView list = (ListView) content(dialog);
		StringBuilder lines = new StringBuilder(((TextView) dialog.findViewById(R.id.dialog_title_textview)).getText());
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			lines.append('\n').append(list.getAdapter().getItem(i));
		return lines.toString();
	}

	private static View content(Dialog dialog) {
		return ((ViewGroup) dialog.findViewById(R.id.dialog_content)).getChildAt(0);
	}

	private static void press(Dialog dialog, int button) {
		dialog.findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void cloudTabOpensThePictureScaledToTheScreenWithItsDetails() throws Exception {
		File picture = seedPicture("cloud/album/foto.png", 1280, 960);
		home = StandIns.openTab(Tabs.Cloud);
		FileSystemBrowserFragment cloud = (FileSystemBrowserFragment) StandIns.page(home, Tabs.Cloud);
		tap(cloud, "album");
		tap(cloud, "foto.png");
		OpenPictureActivity viewer = startedViewer();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();

		Bitmap bitmap = shown(viewer);
		assertFalse(progress.isShowing());
		int screenWidth = viewer.getResources().getDisplayMetrics().widthPixels;
		assertTrue(bitmap.getWidth() + " px", bitmap.getWidth() <= screenWidth && bitmap.getWidth() * 960 == bitmap.getHeight() * 1280);
		assertEquals(View.GONE, viewer.findViewById(R.id.open_file_delete).getVisibility());
		assertEquals("foto.png\nTipo: png\nDimensione: " + Formatter.formatFileSize(viewer, picture.length())
				+ "\nUltima modifica: " + new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(picture.lastModified()))
				+ "\nPercorso: Il mio spazio remoto/album", details(viewer));
		TextView title = (TextView) ((DialogFragment) viewer.getSupportFragmentManager().findFragmentByTag("fileDetails")).getDialog()
				.findViewById(R.id.dialog_title_textview);
		assertEquals(viewer.getResources().getDimension(R.dimen.open_file_details_dialog_text_size), title.getTextSize(), 0.01);
	}

	/** A rotation while the details are shown: the dialog comes back on the new viewer. */
	@Test
	public void detailsStayOpenOnTheRecreatedViewer() throws Exception {
		seedPicture("cloud/foto.png", 64, 48);
		home = StandIns.openTab(Tabs.Cloud);
		tap((FileSystemBrowserFragment) StandIns.page(home, Tabs.Cloud), "foto.png");
		ActivityController<OpenPictureActivity> viewer = Robolectric.buildActivity(OpenPictureActivity.class,
				shadowOf(home).getNextStartedActivityForResult().intent).setup();
		shown(viewer.get());
		details(viewer.get());

		viewer.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ((DialogFragment) viewer.get().getSupportFragmentManager().findFragmentByTag("fileDetails")).getDialog();
		assertSame(viewer.get(), ((ContextWrapper) dialog.getContext()).getBaseContext());
		assertTrue(dialog.isShowing());
		shown(viewer.get());
	}

	/** The download ends between the old viewer saving its state and the new one taking it over. */
	@Test
	public void aDownloadEndingDuringARotationShowsThePictureOnTheNewViewer() throws Exception {
		seedPicture("cloud/foto.png", 64, 48);
		home = StandIns.openTab(Tabs.Cloud);
		tap((FileSystemBrowserFragment) StandIns.page(home, Tabs.Cloud), "foto.png");
		Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		ActivityController<OpenPictureActivity> old = Robolectric.buildActivity(OpenPictureActivity.class, intent).setup();
		Bundle state = new Bundle();
		old.pause().saveInstanceState(state).stop();
		background.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		old.destroy();

		OpenPictureActivity viewer = Robolectric.buildActivity(OpenPictureActivity.class, intent).setup(state).get();
		ImageView image = (ImageView) viewer.findViewById(R.id.imageView);
		waitFor(() -> {
			background.runAll();
			return image.getDrawable() != null;
		});
		assertEquals(64, shown(viewer).getWidth());
	}

	/** A picture whose download broke off is not kept: the next opening fetches it again. */
	@Test
	public void aDownloadCutShortLeavesNothingInTheCache() throws Exception {
		StandIns.logIn();
		CacheManager cache = new CacheManager(app());
		InputStreamProvider.FileInfo picture = new InputStreamProvider.FileInfo("WebDavFileSystem-/dav/cloud/foto.png", "png");
		cache.put(picture, new InputStream() {
			private int sent;

			@Override
			public int read() throws IOException {
				if (sent++ < 5000)
					return 0;
				throw new IOException("connection reset");
			}
		});
		assertFalse(cache.fileIsCached(picture));
	}

	@Test
	public void devicesTabOpensThisDevicesPictureAndDeletesItToTheTrash() throws Exception {
		File picture = seedPicture("backup/" + DEVICE_ID + "/DCIM/foto.png", 64, 48);
		StandIns.logIn();
		FileSystem remote = CloudSession.session().remoteFileSystem();
		remote.setProperties(Directory.fromRelativePath("/backup/" + DEVICE_ID, remote),
				Collections.singletonMap(TelecomProperties.deviceName(), (Object) "Telefono"));
		home = StandIns.openTab(Tabs.Devices);
		FileSystemBrowserFragment devices = (FileSystemBrowserFragment) StandIns.page(home, Tabs.Devices);
		tap(devices, "Telefono");
		tap(devices, "DCIM");
		tap(devices, "foto.png");
		OpenPictureActivity viewer = startedViewer();

		assertEquals(64, shown(viewer).getWidth());
		assertTrue(details(viewer).endsWith("\nPercorso: Telefono/DCIM"));
		viewer.findViewById(R.id.open_file_delete).performClick();
		press(ShadowDialog.getLatestDialog(), R.id.dialog_button3);
		waitFor(viewer::isFinishing);
		assertFalse(picture.exists());
		File[] trash = new File(StandIns.userFolder(), ".trash").listFiles((dir, name) -> !name.equals(".DAV"));
		assertEquals(1, trash.length);
	}

	@Test
	public void aPictureThatFailsToLoadOffersRetryAndCancelClosesTheViewer() throws Exception {
		File picture = seedPicture("cloud/foto.png", 64, 48);
		seedPicture("cloud/altra.png", 32, 24);
		home = StandIns.openTab(Tabs.Cloud);
		FileSystemBrowserFragment cloud = (FileSystemBrowserFragment) StandIns.page(home, Tabs.Cloud);
		waitFor(() -> StandIns.position(cloud.getFileSystemBrowseConfig().filesystemAdapter(), "altra.png") >= 0);
		picture.delete();
		tap(cloud, "foto.png");
		OpenPictureActivity viewer = startedViewer();
		waitFor(() -> viewer.getSupportFragmentManager().findFragmentByTag("connectionErrorMessage") != null);
		ImageView image = (ImageView) viewer.findViewById(R.id.imageView);
		assertNull(image.getDrawable());

		// Retry with the picture back, the download held until Cancel is pressed.
		seedPicture("cloud/foto.png", 64, 48);
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		press(((DialogFragment) viewer.getSupportFragmentManager().findFragmentByTag("connectionErrorMessage")).getDialog(), R.id.dialog_button3);
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(viewer.isFinishing());
		// The next picture opened is that one, not the cancelled download.
		tap(cloud, "altra.png");
		OpenPictureActivity next = startedViewer();
		background.runAll();
		waitFor(() -> image.getDrawable() != null);
		assertEquals(32, shown(next).getWidth());
	}

	@Test
	public void shareOffersALinkThatGivesThePicture() throws Exception {
		File picture = seedPicture("cloud/foto.png", 64, 48);
		OpenPictureActivity viewer = viewFromTheCloudTab("foto.png");
		shadowOf(app()).clearNextStartedActivities();

		viewer.findViewById(R.id.open_file_share_button).performClick();
		waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String link = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(link, link.startsWith("http://127.0.0.1:18081/share/get/"));
		try (InputStream in = new URL(link).openStream()) {
			assertArrayEquals(Files.readAllBytes(picture.toPath()), in.readAllBytes());
		}
	}

	@Test
	public void aShareTheServerRefusesShowsTheErrorDialog() throws Exception {
		File picture = seedPicture("cloud/foto.png", 64, 48);
		OpenPictureActivity viewer = viewFromTheCloudTab("foto.png");
		picture.delete();
		shadowOf(app()).clearNextStartedActivities();

		viewer.findViewById(R.id.open_file_share_button).performClick();
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		TextView message = (TextView) content(ShadowDialog.getLatestDialog());
		assertEquals(viewer.getString(R.string.sharetask_error_message), String.valueOf(message.getText()));
		assertNull(shadowOf(app()).getNextStartedActivity());
	}
}
