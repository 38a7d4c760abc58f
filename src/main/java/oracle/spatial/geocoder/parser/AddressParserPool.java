package oracle.spatial.geocoder.parser;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import org.xml.sax.SAXException;

import oracle.spatial.geocoder.server.GeocoderException;
import oracle.xml.parser.v2.XSLException;

public class AddressParserPool {
  public AddressParserPool() {
  }

  public AddressParser getParser(String country, String user) {
    throw new UnsupportedOperationException("not written yet");
  }

  public AddressParser getParser(String country) {
    throw new UnsupportedOperationException("not written yet");
  }

  public void addParser(String country, String user, AddressParser parser) {
    throw new UnsupportedOperationException("not written yet");
  }

  public void addParserFromDB(Connection conn, String country, String user)
      throws SQLException, IOException, SAXException, XSLException, GeocoderException, ProfileValidatorException {
    throw new UnsupportedOperationException("not written yet");
  }
}
