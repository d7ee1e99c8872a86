package info.quavilor.rest;

/**
 * A response written by a server-side provider; clients pass null.
 */
public interface Response {
}
