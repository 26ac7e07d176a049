package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Quirks of this device by type; none are known.
 */
public final class DeviceQuirks {

    public static final Map<Class<?>, Object> quirks = new HashMap<>();
}
