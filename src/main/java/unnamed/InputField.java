package unnamed;

/**
 * An input box (tag si) with its size and an optional timer. No code reads its type, so it has
 * one of its own (118).
 */
public class InputField extends Element {
    public TimerElement timer;

    public InputField() {
        super(118);
    }

    public final void setDimensions(final int width, final int height) {
        // Both values go to Element.setSize as given.
        this.setSize(width, height);
    }

    public final void setTimer(final TimerElement timer) {
        this.timer = timer;
    }
}
