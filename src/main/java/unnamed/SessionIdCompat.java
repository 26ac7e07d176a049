/*
 * Treats a missing log session id and the platform's none value as the same case.
 */
package unnamed;

import android.media.metrics.LogSessionId;

public final class SessionIdCompat {

    /**
     * True for null or LOG_SESSION_ID_NONE.
     */
    public static boolean isNone(LogSessionId id) {
        return id == null || id.equals(LogSessionId.LOG_SESSION_ID_NONE);
    }
}
