package unnamed;

/**
 * The period a player's timeline is at.
 */
public final class TimelinePeriod {

    public final PeriodKey period;

    public TimelinePeriod(PeriodKey period) {
        this.period = period;
    }
}
