package it.ixdevex.cloud;

import it.ixdevex.cloud.domain.FileSystem;

/**
 * Factory to get abstract filesystem accessors
 */
public interface FileSystemFactory {
	FileSystem localFileSystem();

	FileSystem remoteFileSystem();
	
	/**
	 * Names are those reported by getName(); CloudSession returns null for unknown names.
	 */
	FileSystem fileSystemByName(String fileSystemName);
}
