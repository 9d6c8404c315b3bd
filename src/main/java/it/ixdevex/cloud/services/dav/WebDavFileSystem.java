/*
 * Carries out file system operations against a WebDAV server by turning each one into a Jackrabbit
 * DAV request (PROPFIND, MKCOL, PUT, DELETE, PROPPATCH, COPY, MOVE) sent through one shared
 * multithreaded connection pool. Downloads use a separate AndroidHttpClient per call. Every
 * request carries the session id as a JSESSIONID cookie, and only listing retries, once, after a
 * 401 by renewing the login. Paths become absolute URLs through buildUrl, and failures are wrapped
 * into FileSystemException with the method and URL, while selected status codes map to specific
 * exceptions. Uploads stream through a request entity that checks for abort per chunk and reports
 * progress; an abort travels as an IOException subclass and put unwraps it.
 */
package it.ixdevex.cloud.services.dav;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.http.AndroidHttpClient;

import it.ixdevex.cloud.CloudLog;
import it.ixdevex.cloud.CloudSession;
import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.File;
import it.ixdevex.cloud.domain.FileSystem;
import it.ixdevex.cloud.domain.FileSystemException;
import it.ixdevex.cloud.domain.OperationAbortedException;
import it.ixdevex.cloud.domain.PropertyName;
import it.ixdevex.cloud.domain.RegularFile;
import it.ixdevex.cloud.domain.services.FileSystemCommon;
import it.ixdevex.cloud.utils.Predicate;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpHost;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.jackrabbit.webdav.DavConstants;
import org.apache.jackrabbit.webdav.DavException;
import org.apache.jackrabbit.webdav.MultiStatus;
import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.client.methods.CopyMethod;
import org.apache.jackrabbit.webdav.client.methods.DavMethod;
import org.apache.jackrabbit.webdav.client.methods.DeleteMethod;
import org.apache.jackrabbit.webdav.client.methods.MkColMethod;
import org.apache.jackrabbit.webdav.client.methods.MoveMethod;
import org.apache.jackrabbit.webdav.client.methods.PropFindMethod;
import org.apache.jackrabbit.webdav.client.methods.PropPatchMethod;
import org.apache.jackrabbit.webdav.client.methods.PutMethod;
import org.apache.jackrabbit.webdav.property.DavProperty;
import org.apache.jackrabbit.webdav.property.DavPropertyName;
import org.apache.jackrabbit.webdav.property.DavPropertyNameSet;
import org.apache.jackrabbit.webdav.property.DavPropertySet;
import org.apache.jackrabbit.webdav.property.DefaultDavProperty;
import org.apache.jackrabbit.webdav.property.PropEntry;
import org.apache.jackrabbit.webdav.xml.Namespace;

@SuppressWarnings("deprecation")
public class WebDavFileSystem implements FileSystem {

	/**
	 * Used only to scope the per-host connection limit set on the pool in the constructor.
	 */
	private final HostConfiguration hostConfig = new HostConfiguration();
	private final java.net.URL webDavUrl;
	private final String host;
	/**
	 * Either the explicit port of the URL or the protocol default, so that buildUrl can always
	 * write an explicit port into every URL.
	 */
	private int port;
	/**
	 * Converts each multistatus response from a listing into a File.
	 */
	private final DavToFile davToFile;
	/**
	 * Shared by the new HttpClient made on each call, so connections are pooled across operations
	 * and threads.
	 */
	private HttpConnectionManager connectionManager;
	/**
	 * Supplies the session id for the cookie; ls renews it after a 401.
	 */
	private CloudSession session;

	public static final String WEB_DAV_FILE_SYSTEM = "WebDavFileSystem";

	private static final int TEN_SECONDS = 10000;

	public WebDavFileSystem(java.net.URL webDavUrl, CloudSession session, Context context) {
		this.session = session;
		this.webDavUrl = webDavUrl;
		this.host = webDavUrl.getHost();
		// getPort returns -1 when the URL has no port, so an https URL without one gives 443 and
		// an http URL gives 80.
		this.port = webDavUrl.getPort() == -1 ? webDavUrl.getDefaultPort() : webDavUrl.getPort();
		this.hostConfig.setHost(new HttpHost(this.host, this.port));
		this.davToFile = new DavToFile(this, context.getResources());

		// The pool allows up to 20 connections to this host, and both connect and read time out
		// after ten seconds, which surfaces as an IOException wrapped by the calling method.
		this.connectionManager = new MultiThreadedHttpConnectionManager();
		HttpConnectionManagerParams params = new HttpConnectionManagerParams();
		params.setMaxConnectionsPerHost(hostConfig, 20);
		params.setConnectionTimeout(TEN_SECONDS);
		params.setSoTimeout(TEN_SECONDS);
		connectionManager.setParams(params);
	}

	@Override
	public InputStream get(RegularFile file) throws FileSystemException {
		String url = buildUrl(file.fullPath());

		// This client is separate from the pool. It is closed here when no stream is returned, else
		// when the caller closes the returned stream, so callers must always close it.
		final AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Webdav");
		HttpGet httpget = new HttpGet(url);
		// Added by hand because this request bypasses executeMethod, which adds the cookie for all
		// pooled requests.
		httpget.addHeader("Cookie", String.format("JSESSIONID=%s", this.session.getSessionId()));

		try {
			HttpResponse response = httpClient.execute(httpget);
			int statusCode = response.getStatusLine().getStatusCode();
			// A 404 maps to notFound, and any other status outside 2xx becomes a generic error;
			// each branch closes the client first because no stream is handed out.
			if (statusCode == HttpStatus.SC_NOT_FOUND) {
				httpClient.close();
				throw FileSystemException.notFound(url);
			} else if (statusCode < HttpStatus.SC_OK || statusCode > 299) {
				httpClient.close();
				throw new FileSystemException("Error on GET: status code=" + statusCode);
			}
			// The body is read lazily from the connection, so closing this wrapper closes the
			// content stream and then the client that owns it.
			return new BufferedInputStream(response.getEntity().getContent()) {
				@Override
				public void close() throws IOException {
					super.close();
					httpClient.close();
				}
			};
		} catch (IOException e) {
			httpClient.close();
			throw surroundException(url, "GET", e);
		}
	}

	@Override
	public java.net.URL getBaseUrl() {
		return webDavUrl;
	}

	@Override
	public List<File> ls(File file, Predicate<File>... filters) throws FileSystemException {
		return ls(file.fullPath(), true, filters);
	}

	/**
	 * The retry flag bounds session renewal to one attempt: a 401 with retry true renews and
	 * recurses with false, and a second 401 becomes unauthorized.
	 */
	public List<File> ls(String fullpath, Boolean retry, Predicate<File>... filters) throws FileSystemException {
		String url = buildUrl(fullpath);
		try {
			HttpClient client = new HttpClient(this.connectionManager);
			DavMethod method = new PropFindMethod(url, DavConstants.PROPFIND_ALL_PROP, DavConstants.DEPTH_1);
			CloudLog.d(this, "sending PROPFIND with current session");
			executeMethod(client, method);
			// A response that is not a multistatus raises the DavException caught below, whose
			// error code carries the HTTP status used for the 401 and 404 mapping.
			return multistatusToFilesList(method.getResponseBodyAsMultiStatus(), filters);
		} catch (HttpException e) {
			throw surroundException(url, "PROPFIND", e);
		} catch (IOException e) {
			throw surroundException(url, "PROPFIND", e);
		} catch (DavException e) {
			if (e.getErrorCode() == HttpStatus.SC_UNAUTHORIZED) {
				CloudLog.d(this, "got unauthorized from server, trying to renew session");
				if (retry) {
					this.session.renewLoginUser();
					CloudLog.d(this, "session renewed");
					return ls(fullpath, false, filters);
				} else {
					throw FileSystemException.unauthorized(url, e);
				}
			} else if (e.getErrorCode() == HttpStatus.SC_NOT_FOUND) {
				throw FileSystemException.notFound(url, e);
			}
			throw surroundException(url, "PROPFIND", e);
		}
	}

	@Override
	public void mkdir(Directory dir) throws FileSystemException {
		String url = buildUrl(dir.fullPath());
		MkColMethod method = new MkColMethod(url);
		try {
			HttpClient client = new HttpClient(this.connectionManager);
			executeMethod(client, method);
			// 409 means the parent collection does not exist, while 405 or 301 are taken to mean
			// the directory is already there.
			if (method.getStatusCode() == HttpStatus.SC_CONFLICT) {
				throw FileSystemException.parentDirectoryMissing();
			}
			if (method.getStatusCode() == HttpStatus.SC_METHOD_NOT_ALLOWED || method.getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY) {
				throw FileSystemException.destinationAlreadyExists();
			}
		} catch (HttpException e) {
			throw surroundException(url, "MKCOL", e);
		} catch (IOException e) {
			throw surroundException(url, "MKCOL", e);
		}
	}

	/**
	 * Not repeatable because the source stream can be consumed only once; the content length is
	 * the size given by the caller, not a count of the stream.
	 */
	private final class InterruptingRequestEntity implements RequestEntity {
		private final FileTransferStatus fileTransferStatus;

		private final RegularFile destination;

		private final InputStream source;

		private final long size;

		@Override
		public boolean isRepeatable() {
			return false;
		}

		private InterruptingRequestEntity(FileTransferStatus fileTransferStatus, RegularFile destination, long size, InputStream source) {
			this.fileTransferStatus = fileTransferStatus;
			this.destination = destination;
			this.size = size;
			this.source = source;
		}

		@Override
		public long getContentLength() {
			return size;
		}

		@Override
		public String getContentType() {
			return destination.contentType();
		}

		// Streams the source, checking for abort before each chunk and reporting progress
		@Override
		public void writeRequest(OutputStream out) throws IOException {
			byte[] buffer = new byte[8192];
			long bytesWritten = 0;

			// Abort is checked after each read but before the write, so an aborted chunk is never
			// sent. Progress is cumulative: a 20000-byte file reports 8192, 16384 and then 20000,
			// each against 20000.
			for (int readBytes = source.read(buffer); readBytes != -1; readBytes = source.read(buffer)) {
				try {
					fileTransferStatus.checkAborted();
				} catch (OperationAbortedException e) {
					// Wrapped because writeRequest may throw only IOException; put unwraps it to
					// rethrow the original abort.
					throw new IOExceptionForAbortedOperation(e);
				}
				bytesWritten += readBytes;
				fileTransferStatus.onBytesWritten(bytesWritten, getContentLength());
				out.write(buffer, 0, readBytes);
			}
		}

	}

	@Override
	public void put(InputStream from, RegularFile to, long size, FileTransferStatus fileTransferStatus) throws FileSystemException, OperationAbortedException {
		String url = buildUrl(to.fullPath());
		PutMethod method = new PutMethod(url);
		try {
			HttpClient client = new HttpClient(this.connectionManager);
			RequestEntity requestEntity = new InterruptingRequestEntity(fileTransferStatus, to, size, from);
			method.setRequestEntity(requestEntity);
			executeMethod(client, method);

			// 507 Insufficient Storage is the quota signal. Any other status out of 2xx means the
			// file was not stored.
			if (method.getStatusCode() == HttpStatus.SC_INSUFFICIENT_STORAGE) {
				throw new FileSystemException.QuotaExceededException();
			} else if (method.getStatusCode() < HttpStatus.SC_OK || method.getStatusCode() > 299) {
				throw new FileSystemException("Error on PUT: status code=" + method.getStatusCode());
			}
			// Properties are sent by a separate PROPPATCH only after the PUT succeeded, and only
			// when the file carries any.
			if (to.properties().size() > 0) {
				setProperties(to, propertiesFor(to));
			}
		} catch (IOExceptionForAbortedOperation e) {
			throw e.operationAbortedException;
		} catch (HttpException e) {
			// An abort takes precedence over the protocol error, so the caller sees
			// OperationAbortedException when both apply.
			fileTransferStatus.checkAborted();
			throw surroundException(url, "PUT", e);
		} catch (IOException e) {
			throw surroundException(url, "PUT", e);
		}
	}

	/**
	 * Keeps the original abort exception so it can cross the IOException-only request entity
	 * boundary and be rethrown unchanged.
	 */
	public class IOExceptionForAbortedOperation extends IOException {
		private static final long serialVersionUID = 1071203684860043725L;
		public final OperationAbortedException operationAbortedException;

		public IOExceptionForAbortedOperation(OperationAbortedException e) {
			super(e);
			operationAbortedException = e;
		}
	}

	@Override
	public void rm(File file) throws FileSystemException {
		String url = buildUrl(file.fullPath());
		DavMethod method = new DeleteMethod(url);
		try {
			HttpClient client = new HttpClient(this.connectionManager);
			// Only exceptions from the transport are wrapped here; the response status is not
			// examined.
			executeMethod(client, method);
		} catch (HttpException e) {
			throw surroundException(url, "DELETE", e);
		} catch (IOException e) {
			throw surroundException(url, "DELETE", e);
		}
	}

	@Override
	public void setProperties(File to, Map<PropertyName, Object> properties) throws FileSystemException {
		String url = buildUrl(to.fullPath());
		ArrayList<PropEntry> changes = new ArrayList<PropEntry>();
		// One DefaultDavProperty per map entry, taking name and namespace from the PropertyName
		// and the map value as the property value.
		for (PropertyName propName : properties.keySet()) {

			DavProperty<?> newProp = new DefaultDavProperty<Object>(propName.name, properties.get(propName), Namespace.getNamespace(propName.namespace));
			changes.add(newProp);
		}
		try {
			PropPatchMethod method = new PropPatchMethod(url, changes);
			HttpClient client = new HttpClient(this.connectionManager);
			executeMethod(client, method);
		} catch (IOException e) {
			throw surroundException(url, "PROPPATCH", e);
		}

	}

	@Override
	public void removeProperty(File to, PropertyName propName) throws FileSystemException {
		String url = buildUrl(to.fullPath());
		try {
			DavPropertyNameSet namesToRemove = new DavPropertyNameSet();
			DavPropertyName davPropName = DavPropertyName.create(propName.name, Namespace.getNamespace(propName.namespace));
			namesToRemove.add(davPropName);
			// An empty set of properties to set and a single name to remove makes this PROPPATCH
			// remove just that property.
			PropPatchMethod method = new PropPatchMethod(url, new DavPropertySet(), namesToRemove);
			HttpClient client = new HttpClient(this.connectionManager);
			executeMethod(client, method);
		} catch (IOException e) {
			throw surroundException(url, "PROPPATCH", e);
		}
	}

	@Override
	public String getName() {
		return WEB_DAV_FILE_SYSTEM;
	}

	@Override
	public void copy(RegularFile from, RegularFile to) throws FileSystemException {
		// Both files must belong to the same file system, since COPY and MOVE act within one
		// server.
		FileSystemCommon.checkSameFileSystem(from, to);
		String url = buildUrl(from.fullPath());
		String urlTo = buildUrl(to.fullPath());
		// The true flag makes the server replace an existing destination.
		CopyMethod method = new CopyMethod(url, urlTo, true);
		try {
			HttpClient client = new HttpClient(this.connectionManager);
			executeMethod(client, method);
			if (method.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
				throw FileSystemException.notFound(url);
			}

		} catch (HttpException e) {
			throw surroundException(url + "=>" + urlTo, "COPY", e);
		} catch (IOException e) {
			throw surroundException(url + "=>" + urlTo, "COPY", e);
		}
	}

	@Override
	public void move(File from, File to, boolean overwrite) throws FileSystemException {
		FileSystemCommon.checkSameFileSystem(from, to);
		String url = buildUrl(from.fullPath());
		String urlTo = buildUrl(to.fullPath());
		MoveMethod method = new MoveMethod(url, urlTo, overwrite);
		try {
			HttpClient client = new HttpClient(this.connectionManager);
			executeMethod(client, method);
			// 412 is what WebDAV returns when the destination exists and overwrite is off; it and
			// 301 both become destinationAlreadyExists. 403 becomes forbidden on the target, and
			// 404 becomes notFound on the source.
			if (method.getStatusCode() == HttpStatus.SC_PRECONDITION_FAILED || method.getStatusCode() == HttpStatus.SC_MOVED_PERMANENTLY) {
				throw FileSystemException.destinationAlreadyExists(to.fullPath());
			}
			if (method.getStatusCode() == HttpStatus.SC_FORBIDDEN) {
				throw FileSystemException.forbidden(to.fullPath());
			}
			if (method.getStatusCode() == HttpStatus.SC_NOT_FOUND) {
				throw FileSystemException.notFound(url);
			}
		} catch (HttpException e) {
			throw surroundException(url + "=>" + urlTo, "MOVE", e);
		} catch (IOException e) {
			throw surroundException(url + "=>" + urlTo, "MOVE", e);
		}

	}

	/**
	 * The cookie is added before sending, and the finally block returns the connection to the pool
	 * even when execution throws; the status stays on the method for callers to inspect.
	 */
	private void executeMethod(HttpClient client, HttpMethod method) throws HttpException, IOException {
		try {
			setSessionCookie(method);
			client.executeMethod(method);
		} finally {
			method.releaseConnection();
		}
	}

	@SuppressLint("DefaultLocale")
	private String buildUrl(String path) {
		try {
			// URLEncoder uses form encoding, so slashes are restored and the plus signs standing
			// for spaces become %20. For "/My Docs/a+b.txt" it yields "%2FMy+Docs%2Fa%2Bb.txt",
			// then "/My Docs" with %20 and "a%2Bb.txt"; a literal plus is already %2B and is left
			// alone.
			String encodedPath = URLEncoder.encode(path, "UTF-8").replace("%2F", "/").replace("+", "%20");
			// The path is appended straight after the port, so it must start with a slash to form
			// a valid URL.
			return String.format("%s://%s:%d%s", this.webDavUrl.getProtocol(), this.host, this.port, encodedPath);
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this only turns the checked
			// exception into an unchecked one.
			throw new RuntimeException(e);
		}
	}

	/**
	 * A depth-1 listing returns the requested collection as well as its children; each response is
	 * converted and kept only if addIfMatches accepts it under the filters.
	 */
	private List<File> multistatusToFilesList(MultiStatus multiStatus, Predicate<File>... filters) {
		MultiStatusResponse[] responses = multiStatus.getResponses();
		List<File> ret = new ArrayList<File>();
		for (MultiStatusResponse response : responses) {
			File file = this.davToFile.asFile(response);
			FileSystemCommon.addIfMatches(ret, file, filters);
		}
		return ret;
	}

	/**
	 * Builds the name-to-value map that setProperties expects from the properties the file
	 * carries.
	 */
	private Map<PropertyName, Object> propertiesFor(File file) {
		Map<PropertyName, Object> properties = new HashMap<PropertyName, Object>();
		for (PropertyName property : file.properties()) {
			properties.put(property, file.getProperty(property));
		}
		return properties;
	}

	private void setSessionCookie(HttpMethod method) {
		method.addRequestHeader("Cookie", String.format("JSESSIONID=%s", this.session.getSessionId()));
	}

	/**
	 * Logs and returns rather than throws, so callers write throw surroundException(...) and the
	 * compiler sees each catch end in a throw.
	 */
	private FileSystemException surroundException(String url, String method, Exception cause) {
		String error = String.format("Error on %s (%s): ", method, url);
		CloudLog.d(this, error, cause);
		return new FileSystemException(error, cause);
	}
}
