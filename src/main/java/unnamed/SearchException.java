package unnamed;

public final class SearchException extends Exception {

  public Throwable cause;
  
  /**
   * Creates an exception whose message combines the given text, the position and the cause.
   * 
   * @param message The search error message, may be null.
   */
  public SearchException(String message, Position pos, Throwable cause) {
    // Each present part is followed by a space, so a message with a position reads "text
    // (position:12) caused by: ...".
    super((message == null ? "" : message + ' ')
      + (pos == null ? "" : ("(position:" + pos.getPositionDescription()  + ") "))
      + (cause == null ? "" : "caused by: " + cause));
    this.cause = cause;
  }
  
  public final void printStackTrace() {
    if (cause == null) {
      super.printStackTrace();      
    } else {
      // Locking System.err keeps the header line and the cause's trace together when several
      // threads print.
      synchronized (System.err) {
        System.err.println(super.getMessage() + "; nested exception is:");
        cause.printStackTrace();
      }
    }
  }
}
