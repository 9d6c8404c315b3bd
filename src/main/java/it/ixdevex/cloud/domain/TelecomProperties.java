/*
 * Builds PropertyName keys for the custom properties attached to resources. Each key pairs the
 * shared namespace below with a fixed local name.
 */
package it.ixdevex.cloud.domain;

/**
 * A simple helper class to manage common custom properties added to resources.
 * 
 */
public class TelecomProperties {
	/**
	 * Namespace shared by every constant-based property in this class. Changing it changes the key
	 * of all seven.
	 */
	private static final String TELECOM_NAMESPACE = "http://cloud.ixdevex.it/custom-properties/";
	private static final String ORIGINAL_FULL_PATH = "originalfullpath";
	private static final String ORIGINAL_BASE_PATH = "originalbasepath";
	private static final String DEVICE_NAME = "devicename";
	private static final String DEVICE_TYPE = "devicetype";
	private static final String SIZE = "size";
	private static final String LASTMODIFIED = "lastmodified";
	private static final String MD5 = "md5";

	public static PropertyName originalPath() {
		return PropertyName.prop(TELECOM_NAMESPACE, ORIGINAL_FULL_PATH);
	}

	public static PropertyName originalBasePath() {
		return PropertyName.prop(TELECOM_NAMESPACE, ORIGINAL_BASE_PATH);
	}

	public static PropertyName deviceName() {
		return PropertyName.prop(TELECOM_NAMESPACE, DEVICE_NAME);
	}

	public static PropertyName deviceType() {
		return PropertyName.prop(TELECOM_NAMESPACE, DEVICE_TYPE);
	}

	public static PropertyName size() {
		return PropertyName.prop(TELECOM_NAMESPACE, SIZE);
	}

	public static PropertyName lastModified() {
		return PropertyName.prop(TELECOM_NAMESPACE, LASTMODIFIED);
	}

	public static PropertyName md5() {
		return PropertyName.prop(TELECOM_NAMESPACE, MD5);
	}

	/**
	 * This method and restorecontenttype do not use TELECOM_NAMESPACE, and their local names are
	 * written inline. Their keys therefore differ from any namespaced property with the same local
	 * name.
	 */
	public static PropertyName restorepath() {
		return PropertyName.prop("", "restorepath");
	}

	public static PropertyName restorecontenttype() {
		return PropertyName.prop("", "restorecontenttype");
	}
	
	
}
