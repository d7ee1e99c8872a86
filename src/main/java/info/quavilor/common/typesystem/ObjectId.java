package info.quavilor.common.typesystem;

import java.util.Objects;

/**
 * The key of an object within its bucket. A new id has no key yet; the server assigns one.
 */
public class ObjectId {

    public static final ObjectId NEW = new ObjectId(null);

    private final String key;

    public ObjectId(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public boolean isNew() {
        return key == null;
    }

    public String getAsString() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectId && Objects.equals(key, ((ObjectId) o).key);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(key);
    }

    @Override
    public String toString() {
        return String.valueOf(key);
    }
}
