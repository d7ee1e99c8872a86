/*
 * Holds one process-wide Serializer whose converter service can be replaced at run time. Each
 * conversion method reads the field anew, so a replacement applies to later calls, not to calls
 * already under way.
 */
package info.quavilor.rest.conversion;

import com.google.gson.JsonElement;

/**
 * The shared converter for code that is handed no converter service of its own.
 */
public class Serializer {

    private static final Serializer INSTANCE = new Serializer();

    /**
     * volatile, so a service set on one thread is seen by conversions on any other.
     */
    private volatile ConverterService converterService = new ConverterService();

    public static Serializer getInstance() {
        return INSTANCE;
    }

    public void setConverterService(ConverterService converterService) {
        this.converterService = converterService;
    }

    public ConverterService getConverterService() {
        return converterService;
    }

    public <T> T fromJsonElement(Class<T> type, JsonElement json) {
        return converterService.fromJsonElement(json, type);
    }

    public <T> T fromJson(Class<T> type, String json) {
        return converterService.fromJson(json, type);
    }

    public String toJson(Object entity) {
        return converterService.toJson(entity);
    }
}
