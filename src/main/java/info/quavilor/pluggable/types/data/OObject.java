package info.quavilor.pluggable.types.data;

import info.quavilor.common.typesystem.ObjectRef;

/**
 * A stored object: a versioned ref together with its fields.
 */
public interface OObject extends VersionedRef {

    /**
     * The object's ref without a version.
     */
    ObjectRef getRef();

    /**
     * The object's ref with its version.
     */
    ObjectRef getVersionedRef();

    @Override
    default String getAsPath() {
        return getRef().getAsPath();
    }
}
