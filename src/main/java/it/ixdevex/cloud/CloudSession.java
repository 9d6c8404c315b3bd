/*
 * Holds the signed-in user's state as one static session and hands out the file systems, paths and
 * service clients that screens need. createSession builds the session: it wraps a WebDAV file
 * system in a cache as the remote file system, adds a local file system, and registers both by
 * name for fileSystemByName. Remote paths such as the cloud area, the trash and this device's
 * backup folder are fixed strings under the WebDAV root; the backup folder ends in the Android
 * device id. forget drops the static reference, after which session() returns null until
 * createSession runs again.
 */
package it.ixdevex.cloud;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import it.ixdevex.cloud.activities.fsbrowser.CachedFileSystem;
import it.ixdevex.cloud.activities.fsbrowser.FileSystemBrowserConfig;
import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.File;
import it.ixdevex.cloud.domain.FileSystem;
import it.ixdevex.cloud.domain.FileSystemException;
import it.ixdevex.cloud.domain.services.AccessClient;
import it.ixdevex.cloud.domain.services.CachedServiceClient;
import it.ixdevex.cloud.domain.services.LoginUser;
import it.ixdevex.cloud.domain.services.ServiceClient;
import it.ixdevex.cloud.services.dav.WebDavFileSystem;
import it.ixdevex.cloud.services.rest.AccessClientJSON;
import it.ixdevex.cloud.services.rest.HTTPServiceClient;
import it.ixdevex.cloud.services.system.LocalFileSystem;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance at a time is reachable through the static session field, set by createSession.
 */
public class CloudSession implements FileSystemFactory {

	/** Custom xml namespace */
	public static final String CUSTOM_ATTRS = "http://schemas.android.com/apk/res/it.ixdevex.cloud";

	/**
	 * Static, and set only after the session is built in createSession, so it is null until the
	 * first createSession completes.
	 */
	private static String authenticationLoginUrl;

	/**
	 * Final, created once in the constructor; callers get the cached wrapper, not the WebDAV
	 * object itself.
	 */
	private final FileSystem remoteFileSystem;
	private final FileSystem localFileSystem;

	/**
	 * Browser configs keyed by tag; null or empty tags share the "default" entry.
	 */
	private final Map<String, FileSystemBrowserConfig> filesystemBrowserConfigs = new HashMap<String, FileSystemBrowserConfig>();
	private static final String DEFAULT_TAG = "default";

	private final String deviceId;

	private LoginUser loginUser;

	/**
	 * Keyed by each file system's getName(); if the two names were equal, the local one would
	 * replace the remote one.
	 */
	private Map<String, FileSystem> fileSystemsByName = new HashMap<String, FileSystem>();

	/**
	 * loginUser must be assigned before webdavUrl runs, because the URL is built from the user's
	 * account username.
	 */
	private CloudSession(LoginUser loginUser, Context context) {
		this.loginUser = loginUser;

		// Unique id of the device from the Android framework.
		this.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		WebDavFileSystem webdavFileSystem = new WebDavFileSystem(
				webdavUrl(context), this, context);
		// The WebDAV file system is wrapped in CachedFileSystem with 120L, and the shared
		// CachedServiceClient cache is registered with it as an extra cache.
		this.remoteFileSystem = //
		new CachedFileSystem(webdavFileSystem, 120L).//
				addOtherCaches(CachedServiceClient.cache());
		fileSystemsByName.put(remoteFileSystem.getName(), remoteFileSystem);
		
		this.localFileSystem = new LocalFileSystem();
		fileSystemsByName.put(localFileSystem.getName(), localFileSystem);
	}

	/**
	 * Replaces any earlier session, so previously obtained instances are no longer the one
	 * session() returns.
	 */
	public static void createSession(LoginUser loginUser, Context context) {
		session = new CloudSession(loginUser, context);
		authenticationLoginUrl = context.getString(R.string.authentication__loginUrl);
	}
	
	/**
	 * Logs in again with the current account against the stored login URL and replaces loginUser
	 * with the result; it needs createSession to have set that URL.
	 */
	public synchronized void renewLoginUser() {
		AccessClient accessClient = new AccessClientJSON(new HTTPServiceClient(), null);
		loginUser = accessClient.loginUser(
				loginUser.getAccount(), CloudSession.getAuthenticationLoginUrl());		
	}
	
	/**
	 * Singleton session
	 */
	private static CloudSession session = null;

	public synchronized static CloudSession session() {
		return session;
	}

	/**
	 * A new client on each call, built with the session id read at call time, so clients made
	 * after renewLoginUser carry the new id.
	 */
	public ServiceClient newServiceClient() {
		return new CachedServiceClient(
				new HTTPServiceClient()
					.setSessionId(getSessionId()));
	}

	/**
	 * Any status other than ReadOnly, including unexpected ones, counts as writable.
	 */
	public boolean userCanWrite() {
		return getLoginUser().getStatus() != LoginUser.Status.ReadOnly;
	}

	/**
	 * 
	 * @return The unique device id of the current device
	 */
	public String deviceId() {
		return deviceId;
	}

	@Override
	public FileSystem localFileSystem() {
		return localFileSystem;
	}

	@Override
	public FileSystem remoteFileSystem() {
		return remoteFileSystem;
	}
	
	@Override
	public FileSystem fileSystemByName(String fileSystemName) {
		return fileSystemsByName.get(fileSystemName);
	}

	/**
	 * @return the loginUser
	 */
	public LoginUser getLoginUser() {
		return loginUser;
	}

	public String getSessionId() {
		return getLoginUser().getSessionId();
	}

	/**
	 * 
	 * @return The root path where to put backups (like /backup)
	 */
	public String backupRootPath() {
		return "/backup";
	}

	/**
	 * 
	 * @return The root path of cloud area (like /cloud)
	 */
	public String cloudAreaRootPath() {
		return "/cloud";
	}
	

	public Directory cloudAreaRootDirectory() {
		return Directory.fromRelativePath(cloudAreaRootPath(), remoteFileSystem);
	}

	/**
	 * 
	 * @return The root path of trash area (like /.trash)
	 */
	public String trashRootPath() {
		return "/.trash";
	}
	/**
	 * 
	 * @return The root of current device backup (like /backup/[deviceId])
	 */
	public String myBackupRootPath() {
		// For example, deviceId "abc123" gives "/backup/abc123".
		return backupRootPath()+"/"+deviceId;
	}

	/**
	 * The username is passed as a format argument to the webdav_baseurl string resource; a result
	 * that is not a valid URL becomes a RuntimeException.
	 */
	public URL webdavUrl(Context context) {
		try {
			String webdavUrl = context.getString(R.string.webdav_baseurl,
					getLoginUser().getAccount().getUsername());
			return new URL(webdavUrl);
		} catch (MalformedURLException e) {
			throw new RuntimeException(
					"application not correctly installed: webdav url is missing or malformed",
					e);
		}
	}

	/**
	 * @return Base path os external storage
	 */
	public String extStorageRoot() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * Returns this so calls can be chained; a second config for the same tag replaces the first.
	 */
	public CloudSession setConfigFor(String tag,
			FileSystemBrowserConfig newConfig) {
		filesystemBrowserConfigs.put(tagOrDefault(tag), newConfig);
		return this;
	}

	public FileSystemBrowserConfig configFor(String tag) {
		return filesystemBrowserConfigs.get(tagOrDefault(tag));
	}

	private String tagOrDefault(String tag) {
		if (tag == null || tag.isEmpty()) {
			return DEFAULT_TAG;
		}
		return tag;
	}

	/**
	 * Each check guards the next, so a missing session, user or account makes the result false
	 * instead of throwing.
	 */
	public static boolean isLoggedIn() {
		return session() != null
				&& session.getLoginUser() != null
				&& session.getLoginUser().isOk()
				&& session().getLoginUser().getAccount().isValid();
	}

	/**
	 * Call this method to allow logout. Following request for Session will
	 * return null
	 */
	public void forget() {
		// Only clears the static reference; code still holding this instance can keep using it.
		CloudSession.session = null;
	}

	/**
	 * True when listing /mnt/extSdCard returns more than one entry; a failed listing is logged and
	 * counts as false.
	 */
	public boolean isGalaxyS3() {
		boolean isGalaxyS3;
		try {
			isGalaxyS3 = localFileSystem().ls(
					Directory.fromFullPath("/mnt/extSdCard",
							session().localFileSystem())).size() > 1;
		} catch (FileSystemException e) {
			isGalaxyS3 = false;
			CloudLog.d(this, "Unable to ls /mnt/extSdCard: ", e);
		}
		return isGalaxyS3;
	}

	/**
	 * Uses /mnt when the check above is true, otherwise the external storage directory reported by
	 * Android.
	 */
	public Directory localFileSystemRootDirectory() {
		Directory localFileSystemRootDirectory;
		if (isGalaxyS3()) {
			localFileSystemRootDirectory = Directory.fromFullPath("/mnt",
					localFileSystem);
		} else {
			localFileSystemRootDirectory = Directory.fromFullPath(
					extStorageRoot(), localFileSystem);
		}
		return localFileSystemRootDirectory;
	}

	public static String getAuthenticationLoginUrl() {
		return authenticationLoginUrl;
	}

}
