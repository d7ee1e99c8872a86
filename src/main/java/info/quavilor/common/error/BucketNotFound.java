package info.quavilor.common.error;

import info.quavilor.rest.error.NotFound;

/**
 * The bucket is not known to the schema.
 */
public class BucketNotFound extends NotFound {

    public BucketNotFound(String message) {
        super(message);
    }
}
