/*
 * Resolves the app cache directory as a Directory on the session's local file system and derives
 * cache file names from an MD5 digest of a file identifier plus the requested width and height. It
 * also defines CacheEntry, the timed wrapper CacheMap uses. The digest is instance state that is
 * reset and reused on every calculateFileName call, so calls on one CacheUtils must not overlap.
 */
package it.ixdevex.cloud.utils;

import android.content.Context;

import it.ixdevex.cloud.CloudSession;
import it.ixdevex.cloud.activities.fsbrowser.InputStreamProvider;
import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.FileSystem;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

import org.apache.commons.codec.binary.Hex;

public class CacheUtils {
    private Context context;
    private final MessageDigest digest;

    public CacheUtils(Context context) {
        this.context = context;

        try {
            // Every Java platform must support MD5, so this catch is not expected to run.
            this.digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public Directory cacheDirectory() {
        File cacheDir = context.getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable, so fall back to
        // internal cache.
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        String cacheAbsolutePath = cacheDir.getAbsolutePath();
        FileSystem localFileSystem = CloudSession.session().localFileSystem();
        return Directory.fromFullPath(cacheAbsolutePath, localFileSystem);
    }


    public String calculateFileName(InputStreamProvider.FileInfo fileInfo, int width, int height) {
        // Reset discards any state left by an earlier call that failed midway.
        digest.reset();
        digest.update(fileInfo.identifier.getBytes());
        // The name depends on identifier, width and height together, so each requested size gets
        // its own cache file.
        // Separators keep "12x345" and "123x45" apart.
        digest.update(("/" + width).getBytes());
        digest.update(("x" + height).getBytes());
        byte[] digested = digest.digest();

        // A 16-byte MD5 gives 32 hex characters, so identifier "a", 100, 200 with extension "jpg"
        // becomes "<32 hex chars>.jpg"; an empty extension adds no dot.
        String fileName = new String(Hex.encodeHex(digested));
        if (!fileInfo.extension.isEmpty()) {
            fileName += "." + fileInfo.extension;
        }

        return fileName;
    }

    public static class CacheEntry<T> {
        public T entry;
        public final long durationInSeconds;
        long added;

        public CacheEntry(T entry, long durationInSeconds) {
            this.entry = entry;
            this.durationInSeconds = durationInSeconds;
            // Creation time in epoch milliseconds, the base for deltaSeconds.
            added = Calendar.getInstance().getTimeInMillis();
        }

        public boolean isValid() {
            // With durationInSeconds 60, an entry 59.9 s old has delta 59 and is valid, one 60.2 s
            // old has delta 60 and is not; a duration of 0 or less is never valid.
            return deltaSeconds() < durationInSeconds;
        }

        public long deltaSeconds() {
           // Integer division truncates, so age is counted in whole elapsed seconds.
           return (Calendar.getInstance().getTimeInMillis() - added)/1000;
        }
    }
}
