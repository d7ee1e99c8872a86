package info.quavilor.standin;

/**
 * Replication: GET /replication answers a Bloom filter of what was written within the max-age.
 */
class ReplicationHandler implements StandInServer.Handler {

    private final StandInServer server;

    ReplicationHandler(StandInServer server) {
        this.server = server;
    }

    @Override
    public boolean handle(Call call) throws Exception {
        return false;
    }
}
