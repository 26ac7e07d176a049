package unnamed;

/**
 * Handles player events for its analytics.
 */
public final class PlayerEventHandler {

    public final PlaybackAnalytics analytics;

    public PlayerEventHandler(PlaybackAnalytics analytics) {
        this.analytics = analytics;
    }
}
