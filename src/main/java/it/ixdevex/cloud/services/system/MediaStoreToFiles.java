/*
 * Turns shared URIs into domain files on the given file system, reading file: URIs through its ls
 * and other URIs through a ContentResolver query on media store columns. A null URI, a folder, a
 * null cursor, an IllegalArgumentException or a FileSystemException ends the whole call with
 * UnsupportedContentSharingException, so callers get either every file or none.
 */
package it.ixdevex.cloud.services.system;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import it.ixdevex.cloud.domain.File;
import it.ixdevex.cloud.domain.FileSystem;
import it.ixdevex.cloud.domain.FileSystemException;
import it.ixdevex.cloud.domain.RegularFile;

import java.util.ArrayList;
import java.util.List;

public class MediaStoreToFiles {
	
	private FileSystem fileSystem;
	private ContentResolver contentResolver;

	public MediaStoreToFiles(ContentResolver contentResolver, FileSystem fileSystem) {
		this.contentResolver = contentResolver;
		this.fileSystem = fileSystem;
	}
	
	public List<File> filesList(List<Uri> uris) throws UnsupportedContentSharingException {
				
		List<File> files = new ArrayList<File>();
		try{
			for (Uri uri : uris) {
				if(uri == null) throw new UnsupportedContentSharingException();				
				if("file".equals(uri.getScheme())){
					// ls on a regular file's path returns that file itself, rebuilt from disk with
					// its real length and content type.
					RegularFile file = RegularFile.file(uri.getPath(), 0L, fileSystem);
					List<File> ls = fileSystem.ls(file);
					for (File each : ls) {
						// A folder (the shared one itself, or one inside it) is not content to send.
						if (!(each instanceof RegularFile)) throw new UnsupportedContentSharingException();
						files.add(each);
					}
				}else{				
					String[] projection = {
							MediaStore.Images.Media.DATA, 
							MediaStore.Images.Media.MIME_TYPE, 
							MediaStore.Images.Media.SIZE
					};
					Cursor cursor = contentResolver.query(uri, projection, null, null, null);
					if(cursor == null) throw new UnsupportedContentSharingException();
					while(cursor.moveToNext()){
						// Column indexes follow the projection order: 0 is DATA, 1 MIME_TYPE, 2
						// SIZE; a query matching several rows adds one file per row.
						String fileName = cursor.getString(0); 
						long size = cursor.getLong(2); 
						String mimeType = cursor.getString(1);
						
						RegularFile file = RegularFile.file(fileName, size, mimeType, fileSystem);
						files.add(file);					
					}
					cursor.close();
				}
			}
			return files;
		}catch (IllegalArgumentException e) {
			throw new UnsupportedContentSharingException();
		}catch(FileSystemException e){
			throw new UnsupportedContentSharingException();
		}
	}

	public class UnsupportedContentSharingException extends Exception {		
		private static final long serialVersionUID = -301745596916649621L;
	}
}
