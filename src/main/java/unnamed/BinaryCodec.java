package unnamed;

import java.nio.ByteBuffer;

/**
 * Encodes messages to bytes and back.
 */
public interface BinaryCodec {

    ByteBuffer encode(Object message);

    Object decode(ByteBuffer buffer);
}
