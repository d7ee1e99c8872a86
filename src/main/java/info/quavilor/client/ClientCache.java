/*
 * Answers repeated object and query loads from memory and records hit, miss and latency metrics
 * for each lookup. Writes through putQuery and putObject store a CachedItem with an absolute
 * expiry and add its key to a whitelist. Reads go through load, which drops entries that have
 * expired or that the Bloom filter marks stale. A read-write lock keeps puts and invalidations
 * apart from lookups. Setting a Bloom filter replaces the whitelist with an empty one, so only
 * keys written after that count as fresh again.
 */
package info.quavilor.client;

import com.codahale.metrics.Counter;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.predefined.QuavilorObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Consumer;

import quavilor.bloomfilter.BloomFilter;

import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.log.Logger;

/**
 * Bounded cache of single objects and query results, with expiration times in epoch seconds.
 * Objects are keyed by their path and queries by bucket name plus query string and page. Once a
 * Bloom filter is set, any key it contains (for a query, its bucket name plus query string) counts
 * as stale unless it has been written locally since.
 */
public class ClientCache {

    private static final Logger LOG = Log.getLogger(ClientCache.class);

    private final Cache<String, CachedItem> cache;
    private final Counter objectHits;
    private final Counter queryObjectHits;
    private final Counter queryHits;
    private final Counter objectMisses;
    private final Counter queryObjectMisses;
    private final Counter queryMisses;
    /**
     * Bumped by load only when an entry was present but dropped as stale. The caller still sees a
     * miss, so loadObject or loadQuery also bumps its plain miss counter.
     */
    private final Counter objectMissesBF;
    private final Counter queryMissesBF;

    /**
     * Each gets 0 on a hit: objLat for direct object hits only, queryLat for every query hit. They
     * can be replaced through the two setters.
     */
    private Consumer<Long> objLat;
    private Consumer<Long> queryLat;
    private ReadWriteLock lock = new ReentrantReadWriteLock();

    private BloomFilter<String> bloomFilter;
    /**
     * Holds keys written since the current Bloom filter was set. It starts as a plain HashSet that
     * is written only under the write lock, and setBloomFilter swaps in a concurrent set.
     */
    private Set<String> whiteList = new HashSet<>();

    public ClientCache(int maxSize, Consumer<Long> objLat, Consumer<Long> queryLat, Counter objectHits, Counter objectMisses, Counter queryHits, Counter queryMisses, Counter objectMissesBF, Counter queryMissesBF, Counter queryObjectHits, Counter queryObjectMisses) {

        // Guava evicts entries by size only. Expiry is not configured on the cache but checked on
        // each read through CachedItem.isExpired.
        this.cache = CacheBuilder.newBuilder().maximumSize(maxSize).build();

        this.objectHits = objectHits;
        this.queryHits = queryHits;

        this.objectMisses = objectMisses;
        this.queryMisses = queryMisses;

        this.objectMissesBF = objectMissesBF;
        this.queryMissesBF = queryMissesBF;

        this.objLat = objLat;
        this.queryLat = queryLat;

        this.queryObjectHits = queryObjectHits;
        this.queryObjectMisses = queryObjectMisses;
    }

    public void setObjectLatencyConsumer(Consumer<Long> objLat) {
        this.objLat = objLat;
    }

    public void setQueryLatencyConsumer(Consumer<Long> queryLat) {
        this.queryLat = queryLat;
    }

    /**
     * Stores idList with expiry now plus ttl seconds, overwriting any earlier entry for that page
     * even if the old expiry was later. isIdList is kept for the debug log and for isIdList
     * lookups.
     */
    public void putQuery(Bucket bucket, String query, int start, int count, String sort, List<ObjectRef> idList, long ttl, boolean isIdList) {
        this.lock.writeLock().lock();
        try {
            CachedItem item = new CachedItem(idList, ttlToTS(ttl), isIdList);
            // The key is the bucket name joined directly to the query and its page, so the same
            // query in two buckets or with two pages gives two entries.
            this.put(queryKey(bucket, query, start, count, sort), item);
            LOG.debug("Query-TTL ({}): {}s", (isIdList) ? "id-list" : "object-list", ttl);
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    public void putObject(OObject object, long ttl) {
        this.lock.writeLock().lock();
        try {
            // Reads straight from Guava rather than through load, so an expired or stale entry
            // still contributes its expiry.
            CachedItem item = this.cache.getIfPresent(object.getAsPath());

            long oldExpires = (item != null) ? item.getExpiration() : 0L;
            // The expiry never moves earlier. For example, an entry expiring at 1000 rewritten at
            // now 900 with ttl 50 keeps 1000, while ttl 200 gives 1100.
            long expires = Math.max(ttlToTS(ttl), oldExpires);

            // CachedItem stores a copy made by the QuavilorObject copy constructor, not the
            // caller's instance.
            this.put(object.getAsPath(), new CachedItem(object, expires));
            LOG.debug("Object-TTL: {}s", ttl);
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * Whitelisting each written key lets a local write override the Bloom filter for that exact
     * key until setBloomFilter resets the list.
     */
    private void put(String id, CachedItem item) {
        this.cache.put(id, item);
        this.whiteList.add(id);
    }

    /**
     * Bucket name plus query, then the start, count and sort that differ from 0, -1 and none.
     */
    private static String queryKey(Bucket bucket, String query, int start, int count, String sort) {
        // For example, bucket b, query q, start 20, count 10 and no sort yield
        // bq&start=20&count=10, while start 0 and count -1 give just bq.
        return bucket.getName() + query + (start != 0 ? "&start=" + start : "") + (count != -1 ? "&count=" + count : "")
                + (sort != null && !sort.isEmpty() ? "&sort=" + sort : "");
    }

    public List<ObjectRef> loadQuery(Bucket bucket, String query, int start, int count, String sort) {
        // The Bloom filter is asked about bucket name plus query without paging, so when that key
        // is stale, each cached page is dropped as it is read.
        CachedItem loaded = this.load(queryKey(bucket, query, start, count, sort), bucket.getName() + query);
        if (loaded != null) {
            this.queryHits.inc();
            this.queryLat.accept(0L);
            return loaded.asIdList();
        } else {
            this.queryMisses.inc();
        }
        return null;
    }

    public OObject loadObject(ObjectRef id, boolean asPartOfQuery) {
        CachedItem loaded = this.load(id.getAsPath(), id.getAsPath());
        if (loaded != null) {
            if (asPartOfQuery)
                this.queryObjectHits.inc();
            else {
                this.objectHits.inc();
                this.objLat.accept(0L);
            }
            // Hands out a new copy on each hit, not the stored instance.
            return clone(loaded.asObject());
        } else if (asPartOfQuery)
            this.queryObjectMisses.inc();
        else
            this.objectMisses.inc();
        return null;
    }

    public Long getTTL(Bucket bucket, String query) {
        // The key has no start, count or sort suffix, so it matches only the entry stored for
        // start 0, count -1 and no sort. If that entry is expired or stale, load evicts it and
        // null is returned.
        CachedItem loaded = this.load(bucket.getName() + query, bucket.getName() + query);
        return (loaded != null) ? loaded.getTTL() : null;
    }

    public Long getTTL(ObjectRef id) {
        // Gives the remaining seconds of the cached object, or null when the object is absent,
        // expired or stale.
        CachedItem loaded = this.load(id.getAsPath(), id.getAsPath());
        return (loaded != null) ? loaded.getTTL() : null;
    }

    public Boolean isIdList(Bucket bucket, String query) {
        CachedItem loaded = this.load(bucket.getName() + query, bucket.getName() + query);
        return (loaded != null) ? loaded.isIdList() : null;
    }

    /**
     * Returns null for absent, expired or stale keys, and evicts the last two. A key is stale when
     * the Bloom filter holds its bloomKey and the key itself is not whitelisted. Eviction happens
     * under the read lock, which the thread-safe Guava cache allows.
     */
    private CachedItem load(String id, String bloomKey) {
        this.lock.readLock().lock();
        try {
            CachedItem obj = this.cache.getIfPresent(id);
            if (obj == null) {
                return null;
            }
            boolean stale = this.isStale(id, bloomKey);
            if (obj.isExpired() || stale) {
                this.cache.invalidate(id);
                // An entry that is both expired and stale counts as a Bloom-filter miss. One that
                // is only expired counts in neither counter.
                if (stale && obj.isObject())
                    this.objectMissesBF.inc();
                else if (stale)
                    this.queryMissesBF.inc();
                return null;
            } else {
                return obj;
            }
        } finally {
            this.lock.readLock().unlock();
        }
    }

    /**
     * Takes a full cache key, either an object path or a page-specific query key. The key stays
     * whitelisted.
     */
    public void invalidate(String id) {
        this.lock.writeLock().lock();
        try {
            this.cache.invalidate(id);
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * Leaves the whitelist and the Bloom filter as they are.
     */
    public void invalidateAll() {
        this.lock.writeLock().lock();
        try {
            this.cache.invalidateAll();
        } finally {
            this.lock.writeLock().unlock();
        }
    }

    /**
     * Turns a relative ttl in seconds into an absolute epoch-second expiry; with now at 1000, a
     * ttl of 60 gives 1060.
     */
    private long ttlToTS(long ttl) {
        return (System.currentTimeMillis() / 1000) + ttl;
    }

    /**
     * Throws ClassCastException for any OObject that is not a QuavilorObject.
     */
    protected static OObject clone(OObject object) {
        return new QuavilorObject((QuavilorObject) object);
    }

    /**
     * The new empty whitelist makes every key the filter contains stale until it is written again.
     * Passing null turns the stale check off, since isStale requires a non-null filter.
     */
    public void setBloomFilter(BloomFilter<String> bloomFilter) {
        this.bloomFilter = bloomFilter;
        this.whiteList = Collections.newSetFromMap(new ConcurrentHashMap<>());
    }

    /**
     * Uses one string for both the whitelist and the filter, as object lookups do.
     */
    public boolean isStale(String elem) {
        return isStale(elem, elem);
    }

    /**
     * The whitelist is asked for the key and the Bloom filter for its bloomKey.
     */
    private boolean isStale(String id, String bloomKey) {
        return ((!this.whiteList.contains(id)) && this.bloomFilter != null && this.bloomFilter.contains(bloomKey));
    }

    /**
     * Holds either an id list or a cloned object, plus an absolute expiry in epoch seconds. Only
     * the object constructor sets object, which isObject relies on.
     */
    public static class CachedItem {

        // Either an IdList or an Object
        List<ObjectRef> idList;
        /**
         * Set only by the list constructor; object items keep false.
         */
        boolean isIdList;
        OObject object;

        long expires;

        public CachedItem(List<ObjectRef> idList, long expires, boolean isIdList) {
            this.idList = idList;
            this.expires = expires;
            this.isIdList = isIdList;
        }

        public CachedItem(OObject object, long expires) {
            this.object = ClientCache.clone(object);
            this.expires = expires;
        }

        public List<ObjectRef> asIdList() {
            return this.idList;
        }

        public OObject asObject() {
            return this.object;
        }

        public long getExpiration() {
            return this.expires;
        }

        /**
         * An item is expired from its expiry second on: with expires at 1060, now 1060 already
         * counts as expired.
         */
        public boolean isExpired() {
            long now = System.currentTimeMillis() / 1000;
            return (now >= this.expires);
        }

        public long getTTL() {
            long ttl = this.expires - (System.currentTimeMillis() / 1000);
            // Floors at 0, so expires 1060 at now 1000 gives 60 and any time past expiry gives 0.
            return (ttl > 0) ? ttl : 0l;
        }

        public boolean isObject() {
            return this.object != null;
        }

        public boolean isIdList() {
            return this.isIdList;
        }
    }
}
