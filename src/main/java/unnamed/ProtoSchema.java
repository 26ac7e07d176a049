/*
 * Abstract base that declares size computation and writing, plus a protected int memoizedHashCode
 * field for subclasses.
 */
package unnamed;

public abstract class ProtoSchema {

    public abstract int computeSize(Descriptor descriptor);

    public abstract void writeTo(Output output);

    protected int memoizedHashCode;
}
