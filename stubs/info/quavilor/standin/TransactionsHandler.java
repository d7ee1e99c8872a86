package info.quavilor.standin;

/**
 * Transactions and partial updates: POST /transaction, PUT /transaction/T/committed, POST /db/B/K/F and POST /db/B/K.
 */
class TransactionsHandler implements StandInServer.Handler {

    private final StandInServer server;

    TransactionsHandler(StandInServer server) {
        this.server = server;
    }

    @Override
    public boolean handle(Call call) throws Exception {
        return false;
    }
}
