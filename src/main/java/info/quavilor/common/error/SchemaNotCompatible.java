package info.quavilor.common.error;

import info.quavilor.rest.error.RestException;

/**
 * The schema cannot take a class specification (400).
 */
public class SchemaNotCompatible extends RestException {

    public SchemaNotCompatible(String message) {
        super(400, message);
    }
}
