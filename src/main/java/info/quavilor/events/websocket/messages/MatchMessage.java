package info.quavilor.events.websocket.messages;

import com.google.gson.JsonArray;

import info.quavilor.events.pubsub.MatchType;
import info.quavilor.events.pubsub.ObjectUpdate;
import info.quavilor.events.pubsub.StreamingQuery;

import java.time.LocalDateTime;

/**
 * What the event socket sends for a query: either the initial result (the matching objects as
 * JSON) or one match of a change.
 */
public class MatchMessage {

    private final StreamingQuery query;
    private final LocalDateTime date;
    private final JsonArray result;
    private final Match match;

    public MatchMessage(StreamingQuery query, LocalDateTime date, JsonArray result) {
        this(query, date, result, null);
    }

    public MatchMessage(StreamingQuery query, LocalDateTime date, Match match) {
        this(query, date, null, match);
    }

    private MatchMessage(StreamingQuery query, LocalDateTime date, JsonArray result, Match match) {
        this.query = query;
        this.date = date;
        this.result = result;
        this.match = match;
    }

    public boolean isResult() {
        return result != null;
    }

    public JsonArray getResult() {
        return result;
    }

    public StreamingQuery getQuery() {
        return query;
    }

    public LocalDateTime getDate() {
        return date;
    }

    public Match getMatch() {
        return match;
    }

    /**
     * A change of an object and how it relates to the query.
     */
    public static class Match {

        private final MatchType matchType;
        private final ObjectUpdate update;

        public Match(MatchType matchType, ObjectUpdate update) {
            this.matchType = matchType;
            this.update = update;
        }

        public MatchType getMatchType() {
            return matchType;
        }

        public ObjectUpdate getUpdate() {
            return update;
        }
    }
}
