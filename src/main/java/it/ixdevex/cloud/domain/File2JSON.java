/*
 * Converts Directory and RegularFile objects to JSON and back, so file references inside saved
 * tasks can be restored. Each entry records the file type by class name and the file system by
 * name. When reading, the FileSystemFactory passed to the constructor turns that name back into a
 * FileSystem.
 */
package it.ixdevex.cloud.domain;

import it.ixdevex.cloud.FileSystemFactory;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class File2JSON {
	private static final String FILE_SYSTEM_NAME = "fileSystemName";

	private static final String FILE_CONTENT_TYPE = "fileContentType";

	private static final String FILE_TYPE = "fileType";

	private static final String FILE_SIZE = "fileSize";

	private static final String FILE_FULLPATH = "fileFullPath";
	private FileSystemFactory fileSystemFactory;

	public File2JSON(FileSystemFactory fileSystemFactory) {
		this.fileSystemFactory = fileSystemFactory;
	}

	/**
	 * Regular files also store their size, which directory entries omit.
	 */
	public JSONObject toJSON(RegularFile remoteFile) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(FILE_FULLPATH, remoteFile.fullPath());
		jsonObject.put(FILE_SIZE, remoteFile.size());
		jsonObject.put(FILE_CONTENT_TYPE, remoteFile.contentType());
		jsonObject.put(FILE_TYPE, RegularFile.class.getName());
		jsonObject.put(FILE_SYSTEM_NAME, remoteFile.fileSystem().getName());
		return jsonObject;
	}
	
	/**
	 * Any fileType other than the Directory class name is read as a regular file, so such an entry
	 * without fileSize makes getLong throw JSONException.
	 */
	public File from(JSONObject fileJSON) throws JSONException {
		String type = fileJSON.getString(FILE_TYPE);
		return type.equals(Directory.class.getName()) ? directory(fileJSON) : file(fileJSON);
	}

	/**
	 * Properties and labels are not stored, so a restored directory has an empty property map.
	 */
	private File directory(JSONObject fileJSON) throws JSONException {
		String fullPath = fileJSON.getString(FILE_FULLPATH);
		String contentType = fileJSON.getString(FILE_CONTENT_TYPE);
		FileSystem fileSystem = fileSystemFactory.fileSystemByName(
				fileJSON.getString(FILE_SYSTEM_NAME));
		return new Directory(fullPath, contentType, 
				new HashMap<PropertyName, Object>(), 
				fileSystem);
	}

	private File file(JSONObject fileJSON) throws JSONException {
		String fullPath = fileJSON.getString(FILE_FULLPATH);
		String contentType = fileJSON.getString(FILE_CONTENT_TYPE);
		long size = fileJSON.getLong(FILE_SIZE);
		FileSystem fileSystem = fileSystemFactory.fileSystemByName(
				fileJSON.getString(FILE_SYSTEM_NAME));
		return RegularFile.file(
				fullPath, size, contentType, fileSystem);
	}
	
	public JSONObject toJSON(Directory directory) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put(FILE_TYPE, Directory.class.getName());
		jsonObject.put(FILE_FULLPATH, directory.fullPath());
		jsonObject.put(FILE_CONTENT_TYPE, directory.contentType());
		jsonObject.put(FILE_SYSTEM_NAME, directory.fileSystem().getName());
		return jsonObject;
	}

	/**
	 * Dispatches on the runtime type. Any File that is not a Directory is cast to RegularFile, so
	 * another implementation would throw ClassCastException.
	 */
	public JSONObject toJSON(File file) throws JSONException {
		return file instanceof Directory ? toJSON((Directory) file) : toJSON((RegularFile) file); 
	}
	
}
