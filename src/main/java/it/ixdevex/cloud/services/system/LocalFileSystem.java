/*
 * Implements the domain FileSystem over the device's own storage with java.io.File, using the
 * paths of domain files directly as local paths. ls wraps each java.io.File in a Directory or
 * RegularFile bound to this instance, filling in size, content type and last-modified time; rm,
 * copy and move build on ls and put. Property changes are unsupported and always throw.
 */
package it.ixdevex.cloud.services.system;

import it.ixdevex.cloud.CloudLog;
import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.File;
import it.ixdevex.cloud.domain.FileSystem;
import it.ixdevex.cloud.domain.FileSystemException;
import it.ixdevex.cloud.domain.OperationAbortedException;
import it.ixdevex.cloud.domain.PropertyName;
import it.ixdevex.cloud.domain.RegularFile;
import it.ixdevex.cloud.domain.services.FileSystemCommon;
import it.ixdevex.cloud.services.dav.FileSystemPredicates;
import it.ixdevex.cloud.services.dav.NeverAbort;
import it.ixdevex.cloud.utils.IOUtils;
import it.ixdevex.cloud.utils.Predicate;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

public class LocalFileSystem implements FileSystem {

	public static final String LOCAL_FILE_SYSTEM = "LocalFileSystem";

	public boolean isLocal(){
		return true;
	}
	
	@Override
	public InputStream get(RegularFile file) throws FileSystemException {
		try {
			return new BufferedInputStream(new FileInputStream(file.fullPath()));
		} catch (FileNotFoundException e) {
			throw new FileSystemException(e);
		}
	}

	@Override
	public URL getBaseUrl() {
		try {
			return new URL("file://");
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<File> ls(File file, Predicate<File>... predicates) throws FileSystemException {
		// The listed file itself comes first when it exists, then its children; for a regular file
		// or a missing path listFiles returns null, so the result has at most that one entry.
		List<File> files = new ArrayList<File>();
		java.io.File srcFile = new java.io.File(file.fullPath());
		if (srcFile.exists()) {
			FileSystemCommon.addIfMatches(files, toFile(srcFile), predicates);
		}
		java.io.File[] list = srcFile.listFiles();
		if (list == null) {
			return files;
		}
		for (java.io.File child : list) {
			FileSystemCommon.addIfMatches(files, toFile(child), predicates);
		}
		return files;
	}

	@Override
	public void mkdir(Directory directory) throws FileSystemException {
		java.io.File file = new java.io.File(directory.fullPath());
		// A path that already exists counts as success, and mkdirs also creates missing parents.
		boolean exists = file.exists() || file.mkdirs();
		if (exists) {
			return;
		}
		throw new FileSystemException("Failed to create directory '" + file.getAbsolutePath() + "'");
	}

	@Override
	public void put(InputStream source, RegularFile destination, long size, FileTransferStatus fileTransferStatus) throws FileSystemException,
			OperationAbortedException {
		try {
			FileOutputStream outputStream = new FileOutputStream(destination.fullPath());
			// Bytes go to the destination path through IOUtils.copy with the expected size and
			// transfer status; FileOutputStream replaces any existing file at that path.
			IOUtils.copy(source, outputStream, size, fileTransferStatus);
		} catch (FileNotFoundException e) {
			throw new FileSystemException(e);
		} catch (IOException e) {
			throw new FileSystemException(e);
		}
	}

	@Override
	public void rm(File file) throws FileSystemException {

		// Not a file so must be a directory so explode
		if (!(file instanceof RegularFile)) {
			// ls lists the directory itself as well as its children, so it is excluded here;
			// without that, rm would call itself on the same directory forever. Children are
			// removed first because java.io.File.delete fails on a non-empty directory.
			List<File> fileList = file.ls(FileSystemPredicates.exclude(file));
			for (File subFile : fileList)
				rm(subFile);
			if (!new java.io.File(file.fullPath()).delete())
				throw new FileSystemException("Failed to delete '" + file.fullPath() + "'");
			return;
		}
		if (!new java.io.File(file.fullPath()).delete())
			throw new FileSystemException("Failed to delete '" + file.fullPath() + "'");

	}

	@Override
	public void setProperties(File file, Map<PropertyName, Object> properties) throws FileSystemException {
		throw FileSystemException.unsupported();
	}

	@Override
	public void removeProperty(File file, PropertyName property) throws FileSystemException {
		throw FileSystemException.unsupported();
	}

	private File toFile(java.io.File srcFile) {
		File out;
		// Directories carry no size or content type; regular files get their byte length and a
		// type read from the URL connection.
		if (srcFile.isDirectory()) {
			out = Directory.fromRelativePath(srcFile.getAbsolutePath(), this);
		} else {
			String contentType = findContentType(srcFile);
			out = RegularFile.file(srcFile.getAbsolutePath(), srcFile.length(), contentType, this);
		}
		GregorianCalendar lastModified = new GregorianCalendar();
		lastModified.setTimeInMillis(srcFile.lastModified());
		out.setLastModified(lastModified);
		return out;
	}

	/**
	 * Asks the file: URL connection for the type; any failure is logged and gives an empty string.
	 */
	protected String findContentType(java.io.File srcFile) {
		String contentType;
		try {
			URLConnection connection = new URL("file://" + srcFile.getAbsolutePath()).openConnection();
			contentType = connection.getContentType();
			// Reading the type opened the file; it is closed here.
			connection.getInputStream().close();
		} catch (Exception e) {
			CloudLog.d(this, "Error retrieving content type for " + srcFile.getAbsolutePath(), e);
			contentType = "";
		}

		return contentType;
	}

	@Override
	public String getName() {
		return LOCAL_FILE_SYSTEM;
	}

	@Override
	public void copy(RegularFile source, RegularFile destination) throws FileSystemException, OperationAbortedException{
		FileSystemCommon.checkSameFileSystem(source, destination);
		// Both files must belong to the same file system; the source is streamed through put with
		// its size and a NeverAbort transfer status.
		put(source.inputStream(), destination, source.size(), new NeverAbort());
	}

	@Override
	public void move(File source, File destination, boolean overwrite) throws FileSystemException {
		FileSystemCommon.checkSameFileSystem(source, destination);
		java.io.File ioSource = new java.io.File(source.fullPath());
		java.io.File ioDestination = new java.io.File(destination.fullPath());
		// Without overwrite, an existing destination is refused before any rename; the move itself
		// is one java.io.File.renameTo, and a false return becomes a FileSystemException.
		if (!overwrite && ioDestination.exists())
			throw FileSystemException.destinationAlreadyExists(destination.fullPath());
		if (!ioSource.renameTo(ioDestination))
			throw new FileSystemException("Failed to move '" + ioSource.getAbsolutePath() + "' to '" + ioDestination.getAbsolutePath() + "'");
	}

}
