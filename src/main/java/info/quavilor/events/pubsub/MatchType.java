package info.quavilor.events.pubsub;

/**
 * How a change relates to a query: add (a new match), match (still matching), remove (no longer
 * matching).
 */
public enum MatchType {
    add, match, remove
}
