/*
 * Immutable wrapper around an int value, with shared constants for 0 through 3. The constructor
 * accepts any int.
 */
package unnamed;

public final class SampleMode {

    public static final SampleMode ZERO = new SampleMode(0);
    public static final SampleMode ONE = new SampleMode(1);
    public static final SampleMode TWO = new SampleMode(2);
    public static final SampleMode THREE = new SampleMode(3);

    public SampleMode(int value) {
        this.value = value;
    }

    public final int value;
}
