/*
 * Holds a media type whose equality and hash ignore letter case. Null or blank input becomes the
 * shared octet-stream value, and other input is trimmed first.
 */
package info.quavilor.rest.conversion;

import java.util.Objects;

/**
 * A media type such as text/plain; application/octet-stream when none is given.
 */
public class ContentType {

    public static final ContentType OCTET_STREAM = new ContentType("application/octet-stream");

    private final String value;

    private ContentType(String value) {
        this.value = value;
    }

    public static ContentType parse(String value) {
        return value == null || value.isBlank() ? OCTET_STREAM : new ContentType(value.trim());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContentType && value.equalsIgnoreCase(((ContentType) o).value);
    }

    @Override
    public int hashCode() {
        // Hashing the lower-cased text keeps hashCode consistent with the case-insensitive equals,
        // so "Text/Plain" and "text/plain" hash alike.
        return Objects.hash(value.toLowerCase());
    }

    @Override
    public String toString() {
        return value;
    }
}
