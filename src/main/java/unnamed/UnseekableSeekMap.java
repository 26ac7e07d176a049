/*
 * A seek map that reports a duration of -1 and a fixed status of -2147483647, and maps every seek
 * time to position 0, whatever duration was passed to the superclass.
 */
package unnamed;

public final class UnseekableSeekMap
        extends TimedBase
        implements SeekMapInterface {

    public UnseekableSeekMap(long durationUs) {
        super(durationUs);
    }

    @Override
    public final long getDurationUs() {
        return -1L;
    }

    @Override
    public final long getPositionUs(long timeUs) {
        return 0L;
    }

    @Override
    public final int getStatus() {
        return -2147483647;
    }
}
