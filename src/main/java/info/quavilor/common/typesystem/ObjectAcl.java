/*
 * Pairs the read and write Permission of one object or file. Equality compares both sides by their
 * allowed and denied sets.
 */
package info.quavilor.common.typesystem;

import java.util.Objects;

/**
 * Who may read and who may write one object or file.
 */
public class ObjectAcl {

    private final Permission read;
    private final Permission write;

    public ObjectAcl(Permission read, Permission write) {
        this.read = read;
        this.write = write;
    }

    public ObjectAcl() {
        // Two separate, empty instances, so calling allow or deny on the read permission leaves
        // the write permission untouched.
        this(new Permission(), new Permission());
    }

    public Permission getReadPermissions() {
        return read;
    }

    public Permission getWritePermissions() {
        return write;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectAcl && read.equals(((ObjectAcl) o).read) && write.equals(((ObjectAcl) o).write);
    }

    @Override
    public int hashCode() {
        return Objects.hash(read, write);
    }
}
