package info.quavilor.common.error;

import info.quavilor.rest.error.RestException;

/**
 * The transaction was aborted and cannot commit (409).
 */
public class TransactionAborted extends RestException {

    public TransactionAborted(String message) {
        super(409, message);
    }
}
