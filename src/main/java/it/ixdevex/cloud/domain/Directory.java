/*
 * Models a directory on a FileSystem. Path, content type and properties live in a FileCommon
 * helper, while mkdir, ls, rm and move are forwarded to the FileSystem the directory holds. The
 * full path is always reported with a trailing slash, which path comparisons and path cutting
 * elsewhere rely on. Directories can be passed between Android components as Parcelables, and
 * equality depends only on the FileCommon data, not on the label or the file system.
 */
package it.ixdevex.cloud.domain;

import android.os.Parcel;
import android.os.Parcelable;

import it.ixdevex.cloud.CloudLog;
import it.ixdevex.cloud.domain.services.FileSystemCommon;
import it.ixdevex.cloud.services.dav.FileSystemPredicates;
import it.ixdevex.cloud.utils.Predicate;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Directory implements File {

	/**
	 * MIME type given to directories built by the factory methods below.
	 */
	public static final String DEFAULT_DIRECTORY_MIMETYPE = 
			"httpd/unix-directory";


	/**
	 * Rebuilds a Directory from a parcel through FileCommon. The size read is ignored, and the
	 * directory starts with an empty property map and the default empty label.
	 */
	public static final Parcelable.Creator<Directory> CREATOR = new Parcelable.Creator<Directory>() {
		@Override
		public Directory createFromParcel(Parcel in) {
			FileCommon.ReadFromParcel<Directory> readFromParcel = new FileCommon.ReadFromParcel<Directory>() {

				@Override
				public Directory read(String fullPath, String contentType, long size,
						FileSystem fileSystem) {
					return new Directory(fullPath, contentType, new HashMap<PropertyName, Object>(),
							fileSystem);
				}
			};
			return FileCommon.readFromParcelable(in, readFromParcel);
		}

		@Override
		public Directory[] newArray(int size) {
			return new Directory[size];
		}

	};

	@Override
	public String toString() {
		return "Directory [fileCommon=" + fileCommon + "]";
	}

	/**
	 * Display override. While it is empty, label() falls back to the device name property, then to
	 * the name.
	 */
	private String label = "";

	private final FileCommon fileCommon;
	private FileSystem filesystem;

	public Directory(String fullPath, String contentType,
			Map<PropertyName, Object> properties,
			FileSystem filesystem) {
		this.filesystem = filesystem;
		this.fileCommon = new FileCommon(
				fullPath,
				contentType, properties, 0);
	}

	/**
	 * Prefixes the relative path with only the path part of the URL, so scheme and host are
	 * dropped, and no slash is inserted between them: URL path '/dav' and relative '/docs' give
	 * '/dav/docs'.
	 */
	public static Directory fromRelativePath(String relativePath, 
			URL webDavUrl, FileSystem filesystem) {
		String webdavPath = webDavUrl.getPath();
		return new Directory(
				webdavPath + relativePath, 
				DEFAULT_DIRECTORY_MIMETYPE, 
				new HashMap<PropertyName, Object>(),
				filesystem);
	}

	/**
	 * Uses the file system's base URL as the root for the relative path.
	 */
	public static Directory fromRelativePath(String relativePath, 
			FileSystem filesystem) {
		return Directory.fromRelativePath(relativePath, 
				filesystem.getBaseUrl(), filesystem);
	}

	public static Directory fromFullPath(String fullPath, FileSystem filesystem) {
		return new Directory(fullPath, 
				DEFAULT_DIRECTORY_MIMETYPE, new HashMap<PropertyName, Object>(), filesystem);
	}

	@Override
	public String name() {
		return fileCommon.name();
	}

	/**
	 * Precedence is an explicit label set through setLabel, then the deviceName property if
	 * present, then the plain name.
	 */
	@Override
	public String label() {
		String label;
		if(!this.label.isEmpty())
			label = this.label;
		else if(this.properties().contains(TelecomProperties.deviceName())) 
		{
			label =this.getProperty(TelecomProperties.deviceName()).toString();
			CloudLog.d(this, "Property devicename: "+label);
		}
		else 
			label = this.name();
		return label;
	}

	/**
	 * Adds a trailing slash when it is missing, so '/a' and '/a/' both report '/a/'. hasSamePath,
	 * lsTree's self check and the copy strategies compare paths in this form.
	 */
	@Override
	public String fullPath() {
		String fullPath = fileCommon.fullPath();
		if(!fullPath.endsWith("/"))
			fullPath = fullPath+"/";
		return fullPath;
	}

	@Override
	public Directory parentDirectory() {
		return fileCommon.parentDirectory(filesystem);
	}

	public Object getProperty(PropertyName propertyName) {
		return fileCommon.getProperty(propertyName);
	}

	@Override
	public Object getProperty(String propertyName) {
		return fileCommon.getProperty(propertyName);
	}

	public <T> void addProperty(PropertyName propertyName, T value) {
		fileCommon.addProperty(propertyName, value);
	}

	public long size() {
		return fileCommon.size();
	}

	public String contentType() {
		return fileCommon.contentType();
	}

	@Override
	public Directory closestDirectory() {
		return this;
	}

	@Override
	public Set<PropertyName> properties() {
		return fileCommon.properties();
	}

	public void mkdir() throws FileSystemException {
		filesystem.mkdir(this);
	}

	public List<File> ls(Predicate<File>... predicates)
			throws FileSystemException { 
		return filesystem.ls(this, predicates);
	}

	/**
	 * Lists recursively. The direct listing is taken without predicates, and its matches are
	 * added. Each subdirectory other than this directory itself is then listed the same way, with
	 * a predicate that excludes that subdirectory, and its results are filtered again with the
	 * caller's predicates. The self check stops a listing that contains the listed directory from
	 * recursing into it forever.
	 */
	public List<File> lsTree(Predicate<File>... predicates)
			throws FileSystemException { 
		List<File> everything = new ArrayList<File>();
		List<File> currentDirectoryList = ls();
		FileSystemCommon.addIfMatches(everything, currentDirectoryList, predicates);
		for (File file : currentDirectoryList) {
			if(file instanceof Directory && !file.fullPath().equals(this.fullPath())) {
				Directory currentSubDirectory = (Directory) file;
				List<File> currentSubdirectoryTree = currentSubDirectory.lsTree(
						FileSystemPredicates.exclude(currentSubDirectory));
				FileSystemCommon.addIfMatches(everything, currentSubdirectoryTree, predicates);
			}
		}
		return everything;
	}

	/**
	 * Hash and equality use only fileCommon, so two directories with the same path data are equal
	 * even with different labels or file systems.
	 */
	@Override
	public int hashCode() {
		return 31 + ((fileCommon == null) ? 0 : fileCommon.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Directory other = (Directory) obj;
		if (fileCommon == null) {
			if (other.fileCommon != null)
				return false;
		} else if (!fileCommon.equals(other.fileCommon))
			return false;
		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Returns this so calls can be chained.
	 */
	@Override
	public File setLabel(String newLabel) {
		this.label = newLabel;
		return this;
	}

	@Override
	public FileSystem fileSystem() {
		return filesystem;
	}

	@Override
	public File setFileSystem(FileSystem fileSystem) {
		this.filesystem = fileSystem;
		return this;
	}

	@Override
	public String relativePath(Directory directory) throws FileSystemException {
		return this.fileCommon.relativePath(directory);
	}

	@Override
	public Calendar lastModified() {
		return this.fileCommon.lastModified();
	}

	@Override
	public void setLastModified(Calendar lastModified) {
		this.fileCommon.setLastModified(lastModified);
	}

	@Override
	public void rm() throws FileSystemException {
		this.filesystem.rm(this);
	}

	/**
	 * The argument is resolved against the parent directory, so moving '/a/b/' with 'c' targets
	 * '/a/c'. The held file system performs the move.
	 */
	@Override
	public void move(String path) throws FileSystemException, OperationAbortedException {
		Directory destination = Directory.fromFullPath(this.parentDirectory().fullPath()+path, this.filesystem);
		CloudLog.d(this, "running move on filesystem: "+this.filesystem.toString()+" ("+this.filesystem.getName()+")");
		filesystem.move(this, destination, false);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		fileCommon.writeToParcel(dest, this);
	}

	@Override
	public boolean hasSamePath(File file) {
		return this.fullPath().equals(file.fullPath());
	}

	/**
	 * Computes the path relative to the root directory that FileCommon derives from this
	 * directory's file system.
	 */
	@Override
	public String pathRelativeToRoot() throws FileSystemException {
		return this.relativePath(this.fileCommon.rootDirectory(this.filesystem));
	}
}
