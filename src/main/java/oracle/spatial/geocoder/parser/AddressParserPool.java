package oracle.spatial.geocoder.parser;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import org.xml.sax.SAXException;

import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.server.GeocoderException;
import oracle.xml.parser.v2.XSLException;

/**
 * The address parsers of a geocoder, one per country and user (the schema that holds the
 * profile). The key is "CC:USER" with the two-letter country code and the user in upper case; a
 * parser added without a user serves every user of its country.
 */
public class AddressParserPool {
  // Hashtable is synchronized, so the pool can be shared by all calls.
  private Hashtable parsers = new Hashtable();

  public AddressParserPool() {
  }

  /**
   * The parser for the country and user, else the country's parser added without a user, else
   * null.
   */
  public AddressParser getParser(String country, String user) {
    AddressParser parser = (AddressParser)parsers.get(getKey(country, user));
    if (parser == null)
      parser = (AddressParser)parsers.get(getKey(country, null));
    return parser;
  }

  /**
   * The country's parser added without a user, else any parser of the country, else null.
   */
  public AddressParser getParser(String country) {
    String prefix = getKey(country, null);
    AddressParser parser = (AddressParser)parsers.get(prefix);
    Enumeration keys = parsers.keys();
    while (parser == null && keys.hasMoreElements()) {
      String key = (String)keys.nextElement();
      if (key.startsWith(prefix))
        parser = (AddressParser)parsers.get(key);
    }
    return parser;
  }

  /**
   * Adds or replaces the parser of a country and user.
   */
  public void addParser(String country, String user, AddressParser parser) {
    parsers.put(getKey(country, user), parser);
  }

  /**
   * Builds a parser from the profile tables in the user's schema and adds it. An invalid
   * profile gives ProfileValidatorException.
   */
  public void addParserFromDB(Connection conn, String country, String user)
      throws SQLException, IOException, SAXException, XSLException, GeocoderException, ProfileValidatorException {
    String code = CountryNameTable.getCountryCode2(country);
    if (code == null)
      code = country;
    addParser(country, user, new GenericAddressParser(new AddressFormatProfile(code, conn, user)));
  }

  // "CC:USER"; a country name is turned into its code when CountryNameTable knows it.
  private static String getKey(String country, String user) {
    String code = CountryNameTable.getCountryCode2(country);
    if (code == null)
      code = (country == null) ? "" : country.trim().toUpperCase();
    return code + ":" + ((user == null) ? "" : user.trim().toUpperCase());
  }
}
