/*
 * Serializes one entity up front through the shared Serializer's converter service and hands the
 * text to Jetty as a UTF-8 string body.
 */
package info.quavilor.rest.client;

import info.quavilor.rest.conversion.Serializer;
import info.quavilor.rest.service.EntityType;

import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.client.util.StringContentProvider;

/**
 * A request body holding one entity: JSON, or plain text for a String.
 */
public class EntityContent<T> extends StringContentProvider {

    public EntityContent(Class<T> type, T entity) {
        this(new EntityType<>(type), entity);
    }

    public EntityContent(EntityType<T> type, T entity) {
        // A String entity is sent as text/plain and anything else as application/json; the Class
        // constructor only wraps the type in an EntityType.
        super(type.getType() == String.class ? "text/plain" : "application/json",
                Serializer.getInstance().getConverterService().toBody(entity, type.getType()), StandardCharsets.UTF_8);
    }
}
