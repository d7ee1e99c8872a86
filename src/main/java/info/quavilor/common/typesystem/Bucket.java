/*
 * Names a bucket and builds the REST paths of its objects, schema, files, indexes and code by
 * prefixing the name. Two buckets are equal exactly when their names are, so a newly built
 * Bucket("User") equals USER and both find the same map entry.
 */
package info.quavilor.common.typesystem;

/**
 * A named collection of objects, files, code and indexes. The paths below are relative to the
 * REST API's base URL.
 */
public class Bucket {

    public static final Bucket USER = new Bucket("User");
    public static final Bucket DEVICE = new Bucket("Device");

    private final String name;

    public Bucket(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getAsDbPath() {
        return "/db/" + name;
    }

    public String getAsSchemaPath() {
        return "/schema/" + name;
    }

    public String getAsFilePath() {
        return "/file/" + name;
    }

    public String getAsIndexPath() {
        return "/index/" + name;
    }

    public String getAsCodePath() {
        return "/code/" + name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Bucket && name.equals(((Bucket) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
