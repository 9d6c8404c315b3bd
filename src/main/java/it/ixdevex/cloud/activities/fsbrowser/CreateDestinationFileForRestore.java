/*
 * Recreates a file at the path stored in its originalPath property, on the session's local file
 * system, keeping the source's size and content type. The class holds no state, so toJSON writes
 * only the class name and from() returns a new instance.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import it.ixdevex.cloud.CloudSession;
import it.ixdevex.cloud.FileSystemFactory;
import it.ixdevex.cloud.domain.CreateDestinationFile;
import it.ixdevex.cloud.domain.FileSystem;
import it.ixdevex.cloud.domain.RegularFile;
import it.ixdevex.cloud.domain.TelecomProperties;

import org.json.JSONException;
import org.json.JSONObject;

public final class CreateDestinationFileForRestore implements CreateDestinationFile {

	
	public CreateDestinationFileForRestore() {
	}
	
	@Override
	public RegularFile create(RegularFile sourceFile) 
	{
		// The property must be set, since toString below on a null value throws
		// NullPointerException.
		Object originalPath = sourceFile.getProperty(TelecomProperties.originalPath());
		long size = sourceFile.size();
		String contentType = sourceFile.contentType();
		// Taken from the global session on each call, not captured at construction.
		FileSystem localFileSystem = CloudSession.session().localFileSystem();
		return RegularFile.file(originalPath.toString(), size, contentType, localFileSystem);
		
	}
	
	@Override
	public JSONObject toJSON(FileSystemFactory fileSystemFactory)
			throws JSONException {
		JSONObject result = new JSONObject();
		result.put("className", getClass().getName());
		return result ;
	}
	
	public static CreateDestinationFile from(JSONObject from, FileSystemFactory fileSystemFactory ) throws JSONException {
		
		return new CreateDestinationFileForRestore();
	}
	
}
