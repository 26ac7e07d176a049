package unnamed;

/**
 * A player's identity; its lock guards the session id holder.
 */
public final class PlayerIdentity {

    public final SessionIdHolder sessionHolder = new SessionIdHolder();
}
