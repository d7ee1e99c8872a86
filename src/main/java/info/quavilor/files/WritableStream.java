package info.quavilor.files;

/**
 * A file upload written piece by piece.
 */
public interface WritableStream {
}
