package info.quavilor.common.error;

import info.quavilor.rest.error.RestException;

/**
 * The transaction is not known or no longer active (404).
 */
public class TransactionUnavailable extends RestException {

    public TransactionUnavailable(String message) {
        super(404, message);
    }
}
