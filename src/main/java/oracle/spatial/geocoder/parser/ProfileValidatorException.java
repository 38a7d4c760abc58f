package oracle.spatial.geocoder.parser;

/**
 * A country's parser profile is missing, incomplete or breaks the address-format rules.
 */
public class ProfileValidatorException extends Exception {
  public ProfileValidatorException(String message) {
    super(message);
  }
}
