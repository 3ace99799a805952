package unnamed;

/**
 * Holds the result item currently shown, which the result reports send as its order number
 * (Element.getOrderId).
 */
public final class ItemHelper {
    /**
     * There is one current item for the whole application; each prepare() replaces the previous
     * one.
     */
    private static ResultItem current;

    public static ResultItem current() {
        return current;
    }

    /** Makes the item the current one before it is shown. */
    public static void prepare(ResultItem item) {
        current = item;
    }
}
