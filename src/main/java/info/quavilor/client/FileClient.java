/*
 * Turns file, file-ACL and bucket operations into HTTP requests on one RestClient. Each request
 * carries the caller's token and blocks on join() until the server answers. Downloads and
 * revalidations use a Jetty InputStreamResponseListener that builds the result as soon as the
 * headers arrive and hands over the still-open body stream. Error answers go through
 * completeWithError, which yields null for ObjectNotFound and an exception otherwise. File ACLs
 * travel as four Base64 headers, written by writeFileACL and read back by readFileACL, and
 * versioned calls add an If-Match or If-None-Match condition unless the version is none.
 */
package info.quavilor.client;

import info.quavilor.common.error.BucketNotFound;
import info.quavilor.common.error.ObjectNotFound;
import info.quavilor.common.typesystem.BaseBucketAcl;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectAcl;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.Permission;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.common.typesystem.Version;
import info.quavilor.files.FileRef;
import info.quavilor.files.QuavilorFile;
import info.quavilor.files.QuavilorFileMetadata;
import info.quavilor.files.WritableStream;
import info.quavilor.pluggable.Acl;
import info.quavilor.pluggable.FileCRUD;
import info.quavilor.pluggable.types.data.VersionedRef;
import info.quavilor.predefined.QuavilorHttpHeader;
import info.quavilor.rest.client.EntityContent;
import info.quavilor.rest.client.EntityResponse;
import info.quavilor.rest.client.ResponseListener;
import info.quavilor.rest.client.RestClient;
import info.quavilor.rest.client.RestRequest;
import info.quavilor.rest.conversion.ContentType;
import info.quavilor.rest.error.RestException;
import info.quavilor.rest.service.EntityType;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.client.util.InputStreamContentProvider;
import org.eclipse.jetty.client.util.InputStreamResponseListener;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;

public class FileClient implements FileCRUD, Acl {

    /**
     * Set once by the constructor; every request in this class is made through it.
     */
    RestClient client;

    public FileClient(RestClient client) {
        this.client = client;
    }

    /**
     * Returns as soon as the headers are in, not when the body has been received. On 200 the file
     * takes its version from the ETag, its length and type from the headers, and its ACL from the
     * file headers. Its input stream is the live response body, which the caller must read to
     * finish the exchange. On any other status the result comes from the error body: null for
     * ObjectNotFound, or a thrown exception.
     */
    public QuavilorFile download(final FileRef fileRef, UserInfo userInfo) {
        final RestRequest request = client.newRequest(fileRef.getAsPath());
        request.method(HttpMethod.GET);
        QuavilorClient.addToken(userInfo, request);

        // Completed by one of the listener callbacks below; join() at the end blocks the calling
        // thread until then.
        final CompletableFuture<QuavilorFile> future = new CompletableFuture<>();
        request.send(new InputStreamResponseListener() {
            @Override
            public void onHeaders(Response response) {
                super.onHeaders(response);
                if (response.getStatus() == HttpStatus.OK_200) {
                    Version version = Version.parse(response.getHeaders().get(HttpHeader.ETAG));
                    QuavilorFile file = new QuavilorFile(fileRef.getBucket(), fileRef.getId(), version,
                            response.getHeaders().getLongField(HttpHeader.CONTENT_LENGTH.asString()),
                            ContentType.parse(response.getHeaders().get(HttpHeader.CONTENT_TYPE)),
                            readFileACL(response),
                            getInputStream());
                    future.complete(file);
                } else {
                    // The exchange only ends once an error body has been read, so the error is
                    // built from it on another thread.
                    CompletableFuture.runAsync(() -> completeWithError(future, request, response, getInputStream()));
                }
            }

            @Override
            public void onComplete(Result result) {
                super.onComplete(result);
                // An exchange that failed before its headers arrived ends here.
                if (!future.isDone() && result.isFailed()) {
                    completeWithError(future, request, result.getResponse(), getInputStream());
                }
            }
        });

        // A failure set by completeExceptionally surfaces here wrapped in a CompletionException.
        return future.join();
    }

    @Override
    public VersionedRef revalidate(FileRef fileRef, UserInfo userInfo) throws IOException, ObjectNotFound, BucketNotFound {
        // The cast selects the VersionedRef overload, so this call does not recurse into itself.
        return revalidate((VersionedRef) fileRef, userInfo);
    }

    @Override
    public VersionedRef revalidate(final VersionedRef fileRef, UserInfo userInfo) {
        if (fileRef.getId().isNew()) {
            throw new IllegalArgumentException("The file Id is new.");
        }

        final RestRequest request = client.newRequest(fileRef.getAsPath());
        request.method(HttpMethod.GET);
        // Forces a fresh answer from the origin instead of a cached one.
        request.header(HttpHeader.CACHE_CONTROL, "max-age=0, no-cache");

        // A FileRef with no single version offers all of its known versions at once. For example,
        // two versions whose header forms are a and b produce If-None-Match: a,b, and the server
        // answers 304 if either one is current.
        if (fileRef instanceof FileRef && fileRef.getVersion() == null) {
            String nonMatchHeader = ((FileRef) fileRef).getVersions().stream()
                    .map(Version::getAsHeader)
                    .collect(Collectors.joining(","));
            request.header(HttpHeader.IF_NONE_MATCH, nonMatchHeader);
        } else if (!fileRef.getVersion().isNone()) {
            request.header(HttpHeader.IF_NONE_MATCH, fileRef.getVersion().getAsHeader());
        }

        QuavilorClient.addToken(userInfo, request);

        final CompletableFuture<VersionedRef> future = new CompletableFuture<>();

        request.send(new InputStreamResponseListener() {
            @Override
            public void onHeaders(Response response) {
                super.onHeaders(response);
                if (response.getStatus() == HttpStatus.OK_200) {
                    Version version = Version.parse(response.getHeaders().get(HttpHeader.ETAG));
                    QuavilorFile file = new QuavilorFile(fileRef.getBucket(), fileRef.getId(), version,
                            response.getHeaders().getLongField(HttpHeader.CONTENT_LENGTH.asString()),
                            ContentType.parse(response.getHeaders().get(HttpHeader.CONTENT_TYPE)),
                            readFileACL(response),
                            getInputStream());
                    future.complete(file);
                } else if (response.getStatus() == HttpStatus.NOT_MODIFIED_304) {
                    Version version = Version.parse(response.getHeaders().get(HttpHeader.ETAG));

                    VersionedRef ref;
                    if (fileRef.getVersion() == null || fileRef.getVersion().isAny()) {
                        ref = new FileRef(fileRef.getBucket(), fileRef.getId(), version);
                    } else {
                        ref = fileRef;
                    }

                    future.complete(ref);
                } else {
                    CompletableFuture.runAsync(() -> completeWithError(future, request, response, getInputStream()));
                }
            }

            @Override
            public void onComplete(Result result) {
                super.onComplete(result);
                if (!future.isDone() && result.isFailed()) {
                    completeWithError(future, request, result.getResponse(), getInputStream());
                }
            }
        });

        return future.join();
    }

    /**
     * With a version, the delete is conditional on it through If-Match, so a stale version makes
     * the server refuse. A none version deletes whatever is stored. Errors surface from join().
     */
    public void delete(FileRef fileRef, UserInfo userInfo) {
        RestRequest request = client.newRequest(fileRef.getAsPath());
        request.method(HttpMethod.DELETE);
        QuavilorClient.addToken(userInfo, request);
        if (!fileRef.getVersion().isNone()) {
            request.header(HttpHeader.IF_MATCH, fileRef.getVersion().getAsHeader());
        }
        request.send(Void.class).join();
    }

    public WritableStream upload(QuavilorFileMetadata fileMetadata, UserInfo userInfo) {
        throw new UnsupportedOperationException();
    }

    /**
     * A new id is POSTed to the bucket's file path so the server assigns the id. An existing id is
     * PUT to its own path, with an If-Match guard unless the version is none. The content type and
     * all four ACL headers go with the streamed body, and the server's metadata for the stored
     * file is returned.
     */
    public QuavilorFileMetadata upload(QuavilorFile file, UserInfo userInfo) {
        RestRequest request;
        if (file.getId().isNew()) {
            request = client.newRequest(file.getBucket().getAsFilePath());
            request.method(HttpMethod.POST);
        } else {
            request = client.newRequest(file.getAsPath());
            request.method(HttpMethod.PUT);
            if (!file.getVersion().isNone()) {
                request.header(HttpHeader.IF_MATCH, file.getVersion().getAsHeader());
            }
        }

        QuavilorClient.addToken(userInfo, request);

        request.header(HttpHeader.CONTENT_TYPE.asString(), file.getContentType().toString());
        writeFileACL(request, file.getAcl());

        // The file's input stream is read while the request is being sent.
        request.content(new InputStreamContentProvider(file.getInputStream()));

        CompletableFuture<EntityResponse<QuavilorFileMetadata>> future = request.send(QuavilorFileMetadata.class);

        return future.thenApply(EntityResponse::getEntity).join();
    }

    /**
     * Unlike upload, the ACL travels here as an entity body and not as headers. The change is
     * conditional on the version unless it is none.
     */
    public void updateFileAcl(FileRef fileRef, ObjectAcl acl, UserInfo userInfo) {
        RestRequest request = client.newRequest(fileRef.getAsPath());
        request.method(HttpMethod.POST);
        request.content(new EntityContent<>(ObjectAcl.class, acl));
        QuavilorClient.addToken(userInfo, request);

        if (!fileRef.getVersion().isNone()) {
            request.header(HttpHeader.IF_MATCH, fileRef.getVersion().getAsHeader());
        }
        request.send(Void.class).thenApply(EntityResponse::getEntity).join();
    }

    /**
     * Lists file references in a bucket, one page at a time. A null marker starts from the
     * beginning, and a count of -1 sends no count so the server picks the page size. For example,
     * a marker with key k and count 10 sends start=k and count=10.
     */
    public List<FileRef> listFiles(Bucket bucket, ObjectId marker, int count, UserInfo userInfo) {
        RestRequest request = client.newRequest(bucket.getAsFilePath() + "/ids");

        request.method(HttpMethod.GET);
        if (marker != null) {
            request.param("start", marker.getKey());
        }
        if (count != -1) {
            request.param("count", String.valueOf(count));
        }
        QuavilorClient.addToken(userInfo, request);
        // The raw List type paired with FileRef tells the converter which element type to build.
        return request.send(new EntityType<List>(List.class, FileRef.class)).thenApply(EntityResponse::getEntity).join();
    }

    public void deleteBucket(Bucket bucket) {
        // Uses UserInfo.ANONYMOUS as the caller.
        deleteBucket(bucket, UserInfo.ANONYMOUS);
    }

    public void deleteBucket(Bucket bucket, UserInfo userInfo) {
        RestRequest request = client.newRequest(bucket.getAsFilePath());
        request.method(HttpMethod.DELETE);
        QuavilorClient.addToken(userInfo, request);
        request.send(Void.class).thenApply(EntityResponse::getEntity).join();
    }

    public BaseBucketAcl getBucketAcl(Bucket bucket) {
        return getBucketAcl(bucket, UserInfo.ANONYMOUS);
    }

    /**
     * A GET on the bucket's file path returns that bucket's ACL, and updateBucketAcl PUTs to the
     * same path.
     */
    public BaseBucketAcl getBucketAcl(Bucket bucket, UserInfo userInfo) {
        RestRequest request = client.newRequest(bucket.getAsFilePath());
        request.method(HttpMethod.GET);
        QuavilorClient.addToken(userInfo, request);
        return request.send(BaseBucketAcl.class).thenApply(EntityResponse::getEntity).join();
    }

    public void updateBucketAcl(Bucket bucket, BaseBucketAcl bucketAcl, UserInfo userInfo) {
        RestRequest request = client.newRequest(bucket.getAsFilePath());
        request.method(HttpMethod.PUT);
        request.content(new EntityContent<>(BaseBucketAcl.class, bucketAcl));
        QuavilorClient.addToken(userInfo, request);
        request.send(Void.class).thenApply(EntityResponse::getEntity).join();
    }

    /**
     * Completes a download or revalidation from an error answer: null for ObjectNotFound, else
     * the error.
     */
    private static <T> void completeWithError(CompletableFuture<T> future, RestRequest request, Response response, InputStream body) {
        // handleError reads the error body. That is why this runs on another thread from
        // onHeaders, and directly from onComplete once the exchange has ended.
        RestException e = ResponseListener.handleError(request, response, body);
        if (e instanceof ObjectNotFound) {
            future.complete(null);
        } else {
            future.completeExceptionally(e);
        }
    }

    /**
     * The inverse of writeFileACL: each allow/deny header pair is decoded by
     * Permission.fromB64String into mutable permissions, one set for read and one for write.
     */
    private ObjectAcl readFileACL(Response response) {
        HttpFields headers = response.getHeaders();
        String readAllow = headers.get(QuavilorHttpHeader.FILE_READ_ALLOW.toString());
        String readDeny = headers.get(QuavilorHttpHeader.FILE_READ_DENY.toString());
        String writeAllow = headers.get(QuavilorHttpHeader.FILE_WRITE_ALLOW.toString());
        String writeDeny = headers.get(QuavilorHttpHeader.FILE_WRITE_DENY.toString());

        return new ObjectAcl(Permission.fromB64String(readAllow, readDeny).toMutablePermissions(),
                Permission.fromB64String(writeAllow, writeDeny).toMutablePermissions());
    }

    /**
     * All four headers are always written, one allow and one deny each for read and write.
     */
    private void writeFileACL(RestRequest request, ObjectAcl acl) {
        request.header(QuavilorHttpHeader.FILE_READ_ALLOW.toString(), acl.getReadPermissions().allowToB64String());
        request.header(QuavilorHttpHeader.FILE_READ_DENY.toString(), acl.getReadPermissions().denyToB64String());
        request.header(QuavilorHttpHeader.FILE_WRITE_ALLOW.toString(), acl.getWritePermissions().allowToB64String());
        request.header(QuavilorHttpHeader.FILE_WRITE_DENY.toString(), acl.getWritePermissions().denyToB64String());
    }
}
