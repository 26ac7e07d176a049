package unnamed;

/**
 * Identifies a queued period.
 */
public interface PeriodKey {
}
