package unnamed;

import android.content.Context;

public final class FontProviders {

    /**
     * The font provider's config, or null when there is none. This device has none.
     */
    public static FontConfig create(Context context) {
        return null;
    }
}
