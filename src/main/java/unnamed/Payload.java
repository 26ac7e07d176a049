package unnamed;

/**
 * What a controller's worker applies.
 */
public interface Payload {

    interface Worker {

        void apply(Payload payload);
    }
}
