/*
 * Keeps one DBClass per bucket in a LinkedHashMap and turns each ClassSpecification into a class
 * through toClass, which refuses a null spec or one without a bucket. Every method that reads or
 * changes the map is synchronized on the instance, and get reaches the map only through getClass,
 * so it takes the same lock. getAll hands out a copy of the values, so callers cannot change the
 * map through it.
 */
package info.quavilor.predefined;

import info.quavilor.common.error.BucketNotFound;
import info.quavilor.common.error.SchemaNotCompatible;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.pluggable.types.data.DBClass;
import info.quavilor.pluggable.types.data.DBSchema;
import info.quavilor.pluggable.types.data.Schema;
import info.quavilor.rest.conversion.ClassSpecification;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The schema held in memory: one class per bucket, built from class specifications.
 */
public class DefaultSchema implements Schema {

    /**
     * Insertion order is kept, so getAll lists classes in the order their buckets were first
     * added, and replacing a bucket's class keeps its original slot.
     */
    private final Map<Bucket, DBClass> classes = new LinkedHashMap<>();

    public synchronized boolean contains(Bucket bucket) {
        return classes.containsKey(bucket);
    }

    public DBSchema get(Bucket bucket) throws BucketNotFound {
        return getClass(bucket);
    }

    /**
     * Throws BucketNotFound rather than answering null; a null bucket also lands here, because
     * toClass keeps null keys out of the map.
     */
    public synchronized DBClass getClass(Bucket bucket) throws BucketNotFound {
        DBClass cls = classes.get(bucket);
        if (cls == null) {
            throw new BucketNotFound("Bucket " + bucket + " is not in the schema.");
        }
        return cls;
    }

    @Override
    public synchronized List<? extends DBSchema> getAll() {
        // The copy lets callers iterate outside the lock without meeting a concurrent change.
        return new ArrayList<>(classes.values());
    }

    /**
     * Adds the class of the spec, or replaces the one of its bucket.
     */
    public synchronized void replaceClass(ClassSpecification spec) throws SchemaNotCompatible {
        // toClass runs before put, so a refused spec leaves the map untouched.
        DBClass cls = toClass(spec);
        classes.put(cls.getBucket(), cls);
    }

    /**
     * Replaces every class by those of the specs; nothing changes when one spec is refused.
     */
    public synchronized void replaceSchema(List<ClassSpecification> specs) throws SchemaNotCompatible {
        // Every spec is converted into a separate map first, and the live map is cleared and
        // refilled only after all of them succeed. When two specs share a bucket, the later one
        // wins but keeps the earlier one's position; an empty list leaves the schema empty.
        Map<Bucket, DBClass> replacement = new LinkedHashMap<>();
        for (ClassSpecification spec : specs) {
            DBClass cls = toClass(spec);
            replacement.put(cls.getBucket(), cls);
        }
        classes.clear();
        classes.putAll(replacement);
    }

    public synchronized void deleteClass(Bucket bucket) throws SchemaNotCompatible {
        // Only a null bucket is refused; removing a bucket that isn't present does nothing.
        if (bucket == null) {
            throw new SchemaNotCompatible("A class without a bucket cannot be deleted.");
        }
        classes.remove(bucket);
    }

    private static DBClass toClass(ClassSpecification spec) throws SchemaNotCompatible {
        if (spec == null || spec.getBucket() == null) {
            throw new SchemaNotCompatible("A class specification needs a bucket.");
        }
        return new DBClass(spec.getBucket(), spec.getFields());
    }
}
