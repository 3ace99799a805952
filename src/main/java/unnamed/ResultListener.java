package unnamed;

/**
 * Callback interface for receiving a result.
 */
public interface ResultListener {
  /**
   * Called with each result delivered to the listener.
   */
  void onResult(Result r);
}
