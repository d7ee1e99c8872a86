/*
 * Keeps a local DefaultSchema in step with the server's schema. Each call that changes the schema
 * sends the change to /schema or to a bucket's schema path, then feeds the returned
 * ClassSpecification or list into the local schema through replaceClass, replaceSchema or
 * deleteClass. Reads are answered locally, and a bucket missing locally is fetched on demand by
 * load. A local SchemaNotCompatible or BucketNotFound is rethrown as a RuntimeException after the
 * server has already applied the change, which leaves the two copies out of step.
 */
package info.quavilor.client;

import info.quavilor.common.error.BucketNotFound;
import info.quavilor.common.error.SchemaNotCompatible;
import info.quavilor.common.typesystem.Bucket;
import info.quavilor.common.typesystem.SchemaUpdate;
import info.quavilor.common.typesystem.UserInfo;
import info.quavilor.pluggable.types.data.DBClass;
import info.quavilor.pluggable.types.data.DBSchema;
import info.quavilor.pluggable.types.data.Schema;
import info.quavilor.predefined.DefaultSchema;
import info.quavilor.rest.client.EntityContent;
import info.quavilor.rest.client.EntityResponse;
import info.quavilor.rest.client.RestClient;
import info.quavilor.rest.client.RestRequest;
import info.quavilor.rest.conversion.ClassSpecification;
import info.quavilor.rest.service.EntityType;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.HttpStatus;

public class SchemaClient implements Schema {

    private RestClient client;
    private DefaultSchema schema;

    public SchemaClient(RestClient client, DefaultSchema schema) {
        this.client = client;
        this.schema = schema;
        // Construction makes a network call, so the server must be reachable when this object is
        // built.
        loadAll();
    }

    protected RestClient getClient() {
        return client;
    }

    /**
     * Builds one DeleteClass per class known locally and sends them together as a single
     * BulkUpdate. Classes that exist only on the server are not included, and an empty local
     * schema still sends an empty update.
     */
    public void removeAll(UserInfo userInfo) {
        LinkedList<SchemaUpdate> updates = new LinkedList<>();
        for (DBClass cls : getAllClasses()) {
            updates.add(new SchemaUpdate.DeleteClass(cls.getBucket()));
        }

        SchemaUpdate.BulkUpdate update = new SchemaUpdate.BulkUpdate(updates);
        updateAll(update, userInfo);
    }

    public boolean contains(Bucket bucket) {
        return schema.contains(bucket);
    }

    /**
     * Looks up the class locally first; on BucketNotFound it fetches it from the server, which
     * also caches it.
     */
    public DBSchema get(Bucket bucket) {
        try {
            return schema.get(bucket);
        } catch (BucketNotFound bucketNotFound) {
            return load(bucket);
        }
    }

    public DBClass getClass(Bucket bucket) {
        try {
            return schema.getClass(bucket);
        } catch (BucketNotFound bucketNotFound) {
            return load(bucket);
        }
    }

    public List<? extends DBSchema> getAll() {
        return schema.getAll();
    }

    /**
     * Sends no token. After the spec is stored, the class is read back from the local schema, so
     * the returned instance is the one held there.
     */
    public DBClass load(Bucket bucket) {
        RestRequest request = getClient().newRequest(bucket.getAsSchemaPath());
        ClassSpecification spec = request.send(ClassSpecification.class).join().getEntity();
        try {
            schema.replaceClass(spec);
            return schema.getClass(bucket);
        } catch (SchemaNotCompatible | BucketNotFound schemaNotCompatible) {
            throw new RuntimeException(schemaNotCompatible);
        }
    }

    public List<? extends DBClass> loadAll() {
        RestRequest request = getClient().newRequest("/schema");
        // The server's full list replaces the entire local schema.
        List<ClassSpecification> specs = request.send(new EntityType<List>(List.class, ClassSpecification.class)).join().getEntity();
        try {
            schema.replaceSchema(specs);
            return schema.getAllClasses();
        } catch (SchemaNotCompatible schemaNotCompatible) {
            throw new RuntimeException(schemaNotCompatible);
        }
    }

    /**
     * The server's answer, not the argument, is what gets stored and returned.
     */
    public DBClass add(ClassSpecification spec, UserInfo userInfo) {
        RestRequest request = getClient().newRequest(spec.getBucket().getAsSchemaPath());
        request.method(HttpMethod.POST);
        request.content(new EntityContent<>(ClassSpecification.class, spec));
        QuavilorClient.addToken(userInfo, request);
        spec = request.send(ClassSpecification.class).join().getEntity();
        try {
            schema.replaceClass(spec);
        } catch (SchemaNotCompatible schemaNotCompatible) {
            throw new RuntimeException(schemaNotCompatible);
        }
        return getClass(spec.getBucket());
    }

    public List<? extends DBClass> addAll(List<ClassSpecification> specs, UserInfo userInfo) {
        RestRequest request = getClient().newRequest("/schema");
        request.method(HttpMethod.POST);
        request.content(new EntityContent<>(new EntityType<List>(List.class, ClassSpecification.class), specs));
        QuavilorClient.addToken(userInfo, request);
        // The returned list replaces the whole local schema, so classes absent from it are dropped
        // locally.
        specs = request.send(new EntityType<List>(List.class, ClassSpecification.class)).join().getEntity();
        try {
            schema.replaceSchema(specs);
        } catch (SchemaNotCompatible schemaNotCompatible) {
            throw new RuntimeException(schemaNotCompatible);
        }
        return getAllClasses();
    }

    /**
     * A null bucket marks an update that spans several classes, and those must go through
     * updateAll. A null spec in the reply means the class is gone: it is removed locally and null
     * is returned.
     */
    public DBClass update(SchemaUpdate update, UserInfo userInfo) {
        if (update.getBucket() == null) {
            throw new IllegalArgumentException("The schema update affects multiple schema classes, use updateAll() instead.");
        }

        RestRequest request = getClient().newRequest(update.getBucket().getAsSchemaPath());
        request.method(HttpMethod.POST);
        request.content(new EntityContent<>(SchemaUpdate.class, update));
        QuavilorClient.addToken(userInfo, request);
        ClassSpecification spec = request.send(ClassSpecification.class).join().getEntity();

        try {
            if (spec == null) {
                schema.deleteClass(update.getBucket());
            } else {
                schema.replaceClass(spec);
            }

        } catch (SchemaNotCompatible schemaNotCompatible) {
            throw new RuntimeException(schemaNotCompatible);
        }
        return spec == null ? null : getClass(spec.getBucket());
    }

    /**
     * Posts to /schema and replaces the whole local schema with the answer; removeAll relies on
     * this to clear the local copy.
     */
    public List<? extends DBClass> updateAll(SchemaUpdate update, UserInfo userInfo) {
        RestRequest request = getClient().newRequest("/schema");
        request.method(HttpMethod.POST);
        request.content(new EntityContent<>(SchemaUpdate.class, update));
        QuavilorClient.addToken(userInfo, request);
        List<ClassSpecification> specs = request.send(new EntityType<List>(List.class, ClassSpecification.class)).join().getEntity();
        try {
            schema.replaceSchema(specs);
        } catch (SchemaNotCompatible schemaNotCompatible) {
            throw new RuntimeException(schemaNotCompatible);
        }
        return getAllClasses();
    }

    /**
     * Same flow as add, but with PUT, and the server's answer replaces the local class.
     */
    public DBClass replace(ClassSpecification spec, UserInfo userInfo) {
        RestRequest request = getClient().newRequest(spec.getBucket().getAsSchemaPath());
        request.method(HttpMethod.PUT);
        request.content(new EntityContent<>(ClassSpecification.class, spec));
        QuavilorClient.addToken(userInfo, request);
        spec = request.send(ClassSpecification.class).join().getEntity();
        try {
            schema.replaceClass(spec);
        } catch (SchemaNotCompatible schemaNotCompatible) {
            throw new RuntimeException(schemaNotCompatible);
        }
        return getClass(spec.getBucket());
    }

    public List<? extends DBClass> replaceAll(List<ClassSpecification> specs, UserInfo userInfo) {
        RestRequest request = getClient().newRequest("/schema");
        request.method(HttpMethod.PUT);
        request.content(new EntityContent<>(new EntityType<List>(List.class, ClassSpecification.class), specs));
        QuavilorClient.addToken(userInfo, request);
        specs = request.send(new EntityType<List>(List.class, ClassSpecification.class)).join().getEntity();
        try {
            schema.replaceSchema(specs);
        } catch (SchemaNotCompatible e) {
            throw new RuntimeException(e);
        }
        return getAllClasses();
    }

    /**
     * The local class is removed whatever the status, even on 304. The result is false only for
     * 304 Not Modified, and true for any other status that reaches this point.
     */
    public boolean delete(Bucket bucket, UserInfo userInfo) {
        RestRequest request = getClient().newRequest(bucket.getAsSchemaPath());
        request.method(HttpMethod.DELETE);
        QuavilorClient.addToken(userInfo, request);
        EntityResponse<Void> response = request.send(Void.class).join();
        try {
            schema.deleteClass(bucket);
        } catch (SchemaNotCompatible schemaNotCompatible) {
            throw new RuntimeException(schemaNotCompatible);
        }
        return response.getStatus() != HttpStatus.NOT_MODIFIED_304;
    }
}
