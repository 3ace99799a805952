package unnamed;

/**
 * Reads the attributes of a section's start tag (G, E, N, F) onto the section's root node. The
 * reader stays on the start tag, so the section's children can be read after it.
 */
public final class ImageNodeReader {

    private ImageNodeReader() {
    }

    /** i image, j background colour, bm/va/mq alignment; the default item type is the node's key. */
    public static void read(ImageNode node, Position r) {
        node.loadImage(r.getAttributeValue(null, "i"));

        String color = r.getAttributeValue(null, "j");

        if (color != null) {
            node.backgroundColor = CategoryCatalog.parseColor(color);
        }

        CategoryCatalog.applyAlignment(r.getAttributeValue(null, "bm"), r.getAttributeValue(null, "va"),
                r.getAttributeValue(null, "mq"), node);

        if (node.defaultType == null) {
            node.defaultType = node.key;
        }
    }
}
