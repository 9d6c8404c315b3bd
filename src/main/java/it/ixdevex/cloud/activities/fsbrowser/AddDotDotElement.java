/*
 * Hooks into directory changes so that, when a listing starts for a directory other than the
 * configured root, a parent-directory entry labelled ".." goes into the shared adapter; the before
 * and after hooks do nothing.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import it.ixdevex.cloud.domain.Directory;

public class AddDotDotElement implements OnChangingDirectory {

    private FileSystemBrowserConfig filesystemBrowserConfig;

    public AddDotDotElement(FileSystemBrowserConfig filesystemBrowserConfig) {
        this.filesystemBrowserConfig = filesystemBrowserConfig;
    }

    @Override
    public void beforeChanging(Directory previousDirectory, Directory newDirectory, BrowseTask task) {

    }

    @Override
    public void afterDirectoryChanged(Directory directory) {

    }

    @Override
    public void onDirectoryChanging(Directory newDirectory) {
        // Add ".." as first element in the list if current directory is NOT the root directory
        if (!newDirectory.fullPath().equals(filesystemBrowserConfig.rootDirectory().fullPath())) {
            // Directories are compared by full path. The object returned by setLabel is what goes
            // in at position 0.
            filesystemBrowserConfig.filesystemAdapter().insert(newDirectory.parentDirectory().setLabel(".."), 0);
        }
    }

}
