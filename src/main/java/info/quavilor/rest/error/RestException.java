package info.quavilor.rest.error;

/**
 * A failure the server reported, with the HTTP status it came with. Subclasses name the error
 * that the server's error body carries.
 */
public class RestException extends Exception {

    private final int status;

    public RestException(int status, String message) {
        super(message);
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
