package info.quavilor.pluggable.types.data;

import info.quavilor.common.typesystem.Bucket;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The class of a bucket's objects: the bucket and the type of each field.
 */
public class DBClass implements DBSchema {

    private final Bucket bucket;
    private final Map<String, String> fields;

    public DBClass(Bucket bucket, Map<String, String> fields) {
        this.bucket = bucket;
        this.fields = fields == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(fields));
    }

    @Override
    public Bucket getBucket() {
        return bucket;
    }

    public Map<String, String> getFields() {
        return fields;
    }
}
