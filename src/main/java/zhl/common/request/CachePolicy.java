package zhl.common.request;

/**
 * How a request may be answered from the replies kept before: DEFAULT keeps each successful
 * reply; CACHE answers from a kept reply younger than maxAgeSeconds instead of asking the server.
 */
public class CachePolicy {
    public enum Mode {
        DEFAULT
    }

    public enum Source {
        CACHE
    }

    final Mode mode;
    final Source source;
    /**
     * Compared in milliseconds against the time kept with a reply; zero or less never answers from
     * a kept reply.
     */
    final int maxAgeSeconds;

    public CachePolicy(Mode mode, Source source, int maxAgeSeconds) {
        this.mode = mode;
        this.source = source;
        this.maxAgeSeconds = maxAgeSeconds;
    }
}
