package info.quavilor.pluggable;

/**
 * Marks a provider of object reads and writes.
 */
public interface CRUD {
}
