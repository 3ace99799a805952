package unnamed;

/**
 * Reads the attributes of a section's start tag (G, E, N, F) onto the section's root node. The
 * reader stays on the start tag, so the section's children can be read after it.
 */
public final class ImageNodeReader {

    private ImageNodeReader() {
    }

    /** i image, j background colour, bm/va/mq alignment; the default item type is the node's key. */
    public static void read(ImageNode node, Position reader) {
        node.loadImage(reader.getAttributeValue(null, "i"));

        String color = reader.getAttributeValue(null, "j");

        // Without a j attribute, the node keeps its current background colour.
        if (color != null) {
            node.backgroundColor = CategoryCatalog.parseColor(color);
        }

        CategoryCatalog.applyAlignment(reader.getAttributeValue(null, "bm"), reader.getAttributeValue(null, "va"),
                reader.getAttributeValue(null, "mq"), node);

        // This applies only when defaultType has been set to null; a new ImageNode starts with
        // "ds".
        if (node.defaultType == null) {
            node.defaultType = node.key;
        }
    }
}
