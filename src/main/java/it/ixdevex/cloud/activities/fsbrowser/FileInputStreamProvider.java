/*
 * Adapts a RegularFile to InputStreamProvider: it opens the file's stream, builds a cache key from
 * the file system name and full path, and reports the file as local when the file system's name is
 * "LocalFileSystem".
 */
package it.ixdevex.cloud.activities.fsbrowser;

import it.ixdevex.cloud.CloudLog;
import it.ixdevex.cloud.domain.FileSystemException;
import it.ixdevex.cloud.domain.RegularFile;

import java.io.IOException;
import java.io.InputStream;

public class FileInputStreamProvider implements InputStreamProvider {

	private RegularFile file;

	public FileInputStreamProvider(RegularFile file) {
		this.file = file;
	}

	@Override
	public InputStream open() throws IOException {
		InputStream inputStream = null;
		try {
			inputStream = this.file.inputStream();
		} catch (FileSystemException.NotFoundException e) {
			CloudLog.d(this, "Preview not found", e);
		} catch (FileSystemException e) {
			throw new RuntimeException(e);
		}
		return inputStream;
	}

	@Override
	public FileInfo fileInfo() {
		// The file system name is prefixed so the same path on two file systems gives two
		// different keys.
		return new FileInfo(file.fileSystem().getName() + "-" + file.fullPath(), file.extension());
	}

	public RegularFile file() {
		return file;
	}

	@Override
	public boolean isLocal() {
		return file.fileSystem().getName().equals("LocalFileSystem");
	}
}
