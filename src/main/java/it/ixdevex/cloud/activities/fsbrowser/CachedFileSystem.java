/*
 * Wraps another FileSystem and keeps directory listings per path for durationInSeconds, passing
 * every other call through to it. Each change-making call then runs invalidateCache, which clears
 * this listing cache and every Cache added with addOtherCaches, so related caches drop stale data
 * together. Listed files are rebound to this wrapper so that later operations on them also pass
 * through it. A failed listing clears only this instance's own map.
 */
package it.ixdevex.cloud.activities.fsbrowser;

import it.ixdevex.cloud.Cache;
import it.ixdevex.cloud.domain.Directory;
import it.ixdevex.cloud.domain.File;
import it.ixdevex.cloud.domain.FileSystem;
import it.ixdevex.cloud.domain.FileSystemException;
import it.ixdevex.cloud.domain.OperationAbortedException;
import it.ixdevex.cloud.domain.PropertyName;
import it.ixdevex.cloud.domain.RegularFile;
import it.ixdevex.cloud.domain.services.FileSystemCommon;
import it.ixdevex.cloud.utils.CacheMap;
import it.ixdevex.cloud.utils.Predicate;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class CachedFileSystem implements FileSystem, Cache {
   
    private final FileSystem decorated;
    private final long durationInSeconds;
    private List<Cache> caches = new ArrayList<Cache>();
    /**
     * Keyed by the listed directory's full path; holds the unfiltered children so that any set of
     * filters can be applied to one entry.
     */
    private CacheMap<String, List<File>> cache = new CacheMap<String, List<File>>();
    
    
    public CachedFileSystem(FileSystem decorated, long durationInSeconds) {
        this.decorated = decorated;
        this.durationInSeconds = durationInSeconds;
        // This instance is first in the list, so invalidateCache always clears its own listing
        // too.
        caches.add(this);
    }


    @Override
    public void mkdir(Directory toCreate) throws FileSystemException {
        decorated.mkdir(toCreate);
        invalidateCache();
    
    }

    
    @Override
    public List<File> ls(File parent, Predicate<File>... filters)
            throws FileSystemException {
        List<File> children;
        
        try {
            // The stored list is reused while the map reports the key as valid; otherwise the
            // delegate is asked again and the result is stored for the configured duration.
            if (cache.hasValidKey(parent.fullPath()))
                children = cache.get(parent.fullPath());
            else {
                // Filters are left out here so the stored list serves every later filter.
                children = decorated.ls(parent);
                cache.put(parent.fullPath(), children, durationInSeconds);
            }
            
            List<File> matching = new ArrayList<File>();
    
            for (File each : children) {
                // Rebinding also changes the objects kept in the cache, so later operations on
                // them go through this wrapper.
                each.setFileSystem(this);
                FileSystemCommon.addIfMatches(matching, each, filters);
            }
            return matching;
        } catch (FileSystemException e) {
            // invalidate, not invalidateCache: only this map is cleared and the other caches keep
            // their data.
            invalidate();
            throw e;
        }
    }
    
    @Override
    public URL getBaseUrl() {
        return decorated.getBaseUrl();
    }


    @Override
    public void rm(File toRemove) throws FileSystemException {

        decorated.rm(toRemove);
        invalidateCache();

    }

    
    @Override
    public void setProperties(File toUpdate, Map<PropertyName, Object> properties)
            throws FileSystemException {

        decorated.setProperties(toUpdate, properties);
        invalidateCache();

    }

    @Override
    public void removeProperty(File toUpdate, PropertyName property) throws FileSystemException {
        
        decorated.removeProperty(toUpdate, property);
        invalidateCache();

    }

    
    @Override
    public void put(InputStream source, RegularFile destination, long size, FileSystem.FileTransferStatus status)
            throws FileSystemException, OperationAbortedException {
        
        decorated.put(source, destination, size, status);
        // Invalidation happens only after the delegate succeeds. copy and move also invalidate
        // before calling, so their caches are cleared even when the call fails.
        invalidateCache();
    
    }

    
    @Override
    public InputStream get(RegularFile source) throws FileSystemException {

        // Reads are neither cached nor cause invalidation.
        return decorated.get(source);
    }


    public void invalidateCache() {
     
        for(Cache each : caches)
            each.invalidate();
    
    }


    @Override
    public void invalidate() {
        cache.clear();
    
    }


    /**
     * Returns this for chaining; duplicates are not checked, so a cache added twice is cleared
     * twice.
     */
    public CachedFileSystem addOtherCaches(Cache... otherCaches) {
        caches.addAll(Arrays.asList(otherCaches));
        return this;
    }


    @Override
    public String getName() {
        return decorated.getName();
    }


    @Override
    public void copy(RegularFile source, RegularFile destination) throws FileSystemException,  OperationAbortedException {
        invalidateCache();
        decorated.copy(source, destination);
        // A listing taken while the copy ran does not hold the new file.
        invalidateCache();

    }


    @Override
    public void move(File source, File destination, boolean canOverwrite) throws FileSystemException, OperationAbortedException {
        
        invalidateCache();
        decorated.move(source, destination, canOverwrite);
        // Cleared again afterwards, as in copy.
        invalidateCache();
    
    }
}
