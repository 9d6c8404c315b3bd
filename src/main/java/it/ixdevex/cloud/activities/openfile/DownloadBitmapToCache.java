/*
 * Specializes the generic cache download task to produce a Bitmap. The download is inherited, and
 * reading back from the cache asks CacheManager for the image with the width and height fixed at
 * construction.
 */
package it.ixdevex.cloud.activities.openfile;

import android.graphics.Bitmap;

import it.ixdevex.cloud.activities.fsbrowser.CacheManager;
import it.ixdevex.cloud.activities.fsbrowser.DownloadInputStreamToCache;
import it.ixdevex.cloud.activities.fsbrowser.InputStreamProvider;

public class DownloadBitmapToCache extends DownloadInputStreamToCache<Bitmap> {

	private final int maxWidth;
	private final int maxHeight;
	

	public DownloadBitmapToCache(CacheManager cacheManager, int maxWidth, int maxHeight) {
		super(cacheManager);
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}

	@Override
	protected Bitmap loadFromCache(CacheManager cacheManager, InputStreamProvider.FileInfo fileInfo) {
		// OpenPictureActivity passes the display's pixel width and height here.
		return cacheManager.getBitmap(fileInfo, maxWidth, maxHeight);
	}
	
	
	
}
