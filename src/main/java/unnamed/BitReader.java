package unnamed;

/**
 * Reads bits, most significant first, from the first {@code length} bytes of an array.
 */
public final class BitReader {

    private final byte[] data;

    private final int length;

    private int bitPosition;

    public BitReader(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

    public boolean readBit() {
        if (bitPosition >= length * 8) {
            throw new IllegalStateException("No bits left");
        }
        boolean bit = (data[bitPosition / 8] & (0x80 >> (bitPosition % 8))) != 0;
        bitPosition++;
        return bit;
    }

    public int readBits(int count) {
        int value = 0;
        for (int i = 0; i < count; i++) {
            value = (value << 1) | (readBit() ? 1 : 0);
        }
        return value;
    }

    /**
     * Skips to the start of the next byte.
     */
    public void byteAlign() {
        bitPosition = (bitPosition + 7) / 8 * 8;
    }
}
