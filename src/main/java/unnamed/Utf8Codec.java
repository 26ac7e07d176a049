/*
 * Converts between strings and UTF-8 byte buffers with the standard charset.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class Utf8Codec {

    public static ByteBuffer encodeString(String value) {
        return StandardCharsets.UTF_8.encode(value);
    }

    /**
     * Reads the buffer's remaining bytes.
     */
    public static String decodeString(ByteBuffer buffer) {
        // Decoding moves the buffer's position to its limit, and malformed bytes become the
        // replacement character instead of throwing.
        return StandardCharsets.UTF_8.decode(buffer).toString();
    }
}
