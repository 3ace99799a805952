package unnamed;

/**
 * A screen whose state is saved when the application pauses or exits and restored on the next
 * start.
 */
public interface StateListener {
    void saveFormState();

    /**
     * Reads back on the next start what saveFormState stored.
     */
    void restoreFormState();

    /** Tells the listener to disregard the event with the given id. */
    void ignore(int id);
}
