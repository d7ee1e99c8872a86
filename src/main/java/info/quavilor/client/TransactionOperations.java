/*
 * Defines the transaction-scoped calls a client uses: loading objects singly or as streams,
 * synchronously or as futures; staging updates, deletes and partial updates; and ending the
 * transaction by commit or abort. The two default methods let a plain Ref be loaded by first
 * wrapping it as an unversioned ObjectRef.
 */
package info.quavilor.client;

import info.quavilor.common.error.ObjectOutOfDate;
import info.quavilor.common.error.TransactionAborted;
import info.quavilor.common.error.TransactionUnavailable;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.UpdateOperation;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.Ref;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface TransactionOperations {

  /**
   * Reports conflicts and service failure as checked exceptions, whereas the async form declares
   * none and returns a future.
   */
  List<ObjectRef> commit()
      throws ObjectOutOfDate, TransactionAborted, TransactionUnavailable;

  CompletableFuture<List<ObjectRef>> commitAsync();

  void abort();

  boolean isActive();

  OObject load(ObjectRef objectRef);

  CompletableFuture<OObject> loadAsync(ObjectRef objectRef);

  default OObject load(Ref ref) {
    return load(ObjectRef.unversionedRef(ref));
  }

  default CompletableFuture<OObject> loadAsync(Ref ref) {
    return loadAsync(ObjectRef.unversionedRef(ref));
  }

  Stream<CompletableFuture<OObject>> loadAllObjectsAsync(
          Stream<? extends Ref> objects);

  Stream<OObject> loadAllObjects(Stream<ObjectRef> refs);

  void update(OObject object);

  void updateAllObjects(Stream<OObject> objects);

  void delete(OObject object);

  void delete(ObjectRef objectRef);

  void deleteAllObjects(Stream<OObject> objects);

  void partialUpdate(ObjectRef ref, UpdateOperation updateOperation);
}
