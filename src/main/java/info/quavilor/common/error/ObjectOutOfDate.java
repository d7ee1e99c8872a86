package info.quavilor.common.error;

import info.quavilor.rest.error.RestException;

/**
 * The version sent does not match the stored one (412).
 */
public class ObjectOutOfDate extends RestException {

    public ObjectOutOfDate(String message) {
        super(412, message);
    }
}
