// STAND-IN: part of the in-memory stand-in for the backend server (see StandInServer), not the real server.
package info.quavilor.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.predefined.QuavilorObject;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Queries and buckets: /db/B/query, /db/B/count, /db/B/ids, GET /db, PUT, GET and DELETE /db/B.
 * A query is JSON whose fields an object must equal; a long one comes as the plain-text body of
 * a POST, its other parameters still in the URL.
 */
class QueriesHandler implements StandInServer.Handler {

    private final StandInServer server;

    QueriesHandler(StandInServer server) {
        this.server = server;
    }

    @Override
    public boolean handle(Call call) throws Exception {
        if (call.is("GET", "db")) {
            List<Bucket> buckets;
            synchronized (server.store) {
                buckets = new ArrayList<>(server.store.buckets());
            }
            buckets.removeIf(b -> server.store.all(b).isEmpty());
            call.send(200, buckets);
            return true;
        }
        if (call.path.size() < 2 || !call.segment(0).equals("db")) {
            return false;
        }
        Bucket bucket = new Bucket(call.segment(1));
        String q = call.is("POST", "db", null, null) ? call.text() : call.param("q");
        if (call.is("GET", "db", null, "query") || call.is("POST", "db", null, "query")) {
            Stream<QuavilorObject> result = page(call, query(bucket, q).sorted(Store.order(call.param("sort"))));
            boolean refs = "false".equals(call.param("eager")) || call.param("eager") == null && !server.eagerQueries;
            server.cacheHeaders(call);
            server.replication.served(bucket, q);
            call.send(200, refs ? result.map(ObjectRef::of).collect(Collectors.toList()) : result.collect(Collectors.toList()));
        } else if (call.is("GET", "db", null, "count") || call.is("POST", "db", null, "count")) {
            JsonObject count = new JsonObject();
            count.addProperty("count", query(bucket, q).count());
            call.send(200, count);
        } else if (call.is("GET", "db", null, "ids")) {
            call.send(200, page(call, server.store.all(bucket).stream()).map(ObjectRef::of).collect(Collectors.toList()));
        } else if (call.is("PUT", "db", null)) {
            // The whole body is read before any object is stored, so a refusal comes after it.
            server.converter.<OObject>readStream(call.request.getInputStream(), OObject.class).collect(Collectors.toList())
                    .forEach(o -> server.store.insert(Store.copy((QuavilorObject) o, bucket, o.getId(), o.getVersion())));
            call.send(204, null);
        } else if (call.is("GET", "db", null)) {
            call.send(200, server.store.all(bucket));
        } else if (call.is("DELETE", "db", null)) {
            server.store.all(bucket).forEach(o -> server.store.delete(bucket, o.getId().getKey()));
            call.send(204, null);
        } else {
            return false;
        }
        return true;
    }

    /**
     * The objects of the bucket that match the query; a query that is no JSON object fails with
     * QueryNotSupported.
     */
    private Stream<QuavilorObject> query(Bucket bucket, String q) {
        try {
            return server.store.all(bucket).stream().filter(Store.matcher(q)).collect(Collectors.toList()).stream();
        } catch (JsonParseException | IllegalStateException e) {
            throw new Failure(400, "QueryNotSupported", "Not a query: " + q);
        }
    }

    /**
     * The part of the stream from the start parameter on, at most count long.
     */
    private static Stream<QuavilorObject> page(Call call, Stream<QuavilorObject> objects) {
        Stream<QuavilorObject> rest = objects.skip(call.param("start") == null ? 0 : Long.parseLong(call.param("start")));
        return call.param("count") == null ? rest : rest.limit(Long.parseLong(call.param("count")));
    }
}
