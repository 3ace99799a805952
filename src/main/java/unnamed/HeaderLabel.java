package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

/**
 * A line of text, wrapped to the width, with an optional attachment image in front. Its node is
 * the text or link node it shows (SearchForm opens it through node.dispatchKey).
 */
public class HeaderLabel extends ItemBase {
    /** Kinds: a link (104), a query (110), a search result (111) and plain text (103). */
    public static final int LINK = 1;
    public static final int TEXT = 4;
    private static final int LINK_COLOR = 0x0000CC;

    /** Text shown instead of the item's text while it is focused, if set. */
    public String primaryValue;
    /** Text shown instead of the item's text while it is not focused, if set. */
    public String secondaryValue;
    /** Text shown when the item has no text of its own. */
    public String value;
    public Image attachment;
    public Font font;
    public int kind;
    /** Item.PLAIN, Item.HYPERLINK or Item.BUTTON (a framed button). */
    public int appearance;

    /** appearance is the node's appearance mode (Item.PLAIN, HYPERLINK or BUTTON). */
    public HeaderLabel(String label, String text, int appearance, Element node, BaseListScreen list, int kind) {
        super(label, node);
        this.text = text;
        this.appearance = appearance;
        this.list = list;
        this.kind = kind;
    }

    /** A link header, such as the next-page and next-item headers of the result list. */
    public HeaderLabel(String label, String text, int appearance, Element node, BaseListScreen list) {
        this(label, text, appearance, node, list, LINK);
    }

    /** A link button in a search form. */
    public HeaderLabel(String label, String text, Image attachment, int appearance, Element node, SearchForm form) {
        this(label, text, appearance, node, null, LINK);
        this.attachment = attachment;
    }

    public void setFont(Font font) {
        this.font = font;
        invalidate();
    }

    public void setAttachment(Image attachment) {
        this.attachment = attachment;
        invalidate();
    }

    public void setValue(String value) {
        this.value = value;
        invalidate();
    }

    public boolean isFocusable() {
        // Hidden items are never focusable. Plain text takes focus only when it carries commands.
        return visible && (kind != TEXT || !commands.isEmpty());
    }

    /** The font set, else the text node's, else the default font. */
    private Font font() {
        if (font != null) {
            return font;
        }
        // Order: the font set here, then the text node's font, then the default font.
        return node instanceof TextNode ? ((TextNode) node).getFont() : Font.getDefaultFont();
    }

    /** The text shown now. */
    public String shownText() {
        // The focus-dependent override comes first, then text, then value. An empty string counts
        // as absent at each step.
        String s = focused ? primaryValue : secondaryValue;
        if (s == null || s.length() == 0) {
            s = text;
        }
        if (s == null || s.length() == 0) {
            s = value;
        }
        return s == null ? "" : s;
    }

    private int textX() {
        // The text starts after PAD, plus the image width and a second PAD when there is an image.
        return PAD + (attachment != null ? attachment.getWidth() + PAD : 0);
    }

    public int getPrefContentWidth(int h) {
        return listWidth(textX() + font().stringWidth(shownText()) + PAD);
    }

    public int getPrefContentHeight(int w) {
        if (w <= 0) {
            // A width of 0 or less means none is known yet, so the preferred width is used.
            w = getPrefContentWidth(-1);
        }
        int th = TextNode.wrap(shownText(), font(), w - textX() - PAD).size() * font().getHeight();
        int ih = attachment != null ? attachment.getHeight() : 0;
        // Height is the taller of the wrapped text and the image, plus PAD above and below. Three
        // 12-pixel lines beside a 16-pixel image give 36 + 2 * PAD.
        return (th > ih ? th : ih) + 2 * PAD;
    }

    protected void paint(Graphics g, int w, int h) {
        Font f = font();
        if (focused) {
            g.setColor(0xDDE6FF);
            g.fillRect(0, 0, w, h);
        }
        if (appearance == Item.BUTTON) {
            g.setColor(0x808080);
            g.drawRoundRect(0, 0, w - 1, h - 1, 6, 6);
        }
        if (attachment != null) {
            g.drawImage(attachment, PAD, h / 2, Graphics.LEFT | Graphics.VCENTER);
        }
        // -69 means no colour was set; then links are drawn blue and plain text black.
        int color = node instanceof TextNode ? ((TextNode) node).textColor : -69;
        boolean link = kind != TEXT;
        g.setColor(color != -69 ? color : (link ? LINK_COLOR : 0));
        Vector lines = TextNode.wrap(shownText(), f, w - textX() - PAD);
        int th = lines.size() * f.getHeight();
        // Links are underlined unless drawn as a button; a text node may also ask for underlining
        // itself.
        boolean underline = (link && appearance != Item.BUTTON) || (node instanceof TextNode && ((TextNode) node).underline);
        // The block of lines is centred vertically.
        drawLines(g, lines, f, textX(), (h - th) / 2, underline);
        if (focused) {
            // Without a node, -69 is passed as the focus colour.
            drawFocus(g, w, h, node != null ? node.focusColor : -69);
        }
    }
}
