/*
 * A single-method callback that receives each SessionEvent for a session.
 */
package unnamed;

public interface SessionListener {

    void deliver(SessionEvent event);
}
