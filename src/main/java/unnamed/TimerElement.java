package unnamed;

/**
 * A timer (type 114, tag sm) attached to an input field: its data (attribute B), its box and the
 * time it becomes active (attribute at).
 */
public class TimerElement extends Element {
    public String data;
    public long activationTime;

    /**
     * The type is always 114; data is kept as given.
     */
    public TimerElement(final String data) {
        super(114);
        this.data = data;
    }

    public final void setDimensions(final int width, final int height) {
        // Sets the box of the timer through setSize.
        this.setSize(width, height);
    }
}
