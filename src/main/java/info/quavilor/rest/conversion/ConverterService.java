/*
 * Builds one Gson instance that every conversion here shares, with adapters for the typesystem's
 * value types, refs and schema updates. Buckets, ids, content types and dates go through
 * stringAdapter as JSON strings, and versions are written as numbers. Refs and objects go through
 * one serializer and deserializer pair registered for the whole Ref hierarchy. Schema updates
 * carry a "type" tag naming their nested class. On top of the Gson calls, toBody and fromBody add
 * a plain-text path for String and the rule for empty bodies, and readStream parses a JSON array
 * lazily.
 */
package info.quavilor.rest.conversion;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.SchemaUpdate;
import info.quavilor.common.typesystem.Version;
import info.quavilor.files.FileRef;
import info.quavilor.pluggable.types.data.ODevice;
import info.quavilor.pluggable.types.data.OUser;
import info.quavilor.pluggable.types.data.Ref;
import info.quavilor.pluggable.types.data.VersionedRef;
import info.quavilor.predefined.QuavilorObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

/**
 * The JSON forms of all entities of the REST API. Buckets, ids, content types and dates are
 * strings, versions numbers. A ref is {"bucket", "id", "version"}; an object is a ref with its
 * fields under "data", and is read back as the class of its bucket (OUser, ODevice or
 * QuavilorObject). String entities travel as plain text.
 */
public class ConverterService {

    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(Bucket.class, stringAdapter(Bucket::getName, Bucket::new))
            .registerTypeAdapter(ObjectId.class, stringAdapter(ObjectId::getKey, ObjectId::new))
            .registerTypeAdapter(ContentType.class, stringAdapter(ContentType::toString, ContentType::parse))
            .registerTypeAdapter(LocalDateTime.class, stringAdapter(LocalDateTime::toString, LocalDateTime::parse))
            .registerTypeAdapter(Version.class, new TypeAdapter<Version>() {
                @Override
                public void write(JsonWriter out, Version value) throws IOException {
                    // The version is written as a number but read with nextString, which also
                    // returns a numeric token's text, so both 3 and "3" reach Version.parse.
                    out.value(value.getNumber());
                }

                @Override
                public Version read(JsonReader in) throws IOException {
                    return Version.parse(in.nextString());
                }
            }.nullSafe())
            .registerTypeHierarchyAdapter(Ref.class, (JsonSerializer<Ref>) (src, type, context) -> {
                JsonObject json = new JsonObject();
                json.add("bucket", context.serialize(src.getBucket()));
                json.add("id", context.serialize(src.getId()));
                // The version key is left out for an unversioned ref or a null version, and the
                // deserializer then falls back to Version.NONE.
                if (src instanceof VersionedRef && ((VersionedRef) src).getVersion() != null) {
                    json.add("version", context.serialize(((VersionedRef) src).getVersion()));
                }
                if (src instanceof QuavilorObject) {
                    // Only QuavilorObject instances get a data member; any other ref is written as
                    // bucket, id and an optional version.
                    json.add("data", ((QuavilorObject) src).getData());
                }
                return json;
            })
            .registerTypeHierarchyAdapter(Ref.class, (JsonDeserializer<Ref>) (json, type, context) -> {
                JsonObject o = json.getAsJsonObject();
                Bucket bucket = context.deserialize(o.get("bucket"), Bucket.class);
                // A missing id reads as ObjectId.NEW, and a missing version as Version.NONE.
                ObjectId id = o.has("id") ? context.deserialize(o.get("id"), ObjectId.class) : ObjectId.NEW;
                Version version = o.has("version") ? context.deserialize(o.get("version"), Version.class) : Version.NONE;
                // The requested target type decides this case before the JSON shape is looked at,
                // so asking for FileRef or a subclass always yields a FileRef, even when the JSON
                // has data.
                if (FileRef.class.isAssignableFrom(TypeToken.get(type).getRawType())) {
                    return new FileRef(bucket, id, version);
                }
                if (!o.has("data")) {
                    return ObjectRef.of(bucket, id, version);
                }
                // With data, the bucket picks the class: the user bucket yields OUser, the device
                // bucket ODevice, and any other bucket a QuavilorObject.
                QuavilorObject object = Bucket.USER.equals(bucket) ? new OUser(id, version)
                        : Bucket.DEVICE.equals(bucket) ? new ODevice(id, version)
                        : new QuavilorObject(bucket, id, version);
                // Each member of the JSON data is added under its own key to the new object's
                // data, which getData must therefore return ready to fill.
                o.getAsJsonObject("data").entrySet().forEach(e -> object.getData().add(e.getKey(), e.getValue()));
                return object;
            })
            .registerTypeAdapter(SchemaUpdate.class, (JsonSerializer<SchemaUpdate>) (src, type, context) -> {
                // Serializing under the concrete subclass bypasses this serializer, which is
                // registered for SchemaUpdate alone, so Gson's reflective adapter writes the
                // fields without recursing. The simple class name is then added as "type".
                JsonObject json = context.serialize(src, src.getClass()).getAsJsonObject();
                json.addProperty("type", src.getClass().getSimpleName());
                return json;
            })
            .registerTypeAdapter(SchemaUpdate.class, (JsonDeserializer<SchemaUpdate>) (json, type, context) -> {
                // The tag is matched by simple name against SchemaUpdate's nested classes, and the
                // match is deserialized reflectively. A name with no match ends in
                // JsonParseException.
                String kind = json.getAsJsonObject().get("type").getAsString();
                for (Class<?> cls : SchemaUpdate.class.getDeclaredClasses()) {
                    if (cls.getSimpleName().equals(kind)) {
                        return context.deserialize(json, cls);
                    }
                }
                throw new JsonParseException("Unknown schema update " + kind);
            })
            .create();

    /**
     * Maps a value type to and from a JSON string. nullSafe writes a null value as JSON null and
     * reads JSON null back as null, so the two functions never receive null.
     */
    private static <T> TypeAdapter<T> stringAdapter(Function<T, String> write, Function<String, T> read) {
        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                out.value(write.apply(value));
            }

            @Override
            public T read(JsonReader in) throws IOException {
                return read.apply(in.nextString());
            }
        }.nullSafe();
    }

    public String toJson(Object entity) {
        return gson.toJson(entity);
    }

    public JsonElement toJsonTree(Object entity) {
        return gson.toJsonTree(entity);
    }

    public <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    public <T> T fromJsonElement(JsonElement json, Type type) {
        return gson.fromJson(json, type);
    }

    /**
     * The body of an entity: its JSON as the given type (so a SchemaUpdate names its kind), or the
     * text itself for a String.
     */
    public String toBody(Object entity, Type type) {
        // Passing the declared type matters. gson.toJson(entity) alone would look up the runtime
        // subclass, which has no adapter registered here, so a SchemaUpdate would lose its "type"
        // tag.
        return type == String.class ? (String) entity : gson.toJson(entity, type);
    }

    /**
     * The entity of a body; null for Void and for an empty body.
     */
    @SuppressWarnings("unchecked")
    public <T> T fromBody(String body, Type type) {
        // The type is compared by identity, so only the exact classes Void and String take these
        // paths. A Void call or an empty body never reaches Gson.
        if (type == Void.class || body == null || body.isEmpty()) {
            return null;
        }
        // A String body is returned as it is, without JSON unquoting.
        return type == String.class ? (T) body : fromJson(body, type);
    }

    /**
     * Reads a JSON array element by element as the stream is consumed; the input is closed at its
     * end.
     */
    public <T> Stream<T> readStream(InputStream in, Type elementType) {
        // The reader is created here, but nothing is read until the stream asks for its first
        // element. Each tryAdvance then parses one array element with the shared Gson.
        JsonReader reader = new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        Spliterator<T> spliterator = new Spliterators.AbstractSpliterator<T>(Long.MAX_VALUE, Spliterator.ORDERED) {
            private boolean started;

            @Override
            public boolean tryAdvance(Consumer<? super T> action) {
                try {
                    // The array is opened only on the first request, so a stream that is never
                    // consumed reads nothing from the input.
                    if (!started) {
                        started = true;
                        if (reader.peek() == JsonToken.END_DOCUMENT) {
                            reader.close();
                            return false;
                        }
                        reader.beginArray();
                    }
                    // hasNext turns false at the closing bracket. endArray then checks that the
                    // array really ends, and the reader is closed, so a fully consumed stream
                    // releases the input without close().
                    if (reader.hasNext()) {
                        action.accept(gson.fromJson(reader, elementType));
                        return true;
                    }
                    reader.endArray();
                    reader.close();
                    return false;
                } catch (IOException e) {
                    // tryAdvance cannot throw IOException, so read failures reach the stream's
                    // consumer as UncheckedIOException.
                    throw new UncheckedIOException(e);
                }
            }
        };
        // onClose also closes the reader, for a stream closed before its end, such as one left
        // early inside try-with-resources.
        return StreamSupport.stream(spliterator, false).onClose(() -> {
            try {
                reader.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
