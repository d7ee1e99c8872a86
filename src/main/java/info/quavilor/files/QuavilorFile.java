/*
 * Bundles a stored file's bucket, id and version, held by the FileRef superclass, with its size,
 * content type, ACL and byte stream, all fixed at construction. The getters hand back the values
 * exactly as they were passed in, and nothing here reads, buffers or closes the stream.
 */
package info.quavilor.files;

import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectAcl;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.Version;
import info.quavilor.rest.conversion.ContentType;

import java.io.InputStream;

/**
 * A file with its content type, ACL and bytes; the size is -1 when it is not known.
 */
public class QuavilorFile extends FileRef {

    private final long size;
    private final ContentType contentType;
    private final ObjectAcl acl;
    private final InputStream inputStream;

    public QuavilorFile(Bucket bucket, ObjectId id, Version version, long size, ContentType contentType, ObjectAcl acl, InputStream inputStream) {
        super(bucket, id, version);
        this.size = size;
        this.contentType = contentType;
        this.acl = acl;
        this.inputStream = inputStream;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public ObjectAcl getAcl() {
        return acl;
    }

    /**
     * Returns the same stream object the constructor received, so bytes one caller reads are gone
     * for the next.
     */
    public InputStream getInputStream() {
        return inputStream;
    }
}
