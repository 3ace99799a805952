/*
 * Shows search results as a canvas of cells. loadItem turns each stored ResultItem into an Element
 * tree from the screen template, and NodeMatcher builds that tree into ListItem cells in
 * formItems. updateNavigation keeps a MessageDialog row at cell 0. Results arrive through
 * showItem; showResults then adds pager labels, marks the screen loaded and, on the first call,
 * makes the navigator ready. commandAction routes paging, selection, STOP teardown and link
 * commands, keyPressed and moveFocus steer focus, and saveState and restoreState write the
 * selection and all results to the resultview_state store and rebuild from it.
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

public final class SearchResultsCanvas extends ResultScreen {

	/**
	 * The hashes of the last handled command and displayable. commandAction drops a repeat of the
	 * same pair until a helper thread clears both, once the screen is hidden or 5 seconds have
	 * passed.
	 */
	private int lastCommandHash;
	private int lastDisplayableHash;

	/**
	 * Static, so it is shared by every instance. It is set while the STOP thread works; meanwhile
	 * commandAction returns at once and showItem only records results.
	 */
	public static boolean running = false;
	
	/**
	 * Passes 2 as the screen type, the same value getType returns.
	 */
	public SearchResultsCanvas(SearchMIDlet midlet, SearchMIDlet navigator) {
		super(midlet, 2, navigator, null);	
	}

	/**
	 * Moves the selection one cell forward and returns the cell's result. An unmarked result makes
	 * it recurse, so it lands on the next marked one. It returns null when there is no next cell
	 * or that cell is not a ListItem.
	 */
	public final ResultItem nextResult() {
		ResultItem result = null;
		
		if (hasNext()) {
			int index = super.currentIndex() + 1;
			ItemBase item = super.itemAt(super.findSelectable(index, true));
			if (item instanceof ListItem) {
				result = ((ListItem)item).result;
				super.selectIndex(index, true);
			}
		}
		
		// an unmarked result makes the search continue with the following one
		if (result != null && !result.marked) {
			ResultItem check = nextResult();
			
			if (check == null) {
				// The recursion ran out. Example: with pager.total 20 and result.number 10 the
				// result is null; with total 10 and number 10 it walks back through previousResult
				// instead.
				if (super.pager.total > result.number) return null;
				else return previousResult();
			}
			
			else return check;		
		}

		return result;		
	}
	
	/**
	 * The mirror of nextResult. When backward recursion finds nothing, it tries nextResult only if
	 * the pager is paged, otherwise it returns null.
	 */
	public final ResultItem previousResult() {
		ResultItem result = null;
		
		if (hasPrevious()) {
			int index = super.currentIndex() - 1;
			ItemBase item = super.itemAt(super.findSelectable(index, false));
			if (item instanceof ListItem) {
				result = ((ListItem)item).result;
				super.selectIndex(index, true);
			}
		}		
		
		// an unmarked result makes the search continue with the preceding one
		if (result != null && !result.marked) {
			ResultItem check = previousResult();
			
			if (check == null) {
				if (super.pager.isPaged()) return nextResult();
				else return null;
			}
			
			else return check;
		}

		return result;		
	}
	
	/**
	 * Searches from the next cell and accepts any hit not before the current cell. A -1 from
	 * findSelectable therefore counts as no next cell whenever currentIndex is 0 or more.
	 */
	private boolean hasNext() {
		int index = super.currentIndex();
		return (super.findSelectable(index + 1, true) >= index);		
	}
		
	/**
	 * Searches back from the previous cell and accepts any hit not after the current cell.
	 */
	private boolean hasPrevious() {
		int index = super.currentIndex();
		return (super.findSelectable(index - 1, false) <= index);
	}
		
	/**
	 * Uses the resource node for currentKey, falling back to the node under the empty key; it
	 * returns null if neither exists or the node has no label. A label that starts with
	 * MessageDialog.PLACEHOLDER selects the generated string 149 with its range suffix; any other
	 * label is returned unchanged.
	 */
	private String buildTitle() {
		ResourceStore resources = (ResourceStore) super.template.findNode(super.currentKey);
		if (resources == null) resources = (ResourceStore) super.template.findNode("");
		if (resources == null) return null;
		
		String title = null;
		
		if (super.pager != null) {
			title = Resources.getInstance().getString(149, null);
			
			if (super.items != null && super.items.size() > 0) {				
				// first is shown 1-based. Example: offset 0 with base 0 gives 1, and offset 11
				// with base 1 gives 11.
				int first = super.pager.offset + (super.pager.base == 0 ? 1 : 0);
		
				int total = 0;
				// An unknown total of -1 is shown as 0.
				if ((total = super.pager.total) == -1) total = 0;
				// Outside ITEM mode, last = first + pageSize - 1; in ITEM mode it is just
				// pageSize. Example: first 11, pageSize 10 gives 20, which is clamped below to a
				// total of 15, giving the suffix (11-15/15).
				int last = super.pager.pageSize + (super.pager.mode != ScreenNavigator.ITEM ? first - 1 : 0);

				if (total < last) last = total;
				
				title += " (" + first + "-" + last + "/" + total + ")";				
			}
		}

		if (resources.label != null) {			
			if (resources.label.startsWith(MessageDialog.PLACEHOLDER)) {
				return title;
			} else {
				return resources.label;
			}
		}
				
		return null;
	}
	
	/**
	 * Adds a result to items if it is not there yet; while running, that is all it does.
	 */
	public final void showItem(final ResultItem result) {
		if (running) {
			if (super.items.indexOf(result) < 0) super.items.addElement(result);
			return;
		}
		
		// refresh is false here, unlike the call from showResults.
		updateNavigation(Resources.getInstance().getString(149, null), false);

		String type = "";
		// A new result is only appended here; its cells are built below only when the screen is
		// not active.
		if (super.items.indexOf(result) < 0) {
			super.items.addElement(result);
		} else if (!ResultScreen.rebuilding) {			
			type = loadItem(result);
			// When paged, the selection is the result's position in items; otherwise it is the
			// result's own index.
			super.selectedIndex = super.pager.isPaged() ? super.items.indexOf(result) : result.index;
			super.selectItem(result);
		}	
		
		// In active mode only the first result sets the current key and selection; otherwise
		// every result sets the selection and its items are loaded, unless they were loaded above.
		if (super.active && super.items.size() == 1) {
			super.currentKey = type;
			super.selectedIndex = result.index;
		} else if (!super.active && type.length() == 0) {
			super.selectedIndex = result.index;
			loadItem(result);			
		}
		
		// Runs after every call that gets past the running check.
		super.resetFocus(false);
	}
	
	/**
	 * Returns early without a template node under the empty key, or without a title. Because cell
	 * 0 is replaced when it already holds a MessageDialog, repeated calls do not stack navigation
	 * rows.
	 */
	private void updateNavigation(String title, boolean refresh) {
		if (super.template.findNode("") == null) return;
		if (title == null) return;
		
		final MessageDialog navigation = NodeMatcher.createNodeItem(super.template.findNode(""), this);
				
		if (title != null) navigation.setText(title);
		
		if (isLoaded()) {
			// base is the first selectable position: 0 for an active paged screen, otherwise
			// pager.base, or 1 without a pager.
			int base = 1;
			if (super.pager != null) {
				base = (super.active && super.pager.isPaged()) ? 0 : super.pager.base;
				if (super.pager.isPaged()) navigation.setAtStart(true);
			}

			if (super.selectedIndex == base) navigation.setAtStart(true);
			// The end mark depends on base. Example: with total 10, base 1 reaches the end at
			// selectedIndex 10 and base 0 at 9.
			if ((super.pager.total <= super.selectedIndex && super.pager.base == 1) || ((super.pager.total - 1 <= super.selectedIndex && super.pager.base == 0))) navigation.setAtEnd(true);

			// In active mode, the position of currentItem in items can also set the end mark.
			int index = super.items.indexOf(super.currentItem);
			if (super.active && super.pager.total - 1 <= index) {
				navigation.setAtEnd(true);
			}
		} else {			
			// Before loading, the row is marked at both start and end.
			navigation.setAtStart(true);
			navigation.setAtEnd(true);
		}
		
		if ((super.itemAt(0) instanceof MessageDialog)) swapItem(0, navigation, refresh);
		else insertItem(0, navigation, refresh);
	}
	/**
	 * paged decides whether the page header label is added; init is passed on to
	 * SessionManager.start.
	 */
	public final void showResults(boolean paged, boolean init) {
		// A reload in active mode first reloads and selects the last stored result.
		if (ResultScreen.rebuilding && super.active) {
			// Takes the last stored result, so items must not be empty here or elementAt throws.
			final ResultItem result = (ResultItem)super.items.elementAt(super.items.size() - 1);
			super.currentKey = loadItem(result);
			super.selectedIndex = super.pager.isPaged() ? super.items.indexOf(result) : result.index;
			super.selectItem(result);
		}
		
		
		
		if (!SessionManager.isActive()) {
			SessionManager.start(init);
			// The loader gets this screen as owner only if it has none.
			if (super.loader.owner == null) super.loader.setOwner(this);
		}

		// The header label carries NEXT_PAGE, while the screen itself gets PREV_PAGE.
		if (paged && super.template.headerLabel != null) {			
			HeaderLabel header = new HeaderLabel("", super.template.headerLabel.label, 0, super.template.headerLabel, this);
			header.addCommand(NEXT_PAGE);
			super.addHeader(header);
			addCommand(PREV_PAGE);
		}
		 
		// The footer is added only with a pager that is not paged; the label carries NEXT_ITEM and
		// the screen gets PREV_ITEM.
		if (super.pager != null && !super.pager.isPaged()) {
			if (super.template.footerLabel != null) {
				HeaderLabel header = new HeaderLabel("", super.template.footerLabel.label, 0, super.template.footerLabel, this);
				header.addCommand(NEXT_ITEM);
				super.addHeader(header);
				addCommand(PREV_ITEM);
			}
		}
		
		// Must be set before updateNavigation, whose isLoaded check chooses the start and end
		// marks.
		super.loaded = true;
		
		updateNavigation(buildTitle(), true);

		// initialized is static, so this runs once across screens until the flag is cleared;
		// restoreState also reads the flag from storage.
		if (!ResultScreen.initialized) {
			ResultScreen.initialized = true;
			super.navigator.setReady(true);
			super.navigator.updateMenu(false, true);
		}
		
		if (ResultScreen.rebuilding) {
			ResultScreen.rebuilding = false;
			
			if (!super.active) {
				// find last result item
				int index = super.itemCount() - 1;
				// Steps back from the last cell until a ListItem is reached, or past the first cell.
				while (index >= 0 && !(super.itemAt(index) instanceof ListItem)) {
					index--;
					super.selectIndex(super.findSelectable(index, false), false);
				}
			}
		}
		
		refreshLayout();
		refreshCommands();
		
		serviceRepaints();
		repaintItems();

	}
	/**
	 * Takes the type from the nsp:itemExt@type field, or defaultType when the field is absent. The
	 * template text for that type, if any, becomes the screen title. The root is filled from the
	 * type's template, or the default type's template if there is none, then built into cells.
	 * Returns the type key.
	 */
	private String loadItem(ResultItem resultitem) {
		Hashtable attributes = resultitem.fields;
		
		// 101 is the same root node type that findRoot creates and addCommands checks.
		Element root = new Element(101);
		
		String key = (String) attributes.get("nsp:itemExt@type");
		if (key == null) key = super.defaultType; // default
		
		final String displayType = super.template.getText(key);
		if (displayType != null) setTitle(displayType);
		
		root.setKeyIfPresent(key);
		
		Element style = super.findTemplate(key, super.template);
		if (style == null) style = super.findTemplate(super.defaultType, super.template);
		
		if (style != null) {
			super.applyTemplate(style, root, attributes);
		} 
		loadItems(root, resultitem);
		
		return key;
	}
	/**
	 * Synchronized on this so that concurrent loads do not interleave their appends to formItems.
	 */
	private void loadItems(Element root, ResultItem resultitem) {
		synchronized (this) {
			NodeMatcher matcher = new NodeMatcher(super.context);
			
			Vector res = null;
			// Each built element is cast to ListItem below, so every item returned here must be
			// one.
			res = matcher.buildItems(root, this, super.buildMode);
			
			for (int i=0; i<res.size(); i++) {
				final ListItem item = (ListItem) res.elementAt(i);
				// Ties each new cell to its result, which nextResult, previousResult and SELECT
				// read back.
				item.result = resultitem;
				super.formItems.addElement(item);
			}

			// Walks all of formItems, not only the new cells, so earlier cells are again given
			// this screen and SELECT.
			for (int i=0; i<super.formItems.size(); i++) {
				if (super.formItems.elementAt(i) instanceof ListItem) {
					((ListItem)super.formItems.elementAt(i)).screen = this;
					((ListItem)super.formItems.elementAt(i)).setDefaultCommand(SELECT);
				}
			}		
			
		}
	}	
	public final int getType() { return 2; }

	/**
	 * A repeat of the same command on the same displayable is dropped until the hashes are
	 * cleared; NEXT_PAGE, NEXT_ITEM and calls with a null displayable skip that check. STOP,
	 * paging, MENU and SELECT are handled here. Any other command waits for loading, then goes to
	 * ActionCommand.execute or handleCommand.
	 */
	public final void commandAction(final Command command, final Displayable displayable) {
		if (command != null && command != NEXT_PAGE && command != NEXT_ITEM && displayable != null) {
			if (command.hashCode() == lastCommandHash && displayable.hashCode() == lastDisplayableHash) {
				return;
			}
		}
		
		// No command is handled while the STOP thread runs.
		if (running) return;
		
		lastCommandHash = command.hashCode();
		if (displayable != null) lastDisplayableHash = displayable.hashCode();
				
		// Polls every 100 ms and clears the hashes when the screen stops being shown or after 5
		// seconds, whichever comes first.
		new Thread() { 
			public final void run() {
				try {
					long time = System.currentTimeMillis() + 5000;
					while (isShown() && System.currentTimeMillis() < time) Thread.sleep(100);					
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					lastCommandHash = 0;
					lastDisplayableHash = 0;
				}
			};
		}.start();
		
		if (command.equals(STOP)) {
			if (!running) {
				// Set before the thread starts, so a second STOP or any other command arriving
				// meanwhile is ignored by the check above.
				running = true;			
				
				new Thread() {
					public final void run() {
						// SearchResultsCanvas.super reaches the superclass method from inside the
						// anonymous thread.
						SearchResultsCanvas.super.beginAction();
						
						if (loader != null) loader.cancel();		
						
						navigator.clearScreen();
						
						navigator.stopSearch();
						
						finishLoad();
						
						// release the context when no other screen is pending
						if (pending == null) context.release();

						SearchResultsCanvas.running = false;
					}					
				}.start();
			}
		
		} else
			if (command.equals(PREV_PAGE) || command.equals(NEXT_PAGE)) {
				if (!isLoaded()) return;

				// Both page commands go on only if the next page start is below total. Example:
				// offset 1, pageSize 10 and base 1 give 10; with total 10 nothing happens, and
				// with total 25 the navigator shows a page.
				final int nextIndex = super.pager.offset + super.pager.pageSize - super.pager.base;
				if (nextIndex >= super.pager.total) return;	
				
				super.beginAction();				
				super.navigator.showPage(true);
				
			} else 
				if (command.equals(PREV_ITEM) || command.equals(NEXT_ITEM)) {
						// Item stepping applies only to results that are not paged.
						if (!isLoaded() || super.pager.isPaged()) return;
						
						super.beginAction();
						super.navigator.showPage(false);
						
				} else if (command.equals(MENU)) {		
					navigator.showText(139);	
				
				} 
				else
					if (command.equals(SELECT)) {	
						// SELECT is ignored unless the current cell is a ListItem.
						if (!(super.itemAt(super.currentIndex()) instanceof ListItem)) return;
						
						super.beginAction();
	
						final ListItem listItem = (ListItem) super.itemAt(super.currentIndex());
						final ResultItem result = listItem.result;	
						int type = -1;
						
						Element node = null;
						// type stays -1 unless a type 104 node under the cell maps its action, or
						// its code when action is null, to 257 (type 6) or 3000 (type 5).
						if (listItem.node != null) {
							node = NodeMatcher.findNodeOfType(listItem.node, 104);
							if (node != null) {
								LinkNode link = (LinkNode) node;
								String target = link.action;
								if (target == null) target = link.code;
								if (target != null) {
									target = CodeMapper.mapCode(target);							
									if (target.equals("257")) type = 6;
									else if (target.equals("3000")) type = 5;
								}
							}
						}
						
						boolean handled = false;
						// The link node gets the first chance; the navigator opens the result only
						// if the node does not handle the key.
						if (node != null) handled = node.dispatchKey(super.navigator, type);
						if (!handled) super.navigator.openResult(result, super.loader);

						// For types 6 and 5 the screen does not reopen the result itself.
						if (type == 6 || type == 5) return;
						
						openResult(false, super.items.indexOf(result));
				} else {
					if (!super.loaded) {
						// A command that arrives before loading is retried from a thread that
						// polls isLoaded every 20 ms. The retry calls commandAction with a null
						// displayable, which skips the repeat check.
						new Thread() {
							public final void run() {
								try {									
									 while (!isLoaded()) Thread.sleep(20);
									 commandAction(command, null);
								} catch (Exception e) { e.printStackTrace(); }
							}							
						}.start();
						
						return;
					}
					
					if (command instanceof ActionCommand) ((ActionCommand)command).execute(super.navigator);
					else handleCommand(command);					
				}		
	}	
	/**
	 * Hands a command to the children of the current result's view tree and stops at the first
	 * child that consumes it; the result index counts the ListItem cells before the item.
	 */
	private void handleCommand(Command command) {
		final ItemBase item = super.itemAt(super.currentIndex());
		
		final int code = ResultScreen.codeOf(command);	
		final int index = indexOfItem(item);

		// Only commands the current cell carries are dispatched. The tree comes from findRoot on
		// that result's fields, so index must be a valid position in items.
		if (item.indexOfCommand(command) > -1) {		
			// let the child nodes of the result dispatch the command
			
			final Element node = findRoot(((ResultItem)super.items.elementAt(index)).fields);
			final int size = node.getChildCount();
			
			for (int i=0; i<size; i++) {
				final Element child = node.getChild(i);
				if (child.dispatchKey(super.navigator, code)) return;
			}			
		}
	}	
	/**
	 * Returns the position of the item among ListItem cells only, so that it matches an index into
	 * items; returns -1 if the item is not found.
	 */
	private int indexOfItem(ItemBase item) {
		int index = -1;
		// Non-ListItem cells are skipped without being counted. Example: for the cells
		// MessageDialog, ListItem, ListItem with the item at cell 2, the result is 1.
		for (int i=0; i<super.cells.length; i++) {
			if (super.itemAt(i) instanceof ListItem) {
				index++;
			} else {
				continue;
			}
			if (super.itemAt(i).equals(item)) return index;
		}
		return -1;
	}
	
	/**
	 * Gives a cell the commands its result supports. Type 101 or 105 nodes add OK and back, plus
	 * view for each one holding an image, checked at the top level or inside a type 109 child
	 * whose key equals the root's. Each type 104 link adds commands through addCommandFor for its
	 * action, secondKey and thirdKey.
	 */
	public final void addCommands(ItemBase item) {
		int index = indexOfItem(item);
		// Cells that are not found (-1) or lie beyond the stored results get no commands.
		if (index >= super.items.size()) return;
		if (index == -1) return;
		
		final Element root = findRoot(((ResultItem)super.items.elementAt(index)).fields);
		if (NodeMatcher.containsType(root, 101)) {				
			item.addCommand(okCommand);
			item.addCommand(backCommand);
			
			int childCount = root.getChildCount();
			if (childCount < 0) childCount = 0;
			
			for (int i=0; i<childCount; i++) {
				Element child = root.getChild(i);
				if (child.type == 101) {
					if (((ImageNode)child).image != null) item.addCommand(viewCommand);
				} else if (child.type == 109 && child.key.equals(root.key)) {
					for (int j=0; j<child.getChildCount(); j++) {
						if (child.getChild(j).type == 101) {
							if (((ImageNode)child.getChild(j)).image != null) item.addCommand(viewCommand);
						}
					}
				}
			}			
		}
		
		if (NodeMatcher.containsType(root, 105)) {
			item.addCommand(okCommand);
			item.addCommand(backCommand);
			
			int childCount = root.getChildCount();
			if (childCount < 0) childCount = 0;
			
			for (int i=0; i<childCount; i++) {
				Element child = root.getChild(i);
				
				if (child.type == 105) {
					if (((ImageNode)child).image != null) {
						item.addCommand(viewCommand);
					}				
				}
				
				else
					if (child.type == 109  && child.key.equals(root.key)) {
						for (int j=0; j<child.getChildCount(); j++) {
							if (child.getChild(j).type == 105) {
								if (((ImageNode)child.getChild(j)).image != null) {
									item.addCommand(viewCommand);
								}
							}
						}
					}
			}
		}
		
		if (NodeMatcher.containsType(root, 104)) {
			int childCount = root.getChildCount();
			if (childCount < 0) childCount = 0;
			
			for (int i=0; i<childCount; i++) {
				Element child = root.getChild(i);
				if (child.type == 104) {							
					addCommandFor(((LinkNode)child).action, item, (LinkNode)child);
					addCommandFor(((LinkNode)child).secondKey, item, (LinkNode)child);
					addCommandFor(((LinkNode)child).thirdKey, item,  (LinkNode)child);
				} else if (child.type == 109 && child.key.equals(root.key)) {					
					for (int j=0; j<child.getChildCount(); j++) {
						if (child.getChild(j).type == 104) {
							addCommandFor(((LinkNode)child.getChild(j)).action, item, ((LinkNode)child.getChild(j)));
							addCommandFor(((LinkNode)child.getChild(j)).secondKey, item, (LinkNode)child.getChild(j));
							addCommandFor(((LinkNode)child.getChild(j)).thirdKey, item, (LinkNode)child.getChild(j));
						}
					}					
				}
			}
		}	
	}
	public final boolean isLoaded() {
		return super.loaded;
	}
	/**
	 * Like loadItem, but resolves against the service's result-list templates (groupList), and
	 * builds the tree without adding any items.
	 */
	private Element findRoot(Hashtable attributes) {		
		Element node = new Element(101);
		
		String key = (String) attributes.get("nsp:itemExt@type");
		// The default type comes from context.groupList, but the second template lookup below
		// falls back to defaultType in this screen's own template.
		if (key == null) key = super.context.groupList.defaultType; //default

		node.setKeyIfPresent(key);
		
		Element style = super.findTemplate(key, super.context.groupList);
		if (style == null) style = super.findTemplate(super.defaultType, super.template);
		
		if (style != null) super.resolver.copyMatching(style, node, attributes, style.key, false);
		
		return node;
	}
	public final void hideNotify() {
		super.hideNotify();
		// Requests garbage collection each time the screen is hidden.
		System.gc();
	}
	/**
	 * Uses the given code; when that is null, it uses the link's own code, but only if the link
	 * exists, has a code and has non-empty text. Each mapped value adds at most one command: 3000,
	 * 2310, 258 and 2305 add none, and a null mapping returns early.
	 */
	private static void addCommandFor(final String code, final ItemBase base, final LinkNode linknode) {
        String target = null;
		if (code == null) {
			if (linknode == null) return;
			if (linknode.code == null || linknode.text.equals("")) return;
			target = linknode.code;
		} else {
			target = code;
		}
		
		if ((target =  CodeMapper.mapCode(target)) == null) return;

		if (target.equals("769")) base.addCommand(sendCommand);
		else if (target.equals("257")) base.addCommand(dialCommand);
		else if (target.equals("513")) base.addCommand(deleteCommand);
		else if (target.equals("3000")) { }
		else if (target.equals("2310")) { }
		else if (target.equals("1282")) base.addCommand(dialCommand);
		else if (target.equals("258")) { }
		else if (target.equals("1281")) base.addCommand(backCommand);
		else if (target.equals("2305")) { }
		else if (target.equals("5200")) base.addCommand(SEND_MESSAGE);
		else if (target.equals("5100")) base.addCommand(viewCommand);
		else if (target.equals("5300")) base.addCommand(SHARE);
		else if (target.equals("5400")) base.addCommand(FORWARD);	
	}
	/**
	 * LEFT and RIGHT first move focus between adjacent pager cells; otherwise they issue PREV_ITEM
	 * and PREV_PAGE. FIRE only acts when deleteCommand is among the commands.
	 */
	public final void keyPressed(int code) {
		int gameAction = 0;
		try {
			// Canvas.getGameAction throws for key codes that are not valid, and such presses are
			// dropped.
			gameAction = getGameAction(code);
		} catch (Exception e) { return; }
		
		switch (gameAction) {
		case Canvas.LEFT :
		{
			if (super.itemAt(super.focusIndex) instanceof PagerItem) {				
				if (super.focusIndex > 0) {
					if (super.itemAt(super.focusIndex - 1) instanceof PagerItem) {
						int focus = -1;
						boolean found = false;
						// Past row 0 the neighbour is found with findNeighbor; in row 0 the
						// previous selectable cell is taken only if it is a PagerItem.
						if (super.rowOf(super.focusIndex) > 0) {
							focus = super.findNeighbor(super.currentIndex(), super.colOf(super.currentIndex()), false);
							found = focus != -1;
						} else {
							focus = super.findSelectable(super.currentIndex() - 1, false);
							found = focus != -1 && super.itemAt(focus) instanceof PagerItem;
						}
						if (found) moveFocus(focus, gameAction);
						// Returns whether or not a target was found, so a press between adjacent
						// pager cells never becomes PREV_ITEM.
						super.resetFocus(true);
						return;
					}				
				}
			}
			
			commandAction(PREV_ITEM, this);
			break;
		}
		case Canvas.RIGHT :
		{
			if (super.itemAt(super.focusIndex) instanceof PagerItem) {				
				if (super.focusIndex < super.visibleCount() - 1) {
					if (super.itemAt(super.focusIndex + 1) instanceof PagerItem) {
						int focus = -1;
						boolean found = false;
						// The last row of a PagerItem is span - 1.
						if (super.rowOf(super.focusIndex) < ((PagerItem)super.itemAt(super.focusIndex)).span - 1) {
							focus = super.findNeighbor(super.currentIndex(), super.colOf(super.currentIndex()), true);
							found = focus != -1;
						} else {
							focus = super.findSelectable(super.currentIndex() + 1, true);
							found = focus != -1 && super.itemAt(focus) instanceof PagerItem;
						}
						if (found) moveFocus(focus, gameAction);
						super.resetFocus(true);
						return;
					}				
				}
			}
			
			commandAction(PREV_PAGE, this);
			break;
		}
		case Canvas.FIRE :
		{
			if (super.currentCommands.contains(deleteCommand)) {
				commandAction(deleteCommand, this);
			}
			break;
		}
		default :
		{
			super.keyPressed(code);			
		}		
		}	
	}

	/**
	 * With no current cell (-1) nothing is unfocused and index is used as given. Moving from a
	 * non-pager cell into a pager cell at row r > 0 moves the target back r cells; for example,
	 * row 2 at cell 7 becomes cell 5. Otherwise DOWN and UP take the neighbour in the next or
	 * previous column, wrapping to the first or last selectable cell when there is none.
	 */
	public final void moveFocus(int index, int gameAction) {
		if (index == super.currentIndex()) return;		
		
		if (super.currentIndex() != -1) {
			int row = super.rowOf(index);
			
			if (!(super.itemAt(super.currentIndex()) instanceof PagerItem) && super.itemAt(index) instanceof PagerItem && row > 0) {
				index -= row;
			} else
			{
				if (gameAction == Canvas.DOWN) {
					int column = super.colOf(super.currentIndex()) + 1;
					int next = super.findNeighbor(super.currentIndex(), column, true);
					if (next != -1) index = next;
					else index = super.findSelectable(0, true);
				} else if (gameAction == Canvas.UP) {
					int column = super.colOf(super.currentIndex()) - 1;
					int next = super.findNeighbor(super.currentIndex(), column, false);
					if (next != -1) index = next;
					else index = super.findSelectable(super.cells.length - 1, false);
				}	
			}
			
			super.cells[super.currentIndex()].unfocus();			
		}
				
		super.focusIndex = index;
		super.cells[super.currentIndex()].focus(gameAction);
		updateFocus();
		super.itemAt(index).node.refresh();
		repaintItems();		
	}
	
	
	public final void showNotify() {
		super.showNotify();
		
		// Cells are repainted only once loaded.
		if (isLoaded()) {
			repaintItems();
		}
	}
	
    /**
     * Deletes any old resultview_state store. It then writes a first record holding the current
     * cell index, selectedIndex, the current result's position in items and
     * ResultScreen.initialized, followed by one record per result in items order. restoreState
     * reads them back in this order.
     */
    public final void saveState() {
		RecordStore recordstore = new RecordStore();
		
		if (RecordStore.exists("resultview_state")) {
			RecordStore.delete("resultview_state");
		}
		
		StreamBuffer record = new StreamBuffer();	
		try {
			DataOutputStream stream = record.getOutput();
			stream.writeInt(super.currentIndex());		
			stream.writeInt(super.selectedIndex);		
			// A focused cell other than a ListItem stores no current result (-1).
			final ItemBase cell = super.itemAt(super.currentIndex());
			stream.writeInt(cell instanceof ListItem ? super.items.indexOf(((ListItem) cell).result) : -1);
			stream.writeBoolean(ResultScreen.initialized);
			recordstore.write("resultview_state", record.toByteArray(), true);
			
			for (int i=0; i<super.items.size(); i++) {
				final ResultItem item = (ResultItem) super.items.elementAt(i);
				recordstore.write("resultview_state", item.toBytes(), true);				
			}			
		} catch (Exception e) {
			e.printStackTrace();			
		} finally {
			record.close();
		}
	}
		
	public final void restoreState() {
		RecordStore recordstore = new RecordStore();
		Vector records = recordstore.read("resultview_state");

		// These defaults stay when record 0 is missing or cannot be read.
		int currentIndex = 0;
		int resultPosition = 0;
		if (records != null && records.size() > 0) {
			byte[] record = (byte[])records.elementAt(0);
			
			if (record != null) {			
				StreamReader reader = new StreamReader();
				try {
					DataInputStream stream = reader.open(record);
					
					currentIndex = stream.readInt();
					super.selectedIndex = stream.readInt();
					resultPosition = stream.readInt();
					ResultScreen.initialized = stream.readBoolean();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					reader.close();
				}
			}
			
			// Each later record is rebuilt into a ResultItem and passed through showItem.
			for (int i=1; i<records.size(); i++) {
				final ResultItem item = new ResultItem();
				item.fromBytes((byte[]) records.elementAt(i));
				showItem(item);
			}
			
			// Paged when results remain past this page. Example: total 30, offset 0, pageSize 10
			// gives paged. A total or pageSize of 0 or less, or a negative offset, turns it off.
			boolean paged = super.pager.total > super.pager.offset + super.pager.pageSize;
			if (super.pager.total <= 0 || super.pager.pageSize <= 0 || super.pager.offset < 0) paged = false;
			
			showResults(paged, true);
			
			
			super.selectIndex(currentIndex, false);
			resetFocus(false);
			
			// Clamps the position to the last result. A saved -1 or an empty items list leaves no
			// result selected.
			if (super.items.size() <= resultPosition)	resultPosition = super.items.size() - 1;
			if (super.items.size() > 0 && resultPosition > -1) {
				super.selectItem((ResultItem)super.items.elementAt(resultPosition));			
			}			
		}
		
		// Deleted whether or not records were found, so saved state is restored only once.
		if (RecordStore.exists("resultview_state")) {
			RecordStore.delete("resultview_state");
		}
	}
}
