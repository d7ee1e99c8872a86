/*
 * Exercises the client's administration calls through the client inherited from StandInTestBase.
 * These cover storing, listing and deleting server code, calling modules, creating and dropping
 * indexes, updating the configuration by revision, resetting rate limits, and reading status and
 * version. Most calls run as the anonymous user. Rate-limit resets are checked through what they
 * print.
 */
package info.quavilor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import info.quavilor.common.error.ObjectOutOfDate;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.CodeType;
import info.quavilor.common.typesystem.ServiceStatus;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.common.typesystem.Version;
import info.quavilor.config.RuntimeConfiguration;
import info.quavilor.predefined.QuavilorIndex;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletionException;

import org.junit.Test;

/**
 * J28–J33: server code and modules, indexes, configuration, rate limiting, status and version.
 */
public class AdminTest extends StandInTestBase {

    private static final UserInfo ANON = UserInfo.ANONYMOUS;

    @Test
    public void codeIsReadBackAsWrittenAndNullOnceDeleted() {
        Bucket todo = new Bucket("Todo");
        String code = "if (!todo.title) throw 'no title';";
        // setBaqendCode returns the stored code, so the same string is expected from the write and
        // from the later read.
        assertEquals(code, client.setBaqendCode(todo, CodeType.VALIDATE, code, ANON));
        assertEquals(code, client.getBaqendCode(todo, CodeType.VALIDATE, ANON));
        // The code is listed under the key CodeType.getCodeKey derives from the bucket.
        assertTrue(client.getAllCodeResources(ANON).contains(CodeType.VALIDATE.getCodeKey(todo)));

        client.deleteBaqendCode(todo, CodeType.VALIDATE, ANON);
        // Deleted code reads back as null rather than failing.
        assertNull(client.getBaqendCode(todo, CodeType.VALIDATE, ANON));
    }

    @Test
    public void moduleComputesFromItsInput() {
        Bucket sum = new Bucket("sum");
        // The module guards against a missing input, so the call without one returns a sum of 0.
        client.setBaqendCode(sum, CodeType.MODULE, "return {sum: input ? input.a + input.b : 0};", ANON);
        JsonObject input = new JsonObject();
        input.addProperty("a", 2);
        input.addProperty("b", 3);
        // With a=2 and b=3 the module returns {sum: 5}. Read as JsonObject it gives 5, and read as
        // String it gives the raw JSON text {"sum":5}.
        assertEquals(5, client.callBaqendModule(sum, input, JsonObject.class).get("sum").getAsInt());
        assertEquals(0, client.callBaqendModule(sum, JsonObject.class).get("sum").getAsInt());
        assertEquals("{\"sum\":5}", client.callBaqendModule(sum, input, String.class));

        Bucket hello = new Bucket("hello");
        // A module that returns a string comes back as that text, unquoted, with non-ASCII
        // characters intact.
        client.setBaqendCode(hello, CodeType.MODULE, "return 'Hello, ' + input.name;", ANON);
        JsonObject name = new JsonObject();
        name.addProperty("name", "Zoë");
        assertEquals("Hello, Zoë", client.callBaqendModule(hello, name, String.class));
    }

    @Test
    public void indexesAreCreatedListedAndDropped() {
        Bucket item = new Bucket("Item");
        client.createIndex(item, new QuavilorIndex(false, "name"));
        client.createIndex(item, new QuavilorIndex(false, "price", "name"));
        assertEquals(2, client.getIndexes(item).size());

        // true marks an index for dropping. Dropping the one on name leaves only the compound
        // index on price then name.
        client.dropIndex(item, new QuavilorIndex(true, "name"));
        assertEquals(List.of(List.of("price", "name")), client.getIndexes(item).stream().map(QuavilorIndex::getKeys).toList());

        client.dropAllIndexes(item);
        assertTrue(client.getIndexes(item).isEmpty());
    }

    @Test
    public void createRefusesADropIndexAndDropRefusesACreateOne() {
        Bucket item = new Bucket("Item");
        // createIndex accepts only an index made with false, and dropIndex only one made with
        // true. The other kind is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> client.createIndex(item, new QuavilorIndex(true, "name")));
        assertThrows(IllegalArgumentException.class, () -> client.dropIndex(item, new QuavilorIndex(false, "name")));
    }

    @Test
    public void configurationUpdateTakesTheNextRevision() {
        RuntimeConfiguration read = client.getConfiguration(ANON);
        // The stored configuration must carry the revision that follows the one that was read.
        RuntimeConfiguration stored = client.updateConfiguration(read.set("region", "eu"), ANON);
        assertEquals(read.getRevision().next(), stored.getRevision());
        assertEquals("eu", client.getConfiguration(ANON).get("region"));
    }

    @Test
    public void staleConfigurationIsRefusedAndASpecialRevisionNeverSent() {
        RuntimeConfiguration read = client.getConfiguration(ANON);
        // The first update with the read revision succeeds and advances it. A second update with
        // that now-old revision is refused, and the refusal arrives as a CompletionException
        // caused by ObjectOutOfDate.
        client.updateConfiguration(read, ANON);
        CompletionException stale = assertThrows(CompletionException.class, () -> client.updateConfiguration(read, ANON));
        assertTrue(stale.getCause() instanceof ObjectOutOfDate);
        // Thrown before sending: the stand-in's refusal would come as a CompletionException.
        for (Version v : List.of(Version.NONE, Version.ANY)) {
            assertThrows(IllegalArgumentException.class, () -> client.updateConfiguration(new RuntimeConfiguration(v), ANON));
        }
    }

    @Test
    public void resetRateLimitingForAllAndForOneAddress() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Resets show only on standard output, so it is captured with autoflush and restored in
        // finally even if a reset throws.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            client.resetRateLimiting(ANON);
            client.resetRateLimiting("192.0.2.1", ANON);
        } finally {
            System.setOut(out);
        }
        String lines = printed.toString(StandardCharsets.UTF_8);
        assertTrue(lines, lines.contains("reset for every address") && lines.contains("reset for 192.0.2.1"));
    }

    @Test
    public void statusAndVersion() {
        assertEquals(ServiceStatus.OK, client.getStatus());
        // Only checks that some version text comes back.
        assertFalse(client.getQuavilorVersion().isEmpty());
    }
}
