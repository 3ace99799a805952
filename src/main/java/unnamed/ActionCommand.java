package unnamed;

import com.nokia.mid.appl.search.SearchMIDlet;

import javax.microedition.lcdui.Command;

/**
 * A menu command made from a cmm tag: label bv, priority pro and an action address (auh). In
 * templates the address may name item fields in quotes: address keeps it as written and
 * resolvedAddress holds it filled in for the current item.
 */
public class ActionCommand extends Command {
    public String address;
    public String resolvedAddress;

    /**
     * Command rejects a null label, so a missing label becomes "".
     */
    public ActionCommand(final String label, final int type, final int priority, final String longLabel, final String address) {
        super((label != null) ? label : "", longLabel, type, priority);
        this.address = address;
        this.resolvedAddress = address;
    }

    /** Opens the address (a C2A link, tel:, sms:, mailto: or http) through LinkHandler. */
    public final boolean execute(final SearchMIDlet midlet) {
        // The filled-in address wins. The template address is used when none was resolved.
        final String target = (this.resolvedAddress != null) ? this.resolvedAddress : this.address;
        if (target == null) {
            return false;
        }
        final String code = CodeMapper.mapCode(target);
        // A target that CodeMapper maps to its own trimmed text is run as an action code. Any
        // other target is opened as a link.
        if (code != null && code.equals(target.trim())) {
            return LinkHandler.getInstance().execute("3000", target, midlet);
        }
        return LinkHandler.getInstance().open(target, midlet);
    }
}
