/*
 * Declares two revalidate overloads that take a file reference and the acting user's info and
 * answer a VersionedRef. Only the FileRef form declares checked exceptions, for I/O and for a
 * missing object or bucket.
 */
package info.quavilor.pluggable;

import info.quavilor.common.error.BucketNotFound;
import info.quavilor.common.error.ObjectNotFound;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.files.FileRef;
import info.quavilor.pluggable.types.data.VersionedRef;

import java.io.IOException;

/**
 * Revalidation of stored files.
 */
public interface FileCRUD {

    VersionedRef revalidate(FileRef fileRef, UserInfo userInfo) throws IOException, ObjectNotFound, BucketNotFound;

    VersionedRef revalidate(VersionedRef fileRef, UserInfo userInfo);
}
