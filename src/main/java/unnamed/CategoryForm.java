/*
 * Shows a list screen of category entries under a fixed header row and a root entry, and handles
 * its action and back commands. The constructor builds the header, the root entry and the commands
 * but adds no rows, so setItems must run before anything appears. setItems rebuilds the rows from
 * a Vector of ListItem objects and skips those keyed "category". On the action command, an entry
 * whose askFirst flag is set is recorded through Settings and reported in an alert.
 * getCategoryName loads a category's config and leaves its category in a static field that the
 * alert text and Settings.remember then read.
 */
package unnamed;

import com.nokia.mid.appl.search.SearchMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Item;

public final class CategoryForm extends BaseListScreen implements CommandListener {
    /**
     * Source list from the constructor or setItems; setItems displays copies of its entries, not
     * the entries themselves.
     */
    public Vector items;
    public Command actionCommand;
    public Command backCommand;
    public SearchMIDlet midlet;
    public HeaderLabel headerLabel;
    /**
     * Static, so shared by every instance; it is set only as a side effect of getCategoryName with
     * a non-null key.
     */
    private static String lastCategory;
    /**
     * Built once in buildRootItem and re-added by every setItems call, so the action command can
     * find it with equals.
     */
    private ListItem rootItem;
    /**
     * Hashes of the last accepted command and screen; 0 means none is recorded, and the watcher
     * thread resets both to 0.
     */
    private int lastCommandHash;
    private int lastDisplayableHash;
    
    public CategoryForm(final Vector items, final SearchMIDlet midlet) {
        super(Resources.getInstance().getString(4, null));
        this.items = null;
        this.actionCommand = null;
        this.backCommand = null;
        this.midlet = null;
        this.headerLabel = null;
        this.items = items;
        this.midlet = midlet;
        this.headerLabel = new HeaderLabel(null, Resources.getInstance().getString(5, null), Item.PLAIN, null, this, HeaderLabel.TEXT);
        this.headerLabel.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Must run before setItems, which adds rootItem; it sizes the root entry from getWidth and
        // getHeight at construction time.
        this.buildRootItem();
        this.actionCommand = new Command(Resources.getInstance().getString(165, null), Command.ITEM, 1);
        this.addCommand(this.actionCommand);
        this.backCommand = new Command(Resources.getInstance().getString(156, null), Command.BACK, 1);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
    }
    
    public final void commandAction(final Command command, final Displayable displayable) {
        // Ignores a repeated command until the screen is hidden or ten seconds have passed
        if (command == null || displayable == null || command.hashCode() != this.lastCommandHash || displayable.hashCode() != this.lastDisplayableHash) {
            this.lastCommandHash = command.hashCode();
            this.lastDisplayableHash = displayable.hashCode();
            // The thread only clears the recorded hashes; the command itself runs on the calling
            // thread below.
            new Thread() {
                private final CategoryForm form = CategoryForm.this;
                public final void run() {
                    try {
                        for (long deadline = System.currentTimeMillis() + 10000L; this.form.isShown() && System.currentTimeMillis() < deadline; Thread.sleep(100L)) {}
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    finally {
                        // The finally block clears the hashes even when sleep is interrupted, so a
                        // repeated command cannot stay blocked.
                        final CategoryForm form = this.form;
                        form.lastCommandHash = 0;
                        form.lastDisplayableHash = 0;
                    }
                }
            }.start();
            if (command.equals(this.backCommand)) {
                this.midlet.goBack();
            }
            else if (command.equals(this.actionCommand)) {
                // Every displayed entry is checked; only the chosen (focused) one acts.
                for (int i = 0; i < this.itemCount(); ++i) {
                    // For the root entry, askFirst stores the ASK_ALLWAYS mark and clears the
                    // remembered category instead of naming one.
                    if (this.itemAt(i).equals(this.rootItem) && this.rootItem.askFirst) {
                        Settings.mark("ASK_ALLWAYS");
                        Settings.remember(null);
                        this.midlet.showAlert(new Alert("", Resources.getInstance().getString(8, null), null, AlertType.INFO), null, true);
                    }
                    else if (this.itemAt(i) instanceof ListItem && ((ListItem)this.itemAt(i)).askFirst) {
                        final String key = ((ListItem)this.itemAt(i)).key;
                        // Must run before lastCategory is read on the next lines, because it sets
                        // that static field as a side effect.
                        final String categoryName = getCategoryName(key);
                        final String message = Resources.getInstance().getString(3, new String[] { categoryName, Resources.getInstance().getString(UrlResolver.localize(CategoryForm.lastCategory), null) });
                        this.midlet.showAlert(new Alert("", message, null, AlertType.INFO), null, true);
                        Settings.mark(key);
                        Settings.remember(CategoryForm.lastCategory);
                    }
                }
            }
        }
    }
    
    public final void setItems(final Vector items) {
        this.items = items;
        // A null vector is stored but leaves the current rows on screen.
        if (this.items == null) {
            return;
        }
        if (this.itemCount() > 0) {
            // Clearing first keeps the header and root entry from being added twice.
            this.clearItems();
        }
        this.addItem(this.headerLabel);
        this.addItem(this.rootItem);
        for (int i = 0; i < this.items.size(); ++i) {
            final ListItem listItem;
            // Every element must be a ListItem, or the cast throws ClassCastException.
            if (!(listItem = (ListItem)this.items.elementAt(i)).key.equals("category")) {
                // A fresh ListItem is built from the source's node, size and key, so the source
                // vector's objects are not placed on this form.
                this.addItem(new ListItem(listItem.node, listItem.width, listItem.height, listItem.key));
            }
        }
    }
    
    public static String getCategoryName(final String key) {
        // A null key yields the same string 8 text as the root entry's alert, and leaves
        // lastCategory unchanged.
        if (key == null) {
            return Resources.getInstance().getString(8, null);
        }
        final Category config;
        // The key is resolved to an address and its config read with code 1005; the category goes
        // to lastCategory and the navigation text is returned.
        CategoryForm.lastCategory = (config = XmlUtils.readConfig(UrlResolver.getInstance().resolve(key), 1005)).category;
        return config.navigation.text;
    }
    
    private void buildRootItem() {
        final TextBlock textBlock = new TextBlock();
        final ItemGroup itemGroup = new ItemGroup();
        // The same ItemGroup is added to both type-109 wrappers, so a change to it shows through
        // either one.
        final Element firstWrapper = new Element(109);
        final Element secondWrapper = new Element(109);
        itemGroup.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        itemGroup.setTitle(Resources.getInstance().getString(7, null));
        itemGroup.setAlign(Graphics.HCENTER);
        itemGroup.gap = 0;
        itemGroup.setScale(27, 0);
        firstWrapper.addChild(itemGroup);
        secondWrapper.addChild(itemGroup);
        textBlock.addChild(firstWrapper);
        textBlock.addChild(secondWrapper);
        // Under Element's rules visibility 0 is counted only in unfocused measuring and painted
        // only under a parent also at 0.
        textBlock.visibility = 0;
        // Full screen width, half the screen height and an empty key.
        this.rootItem = new ListItem(textBlock, this.getWidth(), this.getHeight() / 2, "");
    }
}
