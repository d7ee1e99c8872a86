package info.quavilor.events.pubsub;

import info.quavilor.common.typesystem.Bucket;

import java.util.Objects;

/**
 * A query over a bucket whose matches are followed as objects change. The query has the JSON form
 * of ad hoc queries.
 */
public class StreamingQuery {

    private final Bucket bucket;
    private final String query;

    public StreamingQuery(Bucket bucket, String query) {
        this.bucket = bucket;
        this.query = query;
    }

    public Bucket getBucket() {
        return bucket;
    }

    public String getQuery() {
        return query;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StreamingQuery && bucket.equals(((StreamingQuery) o).bucket) && query.equals(((StreamingQuery) o).query);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bucket, query);
    }
}
