package info.quavilor.standin;

/**
 * Queries and buckets: /db/B/query, /db/B/count, /db/B/ids, GET /db, PUT, GET and DELETE /db/B.
 */
class QueriesHandler implements StandInServer.Handler {

    private final StandInServer server;

    QueriesHandler(StandInServer server) {
        this.server = server;
    }

    @Override
    public boolean handle(Call call) throws Exception {
        return false;
    }
}
