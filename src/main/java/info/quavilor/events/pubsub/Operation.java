package info.quavilor.events.pubsub;

/**
 * The write that changed an object.
 */
public enum Operation {
    insert, update, delete
}
