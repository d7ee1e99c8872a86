package info.quavilor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import info.quavilor.common.error.QueryNotSupported;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.common.typesystem.Version;
import info.quavilor.pluggable.types.data.OObject;
import info.quavilor.predefined.QuavilorObject;
import info.quavilor.rest.error.RestException;

import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.jetty.client.api.Request;
import org.junit.Test;

/**
 * J8–J11: queries, counts, id lists, and bucket import, export and truncate.
 */
public class QueriesTest extends StandInTestBase {

    /** A bucket of this class holding objects with these values of n. */
    private static Bucket bucket(String name, int... ns) {
        // Insert goes by each object's bucket name, so the Bucket returned below names the same
        // bucket.
        for (int n : ns) {
            client.insert(object("Queries" + name, "n", n));
        }
        return new Bucket("Queries" + name);
    }

    /**
     * Expects each object to hold an integer field n.
     */
    private static List<Integer> ns(Stream<OObject> objects) {
        return objects.map(o -> ((QuavilorObject) o).get("n").getAsInt()).collect(Collectors.toList());
    }

    @Test
    public void queryAnswersObjectsOrRefs() {
        Bucket bucket = bucket("Page", 1, 2, 3, 4);
        client.insert(object(bucket.getName(), "n", 5, "tag", "b"));
        // Counters are read before the two queries, so the check below counts only those.
        long asIds = client.getQueriesAsIds();
        long asObjects = client.getQueriesAsObjects();
        // Empty filter, skip 2, limit 2, sorted by n descending: of 5, 4, 3, 2, 1 this skips 5 and
        // 4 and answers 3, 2.
        assertEquals(List.of(3, 2), ns(client.query(bucket, "{}", 2, 2, "{\"n\":-1}")));
        // With eager queries off the same query must give the same answer.
        standIn.setEagerQueries(false);
        assertEquals(List.of(3, 2), ns(client.query(bucket, "{}", 2, 2, "{\"n\":-1}")));
        standIn.setEagerQueries(true);
        // Of the two queries, one ran as ids and one as objects.
        assertEquals(List.of(asIds + 1, asObjects + 1), List.of(client.getQueriesAsIds(), client.getQueriesAsObjects()));

        // Only the object with n 5 has tag b; its ref carries version 1 since it was inserted
        // once.
        List<ObjectRef> refs = client.queryIds(bucket, "{\"tag\":\"b\"}", 0, -1, null).collect(Collectors.toList());
        assertEquals(new Version(1), refs.get(0).getVersion());
        // A filter matching nothing answers an empty stream, not an error.
        assertEquals(0, client.query(bucket, "{\"n\":9}", 0, -1, null).count());
    }

    @Test
    public void countMatchesAndRefuseNonQueries() throws Exception {
        Bucket bucket = bucket("Count", 1, 2, 2);
        // n 2 matches two of the values 1, 2, 2; n 9 matches none.
        assertEquals(List.of(2L, 0L), List.of(client.count(bucket, "{\"n\":2}"), client.count(bucket, "{\"n\":9}")));
        // The stand-in reads equality of fields only: an operator is refused, not answered empty.
        for (String query : List.of("[no", "{\"$or\":[{\"n\":1}]}", "{\"n\":{\"$in\":[1,2]}}")) {
            // Each query is tried both as a count and as a query.
            for (boolean count : new boolean[] {true, false}) {
                try {
                    // The call sits inside fail's message, so fail runs only if the call answers
                    // instead of throwing.
                    fail("answered " + (count ? client.count(bucket, query) : client.query(bucket, query, 0, -1, null)));
                } catch (CompletionException e) {
                    assertTrue(e.getCause() instanceof QueryNotSupported);
                }
            }
        }
    }

    @Test
    public void listIdsAndBuckets() {
        Bucket bucket = bucket("List", 1, 2, 3);
        // list with skip 1 and limit 1 must answer the second entry of the full listing.
        assertEquals(client.list(bucket, UserInfo.ANONYMOUS).subList(1, 2), client.list(bucket, 1, 1));
        assertTrue(client.listBuckets().contains(bucket));
    }

    @Test
    public void importExportAndTruncate() {
        Bucket bucket = new Bucket("QueriesImport");
        // Imports into a bucket nothing was inserted into; the export answers the two objects with
        // n 1 then 2.
        client.importBucket(bucket, Stream.of(object("QueriesImport", "n", 1), object("QueriesImport", "n", 2)), UserInfo.ANONYMOUS);
        List<OObject> exported = client.exportBucket(bucket).collect(Collectors.toList());
        assertEquals(List.of(1, 2), ns(exported.stream()));

        // After truncating, re-importing one exported object makes it the bucket's only entry,
        // listed under its exported ref.
        client.truncateBucket(bucket);
        client.importBucket(bucket, Stream.of(exported.get(0)), UserInfo.ANONYMOUS);
        assertEquals(List.of(ObjectRef.of(exported.get(0))), client.list(bucket, UserInfo.ANONYMOUS));

        // An export imported into another bucket lands there under its keys.
        Bucket other = new Bucket("QueriesImportOther");
        client.importBucket(other, client.exportBucket(bucket), UserInfo.ANONYMOUS);
        assertEquals(exported.get(0).getId(), client.list(other, UserInfo.ANONYMOUS).get(0).getId());
    }

    @Test
    public void aRefusedLongImportAnswersTheConflict() {
        Bucket bucket = bucket("Refused", 1);
        // Exported so that its key is already stored in the bucket.
        OObject stored = client.exportBucket(bucket).findFirst().get();
        // The stored object leads the stream, followed by 1,000 new objects of 1,000 characters
        // each, so the import body is long.
        Stream<OObject> many = Stream.concat(Stream.of(stored), Stream.generate(() -> object(bucket.getName(), "text", "x".repeat(1000))).limit(1000));
        CompletionException refused = assertThrows(CompletionException.class, () -> client.importBucket(bucket, many, UserInfo.ANONYMOUS));
        // The duplicate key at the head of the import surfaces as status 409 despite the long body
        // after it.
        assertEquals(409, ((RestException) refused.getCause()).getStatus());
    }

    @Test
    public void longQueryGoesInTheUrlUpToTheLimitThenAsPostBody() throws Exception {
        Bucket bucket = bucket("Long", 1);
        StringBuilder methods = new StringBuilder();
        // Records the method of each request as it begins, in order.
        Request.Listener listener = new Request.Listener.Adapter() {
            public void onBegin(Request request) {
                methods.append(request.getMethod());
            }
        };
        // Added after the bucket is filled, so that insert is not recorded.
        client.getClient().getRequestListeners().add(listener);
        // 3,500 characters that URL-encode to about 15,700, then more than the 4,000 that go in a URL.
        for (String text : List.of(",ë".repeat(1745), "x".repeat(4000))) {
            String query = "{\"text\":\"" + text + "\"}";
            client.insert(object(bucket.getName(), "n", 2, "text", text));
            assertEquals(List.of(2), ns(client.query(bucket, query, 0, -1, null)));
            assertEquals(1L, (long) client.count(bucket, query));
        }
        client.getClient().getRequestListeners().remove(listener);
        // First round: POST for the insert, then GET for query and count; second round: insert,
        // query and count all POST. So the limit is judged on the query's characters, not its
        // encoded length.
        assertEquals("POSTGETGETPOSTPOSTPOST", methods.toString());
    }
}
