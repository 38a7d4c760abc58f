package oracle.spatial.geocoder.parser;

import org.w3c.dom.NodeList;

import oracle.spatial.geocoder.server.GeocoderException;

public class FormatExpression {
  public FormatExpression(NodeList formats, AddressFormat af) throws GeocoderException {
    throw new UnsupportedOperationException("not written yet");
  }

  public int match(String[] tokens, int start) {
    throw new UnsupportedOperationException("not written yet");
  }

  public int matchAndReplace(String[] tokens, int start) {
    throw new UnsupportedOperationException("not written yet");
  }

  public String getMatchedOutput(String s) {
    throw new UnsupportedOperationException("not written yet");
  }
}
