/*
 * Common contract for directories and regular files on a FileSystem, covering names, paths,
 * properties, listing and file system operations. It extends Parcelable so instances can be passed
 * between Android components.
 */
package it.ixdevex.cloud.domain;

import android.os.Parcelable;

import it.ixdevex.cloud.utils.Predicate;

import java.util.Calendar;
import java.util.List;
import java.util.Set;

/**
 * Represents a directory or a regular file.
 */
public interface File extends Parcelable {

	public String name();

	/**
	 * Text to display. In Directory it can differ from name() through setLabel or a device name
	 * property.
	 */
	public String label();

	/**
	 * Directory always returns this with a trailing slash.
	 */
	public String fullPath();

	public Directory parentDirectory();

	public Object getProperty(PropertyName propertyName);	

	public Object getProperty(String propertyName);	

	public <T> void addProperty(PropertyName propertyName, T value);

	public long size();

	public String contentType();

	/**
	 * Returns the directory itself if this File object is a 
	 * <code>Directory</code> instance. 
	 * Otherwise, returns the 
	 * parent directory.
	 */
	public Directory closestDirectory();

	public Set<PropertyName> properties();

	/**
	 * The predicates filter the entries returned.
	 */
	public List<File> ls(Predicate<File>... predicates) throws FileSystemException;

	File setLabel(String label);

	File setFileSystem(FileSystem fileSystem);

	FileSystem fileSystem();

	String relativePath(Directory directory) throws FileSystemException;

	public Calendar lastModified();

	public void setLastModified(Calendar lastmodified);

	public void rm() throws FileSystemException;

	/**
	 * In Directory the path is resolved against the parent directory.
	 */
	public void move(String path) throws FileSystemException, OperationAbortedException;

	public boolean hasSamePath(File file);

	public String pathRelativeToRoot() throws FileSystemException;

}
