/*
 * Holds what the server reports after an upload: where the file lives (bucket, id and version)
 * plus its size and content type, all set once in the constructor.
 */
package info.quavilor.files;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.Version;
import info.quavilor.rest.conversion.ContentType;

/**
 * What the server stored of an uploaded file.
 */
public class QuavilorFileMetadata {

    private final Bucket bucket;
    private final ObjectId id;
    private final Version version;
    private final long size;
    private final ContentType contentType;

    public QuavilorFileMetadata(Bucket bucket, ObjectId id, Version version, long size, ContentType contentType) {
        this.bucket = bucket;
        this.id = id;
        this.version = version;
        this.size = size;
        this.contentType = contentType;
    }

    /**
     * Builds a fresh FileRef from bucket, id and version on every call; the size and content type
     * are left out.
     */
    public FileRef getFileRef() {
        return new FileRef(bucket, id, version);
    }

    public ContentType getContentType() {
        return contentType;
    }
}
