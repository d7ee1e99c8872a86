package info.quavilor.rest.conversion;

import info.quavilor.common.typesystem.Bucket;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The JSON form of a schema class: its bucket and the type name of each field.
 */
public class ClassSpecification {

    private final Bucket bucket;
    private final Map<String, String> fields;

    public ClassSpecification(Bucket bucket, Map<String, String> fields) {
        this.bucket = bucket;
        this.fields = new LinkedHashMap<>(fields);
    }

    public Bucket getBucket() {
        return bucket;
    }

    public Map<String, String> getFields() {
        return fields;
    }
}
