package unnamed;

import org.json.JSONObject;

public final class Unwrapper {

    /**
     * Maps, collections and arrays become org.json values, so toString gives JSON. Strings stay
     * strings.
     */
    public static Object unwrap(Object value) {
        return JSONObject.wrap(value);
    }
}
