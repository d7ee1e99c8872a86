// STAND-IN: part of the in-memory stand-in for the backend server (see StandInServer), not the real server.
package info.quavilor.standin;

import com.google.gson.reflect.TypeToken;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.PartialUpdate;
import info.quavilor.common.typesystem.TransactionCommitInfo;
import info.quavilor.common.typesystem.UpdateOperation;
import info.quavilor.common.typesystem.Version;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.predefined.QuavilorObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Transactions and partial updates: POST /transaction, PUT /transaction/T/committed, POST /db/B/K/F and POST /db/B/K.
 */
class TransactionsHandler implements StandInServer.Handler {

    private final StandInServer server;
    private final Set<String> open = ConcurrentHashMap.newKeySet();

    TransactionsHandler(StandInServer server) {
        this.server = server;
    }

    @Override
    public boolean handle(Call call) throws Exception {
        if (call.is("POST", "transaction")) {
            String tid = UUID.randomUUID().toString();
            open.add(tid);
            call.response.setHeader("Location", call.request.getRequestURL() + "/" + tid);
            call.send(201, server.replication.bloomFilter());
        } else if (call.is("PUT", "transaction", null, "committed")) {
            if (!open.contains(call.segment(1))) {
                throw Failure.notFound("TransactionUnavailable", "No open transaction " + call.segment(1) + ".");
            }
            call.send(200, commit(call.segment(1), call.entity(TransactionCommitInfo.class)));
        } else if (call.is("POST", "db", null, null, null)) {
            call.send(200, update(call, List.of(call.<UpdateOperation>entity(UpdateOperation.class))));
        } else if (call.is("POST", "db", null, null)) {
            call.send(200, update(call, call.entity(new TypeToken<List<UpdateOperation>>() { }.getType())));
        } else {
            return false;
        }
        return true;
    }

    /**
     * Checks the read set against the stored versions, then applies writes, partial updates and
     * deletes under one lock; answers the refs they changed.
     */
    private List<ObjectRef> commit(String tid, TransactionCommitInfo info) {
        Store store = server.store;
        List<ObjectRef> changed = new ArrayList<>();
        synchronized (store) {
            for (ObjectRef read : info.getReadSet()) {
                QuavilorObject current = store.get(read.getBucket(), read.getId().getKey());
                if (current == null || !current.getVersion().equals(read.getVersion())) {
                    throw Failure.outOfDate(read + " was changed since it was read.");
                }
            }
            info.getPartialUpdates().forEach(p -> store.require(p.getRef().getBucket(), p.getRef().getId().getKey()));
            info.getDeleteSet().forEach(ref -> store.require(ref.getBucket(), ref.getId().getKey()));
            for (OObject written : info.getWriteSet()) {
                QuavilorObject object = Store.copy((QuavilorObject) written, written.getId(), Version.NONE);
                boolean stored = store.get(object.getBucket(), object.getId().getKey()) != null;
                changed.add((stored ? store.update(object) : store.insert(object)).getVersionedRef());
            }
            for (PartialUpdate update : info.getPartialUpdates()) {
                changed.add(apply(update.getRef().getBucket(), update.getRef().getId().getKey(), update.getOperations()).getVersionedRef());
            }
            for (ObjectRef ref : info.getDeleteSet()) {
                changed.add(store.delete(ref.getBucket(), ref.getId().getKey()).getVersionedRef());
            }
            open.remove(tid);
        }
        return changed;
    }

    private QuavilorObject update(Call call, List<UpdateOperation> operations) {
        synchronized (server.store) {
            Bucket bucket = new Bucket(call.segment(1));
            call.checkIfMatch(server.store.require(bucket, call.segment(2)).getVersion());
            QuavilorObject stored = apply(bucket, call.segment(2), operations);
            call.response.setHeader("ETag", stored.getVersion().getAsHeader());
            return stored;
        }
    }

    /**
     * Stores the next version of an object with the operations applied in order.
     */
    private QuavilorObject apply(Bucket bucket, String key, List<UpdateOperation> operations) {
        QuavilorObject current = server.store.require(bucket, key);
        QuavilorObject next = Store.copy(current, current.getId(), Version.NONE);
        operations.forEach(operation -> operation.applyTo(next.getData()));
        return server.store.update(next);
    }
}
