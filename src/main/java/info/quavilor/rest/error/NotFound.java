package info.quavilor.rest.error;

/**
 * The requested resource does not exist (404).
 */
public class NotFound extends RestException {

    public NotFound(String message) {
        super(404, message);
    }
}
