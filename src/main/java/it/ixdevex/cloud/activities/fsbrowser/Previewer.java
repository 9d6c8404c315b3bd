/*
 * Sets the icon for a file in a browser view and, for supported images, starts an asynchronous
 * thumbnail load into the same ImageView. The type icon from FileType is shown first;
 * DownloadBitmapToCache later replaces it through SetBitmapToImageView when a bitmap loads. Remote
 * images on the WebDAV file system are read from a companion file in a .preview directory, and
 * that load can abort once the view is no longer visible; local images are read directly.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import it.ixdevex.cloud.CloudLog;
import it.ixdevex.cloud.R;
import it.ixdevex.cloud.activities.openfile.DownloadBitmapToCache;
import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.File;
import it.ixdevex.cloud.domain.FileCommon;
import it.ixdevex.cloud.domain.OperationAbortedException;
import it.ixdevex.cloud.domain.RegularFile;

import java.net.MalformedURLException;

public class Previewer {

	private Context context;

	public Previewer(final Context context) {
		this.context = context;
	}

	public void setPreviewOn(	final ImageView icon,
								final File file,
								final BrowserLayout browserLayout,
								CheckViewVisibility checkViewVisibility) {
		// Overload that always requests thumbnails.
		setPreviewOn(icon, file, browserLayout, true, checkViewVisibility);
	}

	public void setPreviewOn(	final ImageView icon,
								final File file,
								final BrowserLayout browserLayout,
								boolean createThumbnails,
								CheckViewVisibility checkViewVisibility) {
		// Set first so an icon shows at once and stays if no preview loads or loading fails.
		icon.setImageResource(FileType.from(file.contentType()).drawableFor(browserLayout));

		if (createThumbnails)
			try {
				// The file system is matched by name; any other file system name gets only the
				// type icon.
				if (FileCommon.isSupportedImage(file) && ("WebDavFileSystem").equals(file.fileSystem().getName()))
					setImageFilePreview(file, icon, checkViewVisibility);

				// we already have a preview locally for local files, just display the preview directly
				if (FileCommon.isSupportedImage(file) && ("LocalFileSystem").equals(file.fileSystem().getName()))
					setImageFileDirectPreview(file, icon);
			} catch (final MalformedURLException e) {
				// nothing to do here. we just failed to set the preview for the file
			}
	}

	private void setImageFileDirectPreview(final File file, final ImageView icon) {
		final CacheManager cacheManager = new CacheManager(context);
		// Width and height requested for the bitmap both use the grid image width.
		int previewSizeInPixel = context.getResources().getDimensionPixelSize(R.dimen.filesystem_grid_imagewidth);
		new DownloadBitmapToCache(cacheManager,
				previewSizeInPixel,
				previewSizeInPixel)
				.setRunOnSuccessfulLoading(new SetBitmapToImageView(icon))
				.execute(new FileInputStreamProvider((RegularFile) file));
	}

	private void setImageFilePreview(	final File current,
										final ImageView icon,
										final CheckViewVisibility checkViewVisibility) throws MalformedURLException {
		int previewSizeInPixel = context.getResources().getDimensionPixelSize(R.dimen.filesystem_grid_imagewidth);
		final CacheManager cacheManager = new CacheManager(context);
		RegularFile previewFile = null;
		try {
			// With a closest directory of /a/b/, the preview directory becomes /a/b/.preview and
			// the preview keeps the file's name, e.g. /a/b/.preview/photo.jpg.
			final Directory previewDirectory = Directory.fromFullPath(current.closestDirectory().fullPath() + ".preview", current.fileSystem());
			previewFile = RegularFile.file(current.name(), previewDirectory, 0L);
			new DownloadBitmapToCache(cacheManager,	previewSizeInPixel, previewSizeInPixel)
				.setRunOnSuccessfulLoading(new SetBitmapToImageView(icon))
				.setCheckViewVisibility(
						new DownloadInputStreamToCache.AbortBitmapFetching() {
							@Override
							public void check() throws OperationAbortedException {
								// A false result throws OperationAbortedException, which ends the
								// fetch.
								if (!checkViewVisibility.check())
									throw new OperationAbortedException("ImageView is no more visible, aborting bitmap fetch");
							}
						})
				.execute(new FileInputStreamProvider(previewFile));
		} catch (final Exception e) {
			// Failures while building the preview path or starting the load are only logged, and
			// the type icon set earlier remains.
			CloudLog.d(	this,
						"Error on getting preview for " + current.fullPath()
								+ " [with previewFile = "
								+ (previewFile == null ? "null"
										: previewFile.fullPath()
												+ "]: "),
						e);
		}
	}

	/**
	 * Returns false when the icon should no longer receive a bitmap.
	 */
	public interface CheckViewVisibility {
		boolean check();
	}

	/**
	 * Load callback that replaces the icon's image with the decoded bitmap.
	 */
	public class SetBitmapToImageView implements DownloadInputStreamToCache.RunOnSuccessfulLoad<Bitmap> {

		private ImageView icon;

		public SetBitmapToImageView(ImageView icon) {
			this.icon = icon;
		}

		@Override
		public void run(Bitmap result) {
			icon.setImageBitmap(result);
		}

	}
}
