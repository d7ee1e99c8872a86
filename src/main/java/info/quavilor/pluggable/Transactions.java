/*
 * Declares a synchronous and an asynchronous commit with the same arguments: a transaction id, the
 * refs read, the objects written, the partial updates, the refs to delete, the user, and the
 * server-side request and response.
 */
package info.quavilor.pluggable;

import info.quavilor.common.error.ObjectOutOfDate;
import info.quavilor.common.error.TransactionAborted;
import info.quavilor.common.error.TransactionUnavailable;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.PartialUpdate;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.rest.Request;
import info.quavilor.rest.Response;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Commits the read, write, partial update and delete sets of a transaction at once and answers
 * the refs it changed.
 */
public interface Transactions {

    /**
     * Answers the changed refs directly or throws ObjectOutOfDate, TransactionAborted or
     * TransactionUnavailable; the Request and Response are null when a client calls.
     */
    List<ObjectRef> commit(String transactionId, List<ObjectRef> readSet, List<OObject> writeSet,
                           List<PartialUpdate> partialUpdates, List<ObjectRef> deleteSet, UserInfo userInfo,
                           Request req, Response res)
            throws ObjectOutOfDate, TransactionAborted, TransactionUnavailable;

    /**
     * Declares no checked exceptions, so a failure has to surface through the returned future
     * rather than as a throw.
     */
    CompletableFuture<List<ObjectRef>> commitAsync(String transactionId, List<ObjectRef> readSet, List<OObject> writeSet,
                                                   List<PartialUpdate> partialUpdates, List<ObjectRef> deleteSet, UserInfo userInfo,
                                                   Request req, Response res);
}
