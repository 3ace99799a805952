package unnamed;

/**
 * The template's title node (tag bd): its inline text is the label that the result screens show as
 * their title (a label starting with MessageDialog.PLACEHOLDER gets the computed range title), and
 * readChildren makes it the parent's defaultNode (type 113).
 */
public class ActionLink extends ResourceStore {

    /**
     * The label is set too, so the title shown is the node's inline text.
     */
    public void setText(final String text) {
        super.setText(text);
        this.setLabel(text);
    }
}
