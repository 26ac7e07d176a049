package unnamed;

/**
 * Java form of a result value: the value itself, or a {@link Failure} holding the exception.
 */
public final class Result {

    public static Object constructor_impl(Object value) {
        return value;
    }

    /**
     * The exception of a failure, null for a success.
     */
    public static Throwable exceptionOrNull_impl(Object result) {
        return result instanceof Failure ? ((Failure) result).exception : null;
    }

    public static final class Failure {

        public final Throwable exception;

        public Failure(Throwable exception) {
            this.exception = exception;
        }
    }
}
