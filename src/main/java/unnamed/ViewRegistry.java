package unnamed;

/**
 * Counts the views a search provider offers: the form in the application, plus the provider's
 * own web page when its address is an http URL.
 */
public final class ViewRegistry {
    /**
     * Any address starting with "http", including "https", counts 2 views. A null address or a
     * resource path counts 1.
     */
    public static int getViewCount(String providerUrl) {
        return (providerUrl != null && providerUrl.startsWith("http")) ? 2 : 1;
    }
}
