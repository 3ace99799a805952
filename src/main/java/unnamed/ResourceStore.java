package unnamed;

/**
 * The title node of a template (type 113; Element.defaultNode): its label is the screen title and
 * message dialog text; details and message fill the dialog.
 */
public class ResourceStore extends TextNode {
    public String details;
    public String message;

    public ResourceStore() {
        super(113);
    }

    public void copyFrom(final Element from) {
        super.copyFrom(from);
        if (from instanceof ResourceStore) {
            this.details = ((ResourceStore) from).details;
            this.message = ((ResourceStore) from).message;
        }
        // The title is taken from any element and comes after super.copyFrom, so it replaces
        // whatever that set. details and message change only when copying from another
        // ResourceStore.
        this.title = from.title;
    }
}
