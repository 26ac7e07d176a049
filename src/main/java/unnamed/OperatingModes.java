package unnamed;

public abstract class OperatingModes {

    /**
     * Returns a readable form of the given operating mode.
     */
    public static String format(int mode) {
        // format(5) returns OperatingMode(mode=5). 320 is only the initial capacity.
        StringBuilder builder = new StringBuilder(320);
        builder.append("OperatingMode(mode=").append(mode).append(')');
        return builder.toString();
    }

}
