// STAND-IN: part of the in-memory stand-in for the backend server (see StandInServer), not the real server.
package info.quavilor.standin;

import info.quavilor.common.typesystem.BaseBucketAcl;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.ObjectAcl;
import info.quavilor.common.typesystem.ObjectId;
import info.quavilor.common.typesystem.Permission;
import info.quavilor.common.typesystem.Version;
import info.quavilor.files.FileRef;
import info.quavilor.files.QuavilorFileMetadata;
import info.quavilor.predefined.QuavilorHttpHeader;
import info.quavilor.rest.conversion.ContentType;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Files: POST /file/B uploads under a new key; GET, PUT, POST (its ACL) and DELETE /file/B/K;
 * GET /file/B/ids lists the keys after a start key; GET, PUT and DELETE /file/B for the bucket
 * ACL and the bucket. Bytes, content type, ACL and a version per file are kept in memory.
 */
class FilesHandler implements StandInServer.Handler {

    private static final String[] ACL = {QuavilorHttpHeader.FILE_READ_ALLOW.toString(), QuavilorHttpHeader.FILE_READ_DENY.toString(),
        QuavilorHttpHeader.FILE_WRITE_ALLOW.toString(), QuavilorHttpHeader.FILE_WRITE_DENY.toString()};

    private static class Stored {
        byte[] bytes;
        ContentType contentType;
        ObjectAcl acl;
        Version version;
    }

    private final Map<String, TreeMap<String, Stored>> files = new TreeMap<>();
    private final Map<String, BaseBucketAcl> bucketAcls = new TreeMap<>();

    FilesHandler(StandInServer server) {
    }

    @Override
    public synchronized boolean handle(Call call) throws Exception {
        if (call.path.size() < 2 || !call.segment(0).equals("file")) {
            return false;
        }
        String bucket = call.segment(1);
        TreeMap<String, Stored> stored = files.computeIfAbsent(bucket, b -> new TreeMap<>());
        String key = call.path.size() > 2 ? call.segment(2) : UUID.randomUUID().toString();
        Stored file = stored.get(key);
        Version current = file == null ? null : file.version;
        if (call.is("GET", "file", null, "ids")) {
            String start = call.param("start");
            int count = call.param("count") == null ? Integer.MAX_VALUE : Integer.parseInt(call.param("count"));
            List<FileRef> refs = (start == null ? stored : stored.tailMap(start, false)).entrySet().stream().limit(count)
                    .map(e -> new FileRef(new Bucket(bucket), new ObjectId(e.getKey()), e.getValue().version))
                    .collect(Collectors.toList());
            call.send(200, refs);
        } else if (call.is("POST", "file", null) || call.is("PUT", "file", null, null)) {
            call.checkIfMatch(current);
            Stored upload = new Stored();
            upload.bytes = call.bytes();
            upload.contentType = ContentType.parse(call.header("Content-Type"));
            upload.acl = new ObjectAcl(Permission.fromB64String(call.header(ACL[0]), call.header(ACL[1])),
                    Permission.fromB64String(call.header(ACL[2]), call.header(ACL[3])));
            upload.version = current == null ? new Version(1) : current.next();
            stored.put(key, upload);
            call.response.setHeader("ETag", upload.version.getAsHeader());
            call.send(current == null ? 201 : 200, new QuavilorFileMetadata(new Bucket(bucket), new ObjectId(key),
                    upload.version, upload.bytes.length, upload.contentType));
        } else if (call.path.size() == 3 && List.of("GET", "POST", "DELETE").contains(call.method)) {
            if (file == null) {
                throw Failure.notFound("ObjectNotFound", "No file at " + call.request.getPathInfo());
            }
            call.checkIfMatch(current);
            if (call.method.equals("GET") && !call.notModified(current)) {
                Permission read = file.acl.getReadPermissions();
                Permission write = file.acl.getWritePermissions();
                String[] acl = {read.allowToB64String(), read.denyToB64String(), write.allowToB64String(), write.denyToB64String()};
                for (int i = 0; i < ACL.length; i++) {
                    call.response.setHeader(ACL[i], acl[i]);
                }
                call.response.setHeader("ETag", current.getAsHeader());
                call.sendBytes(200, file.contentType.toString(), file.bytes);
            } else if (call.method.equals("POST")) {
                file.acl = call.entity(ObjectAcl.class);
                call.send(204, null);
            } else if (call.method.equals("DELETE")) {
                stored.remove(key);
                call.send(204, null);
            }
        } else if (call.is("GET", "file", null)) {
            call.send(200, bucketAcls.getOrDefault(bucket, new BaseBucketAcl()));
        } else if (call.is("PUT", "file", null)) {
            bucketAcls.put(bucket, call.entity(BaseBucketAcl.class));
            call.send(204, null);
        } else if (call.is("DELETE", "file", null)) {
            files.remove(bucket);
            bucketAcls.remove(bucket);
            call.send(204, null);
        } else {
            return false;
        }
        return true;
    }
}
