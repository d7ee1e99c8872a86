/*
 * Tests live queries. An EventClient from the inherited client is given a StreamingQuery, and each
 * MatchEvent its handler receives goes onto a blocking queue, which next and expect poll with a
 * five-second limit. The tests cover the initial result and later changes as objects enter, match
 * and leave the query. They also cover a sorted, limited start, and a session closed by a refused
 * token and reopened by reset.
 */
package info.quavilor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import info.quavilor.client.EventClient.MatchEvent;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.SignedUserInfo;
import info.quavilor.events.pubsub.MatchType;
import info.quavilor.events.pubsub.Operation;
import info.quavilor.events.pubsub.StreamingQuery;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.predefined.QuavilorObject;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * J23: live queries over the event socket.
 */
public class EventsTest extends StandInTestBase {

    /**
     * Filled on the handler's thread and read on the test thread, so poll can wait for events
     * between them.
     */
    private final BlockingQueue<MatchEvent> received = new LinkedBlockingQueue<>();

    @Test
    public void handlerReceivesTheInitialResultAndLaterChanges() throws Exception {
        OObject old = client.insert(object("Task", "list", "a", "done", false));
        EventClient events = client.connectToEventStream();
        events.setHandler(received::add);
        // true asks for the current matches first, so the existing task arrives as a match before
        // any change.
        events.add(new StreamingQuery(new Bucket("Task"), "{\"list\":\"a\",\"done\":false}"), true);
        expect(old, Operation.insert, MatchType.match);

        QuavilorObject task = (QuavilorObject) client.insert(object("Task", "list", "a", "done", false));
        // This insert is in list b and never matches, so the next event expected is the update.
        client.insert(object("Task", "list", "b", "done", false));
        expect(task, Operation.insert, MatchType.add);
        task = (QuavilorObject) client.update(new QuavilorObject(task).set("title", "x"));
        expect(task, Operation.update, MatchType.match);
        task = (QuavilorObject) client.update(new QuavilorObject(task).set("done", true));
        // Setting done takes the task out of the query, reported as remove with update as the
        // operation. Deleting it afterwards sends no event, so the next one is old's delete.
        expect(task, Operation.update, MatchType.remove);
        client.delete(task);
        client.delete(old);
        expect(old, Operation.delete, MatchType.remove);
        events.close();
    }

    @Test
    public void fromStartSendsTheSortedMatchesUpToTheLimit() throws Exception {
        for (int n = 1; n <= 3; n++) {
            client.insert(object("Rank", "n", n));
        }
        EventClient events = client.connectToEventStream();
        events.setHandler(received::add);
        // Sorted by n descending and limited to 2, so n=3 then n=2 arrive, and the next event is
        // already the new insert.
        events.add(new StreamingQuery(new Bucket("Rank"), "{}"), true, 2, "{\"n\":-1}", null);
        assertEquals(3, ((QuavilorObject) next().getObject()).get("n").getAsInt());
        assertEquals(2, ((QuavilorObject) next().getObject()).get("n").getAsInt());
        OObject zero = client.insert(object("Rank", "n", 0));
        expect(zero, Operation.insert, MatchType.add);
        events.close();
    }

    @Test
    public void refusedTokenClosesTheSessionAndResetReopensIt() throws Exception {
        EventClient events = client.connectToEventStream();
        StreamingQuery query = new StreamingQuery(new Bucket("Note"), "{}");
        // The server refuses the forged token and closes the session. awaitClosed then polls
        // isOpen for up to 5 s.
        events.add(query, false, new SignedUserInfo(new ObjectId("u"), 0, "forged"));
        awaitClosed(events);

        // reset reopens the session at once, and the query is sent again with the client's own
        // credentials.
        events.reset();
        assertTrue(events.isOpen());
        events.setHandler(received::add);
        OObject note = client.insert(object("Note", "n", 1));
        events.add(query, true);
        expect(note, Operation.insert, MatchType.match);
        events.close();
        awaitClosed(events);
    }

    private MatchEvent next() throws InterruptedException {
        MatchEvent event = received.poll(5, TimeUnit.SECONDS);
        assertNotNull("no event within 5 s", event);
        return event;
    }

    private void expect(OObject object, Operation operation, MatchType type) throws InterruptedException {
        MatchEvent event = next();
        // Events are matched by id and version, so the expected object must be the one the last
        // write returned.
        assertEquals(object.getId(), event.getObject().getId());
        assertEquals(object.getVersion(), event.getObject().getVersion());
        assertEquals(operation, event.getOperation());
        assertEquals(type, event.getType());
    }

    private static void awaitClosed(EventClient events) throws InterruptedException {
        for (int i = 0; i < 50 && events.isOpen(); i++) {
            Thread.sleep(100);
        }
        assertFalse(events.isOpen());
    }
}
