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
        boolean modelMatched = false;      // a matching <ltu> entry was found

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

                        String searchUrl = reader.nextText();
                        target.setSearchUrl(searchUrl);
                        target.setDefaultSearchUrl(searchUrl);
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
                            // A separate NokiaSearch is always kept as fallbackSource, whatever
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
                        String typeId = reader.getAttributeValue((String) null, "a2");

                        if (typeId != null) {
                            target.typeId = typeId;
                        }
                    } else if (tag.equals("tyo")) {
                        target.setTypeOptions(reader.getAttributeValue((String) null, "T"),
                                   reader.getAttributeValue((String) null, "lti"),
                                   reader.getAttributeValue((String) null, "tyr"));
                    } else if (tag.equals("lty")) {
                        String layoutType = reader.getAttributeValue((String) null, "a2");

                        if (layoutType != null) {
                            target.layoutType = layoutType;
                        }
                    } else if (tag.equals("ltu") && !modelMatched) {
                        // Device model pattern, "*" allowed as a suffix wildcard
                        String pattern = reader.getAttributeValue((String) null, "co");

                        if (pattern != null) {
                            pattern = pattern.trim();

                            int mark = pattern.indexOf("*");

                            // A "*" after the first character matches by prefix, for example
                            // "N95*" matches any model starting with "N95"; a leading "*" gives
                            // mark 0 and falls back to an exact comparison.
                            if (mark > 0) {
                                modelMatched = DeviceInfo.getDeviceModel().startsWith(pattern.substring(0, mark));
                            } else {
                                modelMatched = pattern.equals(DeviceInfo.getDeviceModel());
                            }
                        }

                        if (modelMatched) {
                            // If "k" is absent, layoutType becomes null.
                            target.layoutType = reader.getAttributeValue((String) null, "k");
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
        Element item = new Element(115);

        String format = "";
        int height = 0;
        int width = 0;
        int columns = 1;
        boolean show = true;
        boolean foreground = false;

        // Attributes are scanned from last to first; each value is looked up again by name, so
        // duplicates resolve to whatever the reader returns for that name.
        for (int i = r.attributeCount - 1; i >= 0; --i) {
            String attr = r.getAttributeName(i);

            if ("f".equals(attr)) {
                format = r.getAttributeValue((String) null, "f");
            } else if ("x".equals(attr)) {
                // A value that is not a number throws NumberFormatException out of this reader.
                height = Integer.parseInt(r.getAttributeValue((String) null, "x"));
            } else if ("q".equals(attr)) {
                width = Integer.parseInt(r.getAttributeValue((String) null, "q"));
            } else if ("cl".equals(attr)) {
                columns = Integer.parseInt(r.getAttributeValue((String) null, "cl"));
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
        item.setForeground(foreground);
        item.visible = show;

        item.setFormat(format);

        // Size is divided between the columns
        item.setSize(width / columns, height);
        item.spacing = columns;
        readChildren(item, "gi", r);

        return item;
    }

    /**
     * Reads an <n> panel node.
     *
     * @param r    XML position
     * @return created image node
     */
    private Element readPanel(Position r) {
        ImageNode panel = new ImageNode();

        Hashtable properties = CategoryCatalog.readAttributes(r);

        CategoryCatalog.loadImage(panel, r, config.baseUrl, config.source);

        applyTextAttributes(panel, properties);

        return panel;
    }

    /**
     * Reads an <X> text node.
     *
     * @param r        XML position
     * @return created text node
     */
    private Element readTextElement(Position r) {
        Element node = new Element(-1);

        Hashtable properties = CategoryCatalog.readAttributes(r);

        // Remote content
        String remote = (String) properties.get("o");

        if (remote != null) {
            // Remote text is taken from the response cache, keyed by the path and the base URL,
            // and then decoded.
            remote = UrlCodec.decode(Resources.getInstance().get(remote, config.baseUrl));
            node.text = remote;
        }

        String content = node.getText("");

        // Inline text is read only when getText gives null; otherwise the reader stays where it
        // is and the inline text is not consumed.
        if (content == null) {
            // Inline text content
            try {
                int event = r.next();

                // Type 4 is a text event; any other event is consumed without setting text.
                if (event == XmlPullParser.TEXT) {
                    node.text = r.getText();
                }
            } catch (Exception e) {
            }
        }

        return node;
    }

    /**
     * Reads a <bd> node.
     *
     * @param r       XML position
     * @return created node
     */
    private ActionLink readCommand(Position r) {
        ActionLink link = new ActionLink();
        readContent(r, link);

        return link;
    }

    /**
     * Reads a <cmm> request node.
     *
     * @param r       XML position
     * @return created request node
     */
    private CommandNode readLink(Position r) {
        CommandNode node = new CommandNode();

        Hashtable properties = CategoryCatalog.readAttributes(r);

        String label = (String) properties.get("bv");
        String pro = (String) properties.get("pro");
        int priority = parseRadix(pro, 16);
        String address = (String) properties.get("auh");
        config.addResource(address);

        // A "pro" value that is not hexadecimal falls back to 10; an explicit "-1" keeps -1. A
        // missing "pro" throws NullPointerException.
        if (priority == -1 && !pro.equals("-1")) {
            priority = 10;
        }

        node.command = new ActionCommand(label, Command.ITEM, priority, null, address);

        return node;
    }

    /**
     * Reads an <a0> label node.
     *
     * @param r        XML position
     * @return created image node
     */
    private ImageNode readLabel(Position r) {
        ImageNode node = new ImageNode(105);

        Hashtable properties = CategoryCatalog.readAttributes(r);

        String image = (String) properties.get("i");
        String label = (String) properties.get("k");
        String d1 = (String) properties.get("d1");
        String scu = (String) properties.get("scu");

        String bw = (String) properties.get("bw");
        String slt = (String) properties.get("slt");

        if (slt != null) {
            node.underline = CategoryCatalog.parseUnderline(slt);
            node.highlight = CategoryCatalog.parseHighlight(slt);
        }

        // A selection colour is stored only when "bw" parses as hexadecimal.
        if (bw != null && parseRadix(bw, 16) != -1) {
            node.selectionColor = parseRadix(bw, 16);
        }

        String bm = (String) properties.get("bm");

        if (bm != null) {
            // Unknown alignment values leave the alignment unchanged.
            if (bm.equals("left")) {
                node.halign = 0;
            }

            if (bm.equals("right")) {
                node.halign = 1;
            }

            if (bm.equals("center")) {
                node.halign = 2;
            }
        }

        String va = (String) properties.get("va");

        if (va != null) {
            if (va.equals("top")) {
                node.valign = 0;
            }

            if (va.equals("bottom")) {
                node.valign = 1;
            }

            if (va.equals("center")) {
                node.valign = 2;
            }
        }

        String rbt = (String) properties.get("rbt");

        if (rbt != null) {
            node.behaviourUrl = rbt;
        }

        // Register the referenced resources
        config.addResource(image);
        config.addResource(label);
        config.addResource(d1);
        config.addResource(scu);

        node.loadImage(image);

        // The same "b" and "a" padding is applied again in applyLayout, so the clamped values
        // there replace the ones set here.
        applyTextAttributes(node, properties);
        applyLayout(r, node);

        return node;
    }

    /**
     * Applies padding, sizing and focus attributes.
     *
     * @param node  ImageNode node to configure
     * @param properties Hashtable of supplied attributes
     */
    private static void applyTextAttributes(ImageNode node, Hashtable properties) {
        // Padding
        String padHText = (String) properties.get("b");
        String padVText = (String) properties.get("a");

        // Padding is set only when both values are present; a value that fails to parse gives -1.
        if (padHText != null && padVText != null) {
            node.setPadding(parseIntSafe(padHText), parseIntSafe(padVText));
        }

        // Explicit dimensions are only used when "y" is 1
        String resizeText = (String) properties.get("y");

        if (resizeText != null) {
            int resize = parseIntSafe(resizeText);

            // When "y" is 1, a missing or bad "W" or "V" gives -1.
            if (resize == 1) {
                int imgW = parseIntSafe((String) properties
                            .get("W"));
                int imgH = parseIntSafe((String) properties
                            .get("V"));

                node.setDimensions(imgW, imgH);
            }
        }

        // Width
        String a5 = (String) properties.get("a5");

        if (a5 != null) {
            node.setWidth(parseIntSafe(a5));
        }

        node.setLabel((String) properties.get("k"));

        node.setValue((String) properties.get("d1"));

        node.selectUrl = (String) properties.get("scu");

        String cc = (String) properties.get("cc");

        // Only a true value sets focusable; a false value never clears it.
        if (cc != null && isTrueValue(cc)) {
            node.focusable = true;
        }
    }

    /**
     * Reads <c>, <t> and <u> group nodes.
     *
     * @param r       XML position
     * @return created group
     */
    private ItemGroup readGroup(Position r) {
        ItemGroup group = new ItemGroup();

        applyStyle(r, group);
        // Attributes must be read before readContent moves the reader past the start tag.
        readContent(r, group);

        return group;
    }

    /**
     * Reads a <v> link node.
     *
     * @param r        XML position
     * @return created link node
     */
    private LinkNode readButton(Position r) {
        // Create node
        LinkNode link = new LinkNode();

        // Apply style
        applyStyle(r, link);

        Hashtable properties = CategoryCatalog.readAttributes(r);

        // The lookup result is not used.
        properties.get("bu");

        String bw = (String) properties.get("bw");

        if (bw != null) {
            link.selectionColor = CategoryCatalog.parseColor(bw);
        }

        // Link target
        String br = (String) properties.get("br");
        config.addResource(br);

        link.setTarget(br);

        String scu = (String) properties.get("scu");

        if (scu != null) {
            config.addResource(scu);
            link.selectUrl = scu;
        }

        String slu = (String) properties.get("slu");

        if (slu != null) {
            config.addResource(slu);
            link.sourceUrl = slu;
        }

        String rbt = (String) properties.get("rbt");

        if (rbt != null) {
            link.behaviourUrl = rbt;
        }

        // Read content
        readContent(r, link);

        return link;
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
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads layout (padding, image, alignment, remote content) attributes.
     *
     * @param r        XML position
     * @param node  Element node to configure
     */
    private void applyLayout(Position r, Element node) {
        Hashtable properties = CategoryCatalog.readAttributes(r);

        // Padding, negative values are clamped to zero
        String padHText = (String) properties.get("b");
        String padVText = (String) properties.get("a");

        // A missing or bad value gives -1, which the clamp below turns into 0.
        int padH = parseIntSafe(padHText);
        int padV = parseIntSafe(padVText);

        node.setPadding((padH < 0) ? 0 : padH, (padV < 0) ? 0 : padV);

        // Image
        String image = (String) properties.get("i");

        node.loadImage(image);

        this.config.addResource(image);

        // Alignment
        String bm = (String) properties.get("bm");
        String va = (String) properties.get("va");
        String mq = (String) properties.get("mq");

        CategoryCatalog.applyAlignment(bm, va, mq, node);

        String tw = (String) properties.get("tw");

        if (tw != null) {
            node.focusColor = CategoryCatalog.parseColor(tw);
        }

        // Remote content
        String remotePath = (String) properties.get("o");

        if (remotePath != null) {
            CategoryCatalog.registerUrl(remotePath, this.config);
            // The content URL is the base URL with "o" appended, with no separator added.
            node.url = this.config.baseUrl + remotePath;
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
        String colorFg = (String) properties.get("g");

        if (colorFg != null) {
            text.textColor = CategoryCatalog.parseColor(colorFg);
        }

        // Background color
        String colorBg = (String) properties.get("j");

        if (colorBg != null) {
            text.backgroundColor = CategoryCatalog.parseColor(colorBg);
        }

        // Font style
        String styleName = (String) properties.get("d");
        int style = -1;

        if (styleName != null) {
            style = CategoryCatalog.parseFontStyle(styleName);
            text.underline = CategoryCatalog.parseUnderline(styleName);
            text.highlight = CategoryCatalog.parseHighlight(styleName);
        }

        String sizeName = (String) properties.get("e");
        int size = CategoryCatalog.parseFontSize(sizeName);

        // The font is only set when both style and size are known
        if (size != -1 && style != -1) {
            text.setFont(Font.getFont(Font.FACE_SYSTEM, style, size));
        }

        String maxChars = (String) properties.get("r");

        if (maxChars != null) {
            text.setMaxChars(parseIntSafe(maxChars));
        }

        // Width
        String a5 = (String) properties.get("a5");

        if (a5 != null) {
            text.setWidth(parseIntSafe(a5));
        }

        String label = (String) properties.get("U");

        if (label != null) {
            text.setLabel(label);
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
        CategoryEntry list = new CategoryEntry();

        Hashtable properties = CategoryCatalog.readAttributes(r);

        String bv = (String) properties.get("bv");

        // When the lookup finds a value, it is cached under the base URL plus "bv" and used as the
        // source; otherwise the raw "bv" is used.
        String decoded = UrlCodec.lookup(bv);

        if (decoded != null) {
            Resources.getInstance().put(config.baseUrl + bv, decoded);
            list.source = decoded;
        } else {
            list.source = bv;
        }

        // Content loading mode
        int style = 1;
        String mode = (String) properties.get("m");

        if ("cf".equals(mode)) {
            style = 2;
        } else if ("cr".equals(mode)) {
            style = 1;
        } else if ("cd".equals(mode)) {
            style = 3;
        } else if ("category_key".equals(mode)) {
            style = 4;
        }

        // Wrap text
        String wrp = (String) properties.get("wrp");

        if (wrp != null && isTrueValue(wrp)) {
            list.wrapText = true;
        }

        list.style = style;

        String keyword = (String) properties.get("keyword");
        // Adds the keyword to the category's shared keyword list; it is passed on even when null.
        CategoryCatalog.addKeyword(keyword, config.keywords);
        list.name = keyword;

        readChildren(list, "bh", r);

        return list;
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

        String selected = (String) properties.get("a2");

        if (isTrueValue(selected)) {
            item.selected = true;
        }

        // Font
        String sizeName = (String) properties.get("e");

        // Without "e" (or with an unknown one) the size stays 8, and without "d" the style stays
        // plain.
        int size = Font.SIZE_SMALL;

        if (sizeName != null && CategoryCatalog.parseFontSize(sizeName) != -1) {
            size = CategoryCatalog.parseFontSize(sizeName);
        }

        String styleName = (String) properties.get("d");
        int style = Font.STYLE_PLAIN;

        if (styleName != null) {
            style = CategoryCatalog.parseFontStyle(styleName);
        }

        item.setFont(Font.getFont(Font.FACE_SYSTEM, style, size));

        // Image
        String image = (String) properties.get("a0");

        if (image != null) {
            try {
                image = new NokiaSearch().resolveUrl(image);

                item.image = AppContext.getInstance().loadImage(config.baseUrl, image);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Remote content
        String remotePath = (String) properties.get("o");
        String decoded = UrlCodec.lookup(remotePath);

        // When a cached value exists it is stored and the inline text is not read; otherwise the
        // inline text becomes the value.
        if (decoded != null) {
            Resources.getInstance().put(config.baseUrl + remotePath, decoded);
            item.setValue(decoded);
        }

        // Set even when "o" is absent, which gives the base URL followed by "null".
        item.url = config.baseUrl + remotePath;

        // Otherwise use the inline text
        if (decoded == null) {
            try {
                item.setValue(r.nextText());
            } catch (Exception e) {
                e.printStackTrace();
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

            String format = (String) properties.get("f");

            spacer.setFormat(format);

            // Size
            String height = (String) properties.get("x");
            String width = (String) properties.get("q");

            // The size is set only when both "x" and "q" are present.
            if (height != null && width != null) {
                spacer.setSize(parseIntSafe(width), parseIntSafe(height));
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
        SearchItem item = new SearchItem();

        Hashtable properties = CategoryCatalog.readAttributes(r);

        String keyword = (String) properties.get("keyword");

        if (keyword != null) {
            item.setLabel(keyword);
            CategoryCatalog.addKeyword(keyword, config.keywords);
        }

        String type = (String) properties.get("bc");

        // "keyword" and "a2" are treated the same; an unknown "bc" keeps the default item type.
        if ("keyword".equals(type) ||
                "a2".equals(type)) {
            item.itemType = 1002;
        } else if ("browser".equals(type)) {
            item.itemType = 1001;
        } else if ("vanilla".equals(type)) {
            item.itemType = 1003;
        }

        // Remote content
        String remotePath = (String) properties.get("o");

        if (remotePath != null) {
            String decoded = UrlCodec.lookup(remotePath);

            if (decoded != null) {
                Resources.getInstance().put(config.baseUrl + remotePath,
                        decoded);
            }

            item.url = config.baseUrl + remotePath;
        }

        try {
            // Reads the inline text, which moves the reader past this element.
            item.value = r.nextText();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return item;
    }

    /**
     * Reads the <si> input node.
     *
     * @param r    XML position
     * @return configured input field
     */
    private Element readInput(Position r) {
        InputField field = new InputField();

        applyNumbers(field, r);

        // Read child nodes
        readChildren(field, "si", r);

        return field;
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

        TimerElement timer = new TimerElement(timerData);

        applyNumbers(timer, r);

        return timer;
    }

    /**
     * Applies the padding and dimension attributes.
     *
     * @param node    View node to use
     * @param r       XML position
     */
    private static void applyNumbers(Element node, Position r) {
        Hashtable properties = CategoryCatalog.readAttributes(r);

        String padHText = (String) properties.get("b");
        String padVText = (String) properties.get("a");
        String widthText = (String) properties.get("W");
        String heightText = (String) properties.get("V");

        // Missing or bad values give padding 0 and size 100x100.
        int padH = 0;
        int width = 100;
        int height = 100;
        int padV = 0;

        try {
            padH = (padHText != null) ? Integer.parseInt(padHText) : 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            padV = (padVText != null) ? Integer.parseInt(padVText) : 0;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            width = (widthText != null) ? Integer.parseInt(widthText) : 100;
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            height = (heightText != null) ? Integer.parseInt(heightText) : 100;
        } catch (Exception e) {
            e.printStackTrace();
        }

        node.setPadding(padH, padV);

        if (node instanceof TimerElement) {
            ((TimerElement) node).setDimensions(width, height);

            String activationTime = (String) properties.get("at");

            if (activationTime != null) {
                try {
                    ((TimerElement) node).activationTime =
                        Long.parseLong(activationTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (node instanceof InputField) {
            ((InputField) node).setDimensions(width, height);
        }
    }

    /**
     * Reads an <f> node.
     *
     * @param r    XML position
     * @return configured node
     */
    private Element readRedirect(Position r) {
        Element node = new Element(109);

        Hashtable properties = CategoryCatalog.readAttributes(r);

        // Mode, defaults to 2
        String modeText = (String) properties.get("p");
        // "p" defaults to mode 2; a value that fails to parse gives -1.
        int mode = (modeText != null) ? parseIntSafe(modeText) : 2;

        String widthText = (String) properties.get("q");
        String heightText = (String) properties.get("x");

        int width = 100;
        int height = 100;

        // A missing or bad "q" or "x" keeps 100.
        try {
            width = Integer.parseInt(widthText);
        } catch (Exception e) {
        }

        try {
            height = Integer.parseInt(heightText);
        } catch (Exception e) {
        }

        String sendLog = (String) properties.get("sendLog");
        node.sendLog = isTrueValue(sendLog);

        node.setSize(width, height);
        node.visibility = mode;
        node.setForeground(isTrueValue((String) properties.get("a1")));

        String color = (String) properties.get("j");

        if (color != null) {
            node.backgroundColor = CategoryCatalog.parseColor(color);
        }

        String contentId = (String) properties.get("cb");

        // The content goes to the primary slot only in mode 1; otherwise it goes to the secondary
        // slot, even when null.
        if (contentId != null && node.visibility == 1) {
            String strDelay = (String) properties.get("y");

            if (isTrueValue(strDelay)) {
                node.delayed = true;
            }

            node.primaryContent = contentId;
        } else {
            node.secondaryContent = contentId;
        }

        String format = (String) properties.get("cm");
        node.setFormat(format);

        // Create children nodes
        readChildren(node, "f", r);

        return node;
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
            int kind = 101;

            if (navType.equals("back")) {
                kind = 101;
            } else if (navType.equals("search")) {
                kind = 102;
            } else if (navType.equals("followup")) {
                kind = 103;
            }

            String label = r.getAttributeValue((String) null, "bv");
            String key = r.getAttributeValue((String) null, "k");

            NavigationItem item = new NavigationItem(kind, label);
            item.key = key;

            // Set custom horizontal align
            String bm = r.getAttributeValue((String) null, "bm");

            // "left" and unknown values leave the default alignment.
            if (bm != null) {
                if (bm.equals("center")) {
                    item.halign = 2;
                } else if (bm.equals("right")) {
                    item.halign = 1;
                }
            }

            applyLayout(r, item);

            return item;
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
        boolean done = false;

        try {
            // The reader must stand on the start tag of endTag; any other position throws, and the
            // catch below leaves parent with no children.
            r.require(XmlPullParser.START_TAG, null, endTag);

            // Type 1 ends the loop as well, so a truncated document returns with the children read
            // so far.
            while (type != XmlPullParser.END_DOCUMENT) {
                type = r.next();

                Element child = null;
                String name = r.tagName;

                switch (type) {
                case XmlPullParser.START_TAG:

                    // "cb" and "j" change the parent itself and never yield a child node.
                    if (name.equals("cb")) {
                        readFallbackText(parent, r);
                    }

                    else if (name.equals("j")) {
                        parent.backgroundColor = CategoryCatalog.parseColor(r.nextText());
                    } else {
                        // Read a child node
                        child = readElement(r, name);
                    }

                    if (child != null) {
                        // Whether to add the child to the parent
                        boolean add = true;

                        // Whether the child's mode follows the parent
                        boolean inheritMode = true;

                        // Whether the child takes the parent's width
                        boolean takeWidth = true;

                        // The child type decides whether it is added, whether it takes the
                        // parent's width and whether it inherits the parent's mode; any type not
                        // listed gets all three.
                        switch (child.type) {

                        case -1:
                            // A text child (type -1) becomes the parent's own text instead of a
                            // child.
                            parent.text = child.getText("");
                            add = false;

                            break;

                        case 104:

                            // The codes "3600" and "4000" mark next-page and previous-page links,
                            // which are kept on the parent and not added as children.
                            String code = CodeMapper.mapCode(((LinkNode) child).action);

                            // Next and previous page links
                            if ("3600".equals(code)) {
                                parent.headerLabel = child;
                                add = false;
                            } else if ("4000".equals(code)) {
                                parent.footerLabel = child;
                                add = false;
                            }

                            break;

                        case 107:

                            // Selected banner becomes the list's default entry
                            if (((Banner) child).selected) {
                                ((CategoryEntry) parent).selectedIndex = parent.getChildCount();
                            }

                            break;

                        case 108:
                            takeWidth = false;
                            inheritMode = false;

                            break;

                        case 109:

                            // Mode 1 copies the primary content and the delay flag; any other mode
                            // copies only the secondary content.
                            if (child.visibility == 1) {
                                parent.primaryContent = child.primaryContent;
                                parent.delayed = child.delayed;
                            } else {
                                parent.secondaryContent = child.secondaryContent;
                            }

                            // The child keeps its own width unless the parent is a spacer (type
                            // 108).
                            if (parent.type != 108) {
                                takeWidth = false;
                            }

                            inheritMode = false;

                            // The parent takes the child's mode
                            parent.visibility = child.visibility;

                            break;

                        case 113:
                            parent.defaultNode = child;
                            break;

                        case 114:

                            // Set the timer for inputs
                            if (parent instanceof InputField) {
                                ((InputField) parent).setTimer((TimerElement) child);
                            }

                            break;

                        default:
                            break;
                        }

                        if (takeWidth) {
                            child.setWidth(parent.width);
                        }

                        if (add) {
                            parent.addChild(child);
                        }

                        // Applied after the child is added, so the mode it receives is the
                        // parent's mode at that moment, which an earlier type-109 child may
                        // already have changed.
                        if (inheritMode) {
                            child.visibility = parent.visibility;
                        }
                    }

                    break;

                case XmlPullParser.END_TAG:

                    // Only an end tag with the same name as endTag stops the loop, so a nested
                    // element of the same name that was not consumed by a child reader ends the
                    // parent early.
                    if (name.equals(endTag)) {
                        done = true;
                    }

                    break;

                default:
                    break;
                }

                if (done) {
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
        boolean done = false;

        Vector catNames = new Vector();

        // Read the XML to get the categories
        while (type != XmlPullParser.END_DOCUMENT) {
            try {
                // Errors are ignored and the loop continues, so the reader must make progress on
                // each call.
                type = r.next();

                switch (type) {
                case XmlPullParser.END_DOCUMENT:
                    done = true;

                    break;

                case XmlPullParser.START_TAG:
                    String name = r.tagName;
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
                        if (name.equals(skip[i])) {
                            r.skipSubTree();
                        }
                    }

                    break;
                }

                if (done) {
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
     * @param destination destination node, used when a category is specified
     * @param target target tag name
     * @param specCategory required category or <code>null</code> to read
     * one element per entry of <code>skipTags</code>
     * @param skipTags its length is the number of elements to read
     * when no category is specified
     * @param r XML position
     * @return whether the requested elements were read
     */
    public final boolean findElement(ImageNode destination,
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

                String name = r.tagName;

                if (type == XmlPullParser.START_TAG) {
                    // This is the node we are looking for
                    if (name.equals(target)) {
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
                            // resolveTarget, so the destination argument is ignored; target names
                            // other than "G", "E", "N" and "F" give null here.
                            destination = resolveTarget(target);
                        }

                        ImageNodeReader.read(destination, r);

                        // readChildren requires the reader to still be on the start tag of the
                        // element named target; ImageNodeReader.read must therefore leave it
                        // there, or the require check throws and the exception handler returns
                        // false.
                        readChildren(destination, name, r);

                        // A specific category was requested and read
                        if (specCategory != null) {
                            // Only the first element whose "z" attribute matches is read; later
                            // matches in the same document stay unread.
                            return true;
                        }
                    } else {
                        // Skip other sections
                        for (int i = CategoryCatalog.skippedTags.length - 1; i >= 0; --i) {
                            if (name.equals(CategoryCatalog.skippedTags[i])) {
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
            ImageNode node = null;

            if (target.equals("G")) {
                node = config.groupList;
            } else if (target.equals("E")) {
                node = config.entryList;
            } else if (target.equals("N")) {
                node = config.navigationRoot;
            } else if (target.equals("F")) {
                node = config.root;
            }

            return node;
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
