/*
 * Neither method calls the loader callback directly. Each posts the call to the executor, so the
 * callback runs wherever that executor runs it, not on the caller's thread.
 */
package unnamed;

import android.graphics.Typeface;

import java.util.concurrent.Executor;

/**
 * Forwards to the loader callback on the executor.
 */
public final class LoadCallback {

    private final LoaderCallback callback;

    private final Executor executor;

    public LoadCallback(LoaderCallback callback, Executor executor) {
        this.callback = callback;
        this.executor = executor;
    }

    public void onLoaded(Typeface typeface) {
        executor.execute(() -> callback.onLoaded(typeface));
    }

    public void onFailed(Throwable error) {
        executor.execute(() -> callback.onFailed(error));
    }
}
