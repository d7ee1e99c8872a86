package info.quavilor.client;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.predefined.QuavilorObject;
import info.quavilor.standin.StandInServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Starts the stand-in server on a free port and a client on it, once per test class.
 */
public abstract class StandInTestBase {

    protected static StandInServer standIn;
    protected static String url;
    protected static QuavilorClient client;

    @BeforeClass
    public static void startStandIn() throws Exception {
        standIn = new StandInServer();
        url = "http://localhost:" + standIn.start(0) + "/v1";
        client = new QuavilorClient(url);
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        client.getClient().stop();
        standIn.stop();
    }

    /**
     * A new object of the bucket with the given field name and value pairs.
     */
    protected static QuavilorObject object(String bucket, Object... fields) {
        QuavilorObject object = new QuavilorObject(new Bucket(bucket));
        for (int i = 0; i < fields.length; i += 2) {
            object.set((String) fields[i], fields[i + 1]);
        }
        return object;
    }
}
