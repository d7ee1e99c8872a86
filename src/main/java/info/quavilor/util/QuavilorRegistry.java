package info.quavilor.util;

import info.quavilor.rest.conversion.ConverterService;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the module, which binds interfaces to the classes that serve them, and the converter
 * service of everything built on it.
 */
public class QuavilorRegistry {

    private final Module module = new Module();
    private final ConverterService converterService = new ConverterService();

    public Module getModule() {
        return module;
    }

    public ConverterService getConverterService() {
        return converterService;
    }

    /**
     * Bindings of types to implementations, each made once and then shared.
     */
    public static class Module {

        private final Map<Class<?>, Class<?>> bindings = new HashMap<>();
        private final Map<Class<?>, Object> instances = new HashMap<>();

        public synchronized <T> void bind(Class<T> type, Class<? extends T> implementation) {
            bindings.put(type, implementation);
            instances.remove(type);
        }

        /**
         * The shared instance of the class bound to the type, made with its no-argument
         * constructor on first use.
         */
        public synchronized <T> T moduleInstance(Class<T> type) {
            Object instance = instances.get(type);
            if (instance == null) {
                Class<?> implementation = bindings.getOrDefault(type, type);
                try {
                    instance = implementation.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
                instances.put(type, instance);
            }
            return type.cast(instance);
        }
    }
}
