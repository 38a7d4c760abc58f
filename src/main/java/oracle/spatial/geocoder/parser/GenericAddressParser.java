package oracle.spatial.geocoder.parser;

import java.io.IOException;

import org.xml.sax.SAXException;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.server.GeocoderException;
import oracle.xml.parser.v2.XSLException;

public class GenericAddressParser extends AddressParser {
  public GenericAddressParser(AddressFormatProfile profile) throws GeocoderException, IOException, SAXException, XSLException {
    throw new UnsupportedOperationException("not written yet");
  }

  public AddressFormat getAddressFormat() {
    throw new UnsupportedOperationException("not written yet");
  }

  public static String replaceHyphenWithSpace(String s) {
    throw new UnsupportedOperationException("not written yet");
  }

  public void parse(GeocoderAddress addr) throws GeocoderException {
    throw new UnsupportedOperationException("not written yet");
  }

  public void parseStreet(GeocoderAddress addr) throws GeocoderException {
    throw new UnsupportedOperationException("not written yet");
  }
}
