package info.quavilor.pluggable.types.data;

import info.quavilor.common.typesystem.Bucket;

/**
 * An entry of a schema, named by its bucket.
 */
public interface DBSchema {

    Bucket getBucket();
}
