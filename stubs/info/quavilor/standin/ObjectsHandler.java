// STAND-IN: part of the in-memory stand-in for the backend server (see StandInServer), not the real server.
package info.quavilor.standin;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.Version;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.predefined.QuavilorObject;

/**
 * Objects: POST /db/B inserts, GET, PUT and DELETE /db/B/K read, replace and remove,
 * GET /db/B/K/V reads an earlier version. Versions are checked against If-Match and
 * If-None-Match.
 */
class ObjectsHandler implements StandInServer.Handler {

    private final StandInServer server;

    ObjectsHandler(StandInServer server) {
        this.server = server;
    }

    @Override
    public boolean handle(Call call) throws Exception {
        if (call.path.size() < 2 || !call.segment(0).equals("db")) {
            return false;
        }
        Bucket bucket = new Bucket(call.segment(1));
        Store store = server.store;
        if (call.is("POST", "db", null)) {
            QuavilorObject object = (QuavilorObject) call.<OObject>entity(OObject.class);
            QuavilorObject stored = store.insert(Store.copy(object, object.getId(), Version.NONE));
            call.response.setHeader("ETag", stored.getVersion().getAsHeader());
            call.send(201, stored);
        } else if (call.is("GET", "db", null, null)) {
            QuavilorObject current = store.get(bucket, call.segment(2));
            if (current == null) {
                throw Failure.notFound("ObjectNotFound", "No object is stored at " + call.request.getPathInfo() + ".");
            }
            call.checkIfMatch(current.getVersion());
            server.cacheHeaders(call);
            if (!call.notModified(current.getVersion())) {
                call.response.setHeader("ETag", current.getVersion().getAsHeader());
                call.send(200, current);
            }
        } else if (call.is("PUT", "db", null, null)) {
            QuavilorObject object = (QuavilorObject) call.<OObject>entity(OObject.class);
            synchronized (store) {
                call.checkIfMatch(store.require(bucket, call.segment(2)).getVersion());
                QuavilorObject stored = store.update(Store.copy(object, new ObjectId(call.segment(2)), Version.NONE));
                call.response.setHeader("ETag", stored.getVersion().getAsHeader());
                call.send(200, stored);
            }
        } else if (call.is("DELETE", "db", null, null)) {
            synchronized (store) {
                call.checkIfMatch(store.require(bucket, call.segment(2)).getVersion());
                store.delete(bucket, call.segment(2));
            }
            call.send(204, null);
        } else if (call.is("GET", "db", null, null, null)) {
            QuavilorObject old = store.get(bucket, call.segment(2), Version.parse(call.segment(3)));
            if (old == null) {
                throw Failure.notFound("ObjectNotFound", "No such version at " + call.request.getPathInfo() + ".");
            }
            call.response.setHeader("ETag", old.getVersion().getAsHeader());
            call.send(200, old);
        } else {
            return false;
        }
        return true;
    }
}
