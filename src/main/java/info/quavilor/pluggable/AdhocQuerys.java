package info.quavilor.pluggable;

/**
 * Marks a provider of ad hoc queries over a bucket.
 */
public interface AdhocQuerys {
}
