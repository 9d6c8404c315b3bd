/*
 * Expands a FileTask into the FileTasks for the regular files to copy. The one strategy provided
 * returns a regular file as a single-item list. For a directory, it lists the whole tree, keeps
 * only files outside hidden paths, and gives each new task the original task's status.
 */
package it.ixdevex.cloud.domain;

import it.ixdevex.cloud.services.dav.FileSystemPredicates;

import java.util.Arrays;
import java.util.List;

public abstract class BuildFilesList {

    public abstract List<FileTask> filesFor(FileTask fileTask) throws FileSystemException;

    public static BuildFilesList buildRegularFilesOnlyList() {
        return new BuildFilesList() {

            @Override
            public List<FileTask> filesFor(FileTask fileTask) throws FileSystemException {
                List<FileTask> allFiles;
                if (fileTask.file() instanceof RegularFile) {
                    // Returns a fixed-size list that holds the task itself.
                    allFiles = Arrays.asList(fileTask);
                } else {
                    // Any file that is not a RegularFile is cast to Directory, so another type
                    // would throw ClassCastException.
                    List<File> allTreeFile = ((Directory) fileTask.file()).lsTree(FileSystemPredicates.onlyFiles(), FileSystemPredicates.excludeHiddenPath());
                    allFiles = FileTask.from(allTreeFile, fileTask.status());
                }
                return allFiles;
            }
        };
    }
}
