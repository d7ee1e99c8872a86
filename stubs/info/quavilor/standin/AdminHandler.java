package info.quavilor.standin;

/**
 * Server code, indexes, configuration, rate limiting, status and version: /code, /index, /config, /banned, /status, /version.
 */
class AdminHandler implements StandInServer.Handler {

    private final StandInServer server;

    AdminHandler(StandInServer server) {
        this.server = server;
    }

    @Override
    public boolean handle(Call call) throws Exception {
        return false;
    }
}
