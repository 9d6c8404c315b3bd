package it.ixdevex.cloud.activities.fsbrowser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import it.ixdevex.cloud.CloudLog;
import it.ixdevex.cloud.domain.RegularFile;
import it.ixdevex.cloud.utils.CacheUtils;
import it.ixdevex.cloud.utils.IOUtils;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Manages cached files.
 */
public class CacheManager {

	private final CacheUtils cacheUtils;
	
	public CacheManager(Context context) {
		cacheUtils = new CacheUtils(context);
	}
	
	/**
	 * Cache entry for the unscaled file (-1 sizes). It is returned whether or not the file exists.
	 */
	public RegularFile get(InputStreamProvider.FileInfo fileInfo) {
		return getCacheFile(fileInfo, -1, -1);
	}
	
	/**
	 * Returns null when the file is not cached or when decoding runs out of memory. The
	 * OutOfMemoryError is logged, not rethrown.
	 */
	public Bitmap getBitmap(InputStreamProvider.FileInfo fileInfo, int requiredWidth, int requiredHeight) {
		RegularFile fileInCache = get(fileInfo);
		
		Bitmap bitmap = null;
		try {
			if(fileInCache.exists())
				bitmap = loadBitmap(fileInCache, requiredWidth, requiredHeight);
		} catch (OutOfMemoryError ex) {
			CloudLog.d(this, "Not enough memory to allocate bitmap for file: " + fileInCache.fullPath());
		}
		return bitmap;
	}
	
	public boolean fileIsCached(InputStreamProvider.FileInfo fileInfo) {
		return getCacheFile(fileInfo, -1, -1).exists();
	}
	
	/**
	 * The first pass reads only the dimensions. The second decodes the bitmap with the computed
	 * sample size.
	 */
	private Bitmap loadBitmap(RegularFile fileInCache, int requiredWidth, int requiredHeight) {
		//Open file to get its attributes
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true; //Not to load the bitmap in memory
			
		BitmapFactory.decodeFile(fileInCache.fullPath(), options);
		
		CloudLog.d(this, "decoded image: width: "+ options.outWidth + " height: " + options.outHeight);
		//Bitmap scale
		options.inJustDecodeBounds = false;
		setBitmapScale(options, requiredWidth, requiredHeight);
		return BitmapFactory.decodeFile(fileInCache.fullPath(), options);
	}
	
	/**
	 * Scale comes from the shorter side. For a 1200x1600 image with a required size of 200x200 it
	 * is 1200/200=6. With a required width of 300 it is round(4)+3=7. The decoder treats values
	 * below 1 as 1.
	 */
	private void setBitmapScale(BitmapFactory.Options options, int requiredWidth, int requiredHeight) {
		//Panoramic foto correction factor
		int panoramicFotoCorrectionFactor = 0;
		if(requiredWidth > 240) {
			panoramicFotoCorrectionFactor = 3;
		}
		int scale = 1;
		int width = options.outWidth;
		int height = options.outHeight;
			
		if (width > requiredWidth || height > requiredHeight) {
			if(width < height) {
				scale =  Math.round((float) width / requiredWidth) + panoramicFotoCorrectionFactor;
			} else {
				scale =  Math.round((float) height / requiredHeight) + panoramicFotoCorrectionFactor;
			}
		}
		options.inSampleSize = scale;
	}
	
	protected RegularFile getCacheFile(InputStreamProvider.FileInfo fileInfo, int requiredWidth, int requiredHeight) {
		String cacheFileName = cacheUtils.calculateFileName(fileInfo, requiredWidth, requiredHeight);
		return RegularFile.file(cacheFileName, cacheUtils.cacheDirectory(), 0L);
	}
	
	/**
	 * Copies the stream to the unscaled entry; IOUtils.copy closes both streams, on failure too.
	 * Failures are only logged, so callers cannot tell whether the entry was written, but a partly
	 * written entry is removed so that it is not taken for a cached file.
	 */
	public void put(InputStreamProvider.FileInfo fileInfo, InputStream is) {
		RegularFile file = getCacheFile(fileInfo, -1, -1);
		try {
			IOUtils.copy(is, new BufferedOutputStream(new FileOutputStream(file.fullPath())));
		} catch (FileNotFoundException e) {
			CloudLog.d(this, "Failed to write " + fileInfo +  " to cache: ", e);
		} catch (IOException e) {
			CloudLog.d(this, "Failed to write " + fileInfo +  " to cache: ", e);
			new java.io.File(file.fullPath()).delete();
		}
		
	}
}
