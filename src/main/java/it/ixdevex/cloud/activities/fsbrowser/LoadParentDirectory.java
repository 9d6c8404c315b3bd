/*
 * Error-retry action that browses the parent of the directory that failed to load, through the
 * same factory.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import it.ixdevex.cloud.domain.Directory;

class LoadParentDirectory implements Runnable {
	final BrowseTask.Factory factory;
	private final Directory directory;

	LoadParentDirectory(BrowseTask.Factory factory, Directory directory) {
		this.factory = factory;
		this.directory = directory;
	}

	@Override
	public void run() {
		factory.browse(directory.parentDirectory());
	}
}
