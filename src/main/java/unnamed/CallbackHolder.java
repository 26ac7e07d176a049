package unnamed;

import java.util.List;

/**
 * Holds the callback that gets results or an error.
 */
public final class CallbackHolder {

    public final Callback callback;

    public CallbackHolder(Callback callback) {
        this.callback = callback;
    }

    public interface Callback {

        void onResult(List<?> results);

        void onError(Throwable error);
    }
}
