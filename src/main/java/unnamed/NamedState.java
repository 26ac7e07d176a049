package unnamed;

/**
 * A named state inside a container.
 */
public final class NamedState {

    public StateContainer container;

    public String name;
}
