/*
 * Checked exception for file system failures. Nested subclasses let callers catch a specific
 * cause: not found, unauthorized, forbidden, quota exceeded, missing parent, existing destination
 * or unsupported operation. The static factories are declared to return the base type so they can
 * be thrown directly. Any instance can also carry the number of bytes transferred before the
 * failure.
 */
package it.ixdevex.cloud.domain;

import org.apache.jackrabbit.webdav.DavException;

public class FileSystemException extends Exception {

	private static final long serialVersionUID = 6774849782813548639L;


	public FileSystemException() {
		super();
	}


	public FileSystemException(String message) {
		super(message);
	}


	public FileSystemException(String message, Exception e) {
		super(message, e);
	}


	public FileSystemException(Throwable cause) {
		super(cause);
	}


	public static class UnauthorizedException extends FileSystemException {
		private static final long serialVersionUID = -3373537741506299380L;

		/**
		 * The Jackrabbit DavException becomes the cause, and the path goes into the message.
		 */
		public UnauthorizedException(String path, DavException e) {
			super("Unauthorized access to path: " + path, e);
		}
	}
	

	public static class NotFoundException extends FileSystemException {
		private static final long serialVersionUID = 2683452143390791497L;

		public NotFoundException(String path, DavException e) {
			super("Path not existing: " + path, e);
		}
		
		public NotFoundException(String path) {
			super("Path not existing: " + path);
		}
	}
	
	public static class ForbiddenException extends FileSystemException {
		private static final long serialVersionUID = -7157602363543213280L;

		public ForbiddenException(String message) {
			super(message);
		}
		
		public ForbiddenException() {
			super();
		}
	}
	
	/**
	 * Carries neither a message nor a cause.
	 */
	public static class QuotaExceededException extends FileSystemException {
		private static final long serialVersionUID = -857053061099090367L;
	}
	
	
	public static class ParentDirectoryMissingException extends FileSystemException{
		private static final long serialVersionUID = 323988475963048912L;
	}

	public static FileSystemException notFound(String path, DavException e) {
		return new NotFoundException(path, e);
	}
	
	public static FileSystemException unauthorized(String path, DavException e) {
		return new UnauthorizedException(path, e);
	}
	
	public static FileSystemException notFound(String path) {
		return new NotFoundException(path);
	}

	public static FileSystemException parentDirectoryMissing() {
		return new ParentDirectoryMissingException();
	}

	public static FileSystemException destinationAlreadyExists() {
		return new DestinationAlreadyExistsException();
	}

	public static class DestinationAlreadyExistsException extends FileSystemException {
		private static final long serialVersionUID = 323988475963048913L;

		public DestinationAlreadyExistsException(String message) {
			super(message);
		}
		
		public DestinationAlreadyExistsException() {
			super();
		}
	}
	
	
	public static class UnsupportedOperationForFilesystemException extends FileSystemException {
		private static final long serialVersionUID = 598546403581316026L;
		/**
		 * Falls back to a generic message.
		 */
		public UnsupportedOperationForFilesystemException() {
			this("Unsupported operation for this filesystem");
		}
		public UnsupportedOperationForFilesystemException(String message) {
			super(message);
		}
	}

	public static FileSystemException unsupported() {
		return new UnsupportedOperationForFilesystemException();
	}
	
	public static FileSystemException unsupported(String message) {
		return new UnsupportedOperationForFilesystemException(message);
	}


	public long transferred() {
		return transferredBytes;
	}

	/**
	 * Stays zero unless setTransferredBytes is called. That method returns this, so it chains onto
	 * a factory call such as notFound(path).setTransferredBytes(n).
	 */
	private long transferredBytes = 0l;

	public FileSystemException setTransferredBytes(long transferredBytes) {
		this.transferredBytes = transferredBytes;
		return this;
	}

	public static FileSystemException destinationAlreadyExists(String message) {
		return new DestinationAlreadyExistsException(message);
	}

	public static FileSystemException forbidden(String message) {
		return new ForbiddenException(message);
	}
	
	
	
}
