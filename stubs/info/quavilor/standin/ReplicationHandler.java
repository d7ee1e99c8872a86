package info.quavilor.standin;

import info.quavilor.common.typesystem.Bucket;

import quavilor.bloomfilter.BloomFilter;

/**
 * Replication: GET /replication answers a Bloom filter of the object paths, and bucket name plus
 * query of served queries, written within the max-age.
 */
class ReplicationHandler implements StandInServer.Handler {

    private final StandInServer server;

    ReplicationHandler(StandInServer server) {
        this.server = server;
    }

    /**
     * Notes a query answered for the bucket, so that writes to the bucket mark it.
     */
    void served(Bucket bucket, String query) {
    }

    /**
     * The filter of what was written within the max-age.
     */
    BloomFilter<String> bloomFilter() {
        return new BloomFilter<>(1024, 4);
    }

    @Override
    public boolean handle(Call call) throws Exception {
        return false;
    }
}
