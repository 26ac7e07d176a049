package unnamed;

import android.media.metrics.LogSessionId;

/**
 * Holds a log session id; null until assigned.
 */
public final class SessionIdHolder {

    public LogSessionId value;
}
