/*
 * A strategy that picks the file a source file is copied to, and that can be saved to JSON and
 * rebuilt. FromJSON reads the class name stored under "className", loads that class by reflection,
 * and calls its static from(JSONObject, FileSystemFactory) to rebuild the instance.
 */
package it.ixdevex.cloud.domain;

import it.ixdevex.cloud.FileSystemFactory;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public interface CreateDestinationFile {

    public final static String CLASS_NAME = "className";

    RegularFile create(RegularFile remoteFile) throws FileSystemException;

    JSONObject toJSON(FileSystemFactory fileSystemFactory) throws JSONException;

    public static class FromJSON {
        public static CreateDestinationFile from(JSONObject json, FileSystemFactory fileSystemFactory) {
            try {
                // The JSON must hold the implementation's fully qualified class name under
                // CLASS_NAME.
                Class<? extends CreateDestinationFile> classFromJson = (Class<? extends CreateDestinationFile>) Class.forName(json.getString(CLASS_NAME));
                Method fromJSON = classFromJson.getDeclaredMethod("from", JSONObject.class, FileSystemFactory.class);
                // The null target works because from is called as a static method.
                return (CreateDestinationFile) fromJSON.invoke(null, json, fileSystemFactory);
            } catch (Exception e) {
                // Any failure, such as a missing key, class or method or an exception thrown
                // inside from, is rethrown unchecked.
                throw new RuntimeException(e);
            }
        }
    }
}
