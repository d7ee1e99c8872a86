package info.quavilor.common.typesystem;

import java.util.Map;
import java.util.TreeMap;

/**
 * The permissions of a file bucket, one per operation (load, insert, update, delete, query).
 */
public class BaseBucketAcl {

    private final Map<String, Permission> permissions = new TreeMap<>();

    public Permission getPermission(String operation) {
        return permissions.computeIfAbsent(operation, op -> new Permission());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BaseBucketAcl && permissions.equals(((BaseBucketAcl) o).permissions);
    }

    @Override
    public int hashCode() {
        return permissions.hashCode();
    }
}
