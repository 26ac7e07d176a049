/*
 * A Runnable that calls the stored listener's onReleased on whichever thread runs it.
 */
package unnamed;

/**
 * Notifies the release listener.
 */
public final class SimpleTask implements Runnable {

    public final ReleaseListener listener;

    public SimpleTask(ReleaseListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onReleased();
    }
}
