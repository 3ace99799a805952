package unnamed;

import com.nokia.mid.appl.search.SearchMIDlet;

/**
 * Handler for a query page node that turns its literal query or its hint into a search on the
 * MIDlet.
 */
public final class QueryPageHandler extends LinkNode {
  
  private String literalQuery = null;
  
  private String queryPrefix;
  
  /**
   * Default constructor.
   */
  public QueryPageHandler() {
    super(110);
  }
  
  /**
   * Send query.
   */
  public final boolean dispatchKey(final SearchMIDlet midlet, final int keyCode) {
    // A literal query takes precedence over the key code and visibility checks.
    if (literalQuery != null) {
      // a literal query has been set
      midlet.startSearch(literalQuery);
      return true;
    }
    
    // Only key code 4 triggers a hint-based search; every other key returns false.
    if (keyCode == 4) {
      
      if (visibility == 0) {
        return false;
      }
      
      // The prefixed path starts a search but still returns false.
      if (queryPrefix != null && hint != null) {
        // prepend the prefix to the hint
        midlet.startSearch(queryPrefix + hint);
        
      } else {
        // the hint alone is the query
        
        if (hint == null) {
          return false;
        }
        
        // The hint is rewritten before use, then spaces are handled by replaceChar, so the query
        // is not the raw hint text.
        final String body = StringMaps.remove(hint, "-", true);
        midlet.startSearch(StringMaps.replaceChar(body, ' '));
        return true;
      }
      
    }
    
    return false;
  }
  
  /**
   * Copy from an object of the same type.
   * 
   * @param from
   *          the object to copy from
   */
  public final void copyFrom(final QueryPageHandler from) {
    super.copyFrom(from);
    queryPrefix = from.queryPrefix;
  }
}
