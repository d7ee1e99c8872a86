package info.quavilor.pluggable;

/**
 * Marks a provider of partial updates of single fields.
 */
public interface PartialUpdate {
}
