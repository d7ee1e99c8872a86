/*
 * Wraps a Jetty Response together with a Stream of elements and forwards each Response method it
 * implements to the wrapped response, so callers can treat it as a plain response while they read
 * the entity.
 */
package info.quavilor.rest.client;

import java.util.List;
import java.util.stream.Stream;

import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpVersion;

/**
 * A response whose entity is a stream of elements read as it is consumed.
 */
public class EntityStreamResponse<T> implements Response {

    private final Response response;
    private final Stream<T> entity;

    public EntityStreamResponse(Response response, Stream<T> entity) {
        this.response = response;
        this.entity = entity;
    }

    /**
     * Returns the stream given at construction; its elements are read as it is consumed, and like
     * any Stream it can be traversed only once.
     */
    public Stream<T> getEntity() {
        return entity;
    }

    @Override
    public Request getRequest() {
        return response.getRequest();
    }

    @Override
    public <L extends ResponseListener> List<L> getListeners(Class<L> listenerClass) {
        return response.getListeners(listenerClass);
    }

    @Override
    public HttpVersion getVersion() {
        return response.getVersion();
    }

    @Override
    public int getStatus() {
        return response.getStatus();
    }

    @Override
    public String getReason() {
        return response.getReason();
    }

    @Override
    public HttpFields getHeaders() {
        return response.getHeaders();
    }

    @Override
    public boolean abort(Throwable cause) {
        // Abort goes to the wrapped response, which stops the exchange whose body feeds the stream
        // in RestRequest.sendStream.
        return response.abort(cause);
    }
}
