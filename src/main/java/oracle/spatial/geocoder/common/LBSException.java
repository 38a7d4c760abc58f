package oracle.spatial.geocoder.common;

/**
 * The checked exception of the geocoder's request-level API: an error code and a message.
 */
public class LBSException extends Exception {
  private int errorCode;

  public LBSException() {
  }

  public LBSException(int errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public LBSException(String message, Throwable cause) {
    super(message, cause);
  }

  public int getErrorCode() {
    return errorCode;
  }
}
