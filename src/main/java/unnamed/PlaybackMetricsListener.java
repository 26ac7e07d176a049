/*
 * Keeps the playback session it reports to; the constructor does not keep the context.
 */
package unnamed;

import android.content.Context;
import android.media.metrics.PlaybackSession;

/**
 * Reports playback metrics to its playback session.
 */
public final class PlaybackMetricsListener {

    public final PlaybackSession playbackSession;

    public PlaybackMetricsListener(Context context, PlaybackSession playbackSession) {
        this.playbackSession = playbackSession;
    }
}
