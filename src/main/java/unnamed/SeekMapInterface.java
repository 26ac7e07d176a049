package unnamed;

/**
 * Maps a time to a position.
 */
public interface SeekMapInterface {

    long getDurationUs();

    long getPositionUs(long timeUs);

    int getStatus();
}
