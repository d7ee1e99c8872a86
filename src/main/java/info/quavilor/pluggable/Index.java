package info.quavilor.pluggable;

/**
 * Marks a provider of index management.
 */
public interface Index {
}
