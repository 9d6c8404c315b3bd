/*
 * Supplies PropertyName keys for the standard WebDAV properties (last modified, content type,
 * content length, entity tag). All of them are in the "DAV:" namespace and are used to look up
 * values in a parsed server response.
 */
package it.ixdevex.cloud.services.dav;

import it.ixdevex.cloud.domain.PropertyName;

/**
 * Classe di utilità contenente le proprietà DAV globali
 */
public class DavProperties {

	public static final String DAV = "DAV:";

	public static PropertyName lastModified () {
		return PropertyName.prop(DAV, "getlastmodified");
	}

	public static PropertyName contentType () {
		return PropertyName.prop(DAV, "getcontenttype");
	}

	public static PropertyName contentLength () {
		return PropertyName.prop(DAV, "getcontentlength");
	}

	public static PropertyName etag() {
		return PropertyName.prop(DAV, "getetag");
	}
}
