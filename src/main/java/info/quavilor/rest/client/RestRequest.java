package info.quavilor.rest.client;

import info.quavilor.rest.service.EntityType;

import java.net.URI;
import java.util.concurrent.CompletableFuture;

import org.eclipse.jetty.client.HttpConversation;
import org.eclipse.jetty.client.HttpRequest;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.util.InputStreamResponseListener;

/**
 * A request of a RestClient that answers entities: whole (send) or as a lazily read stream
 * (sendStream). A status of 400 or more fails the future with the RestException that
 * ResponseListener.handleError builds.
 */
public class RestRequest extends HttpRequest {

    private final RestClient client;

    protected RestRequest(RestClient client, URI uri) {
        super(client, new HttpConversation(), uri);
        this.client = client;
    }

    /**
     * Entity listeners convert with this request's converter service.
     */
    @Override
    public void send(Response.CompleteListener listener) {
        if (listener instanceof EntityResponseListener) {
            ((EntityResponseListener<?>) listener).setConverterService(client.getConverterService());
        }
        super.send(listener);
    }

    public <T> CompletableFuture<EntityResponse<T>> send(Class<T> type) {
        return send(new EntityType<>(type));
    }

    public <T> CompletableFuture<EntityResponse<T>> send(EntityType<T> type) {
        CompletableFuture<EntityResponse<T>> future = new CompletableFuture<>();
        send(new EntityResponseListener<T>(type) {
            @Override
            public void onComplete(EntityResult<T> result) {
                if (result.isSucceeded()) {
                    future.complete(new EntityResponse<>(result.getEntity(), result.getResponse()));
                } else {
                    future.completeExceptionally(result.getFailure());
                }
            }
        });
        return future;
    }

    /**
     * Completes once the headers are in; the body, a JSON array, is read as the stream is
     * consumed. An error body is read on another thread, since the exchange waits for its
     * content to be consumed.
     */
    public <T> CompletableFuture<EntityStreamResponse<T>> sendStream(EntityType<T> type) {
        CompletableFuture<EntityStreamResponse<T>> future = new CompletableFuture<>();
        send(new InputStreamResponseListener() {
            @Override
            public void onHeaders(Response response) {
                super.onHeaders(response);
                if (response.getStatus() < 400) {
                    future.complete(new EntityStreamResponse<>(response,
                            client.getConverterService().readStream(getInputStream(), type.getType())));
                } else {
                    CompletableFuture.runAsync(() -> future.completeExceptionally(
                            ResponseListener.handleError(RestRequest.this, response, getInputStream())));
                }
            }

            @Override
            public void onFailure(Response response, Throwable failure) {
                super.onFailure(response, failure);
                future.completeExceptionally(failure);
            }
        });
        return future;
    }
}
