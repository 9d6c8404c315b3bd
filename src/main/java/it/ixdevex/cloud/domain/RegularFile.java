/*
 * A File backed by a FileSystem. Path, property, size and timestamp handling go to a FileCommon,
 * and file operations go to the file system. Copy and move first ask this file's own file system
 * to do the work; on any exception they fall back to streaming the bytes through put. It is
 * Parcelable and rebuilt through FileCommon's parcel helpers. It also carries an optional display
 * label.
 */
package it.ixdevex.cloud.domain;

import android.os.Parcel;
import android.os.Parcelable;

import it.ixdevex.cloud.CloudLog;
import it.ixdevex.cloud.services.dav.DavToFile;
import it.ixdevex.cloud.utils.Predicate;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RegularFile implements File {

	private final FileCommon fileCommon;
	/**
	 * Can be changed through setFileSystem, and is part of equals and hashCode.
	 */
	private FileSystem fileSystem;
	/**
	 * Empty means no label, and label() then returns the file name.
	 */
	private String label = "";
	
	@Override
	public String toString() {
		return "RegularFile [fileCommon=" + fileCommon + "]";
	}

	public RegularFile(String fullPath, long size, String contentType, Map<PropertyName, Object> properties, FileSystem fileSystem) {
		this.fileSystem = fileSystem;
		this.fileCommon = new FileCommon(fullPath, contentType, properties, size);
	}

	/**
	 * Joins the directory path and the name with no separator added, so /docs/ and a.txt give
	 * /docs/a.txt.
	 */
	public static RegularFile file(String name, Directory directory, long size, String contentType, Map<PropertyName, Object> properties) {
		return new RegularFile(directory.fullPath() + name, size, contentType, properties, directory.fileSystem());
	}
	
	public static RegularFile file(String fullPath, long size, String contentType, FileSystem fileSystem) {
		return new RegularFile(fullPath, size, contentType, new HashMap<PropertyName, Object>(), fileSystem);
	}
	
	public static RegularFile file(String fullPath, long size, FileSystem fileSystem) {
		return new RegularFile(fullPath, size, "", new HashMap<PropertyName, Object>(), fileSystem);
	}
	
	public static RegularFile file(String name, Directory directory, long size, String contentType) {
		return file(name, directory, size, contentType, new HashMap<PropertyName, Object>());
	}
	
	public static RegularFile file(String name, Directory directory, long size) {
		return file(name, directory, size, "", new HashMap<PropertyName, Object>());
	}
	
	

	 @Override
	 public FileSystem fileSystem() {
		 return fileSystem;
	 }

	 @Override
	 public String name() {
		 return fileCommon.name();
	 }

	 @Override
	 public String fullPath() {
		 return fileCommon.fullPath();
	 }

	 @Override
	 public Directory parentDirectory() {
		 return fileCommon.parentDirectory(fileSystem);
	 }

	 @Override
	 public Object getProperty(PropertyName propertyName) {
		 return fileCommon.getProperty(propertyName);
	 }
	 
	@Override
	public Object getProperty(String name) {
		 return fileCommon.getProperty(name);
	}

	 @Override
	 public <T> void addProperty(PropertyName propertyName, T value) {
		 fileCommon.addProperty(propertyName, value);
	 }

	 @Override
	 public long size() {
		 return fileCommon.size();
	 }

	 @Override
	 public String contentType() {
		 return fileCommon.contentType();
	 }

	 @Override
	 public Directory closestDirectory() {
		 return parentDirectory();
	 }

	 @Override
	 public Set<PropertyName> properties() {
		 return fileCommon.properties();
	 }

	/**
	 * Any exception from the native move triggers a streamed copy. The source is removed only
	 * after that copy returns, because a copy failure propagates first.
	 */
	public void moveFrom(RegularFile source, FileSystem.FileTransferStatus transferStatus) throws FileSystemException, OperationAbortedException {
		try {
			fileSystem.move(source, this, false);
		} catch (Exception e) {
			CloudLog.d(this, "move on same filesystem failed: " + e.getMessage() + ", trying IOStream copy now");
			copyFrom(source, transferStatus);
			source.rm();
		}
	}

	public void copyFrom(RegularFile source, FileSystem.FileTransferStatus transferStatus) throws FileSystemException, OperationAbortedException {
		try {
			// Runs on this file's file system, and this file is the destination.
			fileSystem.copy(source, this);
		} catch (Exception e) {
			CloudLog.d(this, "copy on same filesystem failed: " + e.getMessage() + ", trying IOStream copy now");
			InputStream inputStream = source.inputStream();
			// The source's timestamp and size are recorded as properties on this file before the
			// upload, so put can send them along.
			if (source.lastModified() != null)
				addProperty(TelecomProperties.lastModified(), DavToFile.telecomDateFormat.format(source.lastModified().getTime()));
			addProperty(TelecomProperties.size(), source.size());
			try {
				fileSystem.put(inputStream, this, source.size(), transferStatus);
			} finally {
				try {
					// Closed once put returns or fails. A close failure is reported even though
					// the upload finished.
					inputStream.close();
				} catch (IOException e2) {
					throw new FileSystemException(e2);
				}
			}
		}
	}

	public InputStream inputStream() throws FileSystemException {
		return fileSystem.get(this);
	}

	@Override
	public List<File> ls(Predicate<File>... predicates) throws FileSystemException {
		return fileSystem.ls(this, predicates);
	}

	@Override
	public String label() {
		return !label.isEmpty() ? label : this.name();
	}

	@Override
	public File setLabel(String label) {
		this.label = label;
		return this;
	}

	@Override
	public String relativePath(Directory directory) throws FileSystemException {
		return fileCommon.relativePath(directory);
	}
	
	@Override
	public Calendar lastModified() {
		return fileCommon.lastModified();
	}

	@Override
	public void setLastModified(Calendar calendar) {
		this.fileCommon.setLastModified(calendar);
	}

	@Override
	public void rm() throws FileSystemException {
		fileSystem.rm(this);
	}

	@Override
	public void move(String dstPath) throws FileSystemException, OperationAbortedException {
		// dstPath is appended to the parent directory's full path, so the file stays in the same
		// directory. An existing target is not overwritten.
		RegularFile destination = RegularFile.file(dstPath, parentDirectory(), size());
		fileSystem.move(this, destination, false);
	}

	@Override
	public File setFileSystem(FileSystem fileSystem) {
		this.fileSystem = fileSystem;
		return this;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((fileCommon == null) ? 0 : fileCommon.hashCode());
		result = prime * result + ((fileSystem != null) ? fileSystem.hashCode() : 0);
		return result;
	}

	/**
	 * The label is left out of equality.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		RegularFile other = (RegularFile) obj;
		if (fileCommon == null) {
			if (other.fileCommon != null) return false;
		} else if (!fileCommon.equals(other.fileCommon)) return false;
		if (fileSystem == null) {
			if (other.fileSystem != null) return false;
		} else if (!fileSystem.equals(other.fileSystem)) return false;
		return true;
	}

	@Override
	public boolean hasSamePath(File file) {
		return this.fullPath().equals(file.fullPath());
	}

	public boolean exists() {
		try {
			// An empty listing counts as absent, and any listing error is logged and also reported
			// as absent.
			return !fileSystem.ls(this).isEmpty();
		} catch (FileSystemException e) {
			CloudLog.d(this, "Error checking file existance: " + fullPath(), e);
		}
		return false;
	}

	@Override
	public String pathRelativeToRoot() throws FileSystemException {
		// The root is the path of the file system's base URL.
		return relativePath(fileCommon.rootDirectory(fileSystem));
	}

	public String extension() {
		// Takes the text after the last dot. For example, archive.tar.gz gives gz and .bashrc
		// gives bashrc. README gives an empty string, and so does a. because split drops the
		// trailing empty piece.
		String[] split = name().split("\\.");
		return split.length > 1 ? split[split.length - 1] : "";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		 fileCommon.writeToParcel(parcel, this);
	}
	
	public static final Parcelable.Creator<RegularFile> CREATOR
	      = new Parcelable.Creator<RegularFile>() {
	          @Override
	          public RegularFile createFromParcel(Parcel parcel) {
	        	  // Properties start empty here because the parcel does not carry them.
	        	  FileCommon.ReadFromParcel<RegularFile> readFromParcel = new FileCommon.ReadFromParcel<RegularFile>() {
					@Override
					public RegularFile read(String fullPath, String contentType, long size, FileSystem fileSystem) {
						return RegularFile.file(fullPath, size, contentType, fileSystem);
					}
				};
	        	  
	        	  return FileCommon.readFromParcelable(parcel, readFromParcel);
	          }

	          @Override
	          public RegularFile[] newArray(int size) {
	              return new RegularFile[size];
	          }
	};
	
}
