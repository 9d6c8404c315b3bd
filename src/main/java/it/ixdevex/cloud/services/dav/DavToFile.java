/*
 * Turns one WebDAV multistatus response entry into a domain File. asFile decodes the href into a
 * path and collects every returned property into a map keyed by namespace and name. From that map
 * it picks the content type, the last-modified date and the size. A type containing "directory"
 * yields a Directory, labelled from the device-name property or the home label; anything else
 * yields a RegularFile. The FileSystem given at construction goes into each created object, and
 * Resources supplies the label text.
 */
package it.ixdevex.cloud.services.dav;

import android.annotation.SuppressLint;
import android.content.res.Resources;

import it.ixdevex.cloud.CloudLog;
import it.ixdevex.cloud.R;
import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.File;
import it.ixdevex.cloud.domain.FileSystem;
import it.ixdevex.cloud.domain.PropertyName;
import it.ixdevex.cloud.domain.RegularFile;
import it.ixdevex.cloud.domain.TelecomProperties;
import it.ixdevex.cloud.utils.FileUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.jackrabbit.webdav.MultiStatusResponse;
import org.apache.jackrabbit.webdav.Status;
import org.apache.jackrabbit.webdav.property.DavProperty;
import org.apache.jackrabbit.webdav.property.DavPropertyName;
import org.apache.jackrabbit.webdav.property.DavPropertySet;

public class DavToFile {

	private final FileSystem fileSystem;
	private final Resources resources;

	public DavToFile(FileSystem fileSystem, Resources resources) {
		this.fileSystem = fileSystem;
		this.resources = resources;
	}

	/**
	 * Parses the DAV getlastmodified value, an RFC 1123 style date such as "Tue, 5 Mar 2019
	 * 10:15:00 GMT". Locale.US keeps the English day and month names parseable whatever the device
	 * locale is.
	 */
	@SuppressLint("SimpleDateFormat")
	public static final SimpleDateFormat davDateFormat = new SimpleDateFormat("E, d MMM y k:m:s z", Locale.US);

	/**
	 * Parses the Telecom last-modified property, which is day-first with a 24-hour clock, e.g.
	 * "05/03/2019 10:15:00".
	 */
	@SuppressLint("SimpleDateFormat")
	public static final SimpleDateFormat telecomDateFormat = new SimpleDateFormat("dd/MM/yyyy kk:mm:ss");

	
	/**
	 * Metodo di conversione dalla risposta del server DAV all'oggetto {@link File}
	 */
	public File asFile(MultiStatusResponse response) {
		// Converte la response da DavXXX in encoding UTF-8
		String filePath = null;
		try {
			// A '+' is percent-encoded before decoding because URLDecoder turns a bare '+' into a
			// space; with %2B, "a+b.txt" keeps its plus.
			String href = sanitizeHref(response.getHref());
			filePath = URLDecoder.decode(href, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e); // Should never happen with UTF-8
		}			
		filePath = filePath.replaceAll("^http:\\/\\/[0-9.A-Za-z:]+", "");

		// Crea una mappa dei valori nella risposta
		Map<PropertyName, Object> properties = new HashMap<PropertyName, Object>();
		// Properties from every status group, e.g. 200 and 404, are merged into one map; a name
		// returned under two statuses keeps the value from the later one.
		for (Status status : response.getStatus()) {
			// Recupera lo status
			DavPropertySet davProperties = response.getProperties(status.getStatusCode());

			for (DavProperty<?> davProperty : davProperties) {
				// Aggiunge l'attributo alla mappa
				DavPropertyName propertyName = davProperty.getName();
				String namespace = propertyName.getNamespace().getURI();
				String name = propertyName.getName();
				Object value = davProperty.getValue();
				properties.put(PropertyName.prop(namespace, name), value);
			}
		}

		String contentType = getContentType(DavProperties.contentType(), properties, "application/octet-stream", filePath);
		// Guards against a null type so the directory check below can call contains.
		if (contentType == null) {
			CloudLog.d(this,  "content tipe null: file "+filePath);
			contentType = "application/octet-stream"; //default
		}

		Calendar lastModified = null;
		File file = null;
		try {
			String lastMod = null;
			// The Telecom date is only a fallback. A ParseException skips all later parsing;
			// lastModified then stays null, or holds the calendar just created, which is set to
			// the current time.
			if (properties.containsKey(TelecomProperties.lastModified())) {
				lastMod = properties.get(TelecomProperties.lastModified()).toString();
				lastModified = new GregorianCalendar();
				lastModified.setTime(telecomDateFormat.parse(lastMod));
			}

			// Il lastModified del server DAV ha sempre la precedenza, quando c'è
			if (properties.containsKey(DavProperties.lastModified())) {
				lastMod = properties.get(DavProperties.lastModified()).toString();
				lastModified = new GregorianCalendar();
				lastModified.setTime(davDateFormat.parse(lastMod));
			}
		} catch (ParseException e) {
			CloudLog.d(this, "Exception formatting date: ", e);
		}

		// Se il contentType è una cartella crea un Directory altrimente un RegularFile
		if (contentType.contains("directory")) {
			Directory directory = new Directory(filePath, contentType, properties, fileSystem);
			file = directory;

			// Personalizza la label della cartella
			String deviceName = (String) directory.getProperty(TelecomProperties.deviceName());
			if (deviceName != null && !deviceName.isEmpty()) {
				directory.setLabel(deviceName);
			}
			// The folder at the base URL's path plus "/cloud/" is the user's root space; it gets
			// the localized home label, overriding any device name.
			if (directory.fullPath().equals(fileSystem.getBaseUrl().getPath() + "/cloud/")) {
				directory.setLabel(resources.getString(R.string.home_my_cloud_space_label));
			}

			directory.setLastModified(lastModified);

		} else {
			// A file with no content length gets size 0; a non-numeric value makes Long.parseLong
			// throw NumberFormatException out of asFile.
			String contentLength = readProperty(DavProperties.contentLength(), properties, "0");
			long size = Long.parseLong(contentLength);
			RegularFile regularFile = new RegularFile(filePath, size, contentType, properties, fileSystem);
			regularFile.setLastModified(lastModified);
			file = regularFile;
		}

		return file;
	}


	/**
	 * Paths with '%', '#' or '!' ignore the server's type. A trailing slash makes them a
	 * directory. Otherwise the MIME type is guessed from the lowercased name, with space, '@',
	 * '&', '#', '%', '-', '+', '!', '(', ')' and '|' turned into 'a', e.g. "/Doc #1.PDF" becomes
	 * "/docaa1.pdf". All other paths use the property or defaultResponse.
	 */
	@SuppressLint("DefaultLocale")
	private String getContentType(PropertyName property, Map<PropertyName, Object> properties, String defaultResponse, String filePath) {
		if (directoryWithSpecialCharacter(filePath))
			return "httpd/unix-directory";
		else if (pathContainsSpecialCharacter(filePath)) {
			filePath = filePath.toLowerCase().replaceAll("[ |@|&|#|%|\\-|\\+|\\!|\\(|\\)]", "a");
			return FileUtils.getMimeType(filePath);
		}
		else
			return readProperty(property, properties, defaultResponse);
	}


	/**
	 * Verifica se il path contiene uno dei caratteri speciali '%', '#' o '!'.
	 */
	private boolean pathContainsSpecialCharacter(String filePath) {
		return filePath.contains("%") || filePath.contains("#") || filePath.contains("!");
	}


	/**
	 * Relies only on the trailing slash, so such a path counts as a directory without the server's
	 * type.
	 */
	private boolean directoryWithSpecialCharacter(String filePath) {
		return pathContainsSpecialCharacter(filePath) && filePath.endsWith("/");
	}


	/**
	 * Legge e ritorna una proprietà della mappa passata, se non trova la proprietà
	 * ritorna il valore di default.
	 *
	 * @param propertyName
	 * @param properties
	 */
	private String readProperty(final PropertyName propertyName, final Map<PropertyName, Object> properties, String defaultResponse) {
		if (properties.containsKey(propertyName)) {
			return properties.get(propertyName).toString();
		} else {
			return defaultResponse;
		}
	}


	/**
	 * Only '+', '[' and ']' are rewritten; existing %XX sequences and all other characters are
	 * left for URLDecoder.
	 */
	private String sanitizeHref(String rawHref) {
		String href = rawHref.replaceAll("\\+", "%2B");
		href = href.replaceAll("\\[", "%5B");
		href = href.replaceAll("\\]", "%5D");
		return href;
	}
}
