package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * Attaches to a looper, with an optional callback.
 */
public interface LooperHandler {

    void attach(Looper looper, Handler.Callback callback);
}
