package info.quavilor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import info.quavilor.common.error.BucketNotFound;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.SchemaUpdate;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.pluggable.types.data.DBClass;
import info.quavilor.pluggable.types.data.DBSchema;
import info.quavilor.rest.conversion.ClassSpecification;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * J17–J18: reading and writing the schema.
 */
public class SchemaTest extends StandInTestBase {

    private static final UserInfo USER = UserInfo.ANONYMOUS;

    @Test
    public void addedClassesAreReadHereAndByAFreshClient() {
        SchemaClient schema = client.getSchema();
        // add answers the stored class with the field map it was given.
        DBClass todo = schema.add(spec("Todo", "title", "String"), USER);
        assertEquals(Map.of("title", "String"), todo.getFields());
        schema.addAll(List.of(spec("Tag", "name", "String"), spec("Note", "text", "String")), USER);
        assertTrue(schema.contains(new Bucket("Todo")) && schema.contains(new Bucket("Note")));

        // A new client loads the schema on connect, so it sees the classes the shared client
        // added.
        SchemaClient fresh = new QuavilorClient(url).getSchema();
        assertTrue(buckets(fresh.getAll()).containsAll(List.of("Todo", "Tag", "Note")));
        assertEquals(Map.of("name", "String"), fresh.getClass(new Bucket("Tag")).getFields());
        // getAll and loadAll must answer the same bucket names in the same order.
        assertEquals(buckets(fresh.getAll()), buckets(fresh.loadAll()));
    }

    @Test
    public void aClassMissingLocallyIsLoaded() {
        // Added through another client, so the shared client's local schema doesn't hold it yet.
        new QuavilorClient(url).getSchema().add(spec("Late", "n", "Integer"), USER);
        SchemaClient schema = client.getSchema();
        assertFalse(schema.contains(new Bucket("Late")));
        // get loads a class missing locally from the server, after which contains reports it.
        assertEquals(Map.of("n", "Integer"), ((DBClass) schema.get(new Bucket("Late"))).getFields());
        assertTrue(schema.contains(new Bucket("Late")));
        try {
            // A class the server lacks as well ends in BucketNotFound.
            schema.getClass(new Bucket("Nowhere"));
            fail("an unknown class was found");
        } catch (CompletionException e) {
            assertTrue(e.getCause() instanceof BucketNotFound);
        }
    }

    @Test
    public void replaceChangesAClassOrTheWholeSchema() {
        SchemaClient schema = client.getSchema();
        schema.add(spec("Item", "a", "String"), USER);
        // replace answers the new definition, which has field b in place of a.
        assertEquals(Map.of("b", "Integer"), schema.replace(spec("Item", "b", "Integer"), USER).getFields());
        // replaceAll swaps the whole schema, so only X and Y remain, in the given order, for a new
        // client too.
        assertEquals(List.of("X", "Y"), buckets(schema.replaceAll(List.of(spec("X", "x", "String"), spec("Y", "y", "String")), USER)));
        assertEquals(List.of("X", "Y"), buckets(new QuavilorClient(url).getSchema().getAll()));
    }

    @Test
    public void updatesDeleteClasses() {
        SchemaClient schema = client.getSchema();
        schema.addAll(List.of(spec("A", "a", "String"), spec("B", "b", "String"), spec("C", "c", "String")), USER);
        // A delete update answers null rather than a class.
        assertNull(schema.update(new SchemaUpdate.DeleteClass(new Bucket("A")), USER));
        assertFalse(schema.contains(new Bucket("A")));
        // updateAll answers the classes left after the bulk delete.
        List<String> left = buckets(schema.updateAll(new SchemaUpdate.BulkUpdate(
                List.of(new SchemaUpdate.DeleteClass(new Bucket("B")), new SchemaUpdate.DeleteClass(new Bucket("C")))), USER));
        assertFalse(left.contains("B") || left.contains("C"));
        assertFalse(new QuavilorClient(url).getSchema().contains(new Bucket("A")));
    }

    @Test
    public void deleteAnswersFalseForAMissingClassAndRemoveAllEmptiesTheSchema() {
        SchemaClient schema = client.getSchema();
        schema.add(spec("Gone", "g", "String"), USER);
        // delete answers true when it removed a class and false the second time, when the class is
        // gone.
        assertTrue(schema.delete(new Bucket("Gone"), USER));
        assertFalse(schema.contains(new Bucket("Gone")));
        assertFalse(schema.delete(new Bucket("Gone"), USER));

        // removeAll empties both the local schema and the server's, as the new client shows.
        schema.removeAll(USER);
        assertTrue(schema.getAll().isEmpty());
        assertTrue(new QuavilorClient(url).getSchema().getAll().isEmpty());
    }

    private static ClassSpecification spec(String bucket, String field, String type) {
        return new ClassSpecification(new Bucket(bucket), Map.of(field, type));
    }

    private static List<String> buckets(List<? extends DBSchema> classes) {
        return classes.stream().map(c -> c.getBucket().getName()).collect(Collectors.toList());
    }
}
