/*
 * Identifies an object by bucket, id and version and renders its REST path /db/<bucket>/<key>. The
 * static factories turn any VersionedRef or Ref into this concrete type. Equality includes the
 * version, so refs to versions 2 and 3 of one object differ.
 */
package info.quavilor.common.typesystem;

import info.quavilor.pluggable.types.data.Ref;
import info.quavilor.pluggable.types.data.VersionedRef;

import java.util.Objects;

/**
 * Points at an object of a bucket, with or without a version (Version.NONE).
 */
public class ObjectRef implements VersionedRef {

    private final Bucket bucket;
    private final ObjectId id;
    private final Version version;

    public ObjectRef(Bucket bucket, ObjectId id, Version version) {
        this.bucket = bucket;
        this.id = id;
        // Turning null into Version.NONE keeps equals, hashCode and toString from failing on a
        // missing version.
        this.version = version == null ? Version.NONE : version;
    }

    public static ObjectRef of(VersionedRef ref) {
        return new ObjectRef(ref.getBucket(), ref.getId(), ref.getVersion());
    }

    public static ObjectRef of(Bucket bucket, ObjectId id, Version version) {
        return new ObjectRef(bucket, id, version);
    }

    /**
     * With the version fixed at NONE, refs built this way from different versions of one object
     * compare equal.
     */
    public static ObjectRef unversionedRef(Ref ref) {
        return new ObjectRef(ref.getBucket(), ref.getId(), Version.NONE);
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
    public String getAsPath() {
        return bucket.getAsDbPath() + "/" + id.getKey();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ObjectRef)) {
            return false;
        }
        ObjectRef other = (ObjectRef) o;
        return bucket.equals(other.bucket) && id.equals(other.id) && version.equals(other.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bucket, id, version);
    }

    @Override
    public String toString() {
        return getAsPath() + "@" + version;
    }
}
