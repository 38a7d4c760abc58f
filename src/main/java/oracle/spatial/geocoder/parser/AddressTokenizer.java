package oracle.spatial.geocoder.parser;

public class AddressTokenizer {
  public static String[][] getAddressTokens(String[] lines, AddressFormat af) {
    throw new UnsupportedOperationException("not written yet");
  }
}
