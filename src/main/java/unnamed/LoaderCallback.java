package unnamed;

import android.graphics.Typeface;

/**
 * Told when a font loads or fails.
 */
public interface LoaderCallback {

    void onLoaded(Typeface typeface);

    void onFailed(Throwable error);
}
