package unnamed;

/**
 * A transformer id and its policy.
 */
public final class Transformer {

    public final int id;

    public final Policy policy;

    public Transformer(int id, Policy policy) {
        this.id = id;
        this.policy = policy;
    }
}
