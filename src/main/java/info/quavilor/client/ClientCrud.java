package info.quavilor.client;

import info.quavilor.common.typesystem.Message;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.pluggable.CRUD;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.Ref;
import info.quavilor.pluggable.types.data.VersionedRef;

import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

/**
 * Interface of the core operations available at the client in addition to {@link CRUD}
 */
public interface ClientCrud extends CRUD {

    /**
     * @see #load(Ref, UserInfo)
     */
    default OObject load(Ref ref) {
        return load(ref, UserInfo.ANONYMOUS);
    }

    /**
     *  Like {@link #loadWithVersion(ObjectRef)} but does not allow to specify the object's version.
     *  The Reference will be transformed to an unversioned one automatically.
     * @param ref {@link Ref} to load
     * @return Versioned object
     */
    default OObject load(Ref ref, UserInfo userInfo) {
        // Any version in the ref is dropped before loading.
        return loadWithVersion(ObjectRef.unversionedRef(ref), userInfo);
    }

    /**
     *  Like {@link #loadWithVersion(ObjectRef)} but does not allow to specify the object's version.
     *  The Reference will be transformed to an unversioned one automatically.
     * @param ref {@link ObjectRef} to load
     * @return Versioned object
     */
    default OObject load(ObjectRef ref, UserInfo userInfo) {
        return loadWithVersion(ObjectRef.unversionedRef(ref), userInfo);
    }

    /**
     * @see #loadWithVersion(ObjectRef, UserInfo)
     */
    default OObject loadWithVersion(ObjectRef versionedRef) {
        return loadWithVersion(versionedRef, UserInfo.ANONYMOUS);
    }

    /**
     * Gets an object with the specified Reference
     *
     * @param versionedRef Versioned Reference which holds an id path and the version
     * @param userInfo Information about the user that issues the request
     * @return Object meeting the demanded criteria
     */
    default OObject loadWithVersion(ObjectRef versionedRef, UserInfo userInfo) {
        // Single operations wrap one message, pass it to the batch method and block on its future.
        // join throws a CompletionException if the future fails.
        Message<Void, OObject> message = new Message<>(userInfo, versionedRef);
        loadAll(Stream.of(message));
        return message.getCompletableFuture().join();
    }

    /**
     * @see #loadAllInfos(Stream, UserInfo)
     */
    default Stream<CompletableFuture<OObject>> loadAllInfos(Stream<? extends Ref> objectInfos) {
        return loadAllInfos(objectInfos, UserInfo.ANONYMOUS);
    }

    /**
     * Asynchronously gets all objects with the specified Refs
     *
     * @param objectInfos Info objects to load objects for
     * @param userInfo Information about the user that issues the request
     * @return Stream of Futures of all objects meeting the demands
     */
    default Stream<CompletableFuture<OObject>> loadAllInfos(Stream<? extends Ref> objectInfos, UserInfo userInfo) {
        // The futures are collected lazily inside map. The builder only holds a future once
        // loadAll has pulled that element. loadAll must therefore traverse the whole stream before
        // returning, or the returned stream lacks those futures.
        Stream.Builder<CompletableFuture<OObject>> builder = Stream.builder();
        Stream<Message<Void, OObject>> objectMessages = objectInfos.map((objectInfo) -> {
            Message<Void, OObject> message = new Message<>(userInfo, ObjectRef.unversionedRef(objectInfo));
            builder.add(message.getCompletableFuture());
            return message;
        });
        // builder.build() must come after loadAll. Calling add on a built Stream.Builder throws
        // IllegalStateException.
        loadAll(objectMessages);
        return builder.build();
    }

    /**
     * @see #loadAllInfos(Stream, UserInfo)
     */
    void loadAll(Stream<Message<Void, OObject>> messages);

    /**
     * @see #revalidate(ObjectRef, UserInfo)
     */
    default <T extends VersionedRef> T revalidate(T objectInfo) {
        return revalidate(objectInfo, UserInfo.ANONYMOUS);
    }

    /**
     * Revalidates the cache status of an object
     *
     * @param objectInfo Object or ObjectRef which should be revalidated. Note that if the given ref is a QuavilorRef, it
     *                   will not allow to detect when an object has been deleted (since the user does not get any feedback
     *                   from the system). If the given ref is an object and the system detects that the object has been
     *                   deleted, the client will still return the given object.
     * @param userInfo Information about the user that issues the request
     * @return due to the fact that a revalidation is technically a mutating operation, the return object
     *                 represents the state of the object after revalidation.
     */
    default <T extends VersionedRef> T revalidate(T objectInfo, UserInfo userInfo) {
        // The cast is unchecked. The revalidation result is returned only when it is an OObject;
        // otherwise the caller's own argument comes back unchanged. This happens, for example,
        // when the result is a plain ref or the object was deleted.
        VersionedRef ref = revalidate(ObjectRef.of(objectInfo), userInfo);
        return ref instanceof OObject ? (T) ref : objectInfo;
    }

    /**
     * @see #revalidate(VersionedRef, UserInfo)
     */
    default VersionedRef revalidate(ObjectRef objectRef, UserInfo userInfo) {
        Message<Void, VersionedRef> message = new Message<>(userInfo, objectRef);
        revalidateAll(Stream.of(message));
        return message.getCompletableFuture().join();
    }

    /**
     * @see #revalidateAllObjects(Stream, UserInfo)
     */
    default <T extends VersionedRef> Stream<CompletableFuture<T>> revalidateAllObjects(Stream<T> objects) {
        return revalidateAllObjects(objects, UserInfo.ANONYMOUS);
    }

    /**
     * Asynchronously revalidates the freshness of all given objects
     *
     * @param objects Objects or Object_Refs which should be revalidated. Note that if the given ref is a QuavilorRef, it
     *                will not allow to detect when an object has been deleted (since the user does not get any feedback
     *                from the system). If the given ref is an object and the system detects that the object has been
     *                deleted, the client will still return the given object.
     * @param userInfo Information about the user that issues the request
     * @return Stream of Futures of all objects meeting the demands. Note that due to the fact that a revalidation is
     *         technically a mutating operation, the return object represents the state of the object after revalidation.
     */
    default <T extends VersionedRef> Stream<CompletableFuture<T>> revalidateAllObjects(Stream<T> objects, UserInfo userInfo) {
        Stream.Builder<CompletableFuture<T>> builder = Stream.builder();
        Stream<Message<Void, VersionedRef>> objectInfoMessages = objects.map((object) -> {
            Message<Void, VersionedRef> message = new Message<>(userInfo, ObjectRef.of(object));
            // Same per element: each future yields the revalidated object if one was returned,
            // otherwise the input.
            builder.add(message.getCompletableFuture().thenApply(obj -> obj instanceof OObject ? ((T) obj) : object));
            return message;
        });
        revalidateAll(objectInfoMessages);
        return builder.build();
    }

    /**
     * @see #revalidateAllObjects(Stream, UserInfo)
     */
    void revalidateAll(Stream<Message<Void, VersionedRef>> messages);

    /**
     * @see #insert(ObjectRef, OObject, UserInfo)
     */
    default OObject insert(OObject object) {
        return insert(object, UserInfo.ANONYMOUS);
    }

    /**
     * Inserts a new object. This is an optimized update, which assumes that an object with the same path does not exist.
     *
     * @param object Object which should be inserted
     * @param userInfo Information about the user that issues the request
     * @return Inserted object (now containing a version)
     */
    default OObject insert(OObject object, UserInfo userInfo) {
        // The target ref is derived from the object itself, so the object must already carry its
        // path.
        return insert(ObjectRef.of(object), object, userInfo);
    }

    /**
     * @see #insert(OObject, UserInfo)
     */
    default OObject insert(ObjectRef objectRef,  OObject object, UserInfo userInfo) {
        Message<OObject, OObject> message = new Message<>(userInfo, objectRef, object);
        insertAll(Stream.of(message));
        return message.getCompletableFuture().join();
    }

    /**
     * @see #insertAllObjects(Stream, UserInfo)
     */
    default Stream<CompletableFuture<OObject>> insertAllObjects(Stream<OObject> objects) {
        return insertAllObjects(objects, UserInfo.ANONYMOUS);
    }

    /**
     * Asynchronously inserts all objects. This is an optimized update, which assumes that an object with the same path does not exist.
     *
     * @param objects Objects which should be inserted
     * @param userInfo Information about the user that issues the request
     * @return Stream of Futures of all inserted objects
     */
    default Stream<CompletableFuture<OObject>> insertAllObjects(Stream<OObject> objects, UserInfo userInfo) {
        Stream.Builder<CompletableFuture<OObject>> builder = Stream.builder();
        Stream<Message<OObject, OObject>> objectMessages = objects.map((object) -> {
            Message<OObject, OObject> message = new Message<>(userInfo, ObjectRef.of(object), object);
            builder.add(message.getCompletableFuture());
            return message;
        });
        insertAll(objectMessages);
        return builder.build();
    }

    /**
     * @see #insertAllObjects(Stream, UserInfo)
     */
    default void insertAll(Stream<Message<OObject, OObject>> messages) {
        // By default an insert is just an update. Only an implementation that overrides insertAll
        // can treat it differently.
        updateAll(messages);
    }

    /**
     * @see #update(OObject, UserInfo)
     */
    default OObject update(OObject object) {
        return update(object, UserInfo.ANONYMOUS);
    }

    /**
     * Updates an object and returns the updated object
     * @param object Object which should be updated
     * @param userInfo Information about the user that issues the request
     * @return Updated objects, where the contained payload, status values and version are up-to-date.
     */
    default OObject update(OObject object, UserInfo userInfo) {
        return update(ObjectRef.of(object), object, userInfo);
    }

    /**
     * Lets the caller address an object by a ref other than the one derived from the object.
     */
    default OObject update(ObjectRef objectRef, OObject object, UserInfo userInfo) {
        Message<OObject, OObject> message = new Message<>(userInfo, objectRef, object);
        updateAll(Stream.of(message));
        return message.getCompletableFuture().join();
    }

    /**
     * @see #updateAllObjects(Stream, UserInfo)
     */
    default Stream<CompletableFuture<OObject>> updateAllObjects(Stream<OObject> objects) {
        return updateAllObjects(objects, UserInfo.ANONYMOUS);
    }

    /**
     *
     * @param objects Objects which should be updated
     * @param userInfo Information about the user that issues the request
     * @return Stream of Futures of all updated objects, where the contained payload, status values and version are
     *         up-to-date.
     */
    default Stream<CompletableFuture<OObject>> updateAllObjects(Stream<OObject> objects, UserInfo userInfo) {
        Stream.Builder<CompletableFuture<OObject>> builder = Stream.builder();
        Stream<Message<OObject, OObject>> objectMessages = objects.map((object) -> {
            Message<OObject, OObject> message = new Message<>(userInfo, ObjectRef.of(object), object);
            builder.add(message.getCompletableFuture());
            return message;
        });
        updateAll(objectMessages);
        return builder.build();
    }

    /**
     * @see #updateAllObjects(Stream, UserInfo)
     */
    void updateAll(Stream<Message<OObject, OObject>> messages);

    /**
     * @see #delete(VersionedRef, UserInfo)
     */
    default ObjectRef delete(VersionedRef ref) {
        return delete(ref, UserInfo.ANONYMOUS);
    }

    /**
     * Deletes an object by path
     * @param ref Object_Ref of the object identifying the object
     * @param userInfo Information about the user that issues the request
     * @return Unversioned Ref pointing to the now deleted object.
     */
    default ObjectRef delete(VersionedRef ref, UserInfo userInfo) {
        // The ref is derived before deletion and returned after the delete completes without
        // error.
        ObjectRef objectRef = ObjectRef.of(ref);
        delete(objectRef, userInfo);
        return objectRef;
    }

    /**
     * @see #delete(VersionedRef, UserInfo)
     */
    default void delete(ObjectRef objectRef, UserInfo userInfo) {
        Message<Void, Void> message = new Message<>(userInfo, objectRef);
        deleteAll(Stream.of(message));
        // The result is Void, so join only serves to wait for completion and to propagate failure.
        message.getCompletableFuture().join();
    }

    /**
     * @see #deleteAllObjects(Stream, UserInfo)
     */
    default Stream<CompletableFuture<ObjectRef>> deleteAllObjects(Stream<? extends VersionedRef> objects) {
        return deleteAllObjects(objects, UserInfo.ANONYMOUS);
    }

    /**
     * @param objects Refrences to the objects which should be deleted.
     * @param userInfo Information about the user that issues the request
     * @return Stream of Futures of Unversioned Refs pointing to the now deleted objects.
     */
    default Stream<CompletableFuture<ObjectRef>> deleteAllObjects(Stream<? extends VersionedRef> objects, UserInfo userInfo) {
        Stream.Builder<CompletableFuture<ObjectRef>> builder = Stream.builder();
        Stream<Message<Void, Void>> objectRefMessages = objects.map((object) -> {
            ObjectRef ref = ObjectRef.of(object);
            Message<Void, Void> message = new Message<>(userInfo, ref);
            // The Void completion is mapped to the ref that was deleted.
            builder.add(message.getCompletableFuture().thenApply(v -> ref));
            return message;
        });
        // As with loading, the returned stream is complete only after deleteAll has consumed every
        // message.
        deleteAll(objectRefMessages);
        return builder.build();
    }

    /**
     * @see #deleteAllObjects(Stream, UserInfo)
     */
    void deleteAll(Stream<Message<Void, Void>> messages);
}
