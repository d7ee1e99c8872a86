/*
 * Pairs a converted entity with the Jetty response it came from; headers and status are read from
 * that response on each call rather than copied.
 */
package info.quavilor.rest.client;

import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.http.HttpFields;

/**
 * A response with its converted entity (null for no body).
 */
public class EntityResponse<T> {

    private final T entity;
    private final Response response;

    public EntityResponse(T entity, Response response) {
        this.entity = entity;
        this.response = response;
    }

    public T getEntity() {
        return entity;
    }

    public HttpFields getHeaders() {
        return response.getHeaders();
    }

    public int getStatus() {
        return response.getStatus();
    }
}
