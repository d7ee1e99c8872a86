// STAND-IN: part of the in-memory stand-in for the backend server (see StandInServer), not the real server.
package info.quavilor.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.SchemaUpdate;
import info.quavilor.rest.conversion.ClassSpecification;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The schema: GET, POST, PUT /schema and GET, POST, PUT, DELETE /schema/B. It starts with the
 * User and Device classes. A POST body is either specs or a SchemaUpdate, told apart by the
 * latter's "type" field.
 */
class SchemaHandler implements StandInServer.Handler {

    private static final TypeToken<List<ClassSpecification>> SPECS = new TypeToken<>() { };

    private final StandInServer server;
    private final Map<Bucket, ClassSpecification> specs = new LinkedHashMap<>();

    SchemaHandler(StandInServer server) {
        this.server = server;
        specs.put(Bucket.USER, new ClassSpecification(Bucket.USER, Map.of("username", "String")));
        specs.put(Bucket.DEVICE, new ClassSpecification(Bucket.DEVICE, Map.of("deviceOs", "String", "deviceToken", "String")));
    }

    @Override
    public synchronized boolean handle(Call call) throws Exception {
        Bucket bucket = call.path.size() == 2 ? new Bucket(call.segment(1)) : null;
        if (call.is("GET", "schema")) {
            call.send(200, all());
        } else if (call.is("POST", "schema") || call.is("PUT", "schema")) {
            JsonElement body = JsonParser.parseString(call.text());
            if (isUpdate(body)) {
                apply(server.converter.fromJsonElement(body, SchemaUpdate.class));
            } else {
                if (call.method.equals("PUT")) {
                    specs.clear();
                }
                for (ClassSpecification spec : server.converter.<List<ClassSpecification>>fromJsonElement(body, SPECS.getType())) {
                    specs.put(spec.getBucket(), spec);
                }
            }
            call.send(200, all());
        } else if (call.is("GET", "schema", null)) {
            ClassSpecification spec = specs.get(bucket);
            if (spec == null) {
                throw Failure.notFound("BucketNotFound", "The schema has no class " + bucket + ".");
            }
            call.send(200, spec);
        } else if (call.is("POST", "schema", null) || call.is("PUT", "schema", null)) {
            JsonElement body = JsonParser.parseString(call.text());
            if (isUpdate(body)) {
                apply(server.converter.fromJsonElement(body, SchemaUpdate.class));
            } else {
                ClassSpecification spec = server.converter.fromJsonElement(body, ClassSpecification.class);
                specs.put(bucket, new ClassSpecification(bucket, spec.getFields()));
            }
            // null, once a DeleteClass has removed the class: no body
            call.send(200, specs.get(bucket));
        } else if (call.is("DELETE", "schema", null)) {
            call.send(specs.remove(bucket) == null ? 304 : 204, null);
        } else {
            return false;
        }
        return true;
    }

    private List<ClassSpecification> all() {
        return new ArrayList<>(specs.values());
    }

    private static boolean isUpdate(JsonElement body) {
        return body.isJsonObject() && body.getAsJsonObject().has("type");
    }

    private void apply(SchemaUpdate update) {
        if (update instanceof SchemaUpdate.BulkUpdate) {
            ((SchemaUpdate.BulkUpdate) update).getUpdates().forEach(this::apply);
        } else if (update instanceof SchemaUpdate.DeleteClass) {
            specs.remove(update.getBucket());
        }
    }
}
