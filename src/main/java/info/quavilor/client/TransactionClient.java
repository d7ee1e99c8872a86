/*
 * Buffers a transaction's reads and changes on the client and hands them to the transaction
 * service in one commit. Loads go through the CRUD client and record each returned object's
 * versioned ref in the read set. Update, delete and partial-update calls only change local
 * collections keyed by ref. Commit passes the read set, written objects, partial updates and
 * delete set with the transaction id and user info, and the active flag gates only the two commit
 * calls.
 */
package info.quavilor.client;

import info.quavilor.common.error.ObjectOutOfDate;
import info.quavilor.common.error.TransactionAborted;
import info.quavilor.common.error.TransactionUnavailable;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.PartialUpdate;
import info.quavilor.common.typesystem.UpdateOperation;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.pluggable.Transactions;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.Ref;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TransactionClient implements TransactionOperations {

  private boolean active;
  private final String tid;
  /**
   * Synchronized, because load futures may add to it from other threads when they complete.
   */
  private final List<ObjectRef> readSet = Collections
      .synchronizedList(new ArrayList<>());
  private final Map<ObjectRef, OObject> writeSet = new ConcurrentHashMap<>();
  private final Map<ObjectRef, PartialUpdate> partialUpdates = new ConcurrentHashMap<>();
  private final List<ObjectRef> deleteSet = Collections
      .synchronizedList(new ArrayList<>());
  private final ClientCrud client;
  private final Transactions taClient;
  private final UserInfo userInfo;

  public TransactionClient(String tid, UserInfo userInfo, ClientCrud client,
      Transactions taClient) {
    this.tid = tid;
    this.client = client;
    this.taClient = taClient;
    this.userInfo = userInfo;
    this.active = true;
  }

  @Override
  public List<ObjectRef> commit()
      throws ObjectOutOfDate, TransactionAborted, TransactionUnavailable {
    if (!active) {
      throw new IllegalStateException("This transaction is not active!");
    }
    // If the service throws, active stays true, since the flag is cleared only after the call
    // returns.
    List<ObjectRef> changeset = taClient
        .commit(tid, readSet, new ArrayList<>(writeSet.values()),
            new ArrayList<>(partialUpdates.values()), deleteSet, userInfo, null,
            null);
    active = false;
    return changeset;
  }

  @Override
  public CompletableFuture<List<ObjectRef>> commitAsync() {
    if (!active) {
      throw new IllegalStateException("This transaction is not active!");
    }
    CompletableFuture<List<ObjectRef>> result = taClient
        .commitAsync(tid, readSet, new ArrayList<>(writeSet.values()),
            new ArrayList<>(partialUpdates.values()), deleteSet, userInfo, null,
            null);
    // The flag clears only when the future completes normally, but the active check runs at call
    // time, so two calls made before completion both reach the service.
    return result.thenApply((changeList) -> {
      active = false;
      return changeList;
    });
  }

  @Override
  public void abort() {
    // Only the local flag changes; no service call is made here.
    active = false;
  }

  @Override
  public OObject load(ObjectRef objectRef) {
    OObject object = client.load(objectRef, userInfo);
    if (object != null) {
      readSet.add(object.getVersionedRef());
    }
    return object;
  }

  @Override
  public CompletableFuture<OObject> loadAsync(ObjectRef objectRef) {
    return loadAllObjectsAsync(Stream.of(objectRef)).findFirst()
        .orElseGet(null);
  }

    @Override
    public Stream<CompletableFuture<OObject>> loadAllObjectsAsync(
            Stream<? extends Ref> objects) {
        Stream<CompletableFuture<OObject>> stream = client.loadAllInfos(objects, userInfo);
        // Each read ref is recorded when its future completes, not when the stream is built, and
        // null results are not recorded.
        return stream.map(future -> future.thenApply(object -> {
            if (object != null) {
                readSet.add(object.getVersionedRef());
            }
            return object;
        }));
    }

  @Override
  public Stream<OObject> loadAllObjects(Stream<ObjectRef> refs) {
    // Joins each future in turn, so consuming the stream blocks until every load has finished.
    return loadAllObjectsAsync(refs).map(CompletableFuture::join);
  }

  @Override
  public void update(OObject object) {
    if (object.getRef().getId().isNew()) {
      throw new IllegalArgumentException(
          "Objects to insert must have a previously generated id.");
    }
    // Clearing the delete entry first means that, for the same versioned ref, whichever of update
    // or delete is called later wins.
    deleteSet.remove(object.getVersionedRef());
    writeSet.put(object.getVersionedRef(), object);
  }

  @Override
  public void delete(OObject object) {
    delete(object.getVersionedRef());
  }

  @Override
  public void delete(ObjectRef objectRef) {
    writeSet.remove(objectRef);
    deleteSet.add(objectRef);
  }

  @Override
  public void updateAllObjects(Stream<OObject> objects) {
    // Collectors.toMap throws IllegalStateException if two objects share a versioned ref.
    Map<ObjectRef, OObject> updateMap = objects.collect(Collectors
        .toMap(OObject::getVersionedRef, Function.identity()));
    deleteSet.removeAll(updateMap.keySet());
    writeSet.putAll(updateMap);
  }

  @Override
  public void deleteAllObjects(Stream<OObject> objects) {
    List<ObjectRef> toDelete = objects.map(OObject::getVersionedRef)
        .collect(Collectors.toList());
    toDelete.forEach(writeSet::remove);
    deleteSet.addAll(toDelete);
  }

  @Override
  public void partialUpdate(ObjectRef ref, UpdateOperation updateOperation) {
    // Operations accumulate per ref, in call order, into a single PartialUpdate.
    PartialUpdate partialUpdate = partialUpdates.get(ref);
    if (partialUpdate == null) {
      partialUpdate = new PartialUpdate(ref);
    }
    partialUpdate.addUpdateOperation(updateOperation);
    partialUpdates.put(ref, partialUpdate);
  }

  @Override
  public boolean isActive() {
    return active;
  }

  public String getTid() {
    return tid;
  }
}
