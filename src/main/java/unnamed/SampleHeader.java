/*
 * Pairs an integer sample type with a ByteBuffer of its data, both fixed at construction.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * A sample's type and data.
 */
public final class SampleHeader {

    public final int type;

    public final ByteBuffer data;

    public SampleHeader(int type, ByteBuffer data) {
        this.type = type;
        this.data = data;
    }
}
