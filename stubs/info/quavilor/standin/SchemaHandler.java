package info.quavilor.standin;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.rest.conversion.ClassSpecification;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The schema: GET, POST, PUT /schema and GET, POST, PUT, DELETE /schema/B. It starts with the
 * User and Device classes.
 */
class SchemaHandler implements StandInServer.Handler {

    private final StandInServer server;
    private final Map<Bucket, ClassSpecification> specs = new LinkedHashMap<>();

    SchemaHandler(StandInServer server) {
        this.server = server;
        specs.put(Bucket.USER, new ClassSpecification(Bucket.USER, Map.of("username", "String")));
        specs.put(Bucket.DEVICE, new ClassSpecification(Bucket.DEVICE, Map.of("deviceOs", "String", "deviceToken", "String")));
    }

    @Override
    public synchronized boolean handle(Call call) throws Exception {
        if (call.is("GET", "schema")) {
            call.send(200, new ArrayList<>(specs.values()));
        } else {
            return false;
        }
        return true;
    }
}
