package oracle.spatial.geocoder.parser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.server.GeocoderException;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;

/**
 * The address format of one country, compiled from its parser profile: the keyword tables and
 * the address format string (AFS). The AFS is read in lower case, as validateAFS reads it. Its
 * <address_line>s give the line orders, and the components inside a line, in document order with
 * <street_address> and <street_name> flattened, give the in-line positions. For example, a line
 * holding house_number, street_prefix, base_name, street_type, street_suffix and second_unit gives
 * them positions 0 to 5. The parser reads components in this order too.
 */
public class AddressFormat {
  /**
   * Keyword tables hold the rows of the profile from the output keyword on: [output, keyword...].
   * Position and separateness columns are left out, so that every cell is a keyword.
   */
  KeywordTable countryKeywords;
  KeywordTable streetTypeKeywords;
  KeywordTable inLineStreetTypeKeywords;
  KeywordTable prefixKeywords;
  KeywordTable suffixKeywords;
  KeywordTable secondUnitKeywords;
  KeywordTable regionKeywords;
  KeywordTable cityKeywords;
  KeywordTable streetDictionary;
  KeywordTable commonDictionary;
  KeywordTable poBoxKeywords;
  KeywordTable placeNameKeywords;
  /** Output keyword to its position column (BEFORE/AFTER) for in-line types and second units. */
  Hashtable inLinePositions = new Hashtable();
  Hashtable secondUnitPositions = new Hashtable();

  String[] countryTable;
  StreetTypeFormat streetTypeFormat;
  FormatExpression houseNumberFormat;
  FormatExpression postalCodeFormat;
  FormatExpression poBoxFormat;

  /** Component tag to its line order and to its position inside the line. */
  Hashtable lineOrders = new Hashtable();
  Hashtable inLineOrders = new Hashtable();
  /** Component tags of the street line and of the other lines, in document order. */
  ArrayList streetComponents = new ArrayList();
  ArrayList otherComponents = new ArrayList();
  boolean regionOptional = false;

  /**
   * Compiles the profile.
   * @throws GeocoderException if a format expression is invalid
   * @throws SAXException if the AFS is not XML
   */
  public AddressFormat(AddressFormatProfile profile) throws GeocoderException, IOException, SAXException {
    countryTable = profile.getCountryTable();
    countryKeywords = keywords(new String[][] { countryTable }, 0);
    streetTypeKeywords = keywords(profile.getStreetTypeTable(), 2);
    inLineStreetTypeKeywords = keywords(profile.getInLineStreetTypeTable(), 2);
    prefixKeywords = keywords(profile.getStreetPrefixTable(), 0);
    suffixKeywords = keywords(profile.getStreetSuffixTable(), 0);
    secondUnitKeywords = keywords(profile.getSecondUnitTable(), 1);
    regionKeywords = keywords(profile.getRegionTable(), 0);
    cityKeywords = keywords(profile.getCityTable(), 0);
    streetDictionary = keywords(profile.getStreetDictionaryTable(), 0);
    commonDictionary = keywords(profile.getCommonDictionaryTable(), 0);
    poBoxKeywords = keywords(profile.getPoBoxTable(), 0);
    placeNameKeywords = keywords(profile.getPlaceNameTable(), 0);
    readPositions(profile.getInLineStreetTypeTable(), 2, inLinePositions);
    readPositions(profile.getSecondUnitTable(), 1, secondUnitPositions);

    XMLDocument doc = parseString(profile.getFormatString().toLowerCase());
    Hashtable elements = new Hashtable();
    NodeList lines = doc.getElementsByTagName("address_line");
    for (int i = 0; i < lines.getLength(); i++) {
      readLine((XMLElement)lines.item(i), i, 0, elements);
    }

    XMLElement region = (XMLElement)elements.get("region");
    regionOptional = region != null && "yes".equals(region.getAttribute("optional"));
    houseNumberFormat = getFormat((XMLElement)elements.get("house_number"));
    postalCodeFormat = getFormat((XMLElement)elements.get("postal_code"));
    poBoxFormat = getFormat((XMLElement)elements.get("po_box"));

    XMLElement streetType = (XMLElement)elements.get("street_type");
    NodeList typeFormats = (streetType == null) ? null : streetType.getChildrenByTagName("format");
    if (typeFormats == null || typeFormats.getLength() == 0) {
      // Without <format>s the type is any STREET_TYPE_KEYWORD, on the side of the base name that
      // the AFS gives.
      String follows = (getInLineOrder("street_type") > getInLineOrder("base_name")) ? "yes" : "no";
      XMLDocument def = parseString("<street_type><format seperate=\"yes\" follows_base_name=\"" + follows +
                                    "\"><format>$[st]</format></format></street_type>");
      typeFormats = ((XMLElement)def.getDocumentElement()).getChildrenByTagName("format");
    }
    streetTypeFormat = new StreetTypeFormat(typeFormats, this);
  }

  /**
   * Non-validating parse of an XML string, with entity references left unexpanded.
   */
  public static XMLDocument parseString(String s) throws IOException, SAXException {
    DOMParser domParser = new DOMParser();
    domParser.setAttribute("oracle.xml.parser.XMLParser.ExpandEntityRef", false);
    domParser.setAttribute("oracle.xdkjava.security.entityExpansionDepth", 1);
    domParser.setValidationMode(0);
    domParser.parse(new StringReader(s));
    return domParser.getDocument();
  }

  /**
   * The abbreviation of a region name (CALIFORNIA or CA gives CA), or null if it is not in
   * REGION_LIST.
   */
  public String getRegionAbbr(String regionName) {
    return regionKeywords.getKeyword(regionName);
  }

  public KeywordTable getStreetTypeKeywords() {
    return streetTypeKeywords;
  }

  public KeywordTable getPrefixKeywords() {
    return prefixKeywords;
  }

  public KeywordTable getSuffixKeywords() {
    return suffixKeywords;
  }

  /**
   * The numeric house number of a word that the house number format matches: the leading digits
   * (12A gives 12, 2200-2298 gives 2200). Null for any other word.
   */
  public String getHouseNumber(String token) {
    if (token == null || houseNumberFormat == null ||
        houseNumberFormat.match(new String[] { token.toUpperCase() }, 0) != 1)
      return null;
    return leadingDigits(token);
  }

  /**
   * The output form of a street type (AVENUE gives AVE). An unknown type is returned in upper
   * case, so that two different unknown types never compare equal.
   */
  public String getStreetType(String type) {
    if (type == null)
      return null;
    String out = streetTypeFormat.getMatchedOutput(type);
    if (out == null)
      out = inLineStreetTypeKeywords.getKeyword(type);
    return (out == null) ? type.toUpperCase() : out;
  }

  public boolean subAreaIsAllowed() {
    return lineOrders.get("sub_area") != null;
  }

  public boolean isRegionOptional() {
    return regionOptional;
  }

  /**
   * The country name to print below a postal address: the profile's name when the country is
   * one of its codes or names, else the name CountryNameTable knows, else null.
   */
  public String getCountry(String country) throws GeocoderException {
    if (country == null)
      return null;
    if (countryTable != null && countryTable.length > 2 && countryKeywords.getKeyword(country.trim()) != null)
      return countryTable[2].toUpperCase();
    return CountryNameTable.getCountryName(country);
  }

  public int getPoBoxLineOrder() {
    return getLineOrder("po_box");
  }

  public int getPlaceNameLineOrder() {
    return getLineOrder("place_name");
  }

  public int getStreetAddressLineOrder() {
    return getLineOrder("street_address");
  }

  public int getCityLineOrder() {
    return getLineOrder("city");
  }

  public int getRegionLineOrder() {
    return getLineOrder("region");
  }

  public int getPostalCodeLineOrder() {
    return getLineOrder("postal_code");
  }

  public int getCountryLineOrder() {
    return getLineOrder("country");
  }

  public int getHouseNumberInLineOrder() {
    return getInLineOrder("house_number");
  }

  public int getSecondUnitInLineOrder() {
    return getInLineOrder("second_unit");
  }

  public int getStreetPrefixInLineOrder() {
    return getInLineOrder("street_prefix");
  }

  public int getStreetBaseNameInLineOrder() {
    return getInLineOrder("base_name");
  }

  public int getStreetSuffixInLineOrder() {
    return getInLineOrder("street_suffix");
  }

  public int getStreetTypeInLineOrder() {
    return getInLineOrder("street_type");
  }

  public int getCityInLineOrder() {
    return getInLineOrder("city");
  }

  public int getRegionInLineOrder() {
    return getInLineOrder("region");
  }

  public int getPostalCodeInLineOrder() {
    return getInLineOrder("postal_code");
  }

  public int getCountryInLineOrder() {
    return getInLineOrder("country");
  }

  /**
   * The line order of the region.
   */
  public int getRegionOrder() {
    return getRegionLineOrder();
  }

  /**
   * The keyword table named by a $[XX] code of the AFS. An unknown code gives an empty table.
   */
  KeywordTable getKeywords(String code) {
    code = code.trim().toUpperCase();
    if (code.equals("ST")) return streetTypeKeywords;
    if (code.equals("IT")) return inLineStreetTypeKeywords;
    if (code.equals("PF")) return prefixKeywords;
    if (code.equals("SF")) return suffixKeywords;
    if (code.equals("SU")) return secondUnitKeywords;
    if (code.equals("PB")) return poBoxKeywords;
    if (code.equals("RA")) return regionKeywords;
    if (code.equals("CT")) return cityKeywords;
    if (code.equals("PN")) return placeNameKeywords;
    return keywords(null, 0);
  }

  /**
   * The number of words, from start on and before end, that form the longest keyword of the
   * table; 0 if none does.
   */
  static int matchKeyword(KeywordTable kt, String[] tokens, int start, int end) {
    for (int n = Math.min(kt.getMaxLengthOfKeyword(), end - start); n > 0; n--) {
      if (kt.hash.get(join(tokens, start, start + n)) != null)
        return n;
    }
    return 0;
  }

  /**
   * The number of words ending at end (and not before start) that form the longest keyword of
   * the table; 0 if none does.
   */
  static int matchKeywordBackward(KeywordTable kt, String[] tokens, int start, int end) {
    for (int n = Math.min(kt.getMaxLengthOfKeyword(), end - start); n > 0; n--) {
      if (kt.hash.get(join(tokens, end - n, end)) != null)
        return n;
    }
    return 0;
  }

  /**
   * The full form of a keyword: the first word of its row that differs from the output keyword
   * (ST gives STREET), or the output itself.
   */
  static String getFullKeyword(KeywordTable kt, String word) {
    Integer row = (Integer)kt.hash.get(word);
    if (row == null)
      return null;
    String[] cells = kt.table[row.intValue()];
    for (int i = 1; i < cells.length; i++) {
      if (cells[i].length() > 0 && !cells[i].equals(cells[0]))
        return cells[i];
    }
    return cells[0];
  }

  /** The words from start to end, joined by single blanks. */
  static String join(String[] tokens, int start, int end) {
    StringBuffer buf = new StringBuffer();
    for (int i = start; i < end; i++) {
      if (tokens[i].length() == 0)
        continue;
      if (buf.length() > 0)
        buf.append(' ');
      buf.append(tokens[i]);
    }
    return buf.toString();
  }

  /** The leading digits of a word, or null if it does not start with a digit. */
  static String leadingDigits(String s) {
    int i = 0;
    while (i < s.length() && Character.isDigit(s.charAt(i)))
      i++;
    return (i == 0) ? null : s.substring(0, i);
  }

  int getLineOrder(String component) {
    Integer order = (Integer)lineOrders.get(component);
    return (order == null) ? -1 : order.intValue();
  }

  int getInLineOrder(String component) {
    Integer order = (Integer)inLineOrders.get(component);
    return (order == null) ? -1 : order.intValue();
  }

  // Records the components of one element of line i in document order, from position pos on.
  // Returns the next free position.
  private int readLine(XMLElement el, int line, int pos, Hashtable elements) {
    for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() != Node.ELEMENT_NODE)
        continue;
      String name = n.getNodeName();
      if (name.equals("format") || name.equals("special_format"))
        continue;
      if (name.equals("street_address") || name.equals("street_name")) {
        lineOrders.put(name, Integer.valueOf(line));
        pos = readLine((XMLElement)n, line, pos, elements);
        continue;
      }
      lineOrders.put(name, Integer.valueOf(line));
      inLineOrders.put(name, Integer.valueOf(pos++));
      elements.put(name, n);
      if (lineOrders.get("street_address") != null && getLineOrder("street_address") == line)
        streetComponents.add(name);
      else
        otherComponents.add(name);
    }
    return pos;
  }

  // The matcher of a component: its <format> children, or else the text it holds directly.
  private FormatExpression getFormat(XMLElement el) throws GeocoderException {
    if (el == null)
      return null;
    NodeList formats = el.getChildrenByTagName("format");
    if (formats.getLength() > 0)
      return new FormatExpression(formats, this);
    final XMLElement self = el;
    return new FormatExpression(new NodeList() {
      public Node item(int i) {
        return (i == 0) ? self : null;
      }
      public int getLength() {
        return 1;
      }
    }, this);
  }

  // Builds a table from the cells of each row from column first on, upper-cased, with null
  // cells as "" and inner blanks shrunk to one.
  private static KeywordTable keywords(String[][] rows, int first) {
    ArrayList out = new ArrayList();
    for (int i = 0; rows != null && i < rows.length; i++) {
      if (rows[i] == null || rows[i].length <= first)
        continue;
      String[] row = new String[rows[i].length - first];
      for (int j = 0; j < row.length; j++) {
        String cell = rows[i][j + first];
        row[j] = (cell == null) ? "" : cell.trim().replaceAll("\\s+", " ").toUpperCase();
      }
      out.add(row);
    }
    return new KeywordTable((String[][])out.toArray(new String[out.size()][]), 0);
  }

  // Maps the output keyword of each row to its position column (column 0).
  private static void readPositions(String[][] rows, int outputColumn, Hashtable positions) {
    for (int i = 0; rows != null && i < rows.length; i++) {
      if (rows[i] != null && rows[i].length > outputColumn && rows[i][0] != null && rows[i][outputColumn] != null)
        positions.put(rows[i][outputColumn].trim().toUpperCase(), rows[i][0].trim().toUpperCase());
    }
  }
}
