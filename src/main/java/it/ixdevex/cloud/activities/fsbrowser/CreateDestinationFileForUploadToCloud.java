/*
 * Places an uploaded file under a fixed directory path on a chosen destination file system,
 * keeping the original name and size. The file system is serialized by its name and restored
 * through FileSystemFactory.fileSystemByName. The name must therefore resolve in the factory when
 * from() rebuilds the instance.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import it.ixdevex.cloud.FileSystemFactory;
import it.ixdevex.cloud.domain.CreateDestinationFile;
import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.FileSystem;
import it.ixdevex.cloud.domain.FileSystemException;
import it.ixdevex.cloud.domain.RegularFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Build a RegularFile in the destination filesystem with a path indicated in upload procedure
 * 
 */
public final class CreateDestinationFileForUploadToCloud implements CreateDestinationFile {

	private final String directoryPath;
	private final FileSystem destinationFilesystem;
	
	public CreateDestinationFileForUploadToCloud(String directoryPath, FileSystem destinationFilesystem) {
		this.directoryPath = directoryPath;
		this.destinationFilesystem = destinationFilesystem;
	}

	
	@Override
	public RegularFile create(RegularFile original) throws FileSystemException {
		
		// The Directory is rebuilt from the path on every create call, and any FileSystemException
		// propagates to the caller as declared.
		Directory directory = Directory.fromFullPath(directoryPath, destinationFilesystem);
						
		// Only name and size are carried over; this overload receives no content type.
		return RegularFile.file(original.name(),
				 directory,
				 original.size());
	}
	
	@Override
	public JSONObject toJSON(FileSystemFactory fileSystemFactory)
			throws JSONException {
		JSONObject result = new JSONObject();
		result.put("className", getClass().getName());
		result.put("directoryPath", directoryPath);
		result.put("fileSystemName", destinationFilesystem.getName());
		return result;
	}
	
	public static CreateDestinationFile from(JSONObject from, FileSystemFactory fileSystemFactory ) throws JSONException {
		
		return new CreateDestinationFileForUploadToCloud(from.getString("directoryPath"), fileSystemFactory.fileSystemByName(from.getString("fileSystemName")));
	}
}
