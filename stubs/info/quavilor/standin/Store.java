// STAND-IN: part of the in-memory stand-in for the backend server (see StandInServer), not the real server.
package info.quavilor.standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.Version;
import info.quavilor.events.pubsub.Operation;
import info.quavilor.predefined.QuavilorObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The stand-in's objects, in memory: every version of each object of each bucket, the newest
 * last. Every write is handed to the change listeners (events, replication).
 */
class Store {

    /**
     * One write: the object before (null for an insert) and after it (null for a delete).
     */
    static class Change {
        final Operation operation;
        final QuavilorObject before;
        final QuavilorObject after;

        Change(Operation operation, QuavilorObject before, QuavilorObject after) {
            this.operation = operation;
            this.before = before;
            this.after = after;
        }

        QuavilorObject object() {
            return after != null ? after : before;
        }
    }

    private final Map<Bucket, Map<String, List<QuavilorObject>>> buckets = new LinkedHashMap<>();
    final List<Consumer<Change>> listeners = new CopyOnWriteArrayList<>();

    synchronized QuavilorObject get(Bucket bucket, String key) {
        List<QuavilorObject> versions = versions(bucket).get(key);
        return versions == null ? null : versions.get(versions.size() - 1);
    }

    synchronized QuavilorObject get(Bucket bucket, String key, Version version) {
        List<QuavilorObject> versions = versions(bucket).get(key);
        return versions == null ? null : versions.stream().filter(o -> o.getVersion().equals(version)).findFirst().orElse(null);
    }

    synchronized List<QuavilorObject> all(Bucket bucket) {
        return versions(bucket).values().stream().map(v -> v.get(v.size() - 1)).collect(Collectors.toList());
    }

    synchronized Set<Bucket> buckets() {
        return buckets.keySet();
    }

    /**
     * Stores a new object at version 1, under its own key or a new one.
     */
    QuavilorObject insert(QuavilorObject object) {
        QuavilorObject stored;
        synchronized (this) {
            String key = object.getId().isNew() ? UUID.randomUUID().toString().replace("-", "").substring(0, 16) : object.getId().getKey();
            if (versions(object.getBucket()).containsKey(key)) {
                throw new Failure(409, "ObjectExists", "An object is already stored at " + object.getBucket().getAsDbPath() + "/" + key + ".");
            }
            stored = copy(object, new ObjectId(key), new Version(1));
            List<QuavilorObject> history = new ArrayList<>();
            history.add(stored);
            versions(object.getBucket()).put(key, history);
        }
        notify(new Change(Operation.insert, null, stored));
        return stored;
    }

    /**
     * Stores the fields of the object as the next version of the stored one.
     */
    QuavilorObject update(QuavilorObject object) {
        QuavilorObject before;
        QuavilorObject stored;
        synchronized (this) {
            before = require(object.getBucket(), object.getId().getKey());
            stored = copy(object, before.getId(), before.getVersion().next());
            versions(object.getBucket()).get(before.getId().getKey()).add(stored);
        }
        notify(new Change(Operation.update, before, stored));
        return stored;
    }

    QuavilorObject delete(Bucket bucket, String key) {
        QuavilorObject before;
        synchronized (this) {
            before = require(bucket, key);
            versions(bucket).remove(key);
        }
        notify(new Change(Operation.delete, before, null));
        return before;
    }

    synchronized QuavilorObject require(Bucket bucket, String key) {
        QuavilorObject current = get(bucket, key);
        if (current == null) {
            throw Failure.notFound("ObjectNotFound", "No object is stored at " + bucket.getAsDbPath() + "/" + key + ".");
        }
        return current;
    }

    private Map<String, List<QuavilorObject>> versions(Bucket bucket) {
        return buckets.computeIfAbsent(bucket, b -> new LinkedHashMap<>());
    }

    private void notify(Change change) {
        listeners.forEach(listener -> listener.accept(change));
    }

    /**
     * A copy of the object's fields under another id and version.
     */
    static QuavilorObject copy(QuavilorObject object, ObjectId id, Version version) {
        return copy(object, object.getBucket(), id, version);
    }

    /**
     * A copy of the object's fields in another bucket.
     */
    static QuavilorObject copy(QuavilorObject object, Bucket bucket, ObjectId id, Version version) {
        QuavilorObject copy = new QuavilorObject(bucket, id, version);
        object.getData().entrySet().forEach(e -> copy.getData().add(e.getKey(), e.getValue().deepCopy()));
        return copy;
    }

    /**
     * The test whether every field of the query (a JSON object, parsed once here) equals that field
     * of an object; {} matches all. An operator ("$or", "$in", ...) fails with IllegalStateException.
     */
    static Predicate<QuavilorObject> matcher(String query) {
        JsonObject q = query == null || query.isBlank() ? new JsonObject() : JsonParser.parseString(query).getAsJsonObject();
        if (hasOperator(q)) {
            throw new IllegalStateException("Only equality of fields is supported: " + query);
        }
        return object -> q.entrySet().stream().allMatch(e -> e.getValue().equals(object.getData().get(e.getKey())));
    }

    private static boolean hasOperator(JsonElement json) {
        if (json.isJsonArray()) {
            return json.getAsJsonArray().asList().stream().anyMatch(Store::hasOperator);
        }
        return json.isJsonObject() && json.getAsJsonObject().entrySet().stream()
                .anyMatch(e -> e.getKey().startsWith("$") || hasOperator(e.getValue()));
    }

    /**
     * The order a sort (JSON naming fields with 1 or -1) gives; absent fields come first.
     */
    static Comparator<QuavilorObject> order(String sort) {
        Comparator<QuavilorObject> order = (a, b) -> 0;
        if (sort != null && !sort.isBlank()) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseString(sort).getAsJsonObject().entrySet()) {
                Comparator<QuavilorObject> field = Comparator.comparing(o -> o.getData().get(e.getKey()), Store::compare);
                order = order.thenComparing(e.getValue().getAsInt() < 0 ? field.reversed() : field);
            }
        }
        return order;
    }

    private static int compare(JsonElement a, JsonElement b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a.isJsonPrimitive() && a.getAsJsonPrimitive().isNumber() && b.isJsonPrimitive() && b.getAsJsonPrimitive().isNumber()) {
            return Double.compare(a.getAsDouble(), b.getAsDouble());
        }
        return a.toString().compareTo(b.toString());
    }
}
