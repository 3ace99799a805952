package unnamed;

/**
 * The outcome of one search request, as handed to a ResultListener: the terms, the index the
 * page was fetched from and the list read (null when the search failed or was cancelled).
 */
public final class Result {
    public final String query;
    public final int position;
    public final ResultList list;

    public Result(String query, int position, ResultList list) {
        this.query = query;
        this.position = position;
        this.list = list;
    }
}
