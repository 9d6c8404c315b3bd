/*
 * Error-retry action that asks the same factory to browse the given directory again in a fresh
 * task.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import it.ixdevex.cloud.domain.Directory;

class ReloadDirectory implements Runnable {
	final BrowseTask.Factory factory;
	private final Directory directory;

	ReloadDirectory(BrowseTask.Factory factory, Directory directory) {
		this.factory = factory;
		this.directory = directory;
	}

	@Override
	public void run() {
		factory.browse(directory);
	}
}
