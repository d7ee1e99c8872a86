package info.quavilor.common.error;

import info.quavilor.rest.error.RestException;

/**
 * The server cannot run the query (400).
 */
public class QueryNotSupported extends RestException {

    public QueryNotSupported(String message) {
        super(400, message);
    }
}
