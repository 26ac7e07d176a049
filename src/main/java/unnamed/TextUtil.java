package unnamed;

public final class TextUtil {

    /**
     * True for null or only whitespace.
     */
    public static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }
}
