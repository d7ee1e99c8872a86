/*
 * Carries one operation's caller, target ref and optional payload, together with a future for its
 * result. A caller waits on the future from getCompletableFuture, while whoever processes the
 * message calls complete or completeExceptionally.
 */
package info.quavilor.common.typesystem;

import java.util.concurrent.CompletableFuture;

/**
 * One operation of a batch: who asks, on which object, with which data (D), and the future of
 * its result (R).
 */
public class Message<D, R> {

    private final UserInfo userInfo;
    private final ObjectRef objectRef;
    private final D data;
    /**
     * Each message has its own future, so every operation's result arrives separately. As with any
     * CompletableFuture, only the first complete or completeExceptionally call takes effect.
     */
    private final CompletableFuture<R> completableFuture = new CompletableFuture<>();

    public Message(UserInfo userInfo, ObjectRef objectRef) {
        // Leaves data null for operations that need only a ref.
        this(userInfo, objectRef, null);
    }

    public Message(UserInfo userInfo, ObjectRef objectRef, D data) {
        this.userInfo = userInfo;
        this.objectRef = objectRef;
        this.data = data;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public ObjectRef getObjectRef() {
        return objectRef;
    }

    public D getData() {
        return data;
    }

    public CompletableFuture<R> getCompletableFuture() {
        return completableFuture;
    }

    public void complete(R result) {
        completableFuture.complete(result);
    }

    public void completeExceptionally(Throwable failure) {
        completableFuture.completeExceptionally(failure);
    }
}
