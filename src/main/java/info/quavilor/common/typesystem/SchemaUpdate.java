package info.quavilor.common.typesystem;

import java.util.List;

/**
 * A change of the schema. Its JSON form names its kind in a "type" field.
 */
public abstract class SchemaUpdate {

    /**
     * The bucket the update changes, or null when it spans several classes.
     */
    public abstract Bucket getBucket();

    /**
     * Removes the class of a bucket.
     */
    public static class DeleteClass extends SchemaUpdate {

        private final Bucket bucket;

        public DeleteClass(Bucket bucket) {
            this.bucket = bucket;
        }

        @Override
        public Bucket getBucket() {
            return bucket;
        }
    }

    /**
     * Several updates applied in order.
     */
    public static class BulkUpdate extends SchemaUpdate {

        private final List<SchemaUpdate> updates;

        public BulkUpdate(List<SchemaUpdate> updates) {
            this.updates = updates;
        }

        public List<SchemaUpdate> getUpdates() {
            return updates;
        }

        @Override
        public Bucket getBucket() {
            return null;
        }
    }
}
