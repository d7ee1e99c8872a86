/*
 * Tests the cache of a second client, cached, while the inherited client writes the same data, so
 * cached learns of changes only through Bloom filter refreshes. The tests count hits and misses
 * for loads and queries. They check that a failed scheduled refresh is retried, that disabling
 * caching sends every load, and that trackers receive latencies and TTLs. Each test enables
 * caching itself. The @After method disables it, stops cached's client and sets the server's max
 * age back to 60.
 */
package info.quavilor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.predefined.QuavilorObject;
import info.quavilor.standin.StandInServer;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

/**
 * J26–J27: the client cache, its Bloom filter refreshes and counters, and the trackers.
 */
public class CachingTest extends StandInTestBase {

    /** The tests refresh the Bloom filter themselves. */
    private static final long HOUR = 3_600_000;
    /**
     * A second client on the same url, so writes made through the inherited client are not in its
     * cache.
     */
    private final QuavilorClient cached = new QuavilorClient(url);

    @After
    public void stopCached() throws Exception {
        cached.disableCaching();
        cached.getClient().stop();
        standIn.setMaxAge(60);
    }

    @Test
    public void loadsHitUntilAnotherClientsWriteIsInTheBloomFilter() {
        cached.enableCaching(HOUR, 100);
        QuavilorObject inserted = (QuavilorObject) client.insert(object("Todo", "n", 1));
        ObjectRef ref = inserted.getRef();
        // The first load misses and fills the cache, and the second hits: one miss, one hit.
        cached.load(ref);
        cached.load(ref);
        assertEquals(1, cached.getCacheMisses());
        assertEquals(1, cached.getCacheHits());

        client.update(new QuavilorObject(inserted).set("n", 2));
        // The update went through the other client, so cached would keep serving its copy. Only
        // the refresh marks the ref stale. The next load then misses because of the filter, and
        // counts in both cacheMissesBF and cacheMisses.
        cached.refreshBloomFilter();
        assertTrue(cached.isStale(ref));
        assertEquals(2, ((QuavilorObject) cached.load(ref)).get("n").getAsInt());
        assertEquals(1, cached.getCacheMissesBF());
        assertEquals(2, cached.getCacheMisses());

        assertEquals(1, cached.getMetricRegistry().getCounters().get("cache-hits").getCount());
        // resetCounters must zero every counter in the registry, not only cache-hits.
        cached.resetCounters();
        cached.getMetricRegistry().getCounters().values().forEach(c -> assertEquals(0, c.getCount()));
    }

    @Test
    public void aFailedScheduledRefreshIsTriedAgain() throws Exception {
        StandInServer later = new StandInServer();
        int port = later.start(0);
        // The server on this port is stopped before caching starts, so the first refresh, due
        // after 20 ms, fails. Restarting on the same port lets a later retry succeed, and the loop
        // waits up to about 2 s for it.
        QuavilorClient early = new QuavilorClient("http://localhost:" + port + "/v1");
        later.stop();
        try {
            early.enableCaching(20, 100);
            Thread.sleep(200);
            later.start(port);
            for (int i = 0; i < 100 && early.getBloomFilter() == null; i++) {
                Thread.sleep(20);
            }
            assertNotNull(early.getBloomFilter());
        } finally {
            early.disableCaching();
            early.getClient().stop();
            later.stop();
        }
    }

    @Test
    public void disableCachingSendsEveryLoad() {
        cached.enableCaching(HOUR, 100);
        ObjectRef ref = client.insert(object("Todo", "n", 1)).getRef();
        cached.load(ref);
        // After disabling, loads bypass the cache: misses stay at 1, both loads count as CDN
        // misses, and the cache is gone.
        cached.disableCaching();
        cached.load(ref);
        assertEquals(1, cached.getCacheMisses());
        assertEquals(2, cached.getCacheMissesCDN());
        assertNull(cached.getCache());
    }

    @Test
    public void aRepeatedQueryHitsUntilItsBucketIsWritten() {
        client.insert(object("Note", "n", 1));
        cached.enableCaching(HOUR, 100);
        Tracker latency = new Tracker(), ttl = new Tracker();
        cached.setQueryLatencyTracker(latency::trackLatency);
        cached.setQueryTtlTracker(ttl::trackTTL);
        assertEquals(1, query().size());
        assertEquals(1, query().size());
        assertEquals(1, cached.getQueryCacheHits());

        client.insert(object("Note", "n", 1));
        cached.refreshBloomFilter();
        // The other client's insert plus the refresh make the cached result stale, so the query
        // misses through the filter and now finds both notes.
        assertEquals(2, query().size());
        assertEquals(1, cached.getQueryCacheMissesBF());
        // 60 is the server's max age here, the value the @After method restores.
        assertEquals(60, ttl.getMax(), 0);
        assertFalse(latency.isEmpty());

        // Each page is an entry of its own, and is stale once its bucket is written.
        assertNotEquals(page(0), page(1));
        client.insert(object("Note", "n", 1));
        cached.refreshBloomFilter();
        // Page 1 was cached by the assertNotEquals above. The insert and refresh make it stale,
        // raising the filter miss count to 2.
        page(1);
        assertEquals(2, cached.getQueryCacheMissesBF());
    }

    private List<?> page(int start) {
        // Each page holds one id counted from start, so page(0) and page(1) name different notes.
        return cached.query(new Bucket("Note"), "{\"n\":1}", start, 1, null).map(OObject::getId).collect(Collectors.toList());
    }

    private List<?> query() {
        return cached.query(new Bucket("Note"), "{\"n\":1}", 0, -1, null).collect(Collectors.toList());
    }

    @Test
    public void trackersReceiveValuesOfRequests() {
        // A max age other than the restored 60, so the object TTL tracker shows this test's value.
        standIn.setMaxAge(30);
        cached.enableCaching(HOUR, 100);
        Tracker[] t = new Tracker[5];
        Arrays.setAll(t, i -> new Tracker());
        cached.setWriteLatencyTracker(t[0]::trackLatency);
        cached.setReadLatencyTracker(t[1]::trackLatency);
        cached.setQueuingLatencyTracker(t[2]::trackLatency);
        cached.setFastlyLatencyTacker(t[3]::trackLatency);
        cached.setObjectTtlTracker(t[4]::trackTTL);
        cached.load(cached.insert(object("Todo", "n", 1)).getRef());
        Arrays.stream(t).forEach(tracker -> assertFalse(tracker.isEmpty()));
        assertEquals(30, t[4].getMax(), 0);
    }

    @Test
    public void trackerGivesItsStatistics() {
        Tracker tracker = new Tracker();
        for (int i = 0; i < 9; i++) {
            // Each latency of 2,500,000 is recorded as 2. Nine of them plus one TTL of 202 give a
            // mean of (9×2+202)/10 = 22 and a median of 2.
            tracker.trackLatency(2_500_000);
        }
        tracker.trackTTL(202);
        assertEquals(22, tracker.getMean(), 0);
        assertEquals(2, tracker.getPercentile(0.5), 0);
        assertEquals("avg=22, 99%=202, 99.9%=202, max=202, >150=1\n{9,202.0},", tracker.computeStats(true));
        // Values tracked after the first snapshot are not in it, and don't break it.
        tracker.trackTTL(300);
        // Max now picks up 300, while avg and the percentiles still come from the first snapshot.
        // With false, no distribution line follows.
        assertEquals("avg=22, 99%=202, 99.9%=202, max=300, >150=1", tracker.computeStats(false));
    }
}
