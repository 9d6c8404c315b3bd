/*
 * Source of file bytes: callers read identifier and extension from fileInfo, check isLocal, then
 * call open, which may throw IOException.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import java.io.IOException;
import java.io.InputStream;

public interface InputStreamProvider {

	class FileInfo {
		public final String identifier,
							extension;

		public FileInfo(String identifier, String extension) {
			this.identifier = identifier;
			this.extension = extension;
		}
	}

	FileInfo fileInfo();

	boolean isLocal();

	InputStream open() throws IOException;
}
