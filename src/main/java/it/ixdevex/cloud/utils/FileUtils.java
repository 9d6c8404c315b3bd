package it.ixdevex.cloud.utils;

import android.webkit.MimeTypeMap;

import it.ixdevex.cloud.CloudLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class FileUtils {

	public static String getMimeType(String url)
	{
		// Returns null when no MIME type is known for the extension.
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		return mime.getMimeTypeFromExtension(extension);
	}
	
	public static String safeUrlDecode(String encoded_url,Object caller) {
		String decoded_url;
		try {
			// On any decoding failure the input is returned unchanged, e.g. "%zz" raises
			// IllegalArgumentException, so callers cannot tell decoded from undecoded text. A "+"
			// stays a "+", as in DavToFile.sanitizeHref: in a path it is part of a name, no space.
			decoded_url = URLDecoder.decode(encoded_url.replace("+", "%2B"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			CloudLog.d(caller, "Unsupported Encoding Exceptioncould not decode url: " + encoded_url);
			decoded_url = encoded_url;
		} catch (IllegalArgumentException e) {
			CloudLog.d(caller, "Illegal argument exception: could not decode url: " + encoded_url);
			decoded_url = encoded_url;
		}
		return decoded_url;
	}

	/**
	 * Replaces spaces with %20 for use in a mail or share url
	 */
	public static String shareUrl(String url,Object caller) {
		// Only spaces are encoded; caller is not used.
		return url.replaceAll(" ", "%20");
	}
	
}
