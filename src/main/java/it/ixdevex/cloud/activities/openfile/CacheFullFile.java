/*
 * Reports a file as local when either the wrapped FileInputStreamProvider is local or a matching
 * entry already exists in the CacheUtils cache directory. Opening the stream and reading the file
 * info both go straight to the wrapped provider; only isLocal looks at the cache.
 */
package it.ixdevex.cloud.activities.openfile;

import android.content.Context;

import it.ixdevex.cloud.activities.fsbrowser.FileInputStreamProvider;
import it.ixdevex.cloud.activities.fsbrowser.InputStreamProvider;
import it.ixdevex.cloud.domain.RegularFile;
import it.ixdevex.cloud.utils.CacheUtils;

import java.io.IOException;
import java.io.InputStream;

public class CacheFullFile implements InputStreamProvider{
	private FileInputStreamProvider fileInputStreamProvider; 
	private final CacheUtils cacheUtils;
	
	public CacheFullFile (FileInputStreamProvider fileInputStreamProvider, Context context){
		this.fileInputStreamProvider = fileInputStreamProvider;
		cacheUtils = new CacheUtils(context);
	}
	
	@Override
	public boolean isLocal() {
		// The cache entry is built before the || is evaluated, so it is computed even when the
		// wrapped provider is already local.
		RegularFile cacheFile=cacheFile();
		return this.fileInputStreamProvider.isLocal() || cacheFile.exists(); 
	}

	@Override
	public InputStream open() throws IOException {
		return this.fileInputStreamProvider.open();
	}
	private RegularFile cacheFile() {
		// CacheUtils derives the entry name from this file's info with both extra arguments -1,
		// places it in the cache directory and gives it the wrapped file's size; exists() on it
		// then decides isLocal.
		return RegularFile.file(cacheUtils.calculateFileName(fileInfo(), -1, -1), cacheUtils.cacheDirectory(), fileInputStreamProvider.file().size());
	}
	
	@Override
	public FileInfo fileInfo() {
		
		return this.fileInputStreamProvider.fileInfo();
	}

}
