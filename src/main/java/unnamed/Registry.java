package unnamed;

import java.util.Collections;
import java.util.Map;

/**
 * Properties built per type. Also makes failed results.
 */
public final class Registry {

    public final Map<Class<?>, Transformer> properties;

    public Registry(Map<Class<?>, Transformer> properties) {
        this.properties = properties;
    }

    public static Map<Class<?>, Transformer> withProperty(Class<?> type, Transformer transformer) {
        return Collections.singletonMap(type, transformer);
    }

    public static Registry build(Map<Class<?>, Transformer> properties) {
        return new Registry(properties);
    }

    /**
     * A failed {@link Result} holding the exception.
     */
    public static Object failure(Throwable exception) {
        return Result.constructor_impl(new Result.Failure(exception));
    }
}
