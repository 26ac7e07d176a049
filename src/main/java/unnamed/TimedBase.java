package unnamed;

/**
 * Keeps the duration it was built with.
 */
public abstract class TimedBase {

    public final long durationUs;

    protected TimedBase(long durationUs) {
        this.durationUs = durationUs;
    }
}
