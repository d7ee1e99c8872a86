package info.quavilor.client;

import static info.quavilor.common.typesystem.UserInfo.ANONYMOUS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import info.quavilor.common.error.ObjectOutOfDate;
import info.quavilor.common.typesystem.BaseBucketAcl;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectAcl;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.Permission;
import info.quavilor.common.typesystem.Version;
import info.quavilor.files.FileRef;
import info.quavilor.files.QuavilorFile;
import info.quavilor.rest.conversion.ContentType;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.concurrent.CompletionException;

import org.junit.Test;

/**
 * J19–J21: uploading, downloading, deleting and revalidating files, their ACLs and listing.
 */
public class FilesTest extends StandInTestBase {

    /**
     * Content type given to every upload; the first test checks that a download reports it back
     * unchanged.
     */
    private static final ContentType TEXT = ContentType.parse("text/plain");
    /**
     * Ref with the new-object key and no version, so each upload through it creates a separate
     * file in the Docs bucket rather than replacing one.
     */
    private static final FileRef NEW_DOC = new FileRef(new Bucket("Docs"), ObjectId.NEW, Version.NONE);
    /**
     * ACL with no permissions, for uploads whose rights the test does not check.
     */
    private static final ObjectAcl NO_ACL = new ObjectAcl();

    /**
     * Built from the base class's client, which is static and shared by every test in the class.
     */
    private final FileClient files = client.getFileClient();

    @Test
    public void filesRoundTripUntilDeletedAndRefuseStaleVersions() throws Exception {
        // Allow and deny name different users, so the equality check after the download would
        // notice if either permission were lost or swapped.
        ObjectAcl acl = new ObjectAcl(new Permission().allow("/db/User/1"), new Permission().deny("/db/User/2"));
        FileRef one = upload(NEW_DOC, "first", acl);
        FileRef two = upload(NEW_DOC, "second", NO_ACL);

        QuavilorFile loaded = files.download(one, ANONYMOUS);
        assertEquals("first", text(loaded));
        assertEquals(TEXT, loaded.getContentType());
        assertEquals(acl, loaded.getAcl());
        assertEquals("second", text(files.download(two, ANONYMOUS)));

        // Replacing passes the ref of version 1, so the stored file moves to version 2.
        FileRef replaced = upload(one, "replaced", acl);
        assertEquals(new Version(2), replaced.getVersion());
        try {
            // one still carries version 1, which the replacement made out of date, so the server
            // refuses it with ObjectOutOfDate.
            upload(one, "stale", acl);
            fail("a stale version was accepted");
        } catch (CompletionException e) {
            assertTrue(e.getCause() instanceof ObjectOutOfDate);
        }
        // Deletes with the newest ref; afterwards a download by the old ref answers null rather
        // than failing.
        files.delete(replaced, ANONYMOUS);
        assertNull(files.download(one, ANONYMOUS));
    }

    @Test
    public void revalidateKeepsACurrentRefAndAnswersANewerFile() throws Exception {
        FileRef first = upload(NEW_DOC, "old", NO_ACL);
        // A ref naming the current version comes back as the very same instance.
        assertSame(first, files.revalidate(first, ANONYMOUS));

        FileRef second = upload(first, "new", NO_ACL);
        // Listing both versions as known, with the newer one current, makes revalidate answer the
        // newer version.
        List<Version> known = List.of(first.getVersion(), second.getVersion());
        assertEquals(second.getVersion(), files.revalidate(new FileRef(first.getBucket(), first.getId(), known), ANONYMOUS).getVersion());
        // Given only the first version, revalidate answers the newer file with its content, which
        // is why the cast to QuavilorFile and the read below work.
        QuavilorFile newer = (QuavilorFile) files.revalidate(first, ANONYMOUS);
        assertEquals(second.getVersion(), newer.getVersion());
        assertEquals("new", text(newer));
    }

    @Test
    public void aclsWrittenAreReadAndBucketsListAndDelete() {
        Bucket bucket = new Bucket("Photos");
        for (String key : List.of("a", "b", "c")) {
            // Fixed keys a, b and c, so the listing below can start after a known key.
            upload(new FileRef(bucket, new ObjectId(key), Version.NONE), key, NO_ACL);
        }
        FileRef a = new FileRef(bucket, new ObjectId("a"), Version.NONE);

        // Replaces the empty ACL given at upload; the download below shows whether the new one was
        // stored.
        ObjectAcl acl = new ObjectAcl(new Permission().allow("/db/User/7"), new Permission());
        files.updateFileAcl(a, acl, ANONYMOUS);
        assertEquals(acl, files.download(a, ANONYMOUS).getAcl());

        // Starts after key a and is capped at one result, so with keys a, b and c it answers only
        // b.
        List<FileRef> afterA = files.listFiles(bucket, new ObjectId("a"), 1, ANONYMOUS);
        assertEquals(1, afterA.size());
        assertEquals(new ObjectId("b"), afterA.get(0).getId());

        BaseBucketAcl bucketAcl = new BaseBucketAcl();
        bucketAcl.getPermission("load").allow("/db/Role/admin");
        files.updateBucketAcl(bucket, bucketAcl, ANONYMOUS);
        assertEquals(bucketAcl, files.getBucketAcl(bucket));

        files.deleteBucket(bucket);
        // With no start key and a limit of -1 the listing covers the bucket, which must be empty
        // once the bucket is deleted.
        assertTrue(files.listFiles(bucket, null, -1, ANONYMOUS).isEmpty());
    }

    /**
     * Sends the text's bytes as content and its length as the size, which agree for the ASCII
     * texts used here, and returns only the ref carrying the key and version the server assigned.
     */
    private FileRef upload(FileRef ref, String text, ObjectAcl acl) {
        return files.upload(new QuavilorFile(ref.getBucket(), ref.getId(), ref.getVersion(), text.length(), TEXT, acl,
                new ByteArrayInputStream(text.getBytes())), ANONYMOUS).getFileRef();
    }

    /**
     * Reads the whole stream and decodes it with the platform charset, the same one upload used to
     * encode it.
     */
    private static String text(QuavilorFile file) throws Exception {
        return new String(file.getInputStream().readAllBytes());
    }
}
