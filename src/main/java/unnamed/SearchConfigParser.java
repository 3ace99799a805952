package unnamed;

import com.nokia.mid.appl.search.plugins.NokiaSearch;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

import org.xmlpull.v1.XmlPullParser;

/**
 * Parses the search configuration XML document into
 * the internal category tree.
 */
public final class SearchConfigParser {

    /** Configuration being populated during parsing. */
    public Category config;

    private static final String[] TRUE_VALUES  = { "yes", "true", "1" };
    private static final String[] FALSE_VALUES = { "no", "false", "0" };

    /**
     * Parses global settings for a category.
     *
     * @param target    category to populate
     * @param reader    XML position
     */
    public static void parseSettings(Category target, Position reader) {
        boolean advMenu = false;      // a matching <ltu> entry was found

        int token = 0; // current token type

        try {
            // Type 1 ends the loop; an I/O or parser error also ends parsing, and settings read up
            // to that point are kept.
            while (token != XmlPullParser.END_DOCUMENT) {
                token = reader.next();

                switch (token) {
                case XmlPullParser.START_TAG:
                    String tag = reader.tagName;
                    // Every start tag first selects the category named by "z", or "DEF_CAT" when
                    // it has none, so the setters below write into that category.
                    String catName = reader.getAttributeValue((String) null, "z");

                    // Use a default name if none provided
                    if (catName == null) {
                        catName = "DEF_CAT";
                    }

                    // Set current category
                    target.setCategory(catName);

                    // <J> Title string
                    if (tag.equals("J")) {
                        String title = reader.nextText();
                        target.setTitle(title);
                        target.setHeading(title);
                    } else if (tag.equals("aqa")) {
                        target.setSubTitle(reader.nextText());
                    } else if (tag.equals("I")) {
                        // <I> Search URL with optional request method
                        String method = reader.getAttributeValue((String) null, "m");

                        if (method != null) {
                            // Values other than "post" and "get", in any case and with surrounding
                            // spaces, leave the current method unchanged.
                            if (method.trim().toLowerCase().equals("post")) {
                                target.httpMethod = "POST";
                            } else if (method.trim().toLowerCase().equals("get")) {
                                target.httpMethod = "GET";
                            }
                        }

                        String init = reader.nextText();
                        target.setSearchUrl(init);
                        target.setDefaultSearchUrl(init);
                    }

                    // Follow-up URL
                    else if (tag.equals("aqf")) {
                        // Get the method, same as previous case
                        String method = reader.getAttributeValue((String) null, "m");

                        if (method != null) {
                            if (method.trim().toLowerCase().equals("post")) {
                                target.httpMethod = "POST";
                            } else if (method.trim().toLowerCase().equals("get")) {
                                target.httpMethod = "GET";
                            }
                        }

                        target.setFollowUpUrl(reader.nextText());
                    }

                    // Top and bottom row count
                    else if (tag.equals("asy")) {
                        // Top item count
                        String topCount = reader.getAttributeValue((String) null, "top");

                        if (topCount != null) {
                            topCount = topCount.trim();

                            try {
                                // A count that fails to parse leaves the previous value in place;
                                // parseIntSafe is not used here, so -1 is never stored.
                                target.setTopCount(Integer.parseInt(topCount));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // Bottom item count
                        String bottomCount = reader.getAttributeValue((String) null, "bottom");

                        if (bottomCount != null) {
                            bottomCount = bottomCount.trim();

                            try {
                                target.setBottomCount(Integer.parseInt(bottomCount));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Base URL
                    else if (tag.equals("K")) {
                        // The base URL is lower-cased, and other URLs are later built by plain
                        // string concatenation onto it.
                        target.baseUrl = reader.nextText().toLowerCase();
                    }

                    else if (tag.equals("a6")) {
                        target.colorScheme = parseIntSafe(reader.nextText());
                    }

                    // <P> Phone model string
                    else if (tag.equals("P")) {
                        target.phoneModel = reader.nextText();
                    }

                    else if (tag.equals("ui")) {
                        target.uiType = parseIntSafe(reader.nextText());
                    }

                    else if (tag.equals("ci")) {
                        target.clientId = reader.nextText();
                    }

                    // <cu> Country code
                    else if (tag.equals("cu")) {
                        target.countryCode = reader.nextText();
                    }

                    // <D> Text scaling factor
                    else if (tag.equals("D")) {
                        // A value that is not a number throws NumberFormatException, which the
                        // catch clauses below do not handle.
                        target.version = Float.parseFloat(reader.nextText());
                    }

                    // <Q> URL, first
                    else if (tag.equals("Q")) {
                        target.primaryUrl = reader.getAttributeValue((String) null, "o");
                        // The URL is registered even when the "o" attribute is null or empty, and
                        // the inline text read below is never registered.
                        CategoryCatalog.registerUrl(target.primaryUrl, target);

                        if (target.primaryUrl == null || target.primaryUrl.equals("")) {
                            target.primaryUrl = reader.nextText();
                        }
                    }

                    // <R> URL, second
                    else if (tag.equals("R")) {
                        target.secondaryUrl = reader.getAttributeValue((String) null, "o");
                        CategoryCatalog.registerUrl(target.secondaryUrl, target);

                        if (target.secondaryUrl == null || target.secondaryUrl.equals("")) {
                            target.secondaryUrl = reader.nextText();
                        }
                    }

                    // <H> Search engine plugin
                    else if (tag.equals("H")) {
                        SearchPlugin plugin = null;

                        try {
                            String engineName = reader.nextText();

                            Class handlerClass =
                                Class.forName(
                                  "com.nokia.mid.appl.search.plugins." +
                                  engineName);

                            // The engine name is appended to the plugin package name, so it must
                            // be a class name in that package; a class that is not a SearchPlugin
                            // throws ClassCastException.
                            plugin =
                                (SearchPlugin) handlerClass.newInstance();
                        } catch (IllegalAccessException ia) {
                        } catch (InstantiationException ie) {
                        } catch (ClassNotFoundException ce) {
                            plugin = new NokiaSearch();
                        } finally {
                            // An engine that cannot be loaded or named falls back to NokiaSearch.
                            if (plugin == null) {
                                plugin = new NokiaSearch();
                            }
                            plugin.host = target;
                            target.source = plugin;
                            // A separate NokiaSearch is always kept as defaultPlugin, whatever
                            // engine was loaded.
                            target.fallbackSource = new NokiaSearch();
                            target.fallbackSource.host = target;
                        }
                    }

                    // <M> Client revision
                    else if (tag.equals("M")) {
                        target.clientRevision = parseIntSafe(reader.nextText());
                    } else if (tag.equals("O")) {
                        CategoryCatalog.readOrigin("O", reader, target.baseUrl);
                    }
                    // <b1> Category character encoding
                    else if (tag.equals("b1")) {
                        String encoding = reader.nextText();
                        // Encodings other than the three named ones keep UTF-8 (10002); "NONE"
                        // gives -1.
                        int id = 10002;

                        // Determine the character encoding
                        encoding = encoding.toUpperCase().trim();

                        if (encoding.equals("ISO-8859-1")) {
                            id = 10001;
                        } else if (encoding.equals("UTF-8")) {
                            id = 10002;
                        }
                        else if (encoding.equals("NONE")) {
                            id = -1;
                        }

                        target.encoding = id;
                    } else if (tag.equals("tyi")) {
                        String a2 = reader.getAttributeValue((String) null, "a2");

                        if (a2 != null) {
                            target.typeId = a2;
                        }
                    } else if (tag.equals("tyo")) {
                        target.setTypeOptions(reader.getAttributeValue((String) null, "T"),
                                   reader.getAttributeValue((String) null, "lti"),
                                   reader.getAttributeValue((String) null, "tyr"));
                    } else if (tag.equals("lty")) {
                        String lty = reader.getAttributeValue((String) null, "a2");

                        if (lty != null) {
                            target.listUrl = lty;
                        }
                    } else if (tag.equals("ltu") && !advMenu) {
                        // Device model pattern, "*" allowed as a suffix wildcard
                        String list = reader.getAttributeValue((String) null, "co");

                        if (list != null) {
                            list = list.trim();

                            int mark = list.indexOf("*");

                            // A "*" after the first character matches by prefix, for example
                            // "N95*" matches any model starting with "N95"; a leading "*" gives
                            // mark 0 and falls back to an exact comparison.
                            if (mark > 0) {
                                advMenu = DeviceInfo.getDeviceModel().startsWith(list.substring(0, mark));
                            } else {
                                advMenu = list.equals(DeviceInfo.getDeviceModel());
                            }
                        }

                        if (advMenu) {
                            // If "k" is absent, listUrl becomes null.
                            target.listUrl = reader.getAttributeValue((String) null, "k");
                        }
                    }
                    break;
                }
            }
        } catch (java.io.IOException e) {
            // Swallow checked I/O failures
        } catch (SearchException e) {
            // Swallow parser exceptions during global parsing
        }
    }

    /**
     * Creates the view node for the given tag.
     *
     * @param r    XML position
     * @param tag  tag name
     * @return created node or <code>null</code> for unknown tags
     */
    private Element readElement(Position r, String tag) {
        Element node = null;

        if (tag.equals("a0")) {
            node = readLabel(r);
        } else if (tag.equals("n")) {
            node = readPanel(r);
        } else if (tag.equals("X")) {
            node = readTextElement(r);
        } else if (tag.equals("c")) {
            node = readGroup(r);
        } else if (tag.equals("u")) {
            node = readGroup(r);
            // The last <u> read becomes the configuration's group, replacing any earlier one.
            config.group = (ItemGroup) node;
        } else if (tag.equals("t")) {
            node = readGroup(r);
        } else if (tag.equals("C")) {
            node = readSearchLink(r);
        } else if (tag.equals("s")) {
            node = readSpacer(r);
        } else if (tag.equals("a9")) {
            node = readBanner(r);
        } else if (tag.equals("bh")) {
            node = readCategory(r);
        } else if (tag.equals("v")) {
            node = readButton(r);
        } else if (tag.equals("bd")) {
            node = readCommand(r);
        } else if (tag.equals("X")) {
            node = readCommand(r);
        } else if (tag.equals("f")) {
            node = readRedirect(r);
        } else if (tag.equals("gi")) {
            node = readMenuItem(r);
        } else if (tag.equals("A")) {
            node = readNavigation(r);
        } else if (tag.equals("si")) {
            node = readInput(r);
        } else if (tag.equals("sm")) {
            node = readTimer(r);
        } else if (tag.equals("cmm")) {
            node = readLink(r);
        }

        return node;
    }

    /**
     * Reads a <gi> menu item node.
     *
     * @param r    XML position
     * @return created menu item
     */
    private Element readMenuItem(Position r) {
        Element gi = new Element(115);

        String f = "";
        int x = 0;
        int q = 0;
        int cl = 1;
        boolean show = true;
        boolean foreground = false;

        // Attributes are scanned from last to first; each value is looked up again by name, so
        // duplicates resolve to whatever the reader returns for that name.
        for (int i = r.attributeCount - 1; i >= 0; --i) {
            String attr = r.getAttributeName(i);

            if ("f".equals(attr)) {
                f = r.getAttributeValue((String) null, "f");
            } else if ("x".equals(attr)) {
                // A value that is not a number throws NumberFormatException out of this reader.
                x = Integer.parseInt(r.getAttributeValue((String) null, "x"));
            } else if ("q".equals(attr)) {
                q = Integer.parseInt(r.getAttributeValue((String) null, "q"));
            } else if ("cl".equals(attr)) {
                cl = Integer.parseInt(r.getAttributeValue((String) null, "cl"));
            } else if ("a7".equals(attr)) {
                String strHide = r.getAttributeValue((String) null, "a7");

                // Only the exact value "no" hides the item; spacers use isFalseValue instead.
                if (strHide.equals("no")) {
                    show = false;
                }
            } else if ("a1".equals(attr)) {
                foreground = isTrueValue(r.getAttributeValue((String) null, "a1"));
            }
        }

        // Foreground and visibility of this item
        gi.setForeground(foreground);
        gi.visible = show;

        gi.setFormat(f);

        // Size is divided between the columns
        gi.setSize(q / cl, x);
        gi.spacing = cl;
        readChildren(gi, "gi", r);

        return gi;
    }

    /**
     * Reads an <n> panel node.
     *
     * @param r    XML position
     * @return created image node
     */
    private Element readPanel(Position r) {
        ImageNode a0 = new ImageNode();

        Hashtable properties = CategoryCatalog.readAttributes(r);

        CategoryCatalog.loadImage(a0, r, config.baseUrl, config.source);

        applyTextAttributes(a0, properties);

        return a0;
    }

    /**
     * Reads an <X> text node.
     *
     * @param r        XML position
     * @return created text node
     */
    private Element readTextElement(Position r) {
        Element ti = new Element(-1);

        Hashtable properties = CategoryCatalog.readAttributes(r);

        // Remote content
        String s = (String) properties.get("o");

        if (s != null) {
            // Remote text is taken from the response cache, keyed by the path and the base URL,
            // and then decoded.
            s = UrlCodec.decode(Resources.getInstance().get(s, config.baseUrl));
            ti.text = s;
        }

        String content = ti.getText("");

        // Inline text is read only when getContent gives null; otherwise the reader stays where it
        // is and the inline text is not consumed.
        if (content == null) {
            // Inline text content
            try {
                int nextTag = r.next();

                // Type 4 is a text event; any other event is consumed without setting text.
                if (nextTag == XmlPullParser.TEXT) {
                    ti.text = r.getText();
                }
            } catch (Exception e) {
            }
        }

        return ti;
    }

    /**
     * Reads a <bd> node.
     *
     * @param r       XML position
     * @return created node
     */
    private ActionLink readCommand(Position r) {
        ActionLink h5 = new ActionLink();
        readContent(r, h5);

        return h5;
    }

    /**
     * Reads a <cmm> request node.
     *
     * @param r       XML position
     * @return created request node
     */
    private CommandNode readLink(Position r) {
        CommandNode aq9 = new CommandNode();

        Hashtable properties = CategoryCatalog.readAttributes(r);

        String c = (String) properties.get("bv");
        String pro = (String) properties.get("pro");
        int m = parseRadix(pro, 16);
        String h = (String) properties.get("auh");
        config.addResource(h);

        // A "pro" value that is not hexadecimal falls back to 10; an explicit "-1" keeps -1. A
        // missing "pro" throws NullPointerException.
        if (m == -1 && !pro.equals("-1")) {
            m = 10;
        }

        aq9.command = new ActionCommand(c, Command.ITEM, m, null, h);

        return aq9;
    }

    /**
     * Reads an <a0> label node.
     *
     * @param r        XML position
     * @return created image node
     */
    private ImageNode readLabel(Position r) {
        ImageNode aq7 = new ImageNode(105);

        Hashtable properties = CategoryCatalog.readAttributes(r);

        String i = (String) properties.get("i");
        String k = (String) properties.get("k");
        String d1 = (String) properties.get("d1");
        String scu = (String) properties.get("scu");

        String bw = (String) properties.get("bw");
        String slt = (String) properties.get("slt");

        if (slt != null) {
            aq7.underline = CategoryCatalog.parseUnderline(slt);
            aq7.highlight = CategoryCatalog.parseHighlight(slt);
        }

        // A selection colour is stored only when "bw" parses as hexadecimal.
        if (bw != null && parseRadix(bw, 16) != -1) {
            aq7.selectionColor = parseRadix(bw, 16);
        }

        String bm = (String) properties.get("bm");

        if (bm != null) {
            // Unknown alignment values leave the alignment unchanged.
            if (bm.equals("left")) {
                aq7.halign = 0;
            }

            if (bm.equals("right")) {
                aq7.halign = 1;
            }

            if (bm.equals("center")) {
                aq7.halign = 2;
            }
        }

        String va = (String) properties.get("va");

        if (va != null) {
            if (va.equals("top")) {
                aq7.valign = 0;
            }

            if (va.equals("bottom")) {
                aq7.valign = 1;
            }

            if (va.equals("center")) {
                aq7.valign = 2;
            }
        }

        String rbt = (String) properties.get("rbt");

        if (rbt != null) {
            aq7.behaviourUrl = rbt;
        }

        // Register the referenced resources
        config.addResource(i);
        config.addResource(k);
        config.addResource(d1);
        config.addResource(scu);

        aq7.loadImage(i);

        // The same "b" and "a" padding is applied again in applyLayout, so the clamped values
        // there replace the ones set here.
        applyTextAttributes(aq7, properties);
        applyLayout(r, aq7);

        return aq7;
    }

    /**
     * Applies padding, sizing and focus attributes.
     *
     * @param aq7  ImageNode node to configure
     * @param properties Hashtable of supplied attributes
     */
    private static void applyTextAttributes(ImageNode aq7, Hashtable properties) {
        // Padding
        String b = (String) properties.get("b");
        String a = (String) properties.get("a");

        // Padding is set only when both values are present; a value that fails to parse gives -1.
        if (b != null && a != null) {
            aq7.setPadding(parseIntSafe(b), parseIntSafe(a));
        }

        // Explicit dimensions are only used when "y" is 1
        String y = (String) properties.get("y");

        if (y != null) {
            int resize = parseIntSafe(y);

            // When "y" is 1, a missing or bad "W" or "V" gives -1.
            if (resize == 1) {
                int imgW = parseIntSafe((String) properties
                            .get("W"));
                int imgH = parseIntSafe((String) properties
                            .get("V"));

                aq7.setDimensions(imgW, imgH);
            }
        }

        // Width
        String a5 = (String) properties.get("a5");

        if (a5 != null) {
            aq7.setWidth(parseIntSafe(a5));
        }

        aq7.setLabel((String) properties.get("k"));

        aq7.setValue((String) properties.get("d1"));

        aq7.selectUrl = (String) properties.get("scu");

        String cc = (String) properties.get("cc");

        // Only a true value sets focusable; a false value never clears it.
        if (cc != null && isTrueValue(cc)) {
            aq7.focusable = true;
        }
    }

    /**
     * Reads <c>, <t> and <u> group nodes.
     *
     * @param r       XML position
     * @return created group
     */
    private ItemGroup readGroup(Position r) {
        ItemGroup aqe = new ItemGroup();

        applyStyle(r, aqe);
        // Attributes must be read before readContent moves the reader past the start tag.
        readContent(r, aqe);

        return aqe;
    }

    /**
     * Reads a <v> link node.
     *
     * @param r        XML position
     * @return created link node
     */
    private LinkNode readButton(Position r) {
        // Create node
        LinkNode gk = new LinkNode();

        // Apply style
        applyStyle(r, gk);

        Hashtable properties = CategoryCatalog.readAttributes(r);

        // The lookup result is not used.
        properties.get("bu");

        String bw = (String) properties.get("bw");

        if (bw != null) {
            gk.selectionColor = CategoryCatalog.parseColor(bw);
        }

        // Link target
        String br = (String) properties.get("br");
        config.addResource(br);

        gk.setTarget(br);

        String scu = (String) properties.get("scu");

        if (scu != null) {
            config.addResource(scu);
            gk.selectUrl = scu;
        }

        String slu = (String) properties.get("slu");

        if (slu != null) {
            config.addResource(slu);
            gk.sourceUrl = slu;
        }

        String rbt = (String) properties.get("rbt");

        if (rbt != null) {
            gk.behaviourUrl = rbt;
        }

        // Read content
        readContent(r, gk);

        return gk;
    }

    /**
     * Reads text content belonging to the current tag.
     *
     * @param r  XML position
     * @param text  node receiving the text
     */
    private static void readContent(Position r, TextNode text) {
        try {
            String content = r.nextText();

            if (content != null) {
                text.setText(content);
            }
        } catch (SearchException e) {
            e.printStackTrace();
        } catch (IOException i) {
            i.printStackTrace();
        }
    }

    /**
     * Reads layout (padding, image, alignment, remote content) attributes.
     *
     * @param r        XML position
     * @param aqf  Element node to configure
     */
    private void applyLayout(Position r, Element aqf) {
        Hashtable properties = CategoryCatalog.readAttributes(r);

        // Padding, negative values are clamped to zero
        String b = (String) properties.get("b");
        String a = (String) properties.get("a");

        // A missing or bad value gives -1, which the clamp below turns into 0.
        int galaxy = parseIntSafe(b);
        int voyager = parseIntSafe(a);

        aqf.setPadding((galaxy < 0) ? 0 : galaxy, (voyager < 0) ? 0 : voyager);

        // Image
        String i = (String) properties.get("i");

        aqf.loadImage(i);

        this.config.addResource(i);

        // Alignment
        String bm = (String) properties.get("bm");
        String va = (String) properties.get("va");
        String mq = (String) properties.get("mq");

        CategoryCatalog.applyAlignment(bm, va, mq, aqf);

        String tw = (String) properties.get("tw");

        if (tw != null) {
            aqf.focusColor = CategoryCatalog.parseColor(tw);
        }

        // Remote content
        String o = (String) properties.get("o");

        if (o != null) {
            CategoryCatalog.registerUrl(o, this.config);
            // The content URL is the base URL with "o" appended, with no separator added.
            aqf.url = this.config.baseUrl + o;
        }
    }

    /**
     * Reads color, font and text formatting attributes,
     * then the layout attributes.
     *
     * @param r    XML position
     * @param text node to configure
     */
    private void applyStyle(Position r, TextNode text) {
        Hashtable properties = CategoryCatalog.readAttributes(r);

        // Text color
        String g = (String) properties.get("g");

        if (g != null) {
            text.textColor = CategoryCatalog.parseColor(g);
        }

        // Background color
        String colorBg = (String) properties.get("j");

        if (colorBg != null) {
            text.backgroundColor = CategoryCatalog.parseColor(colorBg);
        }

        // Font style
        String d = (String) properties.get("d");
        int style = -1;

        if (d != null) {
            style = CategoryCatalog.parseFontStyle(d);
            text.underline = CategoryCatalog.parseUnderline(d);
            text.highlight = CategoryCatalog.parseHighlight(d);
        }

        String e = (String) properties.get("e");
        int size = CategoryCatalog.parseFontSize(e);

        // The font is only set when both style and size are known
        if (size != -1 && style != -1) {
            text.setFont(Font.getFont(Font.FACE_SYSTEM, style, size));
        }

        String r_s = (String) properties.get("r");

        if (r_s != null) {
            text.setMaxChars(parseIntSafe(r_s));
        }

        // Width
        String a5 = (String) properties.get("a5");

        if (a5 != null) {
            text.setWidth(parseIntSafe(a5));
        }

        String u = (String) properties.get("U");

        if (u != null) {
            text.setLabel(u);
        }

        String rpl = (String) properties.get("rpl");

        if (rpl != null) {
            text.setValue(rpl);
        }

        String ht = (String) properties.get("ht");

        if (ht != null && isTrueValue(ht)) {
            text.html = true;
        }

        // Layout is read from the same start tag, so this must also run before any content read.
        applyLayout(r, text);
    }

    /**
     * Reads a <bh> category list node.
     *
     * @param r    XML position
     * @return created list node
     */
    private CategoryEntry readCategory(Position r) {
        // Create list
        CategoryEntry aqg = new CategoryEntry();

        Hashtable properties = CategoryCatalog.readAttributes(r);

        String bv = (String) properties.get("bv");

        // When the lookup finds a value, it is cached under the base URL plus "bv" and used as the
        // source; otherwise the raw "bv" is used.
        String originBv = UrlCodec.lookup(bv);

        if (originBv != null) {
            Resources.getInstance().put(config.baseUrl + bv, originBv);
            aqg.source = originBv;
        } else {
            aqg.source = bv;
        }

        // Content loading mode
        int lc = 1;
        String m = (String) properties.get("m");

        if ("cf".equals(m)) {
            lc = 2;
        } else if ("cr".equals(m)) {
            lc = 1;
        } else if ("cd".equals(m)) {
            lc = 3;
        } else if ("category_key".equals(m)) {
            lc = 4;
        }

        // Wrap text
        String wrp = (String) properties.get("wrp");

        if (wrp != null && isTrueValue(wrp)) {
            aqg.wrapText = true;
        }

        aqg.style = lc;

        String keyword = (String) properties.get("keyword");
        // Adds the keyword to the category's shared keyword list; it is passed on even when null.
        CategoryCatalog.addKeyword(keyword, config.keywords);
        aqg.name = keyword;

        readChildren(aqg, "bh", r);

        return aqg;
    }

    /**
     * Reads an <a9> banner node.
     *
     * @param r    XML position
     * @return configured banner
     */
    private Banner readBanner(Position r) {
        Banner item = new Banner();

        Hashtable properties = CategoryCatalog.readAttributes(r);

        item.setLabel((String) properties.get("k"));

        String isRemote = (String) properties.get("a2");

        if (isTrueValue(isRemote)) {
            item.selected = true;
        }

        // Font
        String e = (String) properties.get("e");

        // Without "e" (or with an unknown one) the size stays 8, and without "d" the style stays
        // plain.
        int size = Font.SIZE_SMALL;

        if (e != null && CategoryCatalog.parseFontSize(e) != -1) {
            size = CategoryCatalog.parseFontSize(e);
        }

        String d = (String) properties.get("d");
        int style = Font.STYLE_PLAIN;

        if (d != null) {
            style = CategoryCatalog.parseFontStyle(d);
        }

        item.setFont(Font.getFont(Font.FACE_SYSTEM, style, size));

        // Image
        String tyi = (String) properties.get("a0");

        if (tyi != null) {
            try {
                tyi = new NokiaSearch().resolveUrl(tyi);

                item.image = AppContext.getInstance().loadImage(config.baseUrl, tyi);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        // Remote content
        String o = (String) properties.get("o");
        String originBv = UrlCodec.lookup(o);

        // When a cached value exists it is stored and the inline text is not read; otherwise the
        // inline text becomes the value.
        if (originBv != null) {
            Resources.getInstance().put(config.baseUrl + o, originBv);
            item.setValue(originBv);
        }

        // Set even when "o" is absent, which gives the base URL followed by "null".
        item.url = config.baseUrl + o;

        // Otherwise use the inline text
        if (originBv == null) {
            try {
                item.setValue(r.nextText());
            } catch (Exception e_s) {
                e_s.printStackTrace();
            }
        }

        return item;
    }

    /**
     * Reads the <s> spacer node.
     *
     * @param r    XML position
     * @return configured spacer node
     */
    private Element readSpacer(Position r) {
        Element spacer = new Element(108);

        // Errors while reading attributes keep whatever has already been set, and children are
        // still read.
        try {
            Hashtable properties = CategoryCatalog.readAttributes(r);

            String f = (String) properties.get("f");

            spacer.setFormat(f);

            // Size
            String x = (String) properties.get("x");
            String q = (String) properties.get("q");

            // The size is set only when both "x" and "q" are present.
            if (x != null && q != null) {
                spacer.setSize(parseIntSafe(q), parseIntSafe(x));
            }

            // Visibility
            String a7 = (String) properties.get("a7");

            if (isFalseValue(a7)) {
                spacer.visible = false;
            }

            // Foreground flag
            String a1 = (String) properties.get("a1");
            spacer.setForeground(isTrueValue(a1));

            String rbt = (String) properties.get("rbt");

            if (rbt != null) {
                spacer.behaviourUrl = rbt;
            }
        } catch (Exception e) {
        }

        readChildren(spacer, "s", r);

        return spacer;
    }

    /**
     * Reads the <C> search item.
     *
     * @param r    XML position
     * @return configured search item
     */
    private SearchItem readSearchLink(Position r) {
        SearchItem aq8 = new SearchItem();

        Hashtable properties = CategoryCatalog.readAttributes(r);

        String text = (String) properties.get("keyword");

        if (text != null) {
            aq8.setLabel(text);
            CategoryCatalog.addKeyword(text, config.keywords);
        }

        String t = (String) properties.get("bc");

        // "keyword" and "a2" are treated the same; an unknown "bc" keeps the default item type.
        if ("keyword".equals(t) ||
                "a2".equals(t)) {
            aq8.itemType = 1002;
        } else if ("browser".equals(t)) {
            aq8.itemType = 1001;
        } else if ("vanilla".equals(t)) {
            aq8.itemType = 1003;
        }

        // Remote content
        String o = (String) properties.get("o");

        if (o != null) {
            String originBv = UrlCodec.lookup(o);

            if (originBv != null) {
                Resources.getInstance().put(config.baseUrl + o,
                        originBv);
            }

            aq8.url = config.baseUrl + o;
        }

        try {
            // Reads the inline text, which moves the reader past this element.
            aq8.value = r.nextText();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return aq8;
    }

    /**
     * Reads the <si> input node.
     *
     * @param r    XML position
     * @return configured input field
     */
    private Element readInput(Position r) {
        InputField aqx = new InputField();

        applyNumbers(aqx, r);

        // Read child nodes
        readChildren(aqx, "si", r);

        return aqx;
    }

    /**
     * Reads the <sm> timer node.
     *
     * @param r    XML position
     * @return configured timer, or <code>null</code> without a "B" attribute
     */
    private Element readTimer(Position r) {
        // Without a "B" attribute no timer is made, and readChildren drops the null result.
        String timerData = r.getAttributeValue((String) null, "B");

        if (timerData == null) {
            return null;
        }

        TimerElement aqs = new TimerElement(timerData);

        applyNumbers(aqs, r);

        return aqs;
    }

    /**
     * Applies the padding and dimension attributes.
     *
     * @param node    View node to use
     * @param r       XML position
     */
    private static void applyNumbers(Element node, Position r) {
        Hashtable properties = CategoryCatalog.readAttributes(r);

        String z = (String) properties.get("b");
        String y = (String) properties.get("a");
        String w = (String) properties.get("W");
        String h = (String) properties.get("V");

        // Missing or bad values give padding 0 and size 100x100.
        int x = 0;
        int w2 = 100;
        int h2 = 100;
        int y2 = 0;

        try {
            x = (z != null) ? Integer.parseInt(z) : 0;
        } catch (Exception e_s) {
            e_s.printStackTrace();
        }

        try {
            y2 = (y != null) ? Integer.parseInt(y) : 0;
        } catch (Exception e_s) {
            e_s.printStackTrace();
        }

        try {
            w2 = (w != null) ? Integer.parseInt(w) : 100;
        } catch (Exception e_s) {
            e_s.printStackTrace();
        }

        try {
            h2 = (h != null) ? Integer.parseInt(h) : 100;
        } catch (Exception e_s) {
            e_s.printStackTrace();
        }

        node.setPadding(x, y2);

        if (node instanceof TimerElement) {
            ((TimerElement) node).setDimensions(w2, h2);

            String beforeTime = (String) properties.get("at");

            if (beforeTime != null) {
                try {
                    ((TimerElement) node).activationTime =
                        Long.parseLong(beforeTime);
                } catch (Exception e_s) {
                    e_s.printStackTrace();
                }
            }
        } else if (node instanceof InputField) {
            ((InputField) node).setDimensions(w2, h2);
        }
    }

    /**
     * Reads an <f> node.
     *
     * @param r    XML position
     * @return configured node
     */
    private Element readRedirect(Position r) {
        Element si = new Element(109);

        Hashtable properties = CategoryCatalog.readAttributes(r);

        // Mode, defaults to 2
        String p = (String) properties.get("p");
        // "p" defaults to mode 2; a value that fails to parse gives -1.
        int type = (p != null) ? parseIntSafe(p) : 2;

        String q = (String) properties.get("q");
        String xPrio = (String) properties.get("x");

        int w = 100;
        int h = 100;

        // A missing or bad "q" or "x" keeps 100.
        try {
            w = Integer.parseInt(q);
        } catch (Exception e_s) {
        }

        try {
            h = Integer.parseInt(xPrio);
        } catch (Exception e_s) {
        }

        String sendLog = (String) properties.get("sendLog");
        si.sendLog = isTrueValue(sendLog);

        si.setSize(w, h);
        si.visibility = type;
        si.setForeground(isTrueValue((String) properties.get("a1")));

        String j = (String) properties.get("j");

        if (j != null) {
            si.backgroundColor = CategoryCatalog.parseColor(j);
        }

        String contentId = (String) properties.get("cb");

        // The content goes to the primary slot only in mode 1; otherwise it goes to the secondary
        // slot, even when null.
        if (contentId != null && si.visibility == 1) {
            String strDelay = (String) properties.get("y");

            if (isTrueValue(strDelay)) {
                si.delayed = true;
            }

            si.primaryContent = contentId;
        } else {
            si.secondaryContent = contentId;
        }

        String am = (String) properties.get("cm");
        si.setFormat(am);

        // Create children nodes
        readChildren(si, "f", r);

        return si;
    }

    /**
     * Reads an <A> navigation node.
     *
     * @param r    XML position
     * @return configured navigation node, or <code>null</code> on failure
     */
    private NavigationItem readNavigation(Position r) {
        try {
            String navType = r.getAttributeValue((String) null, "Y");

            if (navType == null) {
                return null;
            }

            // An unknown "Y" value is treated as "back" (101).
            int nv = 101;

            if (navType.equals("back")) {
                nv = 101;
            } else if (navType.equals("search")) {
                nv = 102;
            } else if (navType.equals("followup")) {
                nv = 103;
            }

            String ab = r.getAttributeValue((String) null, "bv");
            String key = r.getAttributeValue((String) null, "k");

            NavigationItem ui = new NavigationItem(nv, ab);
            ui.key = key;

            // Set custom horizontal align
            String bm = r.getAttributeValue((String) null, "bm");

            // "left" and unknown values leave the default alignment.
            if (bm != null) {
                if (bm.equals("center")) {
                    ui.halign = 2;
                } else if (bm.equals("right")) {
                    ui.halign = 1;
                }
            }

            applyLayout(r, ui);

            return ui;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads the "B" attribute of a <cb> node into the node's content.
     *
     * @param node Element being populated
     * @param r XML position
     * @return the attribute value when present
     */
    private static String readFallbackText(final Element node, final Position r) {
        String fallbackText = null;
        final int attrCount = r.attributeCount;

        // Iterate through attributes
        for (int i = 0; i < attrCount; i++) {
            String attr = r.getAttributeName(i);

            if (attr.equals("B")) {
                fallbackText = r.getAttributeValue((String) null, "B");

                // The slot depends on the node's current mode, so a "cb" child read before a
                // type-109 child can land in the other slot.
                if (node.visibility == 1) {
                    node.primaryContent = fallbackText;
                } else {
                    node.secondaryContent = fallbackText;
                }
            }
        }

        return fallbackText;
    }

    /**
     * Loads child nodes of <code>parent</code> until
     * <code>endTag</code> is closed.
     *
     * @param parent    parent Element
     * @param endTag    Tag where reading ends
     * @param r      XML position
     */
    private void readChildren(Element parent, String endTag,
                              Position r) {
        int type = 0;
        boolean loop = false;

        try {
            // The reader must stand on the start tag of endTag; any other position throws, and the
            // catch below leaves parent with no children.
            r.seekTo(XmlPullParser.START_TAG, null, endTag);

            // Type 1 ends the loop as well, so a truncated document returns with the children read
            // so far.
            while (type != XmlPullParser.END_DOCUMENT) {
                type = r.next();

                Element ac = null;
                String aca = r.tagName;

                switch (type) {
                case XmlPullParser.START_TAG:

                    // "cb" and "j" change the parent itself and never yield a child node.
                    if (aca.equals("cb")) {
                        readFallbackText(parent, r);
                    }

                    else if (aca.equals("j")) {
                        parent.backgroundColor = CategoryCatalog.parseColor(r.nextText());
                    } else {
                        // Read a child node
                        ac = readElement(r, aca);
                    }

                    if (ac != null) {
                        // Whether to add the child to the parent
                        boolean ad = true;

                        // Whether the child's mode follows the parent
                        boolean updateFG = true;

                        // Whether the child takes the parent's width
                        boolean pp = true;

                        // The child type decides whether it is added, whether it takes the
                        // parent's width and whether it inherits the parent's mode; any type not
                        // listed gets all three.
                        switch (ac.type) {

                        case -1:
                            // A text child (type -1) becomes the parent's own text instead of a
                            // child.
                            parent.text = ac.getText("");
                            ad = false;

                            break;

                        case 104:

                            // The codes "3600" and "4000" mark next-page and previous-page links,
                            // which are kept on the parent and not added as children.
                            String dam = CodeMapper.mapCode(((LinkNode) ac).action);

                            // Next and previous page links
                            if ("3600".equals(dam)) {
                                parent.headerLabel = ac;
                                ad = false;
                            } else if ("4000".equals(dam)) {
                                parent.footerLabel = ac;
                                ad = false;
                            }

                            break;

                        case 107:

                            // Selected banner becomes the list's default entry
                            if (((Banner) ac).selected) {
                                ((CategoryEntry) parent).selectedIndex = parent.getChildCount();
                            }

                            break;

                        case 108:
                            pp = false;
                            updateFG = false;

                            break;

                        case 109:

                            // Mode 1 copies the primary content and the delay flag; any other mode
                            // copies only the secondary content.
                            if (ac.visibility == 1) {
                                parent.primaryContent = ac.primaryContent;
                                parent.delayed = ac.delayed;
                            } else {
                                parent.secondaryContent = ac.secondaryContent;
                            }

                            // The child keeps its own width unless the parent is a spacer (type
                            // 108).
                            if (parent.type != 108) {
                                pp = false;
                            }

                            updateFG = false;

                            // The parent takes the child's mode
                            parent.visibility = ac.visibility;

                            break;

                        case 113:
                            parent.defaultNode = ac;
                            break;

                        case 114:

                            // Set the timer for inputs
                            if (parent instanceof InputField) {
                                ((InputField) parent).setTimer((TimerElement) ac);
                            }

                            break;

                        default:
                            break;
                        }

                        if (pp) {
                            ac.setWidth(parent.width);
                        }

                        if (ad) {
                            parent.addChild(ac);
                        }

                        // Applied after the child is added, so the mode it receives is the
                        // parent's mode at that moment, which an earlier type-109 child may
                        // already have changed.
                        if (updateFG) {
                            ac.visibility = parent.visibility;
                        }
                    }

                    break;

                case XmlPullParser.END_TAG:

                    // Only an end tag with the same name as endTag stops the loop, so a nested
                    // element of the same name that was not consumed by a child reader ends the
                    // parent early.
                    if (aca.equals(endTag)) {
                        loop = true;
                    }

                    break;

                default:
                    break;
                }

                if (loop) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Safely parses an integer trapping exceptions.
     *
     * @param value   raw integer value
     * @return parsed integer or <code>-1</code> on failure
     */
    private static int parseIntSafe(String value) {
        // A null or malformed value gives -1, which cannot be told apart from an actual "-1".
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return -1;
        }
    }

    public static int parseRadix(String value, int radix) {
        try {
            // A null or malformed value gives -1, which callers treat as a failure.
            return Integer.parseInt(value, radix);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Scans the category names in the XML data.
     *
     * @param r XML position
     * @param skip Tag names to skip
     * @return extracted category names
     */
    public static String[] collectCategories(Position r, String[] skip) {
        int type = 0;
        boolean loop = false;

        Vector catNames = new Vector();

        // Read the XML to get the categories
        while (type != XmlPullParser.END_DOCUMENT) {
            try {
                // Errors are ignored and the loop continues, so the reader must make progress on
                // each call.
                type = r.next();

                switch (type) {
                case XmlPullParser.END_DOCUMENT:
                    loop = true;

                    break;

                case XmlPullParser.START_TAG:
                    String ac = r.tagName;
                    String category = r.getAttributeValue((String) null, "z");

                    if (category == null) {
                        category = "DEF_CAT";
                    }

                    // Each name is kept once, in the order it is first seen.
                    if (catNames.indexOf(category) < 0) {
                        catNames.addElement(category);
                    }

                    // Skip any tags mentioned in the parameter
                    for (int i = 0; i < skip.length; ++i) {
                        if (ac.equals(skip[i])) {
                            r.skipSubTree();
                        }
                    }

                    break;
                }

                if (loop) {
                    break;
                }
            } catch (java.io.IOException e) {
            } catch (SearchException e) {
            }
        }

        String[] result = new String[catNames.size()];

        catNames.copyInto(result);

        return result;
    }

    /**
     * Finds and reads elements with the specified tag.
     *
     * @param testTag destination node, used when a category is specified
     * @param target target tag name
     * @param specCategory required category or <code>null</code> to read
     * one element per entry of <code>skipTags</code>
     * @param skipTags its length is the number of elements to read
     * when no category is specified
     * @param r XML position
     * @return whether the requested elements were read
     */
    public final boolean findElement(ImageNode testTag,
                                     String target, String specCategory,
                                     String[] skipTags,
                                     Position r) {
        boolean found = false;

        int total = 0;

        if (skipTags != null) {
            total = skipTags.length;
        }

        int type = 0;

        try {
            // Go through the document
            while (type != XmlPullParser.END_DOCUMENT) {
                // Checked before each read, so with no category and a null or empty skipTags this
                // returns true without consuming any input; otherwise it returns true once one
                // element per skipTags entry has been read.
                if (specCategory == null && total == 0) {
                    return true;
                }

                type = r.next();

                String aca = r.tagName;

                if (type == XmlPullParser.START_TAG) {
                    // This is the node we are looking for
                    if (aca.equals(target)) {
                        String category = r.getAttributeValue((String) null, "z");

                        // Use the default category name if needed
                        if (category == null) {
                            category = "DEF_CAT";
                        }

                        if (specCategory != null &&
                                !category.equals(specCategory)) {
                            continue;
                        }

                        if (specCategory == null) {
                            --total;

                            config.setCategory(category);

                            // Without a requested category, the destination comes from
                            // resolveTarget, so the testTag argument is ignored; target names
                            // other than "G", "E", "N" and "F" give null here.
                            testTag = resolveTarget(target);
                        }

                        ImageNodeReader.read(testTag, r);

                        // readChildren requires the reader to still be on the start tag of the
                        // element named target; ImageNodeReader.read must therefore leave it
                        // there, or the require check throws and the exception handler returns
                        // false.
                        readChildren(testTag, aca, r);

                        // A specific category was requested and read
                        if (specCategory != null) {
                            // Only the first element whose "z" attribute matches is read; later
                            // matches in the same document stay unread.
                            return true;
                        }
                    } else {
                        // Skip other sections
                        for (int i = CategoryCatalog.skippedTags.length - 1; i >= 0; --i) {
                            if (aca.equals(CategoryCatalog.skippedTags[i])) {
                                r.skipSubTree();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a null destination node, ends the scan with false; found is
            // never set, so the only true results come from the early returns.
            return found;
        }

        // Reaching the end of the document without an early return also reports false.
        return found;
    }

    private ImageNode resolveTarget(String target) {
        if (target == null) {
            return null;
        } else {
            ImageNode testTag = null;

            if (target.equals("G")) {
                testTag = config.groupList;
            } else if (target.equals("E")) {
                testTag = config.entryList;
            } else if (target.equals("N")) {
                testTag = config.imageN;
            } else if (target.equals("F")) {
                testTag = config.imageF;
            }

            return testTag;
        }
    }

    /**
     * Interprets positive values like yes/true/1.
     *
     * @param value incoming attribute value
     * @return <code>true</code> when value is affirmative
     */
    private static boolean isTrueValue(final String value) {
        // A null value counts as false; matching ignores case but not surrounding spaces.
        if (value == null) {
            return false;
        }

        for (int i = 0; i < TRUE_VALUES.length; i++) {
            if (value.equalsIgnoreCase(TRUE_VALUES[i])) {
                return true;
            }
        }

        return false;
    }

    /**
     * Interprets negative values like no/false/0.
     *
     * @param value incoming attribute value
     * @return <code>true</code> when value is negative
     */
    private static boolean isFalseValue(final String value) {
        // A null value is not negative, so a missing attribute never hides a spacer.
        if (value == null) {
            return false;
        }

        for (int i = 0; i < FALSE_VALUES.length; i++) {
            if (value.equalsIgnoreCase(FALSE_VALUES[i])) {
                return true;
            }
        }

        return false;
    }
}
