/*
 * Carries the outcome of one exchange to EntityResponseListener.onComplete: a converted entity on
 * success, or a failure with a null entity.
 */
package info.quavilor.rest.client;

import org.eclipse.jetty.client.api.Response;

/**
 * The outcome of an exchange: the converted entity, or the failure.
 */
public class EntityResult<T> {

    private final T entity;
    private final Response response;
    private final Throwable failure;

    public EntityResult(T entity, Response response, Throwable failure) {
        this.entity = entity;
        this.response = response;
        this.failure = failure;
    }

    /**
     * Success depends on the failure alone, so a null entity with no failure, as after an empty
     * body or a 304, still counts as succeeded.
     */
    public boolean isSucceeded() {
        return failure == null;
    }

    public T getEntity() {
        return entity;
    }

    public Response getResponse() {
        return response;
    }

    public Throwable getFailure() {
        return failure;
    }
}
