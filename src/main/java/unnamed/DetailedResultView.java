/*
 * Shows one search result at a time in detail, building its rows from a template picked by the
 * result's type, with previous/next movement through the list of results in items and a header row
 * showing the position. showItem is the central step: it calls loadItem, which applies the
 * template, gathers soft commands through registerCommands and mapCommand into currentCommands,
 * and builds rows in attachItems. It then updates the offered commands and the header drawn by
 * showMessage. The flags active, rebuilding and initialized, together with items, currentItem,
 * selectedIndex and pager, are shared by navigation, display and the saveState/restoreState pair.
 * commandAction routes every command, drops quick repeats and defers commands until the owning
 * list has loaded.
 */
package unnamed;

import com.nokia.mid.appl.search.SearchMIDlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class DetailedResultView extends ResultScreen {
    /**
     * Hash of the last non-navigation command handled, paired with lastDisplayableHash; both are
     * reset to 0 by the thread started in commandAction.
     */
    private int lastCommandHash;
  private int lastDisplayableHash;
  /**
   * Set by loadItem when the chosen template reports isDirty; showItem consumes it to send a
   * single "result" request.
   */
  public boolean pendingResultPost = false;
  /**
   * True from construction until the first showItem, which clears it instead of sending the
   * pending result request.
   */
  public boolean initialShow = false;
  
  public DetailedResultView(SearchMIDlet midlet, SearchMIDlet navigator,
                            SessionManager session)
  {
    super(midlet, 1, navigator, session);
    initialShow = true;
  }
  
  /**
   * Returns the next loaded result after currentItem, skipping unloaded ones. For example, with [A
   * loaded, B unloaded, C loaded] and current A, B is unloaded, so currentItem moves to B and the
   * recursion returns C. currentItem stays moved even when null is returned.
   */
  public final ResultItem nextResult() {
    ResultItem item = null;
    if ( hasNext() ) {
      int index = items.indexOf(currentItem);
      item = (ResultItem)items.elementAt(index + 1);
    }
    // The recursion below goes on from the unloaded item, which becomes the current one.
    if (item != null && !item.marked) {
      currentItem = item;
      ResultItem nextItem = nextResult();
      if (nextItem != null) {
        return nextItem;
      }
      if (nextItem == null) {
        // Null is returned while the pager reports more results than this item's number; only at
        // the end of the results does the search turn back.
        if (pager.total > item.number) {
          return null;
        }
        item = previousResult();
      }
      else {
        return null;
      }
    }
    return item;
  } // nextResult
  
  /**
   * Mirror of nextResult going backwards; when nothing loaded lies behind and this is the last
   * result page, it falls forward instead.
   */
  public final ResultItem previousResult() {
    ResultItem item = null;
    if ( hasPrevious() ) {
      int index = items.indexOf(currentItem);
      item = (ResultItem) items.elementAt(index - 1);
    }
    // For example, with [A loaded, B unloaded] and current at the end, B becomes current and the
    // recursion finds A.
    if (item != null && !item.marked) {
      currentItem = item;
      ResultItem previousItem = previousResult();
      if (previousItem != null) {
        return previousItem;
      }
      if (previousItem == null && pager.isPaged())
        return nextResult();
      else {
        return null;
      }
    }
    return item;
  } // previousResult
  
  private boolean hasNext() {
    boolean hasNext = false;
    
    // indexOf gives -1 when currentItem is not in items, so a non-empty list then counts as having
    // a next element at index 0.
    int currentIndex = items.indexOf(currentItem);
    if ( currentIndex < items.size() - 1 )
      hasNext = true;
    return hasNext;
  } //hasNext
  
  private boolean hasPrevious() {
    boolean hasPrevious = false;
    // A currentItem missing from items also yields -1 here, so there is no previous element.
    int currentIndex = items.indexOf(currentItem);
    if ( currentIndex > 0)
      hasPrevious = true;
    return hasPrevious;
  } //hasPrevious
  
  private String buildTitle() {
    // Looks up the template node for the current type key and falls back to the node under the
    // empty key; with neither present there is no title.
    ResourceStore store = (ResourceStore) this.template.findNode(currentKey);
    if (store == null) {
      store = (ResourceStore) this.template.findNode("");
      if (store == null)
        return null;
    }
    String title = null;
    if (pager != null) {
      StringBuffer buf = new StringBuffer();
      // Header text from resource 149; the counter is appended only when items exist.
      title = Resources.getInstance().getString(149, null);
      if (items != null && items.size() > 0) {
        int current = 0;
        // When inactive, the position comes from the list (getPosition(true)); when active, from
        // the current result's number. A position of -1 yields a single space.
        if (!active ) {
            current = getPosition(true);
        }
        else if ( currentItem != null ) {
            current = currentItem.number;
        }
        if (current == -1) {
          return " ";
        }
        int firstIndex = 0;
        int last = getPosition(false);
        int total = pager.total;
        // An unknown total (-1) is replaced by the last list position. For example, current 3 and
        // total 20 give "<text> (3/20)".
        if (total == -1) {
          total = last;
        }
        buf.append(title).append(" (").append(current).append("/").append(total).append(")");
        title = buf.toString();
      }
    }
    String orig = store.label;
    if (orig != null) {
      // A label that starts with the placeholder is replaced by the built counter title; any other
      // label is returned unchanged.
      if (orig.startsWith(MessageDialog.PLACEHOLDER))
        return title;
      return orig;
    }
    else {
      return null;
    }
  } // buildTitle
  
  public final void showItem(ResultItem item) {
    // While active, a result not yet in the list is only queued, without being displayed.
    if ((items.indexOf(item) < 0) && active) {
      items.addElement(item);
      return;
    } 
    ItemHelper.prepare(item);
    // The command set is rebuilt from scratch for each shown result.
    currentCommands.removeAllElements();
    String currentKey = "";
    // The first show with no owner claims ownership and switches to active, loading the result
    // unless a rebuild is in progress.
    if (owner == null && !active) {
      owner = this;
      active = true;
      if (!rebuilding) {
        currentKey = loadItem(item);
        this.currentKey = currentKey;
        selectItem(item);
      }
    }
    // Previous is offered unless the result sits at the pager's base index, i.e. the first result.
    if (item.index != pager.base)
      currentCommands.addElement(previousCommand);
    // Next is offered while the index, plus one when base is 0, stays below total. For example,
    // with base 0 and total 10, index 9 gives 10 < 10, so Next is not offered.
    if (item.index + (pager.base == 1 ? 0 : 1) < pager.total)
      currentCommands.addElement(nextCommand); 
    boolean known = items.indexOf(item) >= 0;
    if (!known) {
      items.addElement(item);
    } else if (!rebuilding) {
      currentKey = loadItem(item);
      // In paged mode the selection is the position within items; otherwise it is the result's own
      // index.
      if (pager.isPaged())
        selectedIndex = items.indexOf(item);
      else
        selectedIndex = item.index;
      selectItem(item);
    } 
    if (active && items.size() == 0) {
      this.currentKey = currentKey;
      this.selectedIndex = item.index;
    } 
    if (!active && !known) { // a known item was loaded above
      selectedIndex = item.index;
      currentKey = loadItem(item);
    } 
    if (!active) {
      // An unknown total (-1) falls back to the page size for the counter.
      int pageSize = 0;
      int total = 0;
      if (pager != null) {
        pageSize = pager.pageSize;
        total = pager.total;
      } 
      if (total == -1)
        total = pageSize; 
      String title = "";
      ResourceStore store = (ResourceStore) this.template.findNode(this.currentKey);
      if (store != null) {
        String orig = store.label;
        if (orig != null) {
          // The placeholder in the label is replaced by "<resource 148> (number/total)", and
          // markup is stripped before display.
          if (orig.indexOf(MessageDialog.PLACEHOLDER) > -1) {
            StringBuffer buf = new StringBuffer();
            buf.append(Resources.getInstance().getString(148, null))
              .append(" (").append(item.number).append("/").append(total).append(")");
            orig = StringMaps.replaceParam(orig, MessageDialog.PLACEHOLDER, buf.toString(), true);
          }
          title = TextUtils.stripMarkup(orig);
        } 
      } 
      // A result without a number gets no header.
      if (item.number != ResultItem.UNSET)
      {
        showMessage(title, false);
      }
      updateCommands();
    } else if (item.number != ResultItem.UNSET) {
      showMessage(buildTitle(), false);
    } 
    refresh();
    // The flag is cleared before sending so that later shows of the same result do not repeat the
    // request; the request carries the result's number with device and app details.
    if (!this.initialShow) {
      if (this.pendingResultPost) {
        this.pendingResultPost = false;
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("cmd", "result");
        params.put("country", DeviceInfo.getCountry());
        params.put("actionuid", "1");
        params.put("ordnum", "" + item.number);
        params.put("pluginuid", getPluginUid());
        params.put("phoneid", DeviceInfo.getPhoneId());
        params.put("APPVERSION", SearchMIDlet.getAppVersion());
        new HttpRequest().send(params, false);
      }
    }
    else{
        this.initialShow = false;
    }
  } // showItem
  
  private void updateCommands() {
    // Nothing is toggled or removed unless the focused row has a default command. In that case
    // every current command is turned on, the default is turned on last, and commands not in
    // currentCommands are removed, except the default.
    ItemBase focused = itemAt(currentIndex());
    for (int i = 0; i < currentCommands.size(); i++) {
      if (focused != null && focused.defaultCommand != null) {
        if (!focused.defaultCommand.equals(currentCommands.elementAt(i))) {
          toggleCommand((Command) currentCommands.elementAt(i), true);
        }
      }
    } 
    if (focused != null && focused.defaultCommand != null) {
      toggleCommand(focused.defaultCommand, true);
    }
    for (int i = 0; i < commandList.size(); i++) {
      if (!currentCommands.contains(commandList.elementAt(i))) {
        if (focused != null && focused.defaultCommand != null) {
          if (!focused.defaultCommand.equals(commandList.elementAt(i))) {
            removeCommand((Command) commandList.elementAt(i));
          }
        }
      }
    } 
  } // updateCommands
  
  public final void refreshCommands() {
    updateCommands();
  } // refreshCommands
  
  private void showMessage(String text, boolean refresh) {
    // The header is built from the template node under the empty key; a null text leaves the
    // existing header as it is.
    Element store = this.template.findNode("");
    if (store != null) {
      if (text == null)
        return; 
      MessageDialog message = NodeMatcher.createNodeItem(this.template.findNode(""), this);
      message.setText(text);
      int first;
      // The first index is the pager base when inactive or unpaged, 0 when active and paged, and 1
      // with no pager; matching selectedIndex marks the header as being at the start.
      if (this.pager != null)
      {
        if (!this.active || !this.pager.isPaged()) {
          first = this.pager.base;
        }
        else
        {
          first = 0;
        }
      }
      else
        first = 1;
      if (this.selectedIndex == first) {
        message.setAtStart(true);
      }
      // Dereferences pager, so the null fallback above only helps the earlier check.
      if (this.pager.isPaged() && !this.active) {
        if ((first = getPosition(true)) == 1)
          message.setAtStart(true); 
      } 
      // The end is reached when selectedIndex reaches the last index. For example, with total 10,
      // that means 10 or more when base is 1, or 9 or more when base is 0.
      if (((this.pager.total <= this.selectedIndex) && this.pager.base == 1) || 
              ((this.pager.total - 1 <= this.selectedIndex) && this.pager.base == 0)) {
        message.setAtEnd(true);
      }
      int idx = this.items.indexOf(this.currentItem);
      if (this.active && this.pager.total - 1 <= idx) {
        message.setAtEnd(true);
      }
      // An existing header at row 0 is swapped rather than inserted, so only one header row
      // exists.
      if (itemAt(0) instanceof MessageDialog) {
        swapItem(0, message, refresh);
      } else {
        insertItem(0, message, refresh);
      } 
    } 
  } // showMessage
  
  public final void showResults(boolean hasNext, boolean fromMenu) {
    if (rebuilding && active) {
      // A rebuild while active reloads the last result in items and selects it.
      ResultItem item = (ResultItem) items.elementAt(items.size() - 1);
      currentKey = loadItem(item);
      if (pager.isPaged())
        selectedIndex = items.indexOf(item);
      else
        selectedIndex = item.index;
      selectItem(item);
    } 
    // Starts the session if needed and makes this view the loader's owner when the loader has
    // none.
    if (!SessionManager.isActive()) {
      SessionManager.start(fromMenu);
      if (this.loader.owner == null) {
        this.loader.setOwner(this);
      } 
    } 
    // Previous and Next are added only if absent, because showItem may already have added them.
    if (this.selectedIndex != this.pager.base) {
      if (this.currentCommands.indexOf(previousCommand) == -1)
        this.currentCommands.addElement(previousCommand); 
    } 
    if (this.selectedIndex < this.pager.total) {
      if (this.currentCommands.indexOf(nextCommand) == -1)
        this.currentCommands.addElement(nextCommand); 
    } 
    loaded = true;
    showMessage(buildTitle(), true);
    // The navigator is told only once that the view is ready, guarded by initialized.
    if (!this.initialized) {
      this.initialized = true;
      this.navigator.setReady(true);
      this.navigator.updateMenu(false, true);
    } 
    if (rebuilding) {
      rebuilding = false;
      if (!active) {
        int i = itemCount() - 1;
        // Walks upward from the last row to the last list item, selecting along the way; it
        // stops past the first row if no list item exists.
        while (i >= 0 && !(itemAt(i) instanceof ListItem)) {
          i--;
          selectIndex(findSelectable(i, false), false);
        }
      } 
    } 
    // Each showing starts scrolled to the top row, which holds the header.
    scrollToItem(0, false);
    refresh();
  } // showResults
  
  private String loadItem(ResultItem item) {
    // The "nsp:itemExt@type" field selects the template; a result without it uses defaultType. The
    // returned type becomes currentKey, which buildTitle and showMessage look up.
    Hashtable<String, String> attributes = item.fields;
    // Fresh container node filled by applyTemplate and then read for commands and rows.
    Element views = new Element(101);
    String type = attributes.get("nsp:itemExt@type");
    if (type == null) {
      type = this.defaultType;
    }
    String title = this.template.getText(type);
    if (title != null) {
      setTitle(title);
    }
    views.setKeyIfPresent(type);
    // Falls back to the default type's template; with neither found, the container stays empty and
    // no result request is queued.
    Element store = findTemplate(type, this.template);
    if (store == null)
      store = findTemplate(this.defaultType, this.template); 
    if (store != null)
      applyTemplate(store, views, attributes); 
    pendingResultPost = store != null && store.isDirty();
    registerCommands(views);
    attachItems(views, item);
    return type;
  } // loadItem
  
  private void registerCommands(Element node) {
    boolean found = false;
    // Link nodes (type 104) are scanned among the direct children and inside a type-109 child with
    // the same key, one level deep; action, secondKey and thirdKey may each add a command.
    found = NodeMatcher.containsType(node, 104);
    if (found) {
      int size = node.getChildCount();
      if (size < 0)
        size = 0; 
      for (int i = 0; i < size; i++) {
        Element child = node.getChild(i);
        if (child.type == 104) {
          mapCommand(((LinkNode) child).action, (LinkNode) child);
          mapCommand(((LinkNode) child).secondKey, (LinkNode) child);
          mapCommand(((LinkNode) child).thirdKey, (LinkNode) child);
          continue;
        } 
        if (child.type == 109 && child.key.equals(node.key)) {
          for (int j = 0; j < child.getChildCount(); j++) {
            if (child.getChild(j).type == 104) {
              mapCommand(((LinkNode) child.getChild(j)).action, (LinkNode) child.getChild(j));
              mapCommand(((LinkNode) child.getChild(j)).secondKey, (LinkNode) child.getChild(j));
              mapCommand(((LinkNode) child.getChild(j)).thirdKey, (LinkNode) child.getChild(j));
            } 
          } 
        } 
      } 
    } 
    // Image nodes (type 101) add Back and OK plus View for each linked image, so View can appear
    // more than once.
    found = NodeMatcher.containsType(node, 101);
    if (found) {
      currentCommands.addElement(backCommand);
      currentCommands.addElement(okCommand);
      int size = node.getChildCount();
      if (size < 0)
        size = 0; 
      for (int i = 0; i < size; i++) {
        Element child = node.getChild(i);
        if (child.type == 101) {
          if (((ImageNode) child).link != null)
            currentCommands.addElement(viewCommand); 
          continue;
        } 
        if (child.type == 109 && child.key.equals(node.key)) {
          for (int j = 0; j < child.getChildCount(); j++) {
            if (child.getChild(j).type == 101 && ((ImageNode) child.getChild(j)).link != null)
              currentCommands.addElement(viewCommand); 
          } 
        } 
      } 
    } 
    // Type 105 nodes are considered only when no type 101 node was found.
    if (!found) {
      found = NodeMatcher.containsType(node, 105);
      if (found) {
        currentCommands.addElement(backCommand);
        currentCommands.addElement(okCommand);
        int size = node.getChildCount();
        if (size < 0)
          size = 0; 
        for (int i = 0; i < size; i++) {
          Element child = node.getChild(i);
          if (child.type == 105) {
            if (((ImageNode) child).link != null)
              currentCommands.addElement(viewCommand); 
            continue;
          } 
          if (child.type == 109 && child.key.equals(node.key)) {
            for (int j = 0; j < child.getChildCount(); j++) {
              if (child.getChild(j).type == 105 && ((ImageNode) child.getChild(j)).link != null)
                currentCommands.addElement(viewCommand); 
            } 
          } 
        } 
      } 
    } 
  } // registerCommands
  
  public final void addItem(ItemBase item) {
    super.addItem(item);
    attachItem(item);
  } // addItem
  
  private void attachItems(Element node, ResultItem item) {
    // Synchronized on the view so that building rows does not interleave with another call on this
    // object.
    synchronized (this) {
      NodeMatcher builder = new NodeMatcher(this.context);
      Vector nodeItems = builder.buildItems(node, this, this.buildMode);
      int index;
      for (index = 0; index < nodeItems.size(); index++) {
        ListItem listItem = (ListItem) nodeItems.elementAt(index);
        listItem.result = item;
        this.formItems.addElement(listItem);
      } 
      // Goes over every row in formItems, not only the new ones, attaching the screen and giving
      // rows with links the select command as default.
      for (index = 0; index < this.formItems.size(); index++) {
        ItemBase itemBase = (ListItem) this.formItems.elementAt(index);
        ((ListItem) this.formItems.elementAt(index)).screen = this;
        if (NodeMatcher.containsType(itemBase.node, 104)) {
          ((ListItem) this.formItems.elementAt(index)).setDefaultCommand(selectCommand);
          int size = itemBase.node.getChildCount();
          for (int i = 0; i < size; i++) {
            boolean dialLink = false;
            Element child = itemBase.node.getChild(i);
            int sub_size;
            if ((sub_size = child.getChildCount()) > 0) {
              for (int j = 0; j < sub_size; j++) {
                if (child.getChild(j).type == 104) {
                  // A link whose mapped code is "257", nested one level down, adds Select and Back
                  // to the row and ends the scan of that row.
                  String code = CodeMapper.mapCode(((LinkNode) child.getChild(j)).code);
                  if (code != null && code.equals("257")) {
                    ((ListItem) this.formItems.elementAt(index)).addCommand(selectCommand);
                    ((ListItem) this.formItems.elementAt(index)).addCommand(backCommand);
                    dialLink = true;
                    break;
                  } 
                } 
              } 
              if (dialLink)
                break; 
            } 
            // A direct link child with code "257" adds only Select before stopping.
            if (child.type == 104) {
              String code = CodeMapper.mapCode(((LinkNode) child).code);
              if ("257".equals(code)) {
                ((ListItem) this.formItems.elementAt(index)).addCommand(selectCommand);
                break;
              }
            } 
          } 
        } 
      } 
    } 
  } // attachItems
  
  public final void refreshItems(boolean now) {
    Image image = null;
    for (int i = 0; i < itemCount(); i++) {
      if (itemAt(i) instanceof ImageResultItem) {
        ImageResultItem item = (ImageResultItem) itemAt(i);
        ImageNode imageNode = (ImageNode) item.node;
        // Requests the image for each image row by its key. The row is redrawn only when the
        // node's image differs from the one already shown.
        this.loader.loadImage(imageNode.key, imageNode, true);
        item.setImageNode(imageNode);
        image = imageNode.image;
        if (image != null) {
          if (!image.equals(item.image)) {
            item.setImage(image, now);
            item.setLevel(item.level);
            swapItem(i, item, true);
            refresh();
          } 
        }
        continue;
      } 
      // List rows are searched recursively for images that have not loaded yet.
      if (itemAt(i) instanceof ListItem)
        scanNode(itemAt(i).node); 
    } 
  } // refreshItems
  
  private void scanNode(Element node) {
    // Walks children from last to first, depth first, requesting only images that are still null.
    for (int i = node.getChildCount() - 1; i >= 0; i--) {
      if (node.getChild(i) instanceof ImageNode) {
        ImageNode imageNode = (ImageNode) node.getChild(i);
        if (imageNode.image == null)
          this.loader.loadImage(imageNode.key, imageNode, true); 
      } 
      if (node.getChild(i).getChildCount() > 0)
        scanNode(node.getChild(i)); 
    } 
  } // scanNode
  
  /**
   * Matches the type value 1 passed to the superclass constructor.
   */
  public final int getType() {
    return 1;
  } // getType
  
  public final void commandAction(final Command command, Displayable displayable) {
    // The navigator learns the current result before any command is handled.
    if (currentItem != null) {
      this.navigator.setCurrentItem(currentItem);
    }
    if (command != null && command != nextCommand && command != previousCommand) {
      // A repeat of the same non-navigation command from the same displayable is dropped until the
      // reset thread below clears the stored hashes; a null displayable is recorded as -1 so it
      // only matches another call with a null displayable.
      if (command.hashCode() == lastCommandHash) {
        if ((displayable == null && lastDisplayableHash == -1) || ((displayable != null && displayable.hashCode() == lastDisplayableHash))) {
          return;
        }
      }
    }
    // Every command is ignored while the result list canvas is running.
    if (SearchResultsCanvas.running) {
      return;
    }
    
    lastCommandHash = command.hashCode();
    lastDisplayableHash = displayable != null ? displayable.hashCode() : -1;
    // clears the repeated-command guard once the view is hidden or after 10 seconds
    Thread t = new Thread() {
      public void run() {
        try {
          // Polls every 100 ms and stops after 10 seconds or once the view is hidden; finally
          // always clears both hashes.
          long timeToWait = System.currentTimeMillis() + 10000;
          while (DetailedResultView.this.isShown() && System.currentTimeMillis() < timeToWait) {
            Thread.sleep(100);
          }
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        finally {
          DetailedResultView.setLastCommandHash(DetailedResultView.this, 0);
          DetailedResultView.setLastDisplayableHash(DetailedResultView.this, 0);
        }
      }
    };
    t.start();
    // Exit closes the view, detaches from a result list owner, returns to the previous screen
    // unless that list is running, and clears the rows. Without an owner, the context is released.
    if (command.equals(exitCommand)) {
      this.navigator.closeView();
      if (this.owner instanceof SearchResultsCanvas) {
        this.loader.unregister(this);
        if (!SearchResultsCanvas.running)
          ((SearchResultsCanvas) this.owner).stop();
      }
      if (!SearchResultsCanvas.running)
        this.navigator.showPrevious();
      resetItems();
      if (this.owner == null) {
        this.context.release();
        return;
      }
    } else {
      if (command.equals(nextCommand)) {
        navigate(Canvas.RIGHT);
        return;
      } 
      if (command.equals(previousCommand)) {
        navigate(Canvas.LEFT);
        return;
      } 
      // The menu command shows text resource 139.
      if (command.equals(MENU)) {
        this.navigator.showText(139);
        return;
      } 
      // Open works only on a list row. Its first link is mapped: "257" targets 6 and "3000"
      // targets 5. The link's own dispatch is tried first, with the navigator opening the result
      // as fallback.
      if (command.equals(openCommand)) {
        int targetIndex = -1;
        if (!(itemAt(currentIndex()) instanceof ListItem))
            {
                return;
            }
        ListItem item = (ListItem) itemAt(currentIndex());
        ResultItem resultItem = item.result;
        LinkNode link = null;
        Element node = item.node;
        if (node != null) {
          Element links = NodeMatcher.findNodeOfType(node, 104);
          if (links != null) {
            String name = ((LinkNode) links).action;
            if (name == null) {
              name = ((LinkNode) links).code;
            }
            name = CodeMapper.mapCode(name);
            if ("257".equals(name)) {
              targetIndex = 6;
            } else if ("3000".equals(name)) {
              targetIndex = 5;
            }
            link = (LinkNode) links;
          }
        }
        boolean handled = false;
        if (link != null) {
          handled = link.dispatchKey(this.navigator, targetIndex);
        }
        if (!handled)
          this.navigator.openResult(resultItem, this.loader);
        // Targets 5 and 6 skip opening the result inside this view.
        if (targetIndex != 5 && targetIndex != 6) {
          openResult(false, items.indexOf(resultItem));
        }
        return;
      } 
      // The command is re-dispatched with a null displayable once loading finishes, so the repeat
      // guard compares against -1 rather than the original displayable.
      if (this.owner instanceof SearchResultsCanvas && !((SearchResultsCanvas) this.owner).loaded) {
        // retry the command once the owning result list has finished loading
        Thread waitThread = new Thread() {
          // Polls every 20 ms until the owner has loaded, then re-enters commandAction.
          public void run() {
            try {
              while (!((SearchResultsCanvas) DetailedResultView.this.owner).loaded) {
                Thread.sleep(20);
              }
              commandAction(command, null);
            } catch (Exception e) {
              e.printStackTrace();
            } 
          } 
        };
        waitThread.start();
        return;
      }
      // Action commands run themselves; others are routed through the rows.
      if (command instanceof ActionCommand) {
        ((ActionCommand) command).execute(this.navigator);
      } else {
          dispatchCommand(command);
      }
    } 
  } // commandAction
  
  /**
   * Tries the selected item's node first when the command fits its default command family, then
   * offers the key to every row until one handles it.
   */
  private void dispatchCommand(Command command) {
    ItemBase item = itemAt(currentIndex());
    if (item == null)
      return; 
    // The command's code is passed to the node so that the node can choose its action.
    int targetIndex = codeOf(command);
    // Each pair of commands is sent to the selected row only when that row's default is the pair's
    // lead command; for example, Dial or Select goes to a row whose default is Select.
    if ((command.equals(dialCommand) || command.equals(selectCommand)) && selectCommand.equals(item.defaultCommand)) {
      item.node.dispatchKey(this.navigator, targetIndex);
      return;
    } 
    if ((command.equals(cancelCommand) || command.equals(sendCommand)) && cancelCommand.equals(item.defaultCommand)) {
      item.node.dispatchKey(this.navigator, targetIndex);
      return;
    } 
    if ((command.equals(linkCommand) || command.equals(okCommand)) && linkCommand.equals(item.defaultCommand)) {
      item.node.dispatchKey(this.navigator, targetIndex);
      return;
    } 
    if ((command.equals(smsCommand) || command.equals(deleteCommand)) && smsCommand.equals(item.defaultCommand)) {
      item.node.dispatchKey(this.navigator, targetIndex);
      return;
    } 
    if (command.equals(backCommand) && backCommand.equals(item.defaultCommand)) {
      item.node.dispatchKey(this.navigator, targetIndex);
      return;
    } 
    if (command.equals(item.defaultCommand)) {
      item.node.dispatchKey(this.navigator, targetIndex);
      return;
    } 
    // Fallback: rows are offered the key in order, skipping rows without a node, until one returns
    // true.
    int count = itemCount();
    for (int i = 0; i < count; i++) {
      Element node = itemAt(i).node;
      if (node != null && 
        node.dispatchKey(this.navigator, targetIndex)) {
        break;
      } 
    } 
  } // dispatchCommand
  
  public final void addCommands(ItemBase item) {
    Element node;
    // Same scan as registerCommands but adds to the displayable directly, and checks type 105 even
    // when type 101 is present.
    if (NodeMatcher.containsType(node = item.node, 101)) {
      addCommand(okCommand);
      addCommand(backCommand);
      int size = node.getChildCount();
      if (size < 0)
        size = 0; 
      for (int i = 0; i < size; i++) {
        Element child = node.getChild(i);
        if (child.type == 101) {
          if (((ImageNode) child).link != null)
            addCommand(viewCommand); 
          continue;
        } 
        if (child.type == 109 && child.key.equals(node.key)) {
          for (int j = 0; j < child.getChildCount(); j++) {
            if (child.getChild(j).type == 101 && ((ImageNode) child.getChild(j)).link != null) {
                addCommand(viewCommand); 
            }
          } 
        } 
      } 
    } 
    if (NodeMatcher.containsType(node, 105)) {
        addCommand(okCommand);
        addCommand(backCommand);
        int size = node.getChildCount();
        if (size < 0)
          size = 0; 
        for (int i = 0; i < size; i++) {
          Element child = node.getChild(i);
          if (child.type == 105) {
            if (((ImageNode) child).link != null) {
                addCommand(viewCommand); 
            }
            continue;
          } 
          if (child.type == 109 && child.key.equals(node.key)) {
            for (int j = 0; j < child.getChildCount(); j++) {
              if (child.getChild(j).type == 105 && ((ImageNode) child.getChild(j)).link != null) {
                addCommand(viewCommand); 
              }
            } 
          } 
        } 
    } 
    // Links are mapped into currentCommands, not added to the displayable.
    if (NodeMatcher.containsType(node, 104)) {
        int size = node.getChildCount();
        if (size < 0)
          size = 0; 
        for (int i = 0; i < size; i++) {
          Element child = node.getChild(i);
          if (child.type == 104) {
            mapCommand(((LinkNode) child).action, (LinkNode) child);
            mapCommand(((LinkNode) child).secondKey, (LinkNode) child);
            mapCommand(((LinkNode) child).thirdKey, (LinkNode) child);
            continue;
          } 
          if (child.type == 109 && child.key.equals(node.key)) {
            for (int j = 0; j < child.getChildCount(); j++) {
              if (child.getChild(j).type == 104) {
                mapCommand(((LinkNode) child.getChild(j)).action, (LinkNode) child.getChild(j));
                mapCommand(((LinkNode) child.getChild(j)).secondKey, (LinkNode) child.getChild(j));
                mapCommand(((LinkNode) child.getChild(j)).thirdKey, (LinkNode) child.getChild(j));
              } 
            } 
          } 
        } 
    } 
  } // addCommands
  
  private static void mapCommand(String name, LinkNode node) {
    // Without a name, the link's code is used, unless the code is null or the link's text is
    // empty.
    if (name == null) {
      if (node == null)
        return; 
      if (node.code == null || node.text.equals(""))
          return;
      name = node.code;
    }
    name = CodeMapper.mapCode(name);
    if (name == null)
      return; 
    if (name != null) {
      Vector commands = null;
      Command typeCommand = null;
      // Mapped codes pick a command: 769 Send, 257 Dial, 513 Delete, 3000 and 5000 Dial, 1282 OK,
      // 1281 Back, 5200 send-message, 5100 View, 5300 Share, 5400 Forward. Codes 2310, 258, 2305
      // and any others add nothing.
      if (name.equals("769")) {
        commands = currentCommands;
        typeCommand = sendCommand;
      } else if (name.equals("257")) {
        commands = currentCommands;
        typeCommand = dialCommand;
      } else if (name.equals("513")) {
        commands = currentCommands;
        typeCommand = deleteCommand;
      } else if (name.equals("3000") || name.equals("5000")) {
        commands = currentCommands;
        typeCommand = dialCommand;
      } else if (!name.equals("2310")) {
        if (name.equals("1282")) {
          commands = currentCommands;
          typeCommand = okCommand;
        } else if (!name.equals("258")) {
          if (name.equals("1281")) {
            commands = currentCommands;
            typeCommand = backCommand;
          } else if (name.equals("5200")) {
            commands = currentCommands;
            typeCommand = SEND_MESSAGE;
          } else if (!name.equals("2305")) {
            if (name.equals("5100")) {
              commands = currentCommands;
              typeCommand = viewCommand;
            } else if (name.equals("5300")) {
              commands = currentCommands;
              typeCommand = SHARE;
            } else if (name.equals("5400")) {
              commands = currentCommands;
              typeCommand = FORWARD;
            } else {
              return;
            }
          } else {
            return;
          } 
        } else {
          return;
        } 
      } else {
        return;
      }
      commands.addElement(typeCommand); 
    } 
  } // mapCommand
  
  public final void keyPressed(int key) {
    int action = 0;
    try {
      // Keys without a game action throw here and are ignored.
      action = getGameAction(key);
    }
    catch (Exception e) {
      return;
    }
    switch (action) {
      // Left and Right run Previous or Next and, when active, restart the loader on its own
      // thread; they are not passed to the superclass.
      case Canvas.LEFT:
        commandAction(previousCommand, this);
        if (this.active && this.loader != null) {
          Thread thread = new Thread() {
            public void run() {
              DetailedResultView.this.loader.run();
            }
          };
          thread.start();
          return;
        }
        break;
      case Canvas.RIGHT:
        commandAction(nextCommand, this);
        if (this.active && this.loader != null) {
          Thread thread = new Thread() {
            public void run() {
              DetailedResultView.this.loader.run();
            }
          };
          thread.start();
          return;
        }
        break;
      // Fire triggers Delete only when it is offered; otherwise the key is dropped.
      case Canvas.FIRE:
        if (this.currentCommands.contains(deleteCommand)) {
          commandAction(deleteCommand, this); 
          return;
        }
        break;
      default:
        super.keyPressed(key);
   } // switch
  } // keyPressed
  
  public final void scrollUp(int times) {
    // At the first selectable row with no scroll offset, scrolling up does nothing.
    if (currentIndex() == findSelectable(0, true))
      if (this.scrollOffset == 0)
        return; 
    super.scrollUp(times);
  } // scrollUp
  
  public final void scrollDown(int times) {
    // At the last selectable row, the view stays put when scrollOffset equals getHeight() minus
    // viewHeight, or when getHeight() exceeds viewHeight.
    if (currentIndex() == findSelectable(itemCount() - 1, false))
      if (this.scrollOffset == getHeight() - this.viewHeight || getHeight() > this.viewHeight)
        return; 
    super.scrollDown(times);
  } // scrollDown
  
  public final void saveState() {
    RecordStore store = new RecordStore();
    byte[] data = null;
    // The old record is deleted first, so the saved state contains only this save.
    if (RecordStore.exists("detailed_resultview_state"))
      RecordStore.delete("detailed_resultview_state"); 
    if (this.active) {
      saveFullState();
      return;
    } 
    // Inactive layout: the active flag (false) and the selected row index.
    StreamBuffer buf = new StreamBuffer();
    DataOutputStream out;
    try {
      out = buf.getOutput();
      out.writeBoolean(this.active);
      out.writeInt(currentIndex());
      data = buf.toByteArray();
      store.write("detailed_resultview_state", data, true);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      buf.close();
    }
  } // saveState
  
  private void saveFullState() {
    // First record: active flag, row index, selectedIndex, list index of currentItem and
    // initialized; each later record holds one result's bytes, in list order.
    RecordStore store = new RecordStore();
    StreamBuffer buf = new StreamBuffer();
    DataOutputStream out;
    try {
      out = buf.getOutput();
      out.writeBoolean(this.active);
      out.writeInt(currentIndex());
      out.writeInt(this.selectedIndex);
      out.writeInt(this.items.indexOf(this.currentItem));
      out.writeBoolean(this.initialized);
      store.write("detailed_resultview_state", buf.toByteArray(), true);
      for (int i = 0; i < items.size(); i++) {
        store.write("detailed_resultview_state", 
                ((ResultItem) this.items.elementAt(i)).toBytes(), 
                true);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      buf.close();
    }
  } // saveFullState
  
  public final void restoreState() {
    Vector records = null;
    RecordStore store = new RecordStore();
    // Only the first record is read here; the full layout is left to restoreFullState.
    if ((records = store.read("detailed_resultview_state")) != null) {
      if (records.size() > 0) {
        byte[] data = (byte[]) records.elementAt(0);
        if (data != null) {
          StreamReader reader = new StreamReader();
          DataInputStream in = null;
          try {
            in = reader.open(data);
            this.active = in.readBoolean();
            if (active) {
              reader.close();
              restoreFullState();
              return;
            } 
            selectIndex(in.readInt(), true);
            ensureVisible();
          }
          catch (Exception e) {
            e.printStackTrace();
          }
          finally {
            reader.close();
          }
        }
      } 
    } 
    // The record is deleted after reading, so saved state is applied at most once.
    if (RecordStore.exists("detailed_resultview_state"))
      RecordStore.delete("detailed_resultview_state"); 
  } // restoreState
  
  private void restoreFullState() {
    int i = 0;
    int selection = 0;
    byte[] data = null;
    int listIndex = 0;
    Vector records = null;
    RecordStore store = new RecordStore();
    if ((records = store.read("detailed_resultview_state")) != null) {
      if (records.size() > 0) {
        data = (byte[]) records.elementAt(0);
        if (data != null) {
          StreamReader reader = new StreamReader();
          DataInputStream in = null;
          try {
            in = reader.open(data);
            this.active = in.readBoolean();
            selection = in.readInt();
            this.selectedIndex = in.readInt();
            listIndex = in.readInt();
            this.initialized = in.readBoolean();
          }
          catch (Exception e) {
            e.printStackTrace();
          }
          finally {
            reader.close();
          }
        }
        // Setting owner first means showItem skips its first-show branch; with active restored as
        // true, each unseen result is only appended to items.
        this.owner = this;
        for (i = 1; i < records.size(); i++) {
          ResultItem item = new ResultItem();
          item.fromBytes((byte[]) records.elementAt(i));
          showItem(item);
        } 
        // A saved list index beyond the restored results is clamped to the last one; -1 (no
        // current result) skips the show.
        if (this.items.size() <= listIndex)
          listIndex = this.items.size() - 1; 
        if (this.items.size() > 0 && listIndex > -1) {
          resetItems();
          showItem((ResultItem) this.items.elementAt(listIndex));
        } 
        // More results exist when total exceeds offset + pageSize; any non-positive total or
        // pageSize, or a negative offset, rules that out.
        boolean hasNext = this.pager.total > this.pager.offset + this.pager.pageSize;
        if (this.pager.total <= 0)
          hasNext = false; 
        if (this.pager.pageSize <= 0)
          hasNext = false;
        if (this.pager.offset < 0)
          hasNext = false; 
        // Rebuilds header and commands, then reapplies the saved row selection.
        showResults(hasNext, true);
        selectIndex(selection, true);
        ensureVisible();
      } 
    } 
    if (RecordStore.exists("detailed_resultview_state"))
      RecordStore.delete("detailed_resultview_state"); 
  } // restoreFullState
  
  public final void showNotify() {
    super.showNotify();
    // Images requested again when the view becomes visible, for example after releaseImages
    // dropped them.
    refreshItems(true);
  } // showNotify
  
  public final void releaseImages() {
    // Drops the image of each image row and empties every cell slot before the superclass releases
    // its own.
    for (int i = 0; i < cells.length; i++) {
      if (cells[i] instanceof ImageResultItem) {
        ((ImageNode) cells[i].node).image = null;
      }
      cells[i] = null;
    }
    super.releaseImages();
  }

  /**
   * Static setters used by the reset thread; each returns the value it stored.
   */
  public static int setLastCommandHash(DetailedResultView view, int commandHash) {
    view.lastCommandHash = commandHash;
    return commandHash;
  }

  public static int setLastDisplayableHash(DetailedResultView view, int displayableHash) {
    view.lastDisplayableHash = displayableHash;
    return displayableHash;
  }
} // DetailedResultView
