/*
 * Holds the state that file types share: a path wrapped in java.io.File, a content type, a
 * property map, a size and an optional modification time. RegularFile delegates to it. A
 * FileSystem is not stored here, so methods that need one take it as a parameter. It also writes
 * and reads the parcel fields those types use for Android parcelling.
 */
package it.ixdevex.cloud.domain;

import android.os.Parcel;

import it.ixdevex.cloud.CloudSession;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FileCommon {

	private java.io.File file;
	private String contentType;
	/**
	 * Stored as given, not copied, so addProperty also changes the caller's map.
	 */
	private Map<PropertyName, Object> properties;
	private long size;
	/**
	 * Set only through setLastModified. It is left out of equals, hashCode, toString and the
	 * parcel.
	 */
	private Calendar lastModified;
	
	@Override
	public String toString() {
		return "FileCommon [contentType=" + contentType + ", properties="
				+ properties + ", size=" + size + ", file=" + file + "]";
	}

	public FileCommon(String fullPath, String contentType, Map<PropertyName, Object> properties, long size) {
		this.file = new java.io.File(fullPath);
		this.contentType = contentType;
		this.properties = properties;
		this.size = size;
	}

	public String name() {
		return file.getName();
	}
	
	public String fullPath() {
		return file.getAbsolutePath();
	}
	
	public Directory parentDirectory(FileSystem fileSystem) {
		// java.io.File.getParent returns null for the root, so the root is treated as its own
		// parent. The result is a new Directory with empty properties, not a lookup.
		String path = file.getAbsolutePath().equals("/") ? "/" : file.getParent();
		return new Directory(path, "httpd/unix-directory", new HashMap<PropertyName, Object>(), fileSystem);
	}

	public Object getProperty(PropertyName propertyName) {
		return properties.get(propertyName);
	}
	
	/**
	 * Scans the keys one by one, matching on PropertyName.name. Returns the first match in the
	 * map's iteration order, or null when none matches.
	 */
	public Object getProperty(String name) {
		for (PropertyName propertyName : properties.keySet())
			if (propertyName.name.equals(name)) return properties.get(propertyName);
		return null;
	}

	public <T> void addProperty(PropertyName propertyName, T value) {
		properties.put(propertyName, value);
	}


	public long size() {
		return size;
	}
	
	public String contentType() {
		// A value under this key overrides the stored type even when that value is null, which
		// gives an empty string.
		if (properties.containsKey(TelecomProperties.restorecontenttype())) {
			Object restoreContentType = properties.get(TelecomProperties.restorecontenttype());
			return restoreContentType == null ? "" : restoreContentType.toString();
		}
		return contentType;
	}

	public Set<PropertyName> properties() {
		
		return properties.keySet();
	}

	/**
	 * Strips the directory path as a string prefix, so file /docs/a.txt in /docs gives /a.txt.
	 * Equal paths, or a path outside the directory, throw an unsupported-operation exception.
	 */
	public String relativePath(Directory directory) throws FileSystemException {
		String parentPath = directory.fullPath();
		if (this.fullPath().indexOf(parentPath) == 0 && this.fullPath().length() > parentPath.length())
			return this.fullPath().substring(parentPath.length());
		throw FileSystemException.unsupported(String.format(
				"Path %s is not inside %s", this.fullPath(), parentPath));
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((contentType == null) ? 0 : contentType.hashCode());
		result = prime * result + ((file == null) ? 0 : file.hashCode());
		result = prime * result + ((properties == null) ? 0 : properties.hashCode());
		result = prime * result + (int) (size ^ (size >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		FileCommon other = (FileCommon) obj;
		if (contentType == null) {
			if (other.contentType != null) return false;
		} else if (!contentType.equals(other.contentType)) return false;
		if (file == null) {
			if (other.file != null) return false;
		} else if (!file.equals(other.file)) return false;
		if (properties == null) {
			if (other.properties != null) return false;
		} else if (!properties.equals(other.properties)) return false;
		if (size != other.size) return false;
		return true;
	}


	public void setLastModified(Calendar calendar) {
		this.lastModified = calendar;
	}
	
	public Calendar lastModified() {
		return lastModified;
	}

	/**
	 * Matches on substrings: image/png passes, but image/tiff fails because it contains tif.
	 */
	public static boolean isSupportedImage(File file) {
		return file.contentType().contains("image") && 
				!file.contentType().contains("tif");
	}

	public Directory rootDirectory(FileSystem fileSystem) {
		return Directory.fromFullPath(fileSystem.getBaseUrl().getPath(), fileSystem);
	}


	/**
	 * Writes four fields whose order readFromParcelable must follow. The content type is the
	 * effective one, and properties are not written. The file system travels only by name.
	 */
	public void writeToParcel(Parcel parcel, File file) {
		parcel.writeString(file.fullPath());
		parcel.writeString(file.contentType());
		parcel.writeString(file.fileSystem().getName());
		parcel.writeLong(file.size());
	}
	
	public interface ReadFromParcel<T extends File> {
		T read(String fullPath, String contentType, long size, FileSystem fileSystem);
	}
	
	/**
	 * Reads the fields in writeToParcel's order and resolves the file system by name through the
	 * current CloudSession. The callback builds the concrete type.
	 */
	public static <T extends File> T readFromParcelable(Parcel parcel, ReadFromParcel<T> readFromParcel) {
		String fullPath = parcel.readString();
        String contentType = parcel.readString();
        FileSystem fileSystem = CloudSession.session().fileSystemByName(parcel.readString());
        long size = parcel.readLong();
        return readFromParcel.read(fullPath, contentType, size, fileSystem);
	}
	
}
