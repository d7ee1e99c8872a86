package info.quavilor.pluggable.types.data;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectId;

/**
 * Anything that names an object: its bucket and its id.
 */
public interface Ref {

    Bucket getBucket();

    ObjectId getId();
}
