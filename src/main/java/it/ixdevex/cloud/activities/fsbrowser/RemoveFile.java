/*
 * Deletion operation for the task runner: create returns MoveFileToTrash whatever directory it
 * gets. Each file moves into the session's remote trash under a name built from its ETag, then
 * gets its relative path and content type stored as properties so it can be restored. The
 * directory to reload is the first file's parent.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import it.ixdevex.cloud.CloudLog;
import it.ixdevex.cloud.CloudSession;
import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.File;
import it.ixdevex.cloud.domain.FileSystemException;
import it.ixdevex.cloud.domain.OperationAbortedException;
import it.ixdevex.cloud.domain.PropertyName;
import it.ixdevex.cloud.domain.RegularFile;
import it.ixdevex.cloud.domain.TelecomProperties;
import it.ixdevex.cloud.services.dav.DavProperties;

import java.util.HashMap;
import java.util.Map;

public abstract class RemoveFile<T extends File> implements RunTaskAndReloadDirectory.TaskOperation<T> {

	public static <T extends File> RemoveFile<T> create(Directory currentDirectory) {
		return new MoveFileToTrash<T>();
	}

	public static class MoveFileToTrash<T extends File> extends RemoveFile<T> {
		@Override
		public Directory run(T... files) throws OperationAbortedException, FileSystemException {
			// The trash root is resolved relative to the remote file system on each run.
			final Directory trashDirectory = Directory.fromRelativePath(
					CloudSession.session().trashRootPath(),
					CloudSession.session().remoteFileSystem());
			for (T file : files) {
				final File trashFile = destinationFileFrom(trashDirectory, file);
				CloudSession.session()
							.remoteFileSystem()
							.move(file, trashFile, false);
				// Properties go on the moved file at its trash location, so the move must come
				// first.
				final Map<PropertyName, Object> properties = new HashMap<PropertyName, Object>();
				properties.put(TelecomProperties.restorepath(), file.pathRelativeToRoot());
				properties.put(TelecomProperties.restorecontenttype(), file.contentType());
				CloudSession.session().remoteFileSystem().setProperties(trashFile, properties);
			}
			// Needs at least one file; an empty call throws ArrayIndexOutOfBoundsException.
			return files[0].parentDirectory();
		}

		private File destinationFileFrom(Directory trashDirectory, T file) throws FileSystemException {
			// Without loaded properties, the file is listed and the first entry is taken as the
			// file with its properties.
			if (file.properties()
					.isEmpty())
				try {
					file = (T) file.ls().get(0);
				} catch (final FileSystemException ex) {
					CloudLog.d(this, "Could not retrieve properties for file " + file.name(), ex);
					throw ex;
				}
			// Quotes are stripped from the ETag, so "abc-1" becomes abc-1 as the trash name.
			final String newFileName = ((String) file.getProperty(DavProperties.etag())).replace("\"", "");
			return file instanceof RegularFile ?
					RegularFile.file(newFileName, trashDirectory, file.size())
					: Directory.fromFullPath(trashDirectory.fullPath() + newFileName, trashDirectory.fileSystem());
		}
	}
}
