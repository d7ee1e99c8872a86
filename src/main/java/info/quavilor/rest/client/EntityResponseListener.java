package info.quavilor.rest.client;

import info.quavilor.rest.conversion.ConverterService;
import info.quavilor.rest.conversion.Serializer;
import info.quavilor.rest.service.EntityType;

import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.api.Result;
import org.eclipse.jetty.client.util.BufferingResponseListener;

/**
 * Buffers the body and hands the converted entity, or the failure, to onComplete(EntityResult).
 * A status of 400 or more fails with the RestException of the error body; a 304 or an empty body
 * gives a null entity.
 */
public abstract class EntityResponseListener<T> extends BufferingResponseListener {

    private final EntityType<T> type;
    private ConverterService converterService = Serializer.getInstance().getConverterService();

    public EntityResponseListener(Class<T> type) {
        this(new EntityType<>(type));
    }

    public EntityResponseListener(EntityType<T> type) {
        super(Integer.MAX_VALUE);
        this.type = type;
    }

    void setConverterService(ConverterService converterService) {
        this.converterService = converterService;
    }

    @Override
    public void onComplete(Result result) {
        Response response = result.getResponse();
        if (result.isFailed()) {
            onComplete(new EntityResult<>(null, response, result.getFailure()));
        } else if (response.getStatus() >= 400) {
            onComplete(new EntityResult<>(null, response, ResponseListener.handleError(result.getRequest(), response, getContentAsInputStream())));
        } else {
            T entity;
            try {
                String body = getContentAsString(StandardCharsets.UTF_8);
                // A String asked of a JSON string is the string that it encodes; of any other answer, its text.
                boolean json = type.getType() == String.class && "application/json".equals(getMediaType())
                        && body.trim().startsWith("\"");
                entity = json ? converterService.fromJson(body, String.class) : converterService.fromBody(body, type.getType());
            } catch (RuntimeException e) {
                onComplete(new EntityResult<>(null, response, e));
                return;
            }
            onComplete(new EntityResult<>(entity, response, null));
        }
    }

    public abstract void onComplete(EntityResult<T> result);
}
