package unnamed;

import java.util.concurrent.ExecutorService;

/**
 * Shared state of pending audio track releases, guarded by releaseLock.
 */
public final class AudioTrackReleaser {

    public static final Object releaseLock = new Object();

    public static int pendingReleaseCount;

    public static ExecutorService releaseExecutor;
}
