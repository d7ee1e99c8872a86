package info.quavilor.standin;

/**
 * Files: /file/B and /file/B/K.
 */
class FilesHandler implements StandInServer.Handler {

    private final StandInServer server;

    FilesHandler(StandInServer server) {
        this.server = server;
    }

    @Override
    public boolean handle(Call call) throws Exception {
        return false;
    }
}
