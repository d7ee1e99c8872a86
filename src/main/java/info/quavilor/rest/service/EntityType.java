package info.quavilor.rest.service;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * The full type of an entity, generic arguments included, e.g. List of Ref.
 */
public class EntityType<T> {

    private final Type type;

    public EntityType(Class<T> type) {
        this.type = type;
    }

    public EntityType(Class<? super T> rawType, Class<?>... arguments) {
        this.type = arguments.length == 0 ? rawType : TypeToken.getParameterized(rawType, arguments).getType();
    }

    public Type getType() {
        return type;
    }
}
