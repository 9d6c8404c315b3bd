/*
 * Maps a source file to its backup copy on a destination file system. create() places the copy
 * under a configured prefix, mirroring the source's directory path, and tags the copy with
 * properties that point back to the original. toJSON and the static from() form a pair: they store
 * the prefix and the file system's name, so a FileSystemFactory can resolve the same file system
 * when the strategy is restored.
 */
package it.ixdevex.cloud.domain;

import it.ixdevex.cloud.CloudLog;
import it.ixdevex.cloud.FileSystemFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateDestinationFileForBackup implements CreateDestinationFile {
	private String destinationPrefix;
	private FileSystem destinationFileSystem;

	public CreateDestinationFileForBackup(FileSystem destinationFileSystem,
                                          String destinationPrefix) {
		this.destinationPrefix = destinationPrefix;
		this.destinationFileSystem = destinationFileSystem;
	}

	@Override
	public RegularFile create(RegularFile original)
			throws FileSystemException {
		// The destination directory path is the prefix, a slash, then the full path of the
		// original's directory, taken as relative to the destination file system's base URL. The
		// original's file name is added when the file is built below.
		Directory destinationDirectory = Directory.fromRelativePath
				(destinationPrefix + "/" + original.closestDirectory().fullPath(),
						this.destinationFileSystem);
		CloudLog.d(this, "directory: "+destinationDirectory);


		RegularFile destinationFile =
				RegularFile.file(original.name(),
						destinationDirectory,
						original.size(),
						original.contentType());
		CloudLog.d(this,"file: "+destinationFile);

				// The original path records where the copy came from, the original base path and
				// md5 are stored as empty strings, and size repeats the original's size.
				destinationFile.
						addProperty(TelecomProperties.originalPath(),
								original.fullPath());
				destinationFile.
						addProperty(TelecomProperties.originalBasePath(),
								"");
				destinationFile.
						addProperty(TelecomProperties.md5(),
								"");
				destinationFile.
						addProperty(TelecomProperties.size(),
								original.size());
		return destinationFile;

	}

	@Override
	public JSONObject toJSON(FileSystemFactory fileSystemFactory) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("prefix", this.destinationPrefix);
		jsonObject.put("filesystemName", this.destinationFileSystem.getName());
		jsonObject.put("className", this.getClass().getName());
		return jsonObject;
	}

	public static CreateDestinationFile from(JSONObject from,
			FileSystemFactory fileSystemFactory) throws JSONException {
		String prefix = from.getString("prefix");
		FileSystem fileSystem = fileSystemFactory.fileSystemByName(from.getString("filesystemName"));
		return new CreateDestinationFileForBackup(fileSystem, prefix);

	}

}
