package app.core;

/**
 * Unchecked, so methods can throw it without declaring it.
 */
public final class RuntimeFailure extends RuntimeException {

  /**
   * Create an instance of the default exception.
   */
  
  public RuntimeFailure() {
    super();
  }

  /**
   * Create an instance of the default exception with a detail message.
   * 
   * @param message
   *          the detail message
   */
  
  public RuntimeFailure(String message) {
    super(message);
  }
}
