package unnamed;

/**
 * A resource made for a Context.
 */
public interface ContextResource {
}
