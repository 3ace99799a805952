package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A node that shows a piece of text (types 103, 104, 110, 111). Inside a list item it draws its
 * caption, else its text, wrapped to the node width, starting at its top (below the earlier
 * siblings) and inside its padding.
 */
public class TextNode extends Element {
    /** The text shown; "" (the literal) until set, so NodeMatcher puts the resolved label in. */
    public String caption;
    /** Item appearance mode for HeaderLabel: Item.PLAIN, or Item.HYPERLINK for links. */
    public int format;
    /**
     * copyFrom falls back to the source image when the source has no attachment.
     */
    public Image attachment;
    public String primaryValue;
    public String secondaryValue;
    public String value;
    /** -69 when unset. */
    public int textColor;
    public boolean underline;
    public boolean highlight;
    /** The text holds markup, stripped before drawing. */
    public boolean html;
    /** 0 makes the node inert when selected. */
    public int active;
    public Font font;
    /** Longest text drawn, in characters; 0 for no limit. */
    public int maxChars;

    /**
     * Cache of wrapped lines, kept for this shown text and inner width; a change in either
     * rewraps.
     */
    private String wrappedText;
    private int wrappedWidth;
    private Vector lines;

    public TextNode(final int type) {
        super(type);
        this.caption = "";
        this.textColor = -69;
        this.active = 1;
        this.text = "";
    }

    public final void setCaption(final String caption) {
        this.caption = caption;
    }

    public final void setValue(final String value) {
        this.value = value;
    }

    /** Inline content; a non-empty one is also the caption. */
    public void setText(final String text) {
        this.text = text;
        // A null or empty text leaves the caption as it was.
        if (text != null && text.length() > 0) {
            this.caption = text;
        }
    }

    public final void setFont(final Font font) {
        this.font = font;
    }

    public final void setMaxChars(final int maxChars) {
        this.maxChars = maxChars;
    }

    /** Copies the element fields and the text, style and layout fields. */
    public void copyFrom(final TextNode from) {
        super.copyFrom(from);
        this.caption = from.caption;
        this.text = from.text;
        this.title = from.title;
        this.format = from.format;
        this.attachment = (from.attachment != null) ? from.attachment : from.image;
        this.image = from.image;
        this.primaryValue = from.primaryValue;
        this.secondaryValue = from.secondaryValue;
        this.value = from.value;
        this.textColor = from.textColor;
        this.underline = from.underline;
        this.highlight = from.highlight;
        this.html = from.html;
        this.active = from.active;
        this.font = from.font;
        this.maxChars = from.maxChars;
        this.anchor = from.anchor;
    }

    /** The string drawn: caption, else text, markup stripped and cut to maxChars. */
    public final String shownText() {
        // A non-empty caption wins over text. A null text gives "".
        String s = (this.caption != null && this.caption.length() > 0) ? this.caption : this.text;
        if (s == null) {
            return "";
        }
        if (this.html) {
            // Markup is stripped before the cut, so maxChars counts visible characters: with 3,
            // "<b>abcd</b>" gives "abc".
            s = TextUtils.stripMarkup(s);
        }
        if (this.maxChars > 0 && s.length() > this.maxChars) {
            s = s.substring(0, this.maxChars);
        }
        return s;
    }

    public final Font getFont() {
        return (this.font != null) ? this.font : Font.getDefaultFont();
    }

    /** Colour used when no text colour is set. */
    protected int defaultColor() {
        return 0x000000;
    }

    /** Extra pixels between lines. */
    protected int lineGap() {
        return 0;
    }

    /**
     * Synchronized so that the three cache fields always change together.
     */
    private synchronized Vector getLines() {
        final String s = this.shownText();
        // Inner width: width 100 with padH 4 gives 92. A width of zero or less wraps only at line
        // breaks.
        final int w = this.width - 2 * this.padH;
        if (this.lines == null || !s.equals(this.wrappedText) || w != this.wrappedWidth) {
            this.lines = wrap(s, this.getFont(), (w > 0) ? w : Integer.MAX_VALUE);
            this.wrappedText = s;
            this.wrappedWidth = w;
        }
        return this.lines;
    }

    /** Height of the text with its padding, 0 when there is nothing to show. */
    public final int textHeight() {
        final int lineCount = this.getLines().size();
        if (lineCount == 0) {
            return 0;
        }
        // Example: 3 lines, font height 14, gap 0 and padV 2 give 3 * 14 + 4 = 46.
        return lineCount * (this.getFont().getHeight() + this.lineGap()) + 2 * this.padV;
    }

    public int measureExtent(final boolean focused) {
        return this.top + this.textHeight();
    }

    public int getMaxHeight() {
        return this.top + this.textHeight();
    }

    public void paint(final Graphics g) {
        final Vector wrapped = this.getLines();
        final int h = this.textHeight();
        // With no lines, not even the background is drawn.
        if (h == 0) {
            return;
        }
        final Font f = this.getFont();
        // The colour is restored at the end; the font is left changed.
        final int color = g.getColor();
        if (this.backgroundColor != -69 || this.highlight) {
            // An explicit background wins. Highlight alone uses the focus colour, else pale
            // yellow.
            g.setColor((this.backgroundColor != -69) ? this.backgroundColor
                    : (this.focusColor != -69) ? this.focusColor : 0xFFFF99);
            g.fillRect(0, this.top, this.width, h);
        }
        g.setFont(f);
        g.setColor((this.textColor != -69) ? this.textColor : this.defaultColor());
        // An unset anchor follows halign: 1 is right, 2 is centre, anything else left.
        int align = this.anchor;
        if (align == -69) {
            align = (this.halign == 1) ? Graphics.RIGHT : (this.halign == 2) ? Graphics.HCENTER : Graphics.LEFT;
        }
        final int w = this.width - 2 * this.padH;
        int y = this.top + this.padV;
        for (int i = 0; i < wrapped.size(); ++i) {
            final String line = (String) wrapped.elementAt(i);
            final int lw = f.stringWidth(line);
            int x = this.padH;
            if ((align & Graphics.HCENTER) != 0) {
                // Example: inner width 92 and line width 40 give x = padH + 26.
                x += (w - lw) / 2;
            } else if ((align & Graphics.RIGHT) != 0) {
                x += w - lw;
            }
            // The alignment is already in x, so the anchor is always top-left.
            g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
            if (this.underline) {
                // The underline sits one pixel below the baseline.
                final int base = y + f.getBaselinePosition() + 1;
                g.drawLine(x, base, x + lw, base);
            }
            y += f.getHeight() + this.lineGap();
        }
        g.setColor(color);
    }

    /**
     * Breaks the text into lines no wider than width: at line breaks, at spaces, and inside words
     * that are wider than a line.
     */
    public static Vector wrap(final String s, final Font f, final int width) {
        final Vector out = new Vector();
        if (s == null) {
            return out;
        }
        int start = 0;
        final int len = s.length();
        while (start < len) {
            int nl = s.indexOf('\n', start);
            if (nl < 0) {
                nl = len;
            }
            int pos = start;
            while (pos < nl) {
                int end = pos;
                int lastSpace = -1;
                // Grows the line one character at a time while pos..end still fits.
                while (end < nl && f.substringWidth(s, pos, end - pos + 1) <= width) {
                    if (s.charAt(end) == ' ') {
                        lastSpace = end;
                    }
                    ++end;
                }
                // Breaks at the last space only if the text goes on past the line and the space is
                // after pos. A character wider than the line still takes one position, so the loop
                // always advances.
                if (end < nl && lastSpace > pos) {
                    end = lastSpace;
                } else if (end == pos) {
                    end = pos + 1;
                }
                // trim drops the space the line was broken at.
                out.addElement(s.substring(pos, end).trim());
                pos = end;
                while (pos < nl && s.charAt(pos) == ' ') {
                    ++pos;
                }
            }
            // Skips the newline. Blank lines and a trailing newline add no line.
            start = nl + 1;
        }
        return out;
    }
}
