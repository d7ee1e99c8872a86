package info.quavilor.common.error;

import info.quavilor.rest.error.NotFound;

/**
 * No object is stored under the requested path.
 */
public class ObjectNotFound extends NotFound {

    public ObjectNotFound(String message) {
        super(message);
    }
}
