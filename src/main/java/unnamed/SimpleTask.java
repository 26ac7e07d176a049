package unnamed;

/**
 * Kind 4 notifies the release listener.
 */
public final class SimpleTask implements Runnable {

    public final int kind;

    public final ReleaseListener listener;

    public SimpleTask(int kind, ReleaseListener listener) {
        this.kind = kind;
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.onReleased();
    }
}
