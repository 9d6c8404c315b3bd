/*
 * Defines what each storage backend offers: listing, deletion, directory creation, upload from a
 * stream, move, copy, download as a stream, and property changes. Every operation is addressed by
 * File objects and reports failure as FileSystemException.
 */
package it.ixdevex.cloud.domain;

import it.ixdevex.cloud.utils.Predicate;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

public interface FileSystem {

	/**
	 * Progress hook for put. It receives byte counts, and checkAborted can stop the transfer by
	 * throwing OperationAbortedException.
	 */
	public interface FileTransferStatus {
		void onBytesWritten(long transferredBytes, long totalBytes);
		void checkAborted() throws OperationAbortedException;
	}

	List<File> ls(File file, Predicate<File>... predicates) throws FileSystemException;
	void rm(File file) throws FileSystemException;
	void mkdir(Directory directory) throws FileSystemException;
	void put(InputStream inputStream, RegularFile regularFile, long totalBytes, FileTransferStatus notifyTransferStatus) throws FileSystemException, OperationAbortedException;
	void move(File source, File dest, boolean overwrite) throws FileSystemException, OperationAbortedException;
	void copy(RegularFile source, RegularFile dest) throws FileSystemException, OperationAbortedException;
	InputStream get(RegularFile regularFile) throws FileSystemException;
	void setProperties(File file, Map<PropertyName, Object> properties) throws FileSystemException;
	void removeProperty(File file, PropertyName propertyName) throws FileSystemException;
	
	URL getBaseUrl();
	String getName();
	
}
