package unnamed;

/**
 * A player at a period, with its analytics.
 */
public final class PlayerImpl implements PlayerApi {

    public final PlaybackAnalytics analytics = new PlaybackAnalytics(this);

    public PeriodKey period;

    @Override
    public PeriodKey currentPeriod() {
        return period;
    }

    public TimelinePeriod snapshot() {
        return new TimelinePeriod(period);
    }
}
