package info.quavilor.standin;

/**
 * Devices and push: POST /db/Device/register, GET /db/Device/registered, POST /db/Device/push, POST /config/APNSCert, POST /config/GCMKey.
 */
class PushHandler implements StandInServer.Handler {

    private final StandInServer server;

    PushHandler(StandInServer server) {
        this.server = server;
    }

    @Override
    public boolean handle(Call call) throws Exception {
        return false;
    }
}
