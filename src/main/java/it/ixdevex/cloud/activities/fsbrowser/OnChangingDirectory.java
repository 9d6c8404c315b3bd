/*
 * Listener for directory navigation, called before a change with the old and new directory and the
 * browse task, while changing, and after.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import it.ixdevex.cloud.domain.Directory;

public interface OnChangingDirectory {
	public abstract void beforeChanging(Directory previousDirectory,
			Directory newDirectory, BrowseTask browseTask);

	public abstract void afterDirectoryChanged(Directory currentDirectory);

	void onDirectoryChanging(Directory directory);
}
