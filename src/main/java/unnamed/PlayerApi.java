package unnamed;

/**
 * A player, as the analytics see it.
 */
public interface PlayerApi {

    PeriodKey currentPeriod();
}
