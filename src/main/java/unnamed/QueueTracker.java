package unnamed;

/**
 * Tracks the queued periods and the player's last timeline snapshot.
 */
public final class QueueTracker {

    public ImmutableItems queue = ImmutableItems.copyOf(new ItemList());

    public PeriodKey readingPeriod;

    public PeriodKey playingPeriod;

    public PeriodKey currentPeriod;

    public TimelinePeriod timeline;

    /**
     * The player's period if queued, else the timeline's period if queued, else the reading period.
     */
    public static PeriodKey resolveCurrent(PlayerApi player, ImmutableItems queue, PeriodKey readingPeriod,
            TimelinePeriod timeline) {
        PeriodKey period = player.currentPeriod();
        if (!queue.contains(period) && timeline != null) {
            period = timeline.period;
        }
        return queue.contains(period) ? period : readingPeriod;
    }

    /**
     * Keeps the snapshot. Its period becomes current when queued.
     */
    public void update(TimelinePeriod snapshot) {
        timeline = snapshot;
        if (queue.contains(snapshot.period)) {
            currentPeriod = snapshot.period;
        }
    }
}
