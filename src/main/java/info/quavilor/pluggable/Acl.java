package info.quavilor.pluggable;

/**
 * Marks a provider of access control lists.
 */
public interface Acl {
}
