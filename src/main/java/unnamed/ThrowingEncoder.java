/*
 * Encoder whose encode throws, for every input, the error that EncodingErrors.unsupported builds
 * from the value. The static initializer creates the shared instance and then calls Registry.build
 * three times, with Event.class properties built from Transformer values 1, 2 and 3 under
 * Policy.DEFAULT.
 */
package unnamed;

public final class ThrowingEncoder
        implements Encoder {
    public static final ThrowingEncoder INSTANCE;

    static {
        INSTANCE = new ThrowingEncoder();
        Registry.build(
                Registry.withProperty(
                        Event.class,
                        new Transformer(
                                1,
                                Policy.DEFAULT)));
        Registry.build(
                Registry.withProperty(
                        Event.class,
                        new Transformer(
                                2,
                                Policy.DEFAULT)));
        Registry.build(
                Registry.withProperty(
                        Event.class,
                        new Transformer(
                                3,
                                Policy.DEFAULT)));
    }

    @Override
    public final void encode(Object value, Object target) {
        // The target is never used; only the value goes into the error.
        throw EncodingErrors.unsupported(value);
    }
}
