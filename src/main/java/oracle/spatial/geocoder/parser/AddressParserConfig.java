package oracle.spatial.geocoder.parser;

import java.io.Serializable;

import oracle.spatial.geocoder.server.GeocoderException;
import oracle.xml.parser.v2.XMLNode;

public class AddressParserConfig implements Serializable {
  public AddressParserConfig(XMLNode node, String rootPath) throws GeocoderException {
    throw new UnsupportedOperationException("not written yet");
  }
}
