/*
 * Pairs a Codec with the Factory that owns it. Wrapping an existing DelegatingCodec unwraps it
 * first, so wrappers never nest.
 */
package unnamed;

import java.util.Objects;

public final class DelegatingCodec implements Codec {

    public final Factory owner;

    /** The wrapped codec; never itself a {@link DelegatingCodec}. */
    public final Codec delegate;

    public DelegatingCodec(Codec delegate, Factory owner) {
        // A null delegate throws NullPointerException here; owner is not checked and may be null.
        Objects.requireNonNull(delegate);
        this.owner = owner;
        this.delegate = delegate instanceof DelegatingCodec ? ((DelegatingCodec) delegate).delegate : delegate;
    }
}
