package info.quavilor.client;

import static info.quavilor.common.typesystem.UpdateOperation.increment;
import static info.quavilor.common.typesystem.UpdateOperation.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import info.quavilor.common.error.ObjectOutOfDate;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.common.typesystem.Version;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.pluggable.types.data.Ref;
import info.quavilor.predefined.QuavilorObject;

import java.util.List;
import java.util.concurrent.CompletionException;

import org.junit.Test;

/**
 * J24–J25: transactions, and partial updates of single objects.
 */
public class TransactionsTest extends StandInTestBase {

    @Test
    public void transactionCommitsReadsWritesDeletesAndIncrements() throws Exception {
        OObject a = client.insert(object("Todo", "n", 1));
        OObject b = client.insert(object("Todo", "n", 2));
        TransactionClient tx = client.beginTransactionWithClient();
        // Loads a inside the transaction and queues an update setting n to 10.
        tx.update(copy(tx.load(a.getRef())).set("n", 10));
        // A chosen key with no version, so the update below stores a new object under tx-new.
        QuavilorObject fresh = new QuavilorObject(a.getBucket(), new ObjectId("tx-new"), Version.NONE).set("n", 3);
        tx.update(fresh);
        tx.delete(b);
        // The increment applies after the set, so n ends at 10 plus 5, which is 15.
        tx.partialUpdate(a.getRef(), increment("n", 5));
        // The commit answers four entries here for the four queued operations, two of which touch
        // a.
        assertEquals(4, tx.commit().size());
        assertEquals(15, n(a));
        assertEquals(3, n(fresh));
        assertNull(client.load(b.getRef()));
        // After a commit the transaction is closed, and a second commit throws
        // IllegalStateException directly.
        assertFalse(tx.isActive());
        try {
            tx.commit();
            fail("committed twice");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void asyncTransactionBringsABloomFilter() {
        OObject a = client.insert(object("Todo", "n", 1));
        TransactionClient tx = client.beginTransactionWithAsyncClient().join();
        // Starting the async transaction brings the Bloom filter, which lists a's path.
        assertTrue(client.getBloomFilter().contains(a.getAsPath()));
        tx.update(copy(a).set("n", 2));
        // The commit answers the written objects; a goes from version 1 to 2.
        assertEquals(new Version(2), tx.commitAsync().join().get(0).getVersion());
    }

    @Test
    public void partialUpdateAppliesOneOperationOrAList() {
        OObject a = client.insert(object("Todo", "n", 1));
        // n goes from 1 to 1 plus 2, which is 3.
        OObject one = client.partialUpdate(a.getRef(), increment("n", 2), UserInfo.ANONYMOUS);
        // Uses the answer's versioned ref; the list applies both operations, so n goes from 3 to 4
        // and t is set to x.
        QuavilorObject two = (QuavilorObject) client.partialUpdate(one.getVersionedRef(), List.of(set("t", "x"), increment("n", 1)), UserInfo.ANONYMOUS);
        assertEquals(4, two.get("n").getAsInt());
        assertEquals("x", two.get("t").getAsString());
        try {
            // one's version was used by the list update, so reusing it is refused.
            client.partialUpdate(one.getVersionedRef(), increment("n", 1), UserInfo.ANONYMOUS);
            fail("a stale version was accepted");
        } catch (CompletionException e) {
            assertTrue(e.getCause() instanceof ObjectOutOfDate);
        }
    }

    @Test
    public void staleReadFailsTheCommitAndChangesNothing() throws Exception {
        OObject a = client.insert(object("Todo", "n", 1));
        OObject b = client.insert(object("Todo", "n", 1));
        TransactionClient tx = client.beginTransactionWithClient();
        tx.load(a.getRef());
        tx.update(copy(b).set("n", 9));
        // Changes a outside the transaction after it was read, making that read stale.
        client.update(copy(a).set("n", 2));
        try {
            // A failed commit throws ObjectOutOfDate itself, not wrapped in a CompletionException.
            tx.commit();
            fail("a stale read was committed");
        } catch (ObjectOutOfDate expected) {
        }
        // The update of b queued with the stale read was not applied.
        assertEquals(1, n(b));
        // A failed commit leaves the transaction active; only abort closes it.
        assertTrue(tx.isActive());
        tx.abort();
        try {
            tx.commit();
            fail("an aborted transaction committed");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void aStaleReadByLoadAsyncFailsTheCommit() {
        OObject a = client.insert(object("Todo", "n", 1));
        TransactionClient tx = client.beginTransactionWithClient();
        // A load through loadAsync, once joined, counts as a read just like load.
        tx.loadAsync(a.getRef()).join();
        client.update(copy(a).set("n", 2));
        assertThrows(ObjectOutOfDate.class, tx::commit);
    }

    @Test
    public void operationsOnOneRefAccumulateAndAnUpdateCancelsADelete() throws Exception {
        OObject a = client.insert(object("Todo", "n", 1));
        TransactionClient tx = client.beginTransactionWithClient();
        tx.partialUpdate(a.getRef(), increment("n", 1));
        tx.partialUpdate(a.getRef(), increment("n", 2));
        tx.delete(a);
        tx.update(copy(a).set("n", 0));
        tx.commit();
        // The update setting n to 0 takes the place of the delete, and the two increments apply on
        // top of it: 0 plus 1 plus 2 gives 3.
        assertEquals(3, n(a));
    }

    /**
     * Reloads by unversioned ref so the currently stored value is read.
     */
    private static int n(Ref ref) {
        return ((QuavilorObject) client.load(ObjectRef.unversionedRef(ref))).get("n").getAsInt();
    }

    private static QuavilorObject copy(OObject object) {
        return new QuavilorObject(object);
    }
}
