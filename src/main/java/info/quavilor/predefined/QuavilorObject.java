package info.quavilor.predefined;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.ObjectRef;
import info.quavilor.common.typesystem.Version;
import info.quavilor.pluggable.types.data.OObject;

/**
 * An object of a bucket with its fields held as JSON. A new object has ObjectId.NEW and
 * Version.NONE until the server stores it.
 */
public class QuavilorObject implements OObject {

    private static final Gson GSON = new Gson();

    private final Bucket bucket;
    private final ObjectId id;
    private final Version version;
    private final JsonObject data;

    public QuavilorObject(Bucket bucket) {
        this(bucket, ObjectId.NEW, Version.NONE);
    }

    public QuavilorObject(Bucket bucket, ObjectId id, Version version) {
        this.bucket = bucket;
        this.id = id;
        this.version = version == null ? Version.NONE : version;
        this.data = new JsonObject();
    }

    /**
     * A copy of the given object, its fields copied deeply.
     */
    public QuavilorObject(OObject object) {
        this(object.getBucket(), object.getId(), object.getVersion());
        if (object instanceof QuavilorObject) {
            ((QuavilorObject) object).data.entrySet().forEach(e -> data.add(e.getKey(), e.getValue().deepCopy()));
        }
    }

    public JsonElement get(String field) {
        return data.get(field);
    }

    public boolean has(String field) {
        return data.has(field);
    }

    /**
     * Sets a field to the JSON form of the value; null removes it.
     */
    public QuavilorObject set(String field, Object value) {
        if (value == null) {
            data.remove(field);
        } else {
            data.add(field, value instanceof JsonElement ? (JsonElement) value : GSON.toJsonTree(value));
        }
        return this;
    }

    /**
     * The live fields of this object.
     */
    public JsonObject getData() {
        return data;
    }

    @Override
    public Bucket getBucket() {
        return bucket;
    }

    @Override
    public ObjectId getId() {
        return id;
    }

    @Override
    public Version getVersion() {
        return version;
    }

    @Override
    public ObjectRef getRef() {
        return ObjectRef.of(bucket, id, Version.NONE);
    }

    @Override
    public ObjectRef getVersionedRef() {
        return ObjectRef.of(bucket, id, version);
    }

    @Override
    public String toString() {
        return getVersionedRef() + " " + data;
    }
}
