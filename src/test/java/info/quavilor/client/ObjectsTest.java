package info.quavilor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import info.quavilor.common.error.ObjectOutOfDate;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.Version;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.predefined.QuavilorObject;
import info.quavilor.rest.error.NotFound;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;

/**
 * J1–J7: connecting, and inserting, loading, updating, deleting and revalidating objects.
 */
public class ObjectsTest extends StandInTestBase {

    /**
     * Bucket for refs built by hand to keys that were never stored.
     */
    private static final Bucket TODO = new Bucket("Todo");

    @Test(timeout = 10000)
    public void connectLoadsTheSchema() {
        // A new client rather than the shared one, to show that building it alone loads the
        // schema.
        QuavilorClient fresh = new QuavilorClient(url);
        assertTrue(fresh.getSchema().contains(Bucket.USER));
        // A 404 with no JSON error body is a NotFound, not a hang.
        CompletionException wrongPath = assertThrows(CompletionException.class, () -> new QuavilorClient(url.replace("/v1", "/v2")));
        // assertSame on the class, not instanceof, so a subclass of NotFound would fail the test.
        assertSame(NotFound.class, wrongPath.getCause().getClass());
    }

    @Test
    public void insertAssignsKeyAndVersion() {
        // A new object gets version 1 and keeps the field values it was sent with.
        OObject inserted = client.insert(object("Todo", "title", "write tests"));
        assertEquals(new Version(1), inserted.getVersion());
        assertEquals("write tests", ((QuavilorObject) inserted).get("title").getAsString());

        // The stream form answers one future per object; joining them in order gives the stored
        // objects, which must have distinct keys.
        List<OObject> both = client.insertAllObjects(Stream.of(object("Todo", "n", 1), object("Todo", "n", 2)))
                .map(CompletableFuture::join).collect(Collectors.toList());
        assertNotEquals(both.get(0).getId(), both.get(1).getId());
    }

    @Test
    public void loadFindsStoredObjectsAndNullForMissingOnes() {
        OObject inserted = client.insert(object("Todo", "title", "load me"));
        QuavilorObject loaded = (QuavilorObject) client.load(inserted.getRef());
        assertEquals("load me", loaded.get("title").getAsString());
        // loadWithVersion takes the versioned ref and must answer the version insert gave.
        assertEquals(inserted.getVersion(), client.loadWithVersion(inserted.getVersionedRef()).getVersion());
        // A key that was never stored loads as null, not as an error.
        assertNull(client.load(ObjectRef.of(TODO, new ObjectId("missing"), Version.NONE)));

        // In the stream form the missing key yields a null entry in its place, so positions still
        // match the input refs.
        List<OObject> all = client.loadAllInfos(Stream.of(inserted.getRef(), ObjectRef.of(TODO, new ObjectId("gone"), Version.NONE)))
                .map(CompletableFuture::join).collect(Collectors.toList());
        assertEquals(inserted.getId(), all.get(0).getId());
        assertNull(all.get(1));
    }

    @Test
    public void loadRefusesAnyVersionAndNullKey() {
        // One ref asks for any version and the other carries the new-object key; both must be
        // refused with an IllegalArgumentException as the cause.
        for (ObjectRef ref : List.of(ObjectRef.of(TODO, new ObjectId("k"), Version.ANY), ObjectRef.of(TODO, ObjectId.NEW, Version.NONE))) {
            try {
                client.loadWithVersion(ref);
                fail("loaded " + ref);
            } catch (CompletionException e) {
                assertTrue(e.getCause() instanceof IllegalArgumentException);
            }
        }
    }

    @Test
    public void updateRaisesVersionAndRefusesAStaleOne() {
        QuavilorObject inserted = (QuavilorObject) client.insert(object("Todo", "done", false));
        // Updates a copy built from inserted, then checks through a fresh load that done is now
        // true.
        OObject updated = client.update(copy(inserted).set("done", true));
        assertEquals(new Version(2), updated.getVersion());
        assertTrue(((QuavilorObject) client.load(inserted.getRef())).get("done").getAsBoolean());

        try {
            // inserted still holds version 1 while the store is at 2, so this update is refused.
            client.update(inserted);
            fail("a stale version was accepted");
        } catch (CompletionException e) {
            assertTrue(e.getCause() instanceof ObjectOutOfDate);
        }
        // updated holds version 2, the current one, so the stream form succeeds and answers
        // version 3.
        OObject again = client.updateAllObjects(Stream.of(updated)).findFirst().get().join();
        assertEquals(new Version(3), again.getVersion());
    }

    @Test
    public void deleteRemovesObjects() {
        OObject one = client.insert(object("Todo", "n", 1));
        OObject two = client.insert(object("Todo", "n", 2));
        // delete answers the deleted object, whose key matches; a load afterwards answers null.
        assertEquals(one.getId(), client.delete(one).getId());
        assertNull(client.load(one.getRef()));
        client.deleteAllObjects(Stream.of(two)).forEach(CompletableFuture::join);
        assertNull(client.load(two.getRef()));
    }

    @Test
    public void revalidateKeepsACurrentRefAndAnswersANewerObject() {
        OObject inserted = client.insert(object("Todo", "n", 1));
        ObjectRef current = inserted.getVersionedRef();
        // A ref at the current version comes back as the same instance.
        assertSame(current, client.revalidate(current));

        OObject updated = client.update(copy(inserted).set("n", 2));
        // Revalidating the version-1 object after the update answers the version-2 one, in both
        // the single and the stream form.
        OObject revalidated = client.revalidate(inserted);
        assertEquals(updated.getVersion(), revalidated.getVersion());
        assertEquals(updated.getVersion(), client.revalidateAllObjects(Stream.of(inserted)).findFirst().get().join().getVersion());
    }

    @Test
    public void loadExplicitVersionReadsAnEarlierVersion() {
        OObject inserted = client.insert(object("Todo", "n", 1));
        client.update(copy(inserted).set("n", 2));
        // Version 1 stays readable after the update moved the object to version 2, so n reads 1,
        // not 2.
        QuavilorObject first = (QuavilorObject) client.loadExplicitVersion(inserted.getRef(), new Version(1));
        assertEquals(1, first.get("n").getAsInt());
    }

    /**
     * Builds a QuavilorObject from any OObject so that set can be chained on it before an update.
     */
    private static QuavilorObject copy(OObject object) {
        return new QuavilorObject(object);
    }
}
