// STAND-IN: part of the in-memory stand-in for the backend server (see StandInServer), not the real server.
package info.quavilor.standin;

import info.quavilor.common.typesystem.Bucket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import quavilor.bloomfilter.BloomFilter;

/**
 * Replication: GET /replication answers a Bloom filter of the object paths, and bucket name plus
 * query of served queries, written within the max-age.
 */
class ReplicationHandler implements StandInServer.Handler {

    private final StandInServer server;
    /**
     * Object paths and bucket name plus query keys, with the time of their last write in ms.
     */
    private final Map<String, Long> written = new ConcurrentHashMap<>();
    /**
     * Per bucket name, the queries answered and the time each was last served in ms.
     */
    private final Map<String, Map<String, Long>> served = new ConcurrentHashMap<>();

    ReplicationHandler(StandInServer server) {
        this.server = server;
        server.store.listeners.add(change -> written(change.object().getBucket(), change.object().getAsPath()));
    }

    /**
     * Notes a query answered for the bucket, so that writes to the bucket mark it.
     */
    void served(Bucket bucket, String query) {
        served.computeIfAbsent(bucket.getName(), b -> new ConcurrentHashMap<>()).put(query, System.currentTimeMillis());
    }

    /**
     * Marks the path written, and with it every query of the bucket served within the max-age.
     */
    private void written(Bucket bucket, String path) {
        long now = System.currentTimeMillis();
        written.put(path, now);
        served.getOrDefault(bucket.getName(), Map.of()).forEach((query, time) -> {
            if (time > now - server.maxAge * 1000L) {
                written.put(bucket.getName() + query, now);
            }
        });
    }

    /**
     * The filter of what was written within the max-age.
     */
    BloomFilter<String> bloomFilter() {
        long since = System.currentTimeMillis() - server.maxAge * 1000L;
        written.values().removeIf(time -> time <= since);
        BloomFilter<String> filter = new BloomFilter<>(Math.max(1024, written.size() * 16), 4);
        written.keySet().forEach(filter::add);
        return filter;
    }

    @Override
    public boolean handle(Call call) throws Exception {
        if (!call.is("GET", "replication")) {
            return false;
        }
        call.send(200, bloomFilter());
        return true;
    }
}
