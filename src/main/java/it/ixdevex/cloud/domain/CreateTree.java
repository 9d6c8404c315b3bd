/*
 * Contract for preparing the path a file needs before it is written, as CreateDirectoryTree does
 * by creating missing directories.
 */
package it.ixdevex.cloud.domain;

public interface CreateTree {

	void createFor(File file) throws FileSystemException;

}
