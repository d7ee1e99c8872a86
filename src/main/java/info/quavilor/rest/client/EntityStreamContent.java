/*
 * Streams entities to Jetty as a JSON array of unknown length. The iterator pulls one element from
 * the wrapped Stream for each buffer, prefixing "[" to the first and "," to the rest, and ends
 * with one closing chunk.
 */
package info.quavilor.rest.client;

import info.quavilor.rest.conversion.Serializer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.stream.Stream;

import org.eclipse.jetty.client.api.ContentProvider;

/**
 * A request body that writes a stream of entities as a JSON array, one element at a time as the
 * request is sent.
 */
public class EntityStreamContent<T> implements ContentProvider.Typed {

    private final Stream<T> entities;

    public EntityStreamContent(Class<T> type, Stream<T> entities) {
        this.entities = entities;
    }

    @Override
    public long getLength() {
        // -1 tells Jetty the length is unknown, since elements are serialized only as they are
        // pulled.
        return -1;
    }

    @Override
    public String getContentType() {
        return "application/json";
    }

    @Override
    public Iterator<ByteBuffer> iterator() {
        Iterator<T> elements = entities.iterator();
        return new Iterator<ByteBuffer>() {
            // opened records that "[" has been written; closed is set by the closing chunk so that
            // hasNext turns false.
            private boolean opened;
            private boolean closed;

            @Override
            public boolean hasNext() {
                return !closed;
            }

            @Override
            public ByteBuffer next() {
                String chunk;
                // Example: entities a and b give the chunks "[a", ",b", "]", while an empty stream
                // gives the single chunk "[]".
                if (elements.hasNext()) {
                    chunk = (opened ? "," : "[") + Serializer.getInstance().toJson(elements.next());
                    opened = true;
                } else {
                    chunk = opened ? "]" : "[]";
                    closed = true;
                }
                return ByteBuffer.wrap(chunk.getBytes(StandardCharsets.UTF_8));
            }
        };
    }
}
