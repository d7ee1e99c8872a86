package info.quavilor.events.websocket.messages;

import info.quavilor.events.pubsub.StreamingQuery;
import info.quavilor.rest.conversion.Serializer;

/**
 * Registers (or unregisters) a streaming query on the event socket. With fromStart the current
 * matches, at most limit of them (-1 for all) in sort order, come first as one result.
 */
public class QueryMessage {

    private final StreamingQuery query;
    private final boolean register;
    private final boolean fromStart;
    private final int limit;
    private final String sort;
    private final String token;

    public QueryMessage(StreamingQuery query, boolean register, boolean fromStart, int limit, String sort, String token) {
        this.query = query;
        this.register = register;
        this.fromStart = fromStart;
        this.limit = limit;
        this.sort = sort;
        this.token = token;
    }

    public StreamingQuery getQuery() {
        return query;
    }

    public boolean isFromStart() {
        return fromStart;
    }

    public int getLimit() {
        return limit;
    }

    public String getSort() {
        return sort;
    }

    public String getToken() {
        return token;
    }

    public String toJson() {
        return Serializer.getInstance().toJson(this);
    }
}
