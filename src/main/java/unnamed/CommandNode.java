package unnamed;

/**
 * A command (type 117, tag cmm) that the form or result screen adds to its menu.
 */
public class CommandNode extends Element {
    public ActionCommand command;

    public CommandNode() {
        super(117);
    }

    /** The command is shared with the source node. */
    public void copyFrom(final Element from) {
        super.copyFrom(from);
        if (from instanceof CommandNode) {
            // The command object is shared by reference, so a change to it shows in both nodes.
            this.command = ((CommandNode) from).command;
        }
    }
}
