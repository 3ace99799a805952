/*
 * Keeps ResultItems in a Vector whose accessor methods are all synchronized on the list. The
 * public paging counters beside it are read and written directly, without that lock; total,
 * resultsPerPage and firstResultPosition start at -1 and resultCount at 0.
 */
package unnamed;

import java.util.Vector;

/**
 * Container storing a set of ResultItems together with paging counters.
 */
public final class ResultList {
	
	private Vector items;
	
	public int total = -1;
	
	public int resultsPerPage = -1;
	
	public int firstResultPosition = -1;

	public int resultCount = 0;
	
	public ResultList() {
		items = new Vector();
	}
	
	public final synchronized int getSize() {
		return items.size();
	}
	/**
	 * index may range from 0 to getSize(); outside that range the Vector throws, and results from
	 * index onward move up one place.
	 */
	public final synchronized void insertResult(int index, ResultItem result) {
		items.insertElementAt(result, index);
	}
	public final synchronized void addResult(ResultItem result) {
		items.addElement(result);		
	}
	public final synchronized ResultItem getResult(int index) {
		return (ResultItem)items.elementAt(index);
	}
	/**
	 * Counts results whose marked flag is set.
	 */
	public final synchronized int countMarked() {
		int count = 0;
		for (int i=items.size() - 1; i>=0; i--) {
			if (((ResultItem)items.elementAt(i)).marked) count++;
		}
		return count;
	}
	
	/**
	 * Prints only the three paging counters, not resultCount or the items.
	 */
	public final String toString() {		
		StringBuffer buffer = new StringBuffer();
		buffer.append("total: ");
		buffer.append(total);
		buffer.append(", resultsPerPage: ");
		buffer.append(resultsPerPage);
		buffer.append(", firstResultPosition: ");
		buffer.append(firstResultPosition);
		return buffer.toString();
	}
}
