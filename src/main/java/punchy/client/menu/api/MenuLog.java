/*
 * Routes warnings through a swappable volatile sink, so a warning from any thread goes to
 * whichever sink was set last. The default sink prints the message, plus any stack trace, to
 * standard error.
 */
package punchy.client.menu.api;

/**
 * The menu's warnings. They go to the sink the game side sets ({@code MenuBoot} routes them to the
 * game log); before that, to standard error.
 */
public final class MenuLog {

    /** Where a warning goes. */
    @FunctionalInterface
    public interface Sink {
        void log(String message, Throwable error);
    }

    private static final Sink STANDARD_ERROR = (message, error) -> {
        System.err.println(message);
        if (error != null) {
            error.printStackTrace();
        }
    };

    private static volatile Sink sink = STANDARD_ERROR;

    private MenuLog() {
    }

    /** Sends later warnings to {@code target}; null goes back to standard error. */
    public static void setSink(Sink target) {
        sink = target == null ? STANDARD_ERROR : target;
    }

    public static void warn(String message) {
        // A null error tells the sink there is no trace to print.
        sink.log(message, null);
    }

    public static void warn(String message, Throwable error) {
        sink.log(message, error);
    }
}
