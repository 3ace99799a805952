package unnamed;

/**
 * Reports errors of one part of the application on the error stream, named by its channel.
 */
public final class Logger {
    private final String channel;

    public Logger(String channel) {
        this.channel = channel;
    }

    /** Prints the error under this logger's channel, with its stack trace. */
    public void report(Exception e) {
        // The channel prefix tells apart which part reported.
        System.err.println("[" + channel + "] " + e);
        // printStackTrace also writes to the error stream.
        e.printStackTrace();
    }
}
