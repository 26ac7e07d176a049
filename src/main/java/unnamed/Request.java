package unnamed;

/**
 * A request built from its source.
 */
public final class Request {

    public final RequestSource source;

    public Request(RequestSource source) {
        this.source = source;
    }

    public static Request of(RequestSource source) {
        return new Request(source);
    }
}
