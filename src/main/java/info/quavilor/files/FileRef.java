/*
 * Points at a file of a bucket under /file/<bucket>/<key>. It holds either one version, which is
 * also the only entry of versions, or a list of versions, in which case getVersion returns null.
 */
package info.quavilor.files;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.Version;
import info.quavilor.pluggable.types.data.VersionedRef;

import java.util.Collections;
import java.util.List;

/**
 * Points at a stored file, at one version or (version null) at any of several known versions.
 */
public class FileRef implements VersionedRef {

    private final Bucket bucket;
    private final ObjectId id;
    private final Version version;
    private final List<Version> versions;

    public FileRef(Bucket bucket, ObjectId id, Version version) {
        this.bucket = bucket;
        this.id = id;
        this.version = version;
        // The single version becomes a one-element immutable list, so getVersions works for both
        // kinds of ref.
        this.versions = Collections.singletonList(version);
    }

    public FileRef(Bucket bucket, ObjectId id, List<Version> versions) {
        this.bucket = bucket;
        this.id = id;
        // Callers of getVersion must handle null for a ref built from a version list.
        this.version = null;
        this.versions = versions;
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

    public List<Version> getVersions() {
        return versions;
    }

    @Override
    public String getAsPath() {
        return bucket.getAsFilePath() + "/" + id.getKey();
    }
}
