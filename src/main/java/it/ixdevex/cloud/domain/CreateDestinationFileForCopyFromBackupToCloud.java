/*
 * Maps a file from a backup being restored to its place in a chosen cloud directory. The selection
 * and the target directory are saved to and restored from JSON through File2JSON.
 */
package it.ixdevex.cloud.domain;

import it.ixdevex.cloud.FileSystemFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateDestinationFileForCopyFromBackupToCloud
implements CreateDestinationFile {
	private File selectedFile;
	private Directory directory;

	public CreateDestinationFileForCopyFromBackupToCloud(
			File selectedFile, Directory directory) {
		this.selectedFile = selectedFile;
		this.directory = directory;
	}

	/**
	 * There are two cases, depending on what was selected. If the selection is the original file
	 * itself, the copy is delegated to CreateDestinationFileForCopyToCloud. Otherwise the
	 * selection must be a Directory, or the cast throws ClassCastException, and the part of the
	 * original's path below it is kept, prefixed with the selected directory's name.
	 */
	@Override
	public RegularFile create(RegularFile original) throws FileSystemException {
		RegularFile file;
		if(selectedFile.fullPath().equals(
				original.fullPath())) {
			// se ho selezionato un file del backup, eseguo
			// la copia (1 file) nel path attuale.
			file = new CreateDestinationFileForCopyToCloud(directory).
					create(original);
		} else {
			// e' stata selezionata una directory del path: fai la parte del path
			// oltre
			Directory selectedDirectory = (Directory) selectedFile;
			// Example: a selected directory '/b/photos/' and an original '/b/photos/2020/a.jpg'
			// give 'photos/2020/a.jpg', which is then placed under the target directory.
			String relativePath = original.fullPath().replace(selectedDirectory.fullPath(),
					selectedDirectory.name()+'/');
			file = RegularFile.file(relativePath, directory,
					original.size());
		}
		return file;
	}

	@Override
	public JSONObject toJSON(FileSystemFactory fileSystemFactory) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("className", this.getClass().getName());
		File2JSON file2json = new File2JSON(fileSystemFactory);
		jsonObject.put("selectedFile", file2json.toJSON(selectedFile));
		jsonObject.put("currentDirectory", file2json.toJSON(directory));
		return jsonObject;
	}

	/**
	 * Reads the same keys toJSON writes. currentDirectory must decode to a Directory, or the cast
	 * fails.
	 */
	public static CreateDestinationFile from(JSONObject from, FileSystemFactory fileSystemFactory) throws JSONException {
		File2JSON file2json = new File2JSON(fileSystemFactory);
		File selectedFile = file2json.from(from.getJSONObject("selectedFile"));
		Directory currentDirectory = (Directory) file2json.from(from.getJSONObject("currentDirectory"));
		return new CreateDestinationFileForCopyFromBackupToCloud(selectedFile, currentDirectory);
	}

}
