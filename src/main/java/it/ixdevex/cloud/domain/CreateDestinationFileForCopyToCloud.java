/*
 * Places a copy of a file, under its own name and with its size, in one fixed directory. That
 * directory is the only state, and it is saved and restored as JSON under 'currentDirectory'.
 */
package it.ixdevex.cloud.domain;

import it.ixdevex.cloud.FileSystemFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateDestinationFileForCopyToCloud
implements CreateDestinationFile {

	private Directory directory;

	public CreateDestinationFileForCopyToCloud(Directory directory) {
		this.directory = directory;
	}

	@Override
	public RegularFile create(RegularFile original) throws FileSystemException {
		// Unlike the backup strategy, no content type or properties are carried over.
		return RegularFile.file(
				original.name(), 
				directory,
				original.size());
	}

	/**
	 * The stored entry must have been written as a Directory, or the cast throws
	 * ClassCastException.
	 */
	public static CreateDestinationFile from(JSONObject from,
			FileSystemFactory fileSystemFactory) throws JSONException {
		File currentDirectory = new File2JSON(fileSystemFactory).from(
				from.getJSONObject("currentDirectory"));
		return new CreateDestinationFileForCopyToCloud((Directory) currentDirectory);
	}

	@Override
	public JSONObject toJSON(FileSystemFactory fileSystemFactory)
			throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("className", this.getClass().getName());
		jsonObject.put("currentDirectory", new File2JSON(fileSystemFactory).toJSON(directory));
		return jsonObject;
	}

}
