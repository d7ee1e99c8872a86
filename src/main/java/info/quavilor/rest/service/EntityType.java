package info.quavilor.rest.service;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

/**
 * The full type of an entity, generic arguments included, e.g. List of Ref.
 */
public class EntityType<T> {

    private final Class<? super T> rawType;
    private final Type type;

    public EntityType(Class<T> type) {
        this.rawType = type;
        this.type = type;
    }

    public EntityType(Class<? super T> rawType, Class<?>... arguments) {
        this.rawType = rawType;
        this.type = arguments.length == 0 ? rawType : TypeToken.getParameterized(rawType, arguments).getType();
    }

    public Class<? super T> getRawType() {
        return rawType;
    }

    public Type getType() {
        return type;
    }
}
