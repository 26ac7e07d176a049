package unnamed;

public final class EncodingErrors {

    /**
     * The exception to throw for a value that cannot be encoded.
     */
    public static UnsupportedOperationException unsupported(Object value) {
        return new UnsupportedOperationException("Cannot encode " + value);
    }
}
