/*
 * Builds the destination RegularFile for a download: the source keeps its path relative to the
 * reference file's parent directory, placed under a "current directory", with the source's size
 * and content type. The current directory is fetched through a GetCurrentDirectory callback at
 * each use. With the picker-config constructor, it follows whatever directory the filesystem
 * adapter holds at that moment. The Directory constructor and from() pin a fixed directory. toJSON
 * and from round-trip the reference file and the directory through File2JSON.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import it.ixdevex.cloud.FileSystemFactory;
import it.ixdevex.cloud.domain.CreateDestinationFile;
import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.File;
import it.ixdevex.cloud.domain.File2JSON;
import it.ixdevex.cloud.domain.FileSystemException;
import it.ixdevex.cloud.domain.RegularFile;

import org.json.JSONException;
import org.json.JSONObject;

public final class CreateDestinationFileForDownload implements CreateDestinationFile {

	private final File file;
	private final GetCurrentDirectory getCurrentDirectory;

	public CreateDestinationFileForDownload(File file, final FileSystemBrowserConfig pickerConfig) {
		this(file, new GetCurrentDirectory() {
			
			@Override
			public Directory currentDirectory() {
				return pickerConfig.filesystemAdapter().currentDirectory();
			}
		});
	}

	
	public CreateDestinationFileForDownload(File file, final Directory directory) {
		this(file, new GetCurrentDirectory() {
			
			@Override
			public Directory currentDirectory() {
				return directory;
			}
		});
	}
	
	@Override
	public RegularFile create(RegularFile sourceFile) 
	{
		// Resolved on every call rather than stored at construction, so with the picker-config
		// constructor each created file lands in the directory current at create time.
		Directory currentDirectory = getCurrentDirectory.currentDirectory();
		try 
		{
			// The name given to RegularFile.file is the source's path taken relative to the
			// reference file's parent, then placed inside currentDirectory.
			return RegularFile.file(sourceFile.relativePath(file.parentDirectory()),
					 currentDirectory,
					 sourceFile.size(),
					 sourceFile.contentType());
		} catch (FileSystemException e) {
			// create declares no checked exception here, so FileSystemException is wrapped
			// unchecked and reaches the caller.
			throw new RuntimeException(e);
		}
		
	}
	
	@Override
	public JSONObject toJSON(FileSystemFactory fileSystemFactory)
			throws JSONException {
		JSONObject result = new JSONObject();
		result.put("className", getClass().getName());
		File2JSON file2json = new File2JSON(fileSystemFactory );
		result.put("file", file2json.toJSON(file));
		// Stores the directory current at serialization time, so a deserialized instance is fixed
		// to it.
		result.put("currentDirectory", file2json.toJSON(getCurrentDirectory.currentDirectory()));
		return result ;
	}
	
	public static CreateDestinationFile from(JSONObject from, FileSystemFactory fileSystemFactory ) throws JSONException {
		File2JSON file2json = new File2JSON(fileSystemFactory );
		File file = file2json.from(from.getJSONObject("file"));
		// The stored entry must deserialize to a Directory, or the cast throws ClassCastException.
		final Directory currentDirectory = (Directory) file2json.from(from.getJSONObject("currentDirectory"));
		
		return new CreateDestinationFileForDownload(file, new GetCurrentDirectory() {
			
			@Override
			public Directory currentDirectory() {
				return currentDirectory;
			}
		});
	}
	
	private CreateDestinationFileForDownload(File file,
			GetCurrentDirectory getCurrentDirectory) {

		this.file = file;
		this.getCurrentDirectory = getCurrentDirectory;
	}
	
	public interface GetCurrentDirectory
	{
		public Directory currentDirectory();
	}

}
