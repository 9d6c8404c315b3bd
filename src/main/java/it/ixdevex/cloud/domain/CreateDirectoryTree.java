/*
 * Makes sure the directory that holds a file exists, creating any missing ancestors from the top
 * down.
 */
package it.ixdevex.cloud.domain;

import java.util.ArrayList;
import java.util.List;

public class CreateDirectoryTree
	implements CreateTree {

	@Override
	public void createFor(File file) throws FileSystemException {
		boolean mkdirOk = false;
		Directory intermediate = file.closestDirectory();
		List<Directory> skippedDirs = new ArrayList<Directory>();
		// Walks upward. Each mkdir that fails for a missing parent puts that directory at the
		// front of the list and retries with its parent, stopping at the first directory that is
		// created or already exists. Example: for '/a/b/c/' with only '/a/' present, c fails, b is
		// created, then the loop below creates c.
		while(!mkdirOk) {
			try {
				intermediate.mkdir();
				mkdirOk = true;
			} catch(FileSystemException.ParentDirectoryMissingException e) {
				skippedDirs.add(0, intermediate);
				intermediate = intermediate.parentDirectory();
			} catch(FileSystemException.DestinationAlreadyExistsException e) {
				mkdirOk = true;
			}
		}
		for(Directory directory : skippedDirs) {
			directory.mkdir();
		}
	}

}
