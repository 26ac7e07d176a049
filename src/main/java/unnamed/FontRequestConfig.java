package unnamed;

import android.content.Context;

/**
 * What a font request is made with.
 */
public final class FontRequestConfig {

    public final Context context;

    public FontRequestConfig(Context context) {
        this.context = context;
    }
}
