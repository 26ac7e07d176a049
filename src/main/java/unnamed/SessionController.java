package unnamed;

/**
 * A session's worker, and whether the session is open.
 */
public final class SessionController {

    public Payload.Worker worker;

    public boolean open;
}
