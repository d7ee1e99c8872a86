package info.quavilor.rest;

/**
 * A request received by a server-side provider; clients pass null.
 */
public interface Request {
}
