package unnamed;

/** The outcome of one search request, as ResultListener names it; it carries no data. */
public final class Result {
}
