package unnamed;

import com.nokia.mid.appl.search.SearchMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * This class handles fetching results given a query. There's a cancel method
 * available for stopping a search underway.
 */
public final class ResultFetcher {
  
  /**
   * Shared across all fetchers; errors from parsing and searching are reported here.
   */
  private static final Logger log = new Logger("Search");
  private HttpClient connection;
  private boolean cancelled = false;
  public final ScreenNavigator state;
  private boolean running;
  private String lastUrl;
  
  private Category plugin;
  
  /**
   * The plugin is required; every URL, parse and encoding step reads from it, so null is rejected
   * up front.
   */
  public ResultFetcher(final ScreenNavigator state, final Category plugin) {
    this.state = state;
    this.plugin = plugin;
    if (plugin == null) {
      throw new RuntimeException("Plugin is null");
    }
  }
  
  public final String buildUrl(String query, final int position, final int pageNum) {
    String url = plugin.getUrlTemplate();
    
    // Fill in the search terms and startindex
    url = StringMaps.replaceParam(url, "{searchTerms}", query, true);
    // The start index is inserted as given, while the page placeholder below is zero-based, so
    // pageNum 1 becomes "0".
    url = StringMaps.replaceParam(url, "{startIndex}", position + "", true);
    
    // Convert the startpage param, used in some search sites
    url = StringMaps.replaceParam(
      url, "{startPage}", (pageNum - 1) + "", true);
    
    // add all the extra params
    if (plugin.keywords != null) {
      final Enumeration e = plugin.keywords.elements();
      
      while (e.hasMoreElements()) {
        final String key = (String) e.nextElement();
        // Keys include the curly brackets, since resolveParam strips the first and last
        // characters.
        String value = resolveParam(key);
        url = StringMaps.replaceParam(url, key, value, true);
      }
    }
    
    // Give the datasource a chance to tweak the URL as it likes
    plugin.source.query = query;
    plugin.source.page = pageNum;
    plugin.source.startIndex = position;
    // The data source sees the query after encoding and may rewrite the template before the base
    // URL is added.
    url = plugin.source.expandUrl(url);
    
    // prepend the base url
    url = getBaseUrl() + url;
    return url;
  }
  
  /**
   * Sends usage statistics for a command.
   * 
   * @param cmd
   *          the command type.
   * @param pageIndex
   *          the start index of the results.
   */
  public final void sendStats(final String cmd, final int pageIndex) {
    
    final Hashtable params = new Hashtable();
    
    // GLOBAL params
    params.put("cmd", cmd);
    // Statistics carry the raw query kept by the data source, encoded here, not the query already
    // encoded for the URL.
    params.put("q", UrlCodec.encode(plugin.source.rawQuery));
    params.put("offset", pageIndex + "");
    params.put("uid", plugin.uid);
    params.put("phoneid", DeviceInfo.getPhoneId());
    params.put("APPVERSION", SearchMIDlet.getAppVersion());
    params.put("country", DeviceInfo.getCountry());
    
    new HttpRequest().send(params, false);
    
  }
  
  // Not synchronized: cancel() takes the lock to close the connection while a fetch waits on it.
  private InputStream fetchStream(String url, final SearchMIDlet dlet,
    final String query, final int position) {
    
    // if the same URL is still pending, start a thread that waits until it is cleared
    if (lastUrl != null && lastUrl.equals(url)) {
      // This thread only waits; the fetch below goes ahead at once without waiting for it.
      Thread deferral = new Thread() {
        public final void run() {
          try {
            while (lastUrl != null) {
              Thread.sleep(100);
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      };
      deferral.start();
    }
    
    // lastUrl stays set while this fetch is under way and is cleared whenever it returns.
    lastUrl = url;
    
    // fetch from cache, if possible
    final String cachedAnswer = (String) ResultCache.get(url);
    // Cached page text skips both the network and the statistics call.
    if (cachedAnswer != null) {
      lastUrl = null;
      return new ByteArrayInputStream(cachedAnswer.getBytes());
    }
    if (cancelled) {
      lastUrl = null;
      return null;
    }
    
    connection = new HttpClient();
    InputStream is = null;
    String postBody = null;
    
    // for POST the body is derived from the URL, which is replaced by the configured POST address
    if ("POST".equals(plugin.httpMethod)) {
      
      // The POST body is what remains of the URL after the default URL is removed.
      postBody = StringMaps.remove(url, plugin.getDefaultUrl(), false);
      url = dlet.getSettings().getPostUrl();
    }
    
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    try {
      
      if (!cancelled) {
        is = connection.open(url, postBody, dlet, dlet.getSettings().connectionMode);
      }
      
      int len = 0;
      final byte[] data = new byte[1024];
      
      // If no connection was opened because of a cancel, is stays null and the read throws, which
      // the catch turns into a null result.
      while (!cancelled && (len = is.read(data)) != -1) {
        result.write(data, 0, len);
      }
      
      // len is not -1 only when the loop stopped on cancel, so a partial body is discarded.
      if (len != -1) {
        result = null;
      }
      
    } catch (final Exception e) {
      result = null;
      e.printStackTrace();
    } finally {
      
      if (is != null) {
        try {
          is.close();
        } catch (final Exception e) {
          e.printStackTrace();
        }
      }
      
      if (connection != null) {
        try {
          connection.close();
        } catch (final Exception e) {
          e.printStackTrace();
        }
      }
      
    }
    
    if (!cancelled && result != null) {
      
      // logging channel for stats
      sendStats("search", position);
      
      final String raw = result.toString();
      // The cache key is the URL actually requested, which for POST is the configured POST
      // address.
      ResultCache.put(url, raw);
      lastUrl = null;
      
      return new ByteArrayInputStream(raw.getBytes());
      
    }
    
    lastUrl = null;
    return null;
  }
  
  /**
   * Resolve a parameter name (including curly brackets) by locating it and getting its value.
   * 
   * @param param the parameter
   */
  private String resolveParam(final String param) {
    
    String sel = "";
    
    // only name-value and list nodes are looked up
    final String name = param.substring(1, param.length() - 1);
    
    // The first matching name-value or list child wins; an unmatched name yields the empty string.
    int len = plugin.root.getChildCount();
    for (int i = 0; i < len; i++) {
      final Element child = plugin.root.getChild(i);
      
      switch (child.type) {
      
      case 102: {
        final SearchItem nameValue = (SearchItem) child;
        if (nameValue.name.equals(name)) {
          sel = nameValue.value;
          return encodeQuery(sel);
        }
        break;
      }
      
      case 106: {
        
        final CategoryEntry choice = (CategoryEntry) child;
        
        if (choice.name.equals(name)) {
          
          // single value
          if (choice.style != 3) {
            // Single-selection lists are encoded; multi-selection values below are concatenated
            // without separator or encoding.
            sel = choice.getValue();
            return encodeQuery(sel);
          }
          // concatenate all selected items
          final StringBuffer sb = new StringBuffer();
          final boolean[] selected = choice.getSelections();
          for (int j = 0; j < selected.length; j++) {
            if (selected[j]) {
              sb.append(choice.getItem(j));
            }
          }
          return sb.toString();
        }
        
        break;
      }
      
      default:
        continue;
      }
      
    }
    
    return sel;
  }
  
  /**
   * Get base URL for this search thing
   */
  private String getBaseUrl() {
    // A name-value child of kind 1003 overrides the plugin's default base URL.
    final int len = plugin.root.getChildCount();
    for (int i = 0; i < len; i++) {
      
      if (plugin.root.getChild(i).type == 102) {
        
        final SearchItem nameValue = (SearchItem) plugin.root.getChild(i);
        if (nameValue.itemType == 1003) {
          return nameValue.value;
        }
      }
      
    }
    return plugin.getDefaultUrl();
  }
  
  /**
   * Parse the results from the stream. Returns null if the source could not read them, if the
   * search was cancelled or if an error occurred.
   */
  private ResultList parseResults(final InputStream is, final int startIndex, final SearchMIDlet dlet) {
    
    // parse the results
    try {
      
      final ResultList rl = new ResultList();
      rl.firstResultPosition = startIndex;
      
      if (!plugin.source.parseResultSetHeader(rl, is)) {
        return null;
      }
      
      state.total = rl.total;
      state.pageSize = rl.resultsPerPage;
      int firstPosition = rl.firstResultPosition;
      
      // a non-positive first position counts as zero
      if (rl.firstResultPosition <= 0) {
        // The first position is clamped to zero before adding the loop offset.
        firstPosition = 0;
      }
      
      ResultItem item = null;
      final Hashtable cachedIndexes = new Hashtable();
      
      plugin.source.pageLength = state.pageLength;
      final int lastIndex = state.position;
      int firstIndex = 0;
      
      // Up to maxIndex + 1 items are read; the loop stops early when the source runs out.
      for (int i = 0; i <= plugin.maxIndex; i++) {
        item = plugin.source.nextItem();
        
        if (cancelled) {
          return null;
        }
        if (item == null) {
          break;
        }
        plugin.source.copyFieldsFromMap(item.fields, item.fields);
        
        int resultPosition = firstPosition + i;
        
        if (state.firstPosition == -1) {
          state.firstPosition = firstPosition;
        }
        
        // Item positions are shifted back by the result count reported in the page.
        item.number = resultPosition - rl.resultCount;
        
        firstIndex = firstPosition;
        // unless at the start, work from the upper or lower bound
        if (!state.isAtStart()) {
          if (state.ascending) {
            firstIndex = state.upperBound;
          } else {
            firstIndex = state.lowerBound;
          }
          state.position = firstIndex;
        }
        // A first position at or below zero makes ranks start one higher.
        if (state.firstPosition <= 0) {
          firstIndex++;
        }
        updateIndex(cachedIndexes, item, firstIndex);
        
        if (cancelled) {
          return null;
        }
        
        // append results to global result list object
        rl.addResult(item);
      }
      state.total = rl.total; state.pageSize = rl.resultsPerPage; // a plugin may set them while reading items (Msn_post)
      
      // compute adjusted item count
      int numMarked = rl.countMarked();
      int autoCount = -1;
      try {
        // A stored automatic index count replaces the marked-item estimate; a missing or
        // unparsable value leaves -1 and falls back.
        autoCount = Integer.parseInt((String) cachedIndexes.get("SYSTEM_INDEXING_AUTO"));
      } catch (Exception e) {
      }
      // Example: 3 marked items with a page length of 10 give a count of 30.
      numMarked = (autoCount > -1) ? autoCount : numMarked * state.pageLength;
      
      state.setCount(numMarked);
      
      // ascending order uses the position from before parsing, otherwise the current one
      state.adjust((state.ascending ? lastIndex : state.position - state.offset) - state.firstPosition);
      cachedIndexes.clear();
      
      return rl;
      
    } catch (final Exception e) {
      
      dlet.showError(e.toString());
      log.report(e);
      return null;
    }
    
  }
  
  /**
   * Short-cut method for storing an index against an item for a given fixed type.
   * 
   * @param cachedIndexes
   * @param item
   * @param childName
   * @param typeName
   * @param indexValue
   */
  private static void storeIndex(final Hashtable cachedIndexes, final ResultItem item,
    final String childName, final String typeName, final int indexValue) {
    
    // Stored as a string so advanceIndex can parse and increment it for the next item of the same
    // type.
    cachedIndexes.put(childName, indexValue + "");
    item.fields.put(typeName, indexValue + "");
    
    if (item.marked) {
      item.index = indexValue;
    }
    
  }
  
  /**
   * Perform search with given parameters
   * 
   * @param query the search query
   * @param position the position of the first item to be fetched
   * @param pageNum the page number (first page = 1)
   * @param dlet the core application entity
   */
  public final ResultList search(String query, final int position, final int pageNum,
    final SearchMIDlet dlet) {
    
    // Flags are reset together under the lock so cancel sees a consistent state.
    synchronized (this) {
      cancelled = false;
      running = true;
    }
    
    ResultList rl = null;
    InputStream is = null;
    boolean cached = true;
    
    try {
      
      plugin.source.reset(query);
      query = encodeQuery(query);
      
      if (cancelled) {
        return null;
      }
      
      final String url = buildUrl(query, position, pageNum);
      
      if (cancelled) {
        return null;
      }
      
      // check the cache
      rl = (ResultList) ResultCache.getResults(url);
      
      // try to fetch and parse the result
      if (rl == null) {
        cached = false;
        
        is = fetchStream(url, dlet, query, position);
        
        if (is != null && !cancelled) {
          rl = parseResults(is, position, dlet);
          
          if (rl == null) {
            dlet.onParseFailed();
          }
          // The result is cached even when parsing failed, so a null entry is put.
          ResultCache.put(url, rl, state.getCacheTimeout());
          
          if (cancelled) {
            rl = null;
          }
        } else {
          // A failed or cancelled fetch returns before the fallback is tried.
          return null;
        }
        
      } else {
        
        // in this case a cached result was injected
        state.setCount(ResultCache.getCount(url));
        state.total = rl.total;
        state.pageSize = rl.resultsPerPage;
        state.firstPosition = state.firstPosition == -1 ? Math.max(rl.firstResultPosition, 0) : state.firstPosition;
        state.adjust((state.ascending ? position : state.position - state.offset) - state.firstPosition);
      }
      
    } catch (final Exception e) {
      
      dlet.showError(e.toString());
      log.report(e);
      
    } finally {
      try {
        if (is != null) {
          is.close();
          is = null;
        }
      } catch (final IOException ioe) {
      }
    }
    
    // see if fallback exists
    try {
      
      // Fallback results are merged only for fresh fetches; a cached list is returned as stored.
      if (!cached) {
        
        final String url = buildFallbackUrl(query, position, pageNum);
        
        if (url != null) {
          is = fetchStream(url, dlet, query, position);
        }
        
        if (is != null) {
          rl = appendResults(rl, is);
        }
      }
      
    } catch (final Exception e) {
      e.printStackTrace();
    } finally {
      try {
        if (is != null) {
          is.close();
        }
      } catch (final IOException ioe) {
      }
      // running is cleared outside the lock used by cancel.
      running = false;
    }
    
    return rl;
  }
  
  /**
   * Stores the computed index in the item.
   * 
   * @param cached
   *          the cached index values
   * @param item
   *          the result item extracted from a page
   * @param itemPosition
   *          the index to start from
   */
  private void updateIndex(final Hashtable cached, final ResultItem item, final int itemPosition) {
    if (item == null || cached == null) {
      return;
    }
    item.index = computeIndex(item, cached, itemPosition);
  }
  
  /**
   * Checks a single resultitem for index fragments
   */
  private int computeIndex(final ResultItem item, final Hashtable cachedIndexes, final int currentIndex) {
    // Items without a type are indexed under "ds".
    String childName = (String) item.fields.get("nsp:itemExt@type");
    if (childName == null) {
      childName = "ds";
    }
    return advanceIndex(cachedIndexes, item, childName, currentIndex);
  }
  
  private int advanceIndex(final Hashtable cached, final ResultItem item, String childName,
    int currentIndex) {
    // System indexing is the default
    String index = findParamValue(plugin.groupList.findChild(childName));
    // With no indexing mode found, type indexing is used.
    if (index == null) {
      index = "SYSTEM_INDEXING_TYPE";
    }
    
    // See what type of rendering needs to be indexed
    if (index.equals("SYSTEM_INDEXING_AUTO")) {
      // Automatic indexing shares one counter across all item types.
      childName = "SYSTEM_INDEXING_AUTO";
    }
    
    // Get the latest cached value if it exists
    String cachedValue = (String) cached.get(childName);
    // Advance 1 if the index already exists
    if (cachedValue != null) {
      // Example: a cached "4" yields rank 5 for this item and stores "5" for the next.
      currentIndex = Integer.parseInt(cachedValue);
      cached.remove(childName); // remove here or it will get
      // double-incremented
      currentIndex++;
    }
    // Make sure to cache the latest value!
    storeIndex(cached, item, childName, index, currentIndex);
    return currentIndex;
  }
  
  /**
   * Searches the node and the nodes below it for an indexing mode named in a node's label.
   * 
   * @param node the node we want to find the corresponding index for
   */
  private String findParamValue(final Element node) {
    
    if (node == null) {
      return null;
    }
    
    String value;
    String childValue;
    
    switch (node.type) {
    
    case 103:
    case 104: {
      
      final TextNode textNode = (TextNode) node;
      
      value = textNode.label;
      
      // Children of a text node are searched only when its label is not null.
      if (value != null) {
        
        if (value.indexOf("SYSTEM_INDEXING_AUTO") > -1) {
          return "SYSTEM_INDEXING_AUTO";
        } else if (value.indexOf("SYSTEM_INDEXING_TYPE") > -1) {
          return "SYSTEM_INDEXING_TYPE";
        }
        
        int len = node.getChildCount();
        for (int i = 0; i < len; i++) {
          childValue = findParamValue(node.getChild(i));
          if (childValue != null) {
            return childValue;
          }
        }
      }
      
      break;
    }
    
    default: {
      int len = node.getChildCount();
      for (int i = 0; i < len; i++) {
        childValue = findParamValue(node.getChild(i));
        if (childValue != null) {
          return childValue;
        }
      }
    }
      
    }
    
    return null;
  }
  
  /**
   * Attempts to cancel an ongoing search.
   */
  public final synchronized void cancel() {
    // Closing the connection makes a blocked read fail so the fetch can stop.
    if (running) {
      cancelled = true;
      
      if (connection != null) {
        connection.close();
        connection = null;
      }
      
      // This runs only while running is true, so the loop never waits.
      while (!running) {
        try {
          Thread.sleep(100);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }
  
  private String encodeQuery(String query) {
    switch (plugin.encoding) {
    // Encoding -1 passes the query through unchanged; 10001 selects raw encoding, any other value
    // standard encoding.
    case -1:
      return query;
    case 10001:
      query = UrlCodec.encodeRaw(query);
      break;
    default:
      query = UrlCodec.encode(query);
    }
    return query;
  }
  
  /**
   * Append the fallback results to the primary results. Parse errors are printed and the
   * given list is returned.
   * 
   * @param resultList
   *          the original resultlist
   * @param fallbackStream
   *          the fallback stream
   * @return the merged result, or null if the search was cancelled
   */
  private ResultList appendResults(ResultList resultList, final InputStream fallbackStream) {
    
    final ResultList appendList = new ResultList();
    
    try {
      
      // If the fallback source cannot read its results, the primary list is returned unchanged.
      if (!plugin.fallbackSource.parseResultSetHeader(appendList, fallbackStream)) {
        return resultList;
      }
      
      // tag the items if the type of the first item matches
      ResultItem item = null;
      boolean tagItems = false;
      boolean firstItem = false;
      String type = null;
      
      // scan the previous results
      final int prevCount = plugin.getPrevCount();
      
      // The first fallback item's type decides whether all fallback items are marked.
      for (int i = 0; i < prevCount; i++) {
        item = plugin.fallbackSource.nextItem();
        
        if (item != null && !firstItem) {
          type = (String) item.fields.get("nsp:itemExt@type");
          firstItem = true;
          if (findItem(type, plugin.groupList) != null) {
            tagItems = true;
          }
        }
        
        if (item != null) {
          if (cancelled) {
            return null;
          }
          plugin.fallbackSource.copyFieldsFromMap(item.fields, item.fields);
          item.index = ResultItem.DEFAULT_RANK;
          item.marked = tagItems;
          // Previous items are inserted at the front in order.
          resultList.insertResult(i, item);
        }
      }
      
      // scan the next results
      final int nextCount = plugin.getNextCount();
      
      for (int i = 0; i < nextCount; i++) {
        item = plugin.fallbackSource.nextItem();
        
        if (item != null && !firstItem) {
          type = (String) item.fields.get("nsp:itemExt@type");
          firstItem = true;
          if (findItem(type, plugin.groupList) != null) {
            tagItems = true;
          }
        }
        
        if (item != null) {
          if (cancelled) {
            return null;
          }
          plugin.fallbackSource.copyFieldsFromMap(item.fields, item.fields);
          item.index = ResultItem.DEFAULT_RANK;
          item.marked = tagItems;
          // Next items go at the end of the list.
          resultList.insertResult(resultList.getSize(), item);
        }
      }
      
    } catch (final SearchException se) {
      se.printStackTrace();
    } catch (final IOException ie) {
      ie.printStackTrace();
    }
    
    return resultList;
  }
  
  /**
   * Returns a 109 node holding the direct children whose key matches; if none match, the first
   * match found below each child in turn.
   */
  public static Element findItem(final String value, final Element node) {
    
    int len = node.getChildCount();
    Element ret = null;
    Element child = null;
    
    String key = null;
    for (int i = 0; i < len; i++) {
      child = node.getChild(i);
      key = child.key;
      if (NodeMatcher.matchesTokens(key, value)) {
        if (ret == null) {
          ret = new Element(109);
          ret.setKeyIfPresent(value);
        }
        ret.addChild(child);
      }
    }
    
    if (ret == null) {
      for (int i = 0; i < len; i++) {
        ret = findItem(value, node.getChild(i));
        if (ret != null) {
          return ret;
        }
      }
    }
    
    return ret;
  }
  
  /**
   * Mirrors buildUrl but uses the fallback source and the plugin's base URL, with no override from
   * name-value nodes.
   */
  private String buildFallbackUrl(final String query, final int position, final int pageNum) {
    String url = plugin.getFallbackUrl();
    
    if (url == null) {
      return null;
    }
    
    // Fill in the search terms and startindex
    url = StringMaps.replaceParam(url, "{searchTerms}", query, true);
    url = StringMaps.replaceParam(url, "{startIndex}", position + "", true);
    
    // Convert the startpage param, used in some search sites
    url = StringMaps.replaceParam(
      url, "{startPage}", (pageNum - 1) + "", true);
    
    // add all the extra params
    if (plugin.keywords != null) {
      final Enumeration e = plugin.keywords.elements();
      
      while (e.hasMoreElements()) {
        final String key = (String) e.nextElement();
        String value = resolveParam(key);
        url = StringMaps.replaceParam(url, key, value, true);
      }
    }
    
    // Give the datasource a chance to tweak the URL as it likes
    plugin.fallbackSource.query = query;
    url = plugin.fallbackSource.expandUrl(url);
    
    // prepend the base url
    url = plugin.getDefaultUrl() + url;
    
    return url;
    
  }
}
