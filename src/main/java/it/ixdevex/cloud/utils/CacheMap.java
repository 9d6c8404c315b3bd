/*
 * Stores values in a HashMap, each wrapped in a CacheUtils.CacheEntry that records when it was put
 * and how many seconds it lives. Expired entries are dropped lazily by hasValidKey or in bulk by
 * clearInvalid. The order of calls matters: get checks neither expiry nor presence, so call
 * hasValidKey first.
 */
package it.ixdevex.cloud.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CacheMap<KeyType, EntryType> {
    private final Map<KeyType, CacheUtils.CacheEntry<EntryType>> map = new HashMap<KeyType, CacheUtils.CacheEntry<EntryType>>();

    public boolean hasValidKey(KeyType key) {
        boolean result = false;
        if (map.containsKey(key)) {
            CacheUtils.CacheEntry<EntryType> entry = map.get(key);
            if (!entry.isValid()) {
                // Evicting here means a later get on this key finds no entry and throws
                // NullPointerException.
                map.remove(key);
            } else {
                result = true;
            }
        }

        return result;
    }

    public EntryType get(KeyType key) {
        // Precondition: the key is present, or dereferencing the null lookup throws
        // NullPointerException.
        return map.get(key).entry;
    }

    public void clear() {
        map.clear();
    }

    public void clearInvalid() {
        // Remove through the iterator so the map can be modified while iterating
        for (Iterator<CacheUtils.CacheEntry<EntryType>> iterator = map.values().iterator(); iterator.hasNext();) {
            CacheUtils.CacheEntry<EntryType> entry = iterator.next();
            if (!entry.isValid()) {
                iterator.remove();
            }
        }
    }

    /**
     * Replaces any entry for the key and restarts its clock; returns this so puts can be chained.
     */
    public CacheMap<KeyType, EntryType> put(KeyType key, EntryType entry, long durationInSeconds) {
        map.put(key, new CacheUtils.CacheEntry<EntryType>(entry, durationInSeconds));
        
        return this;
    }
}
