package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A player's analytics: its queue tracker and listeners.
 */
public final class PlaybackAnalytics {

    public final PlayerApi player;

    public final QueueTracker queueTracker = new QueueTracker();

    public final List<Object> listeners = new ArrayList<>();

    public PlaybackAnalytics(PlayerApi player) {
        this.player = player;
    }
}
