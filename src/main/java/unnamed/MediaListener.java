package unnamed;

/**
 * Told when images it shows have been loaded, so that it can redraw them.
 */
public interface MediaListener {
    /**
     * Implemented by forms such as SearchForm, which repaint their items here.
     */
    void refreshMedia(boolean fullRedraw);
}
