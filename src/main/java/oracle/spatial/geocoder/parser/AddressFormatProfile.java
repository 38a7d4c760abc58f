/*
 * Loads one country's address parser profile into a country-name array, a format string and a set
 * of keyword tables, each table a jagged array of string rows. The source is either a text file of
 * labelled brace-delimited blocks or the GC_PARSER_PROFILES and GC_PARSER_PROFILEAFS tables. The
 * file path reads line by line and hands each labelled block to a reader for country names, the
 * format string or a keyword table, while the database path runs one query per section into the
 * same fields. Reading keyword rows from the database also sets the found flags, which
 * format-string validation consults, so tables must be loaded before validateAFS runs. The loaded
 * data can be printed back as SQL insert statements.
 */
package oracle.spatial.geocoder.parser;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.sql.Array;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.jdbc.OracleResultSet;
import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.server.GeocoderException;
import oracle.spatial.geocoder.util.Logger;
import oracle.spatial.util.Util;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds one country's profile in package-visible fields that the readers fill in place.
 */
public class AddressFormatProfile {
  // Logger
  private static Logger log = Logger.getLogger("oracle.spatial.geocoder.parser.AddressFormatProfile");
  
  /**
   * Table type codes chosen by readTable from a block's label; they only steer which field
   * receives the parsed rows and are never stored with the data.
   */
  final static int IN_LINE_STREET_TYPE_KEYWORD = 0;
  final static int STREET_TYPE_KEYWORD = 1;
  final static int SECOND_UNIT_KEYWORD = 2;
  final static int STREET_PREFIX_KEYWORD = 3;
  final static int STREET_SUFFIX_KEYWORD = 4;
  final static int REGION_LIST = 5;
  final static int CITY_LIST = 6;
  final static int LOCALITY_KEYWORD_DICTIONARY = 7;
  final static int STREET_KEYWORD_DICTIONARY = 8;
  final static int COMMON_KEYWORD_DICTIONARY = 9;
  final static int PO_BOX_KEYWORD = 10;
  final static int PLACE_NAME_KEYWORD = 11;

  /**
   * Country name entries; getCountryCode2 reads element 0 and getCountryCode3 element 1, and
   * validateProfile rejects a file-loaded table with fewer than three entries.
   */
  String[] countryTable = null;
  /**
   * The file reader concatenates trimmed lines with no separator, while the database reader
   * prefixes every line with a newline, so the two paths give differently spaced text for the same
   * layout.
   */
  String formatString = null;
  /**
   * One row per entry, with a layout that depends on the section (see updateTableDB and
   * convert2SqlStatements). A section with no rows stays null on the file path but becomes a
   * zero-length array on the database path.
   */
  String[][] regionTable = null;
  String[][] cityTable = null;
  String[][] streetTypeTable = null;
  String[][] inLineStreetTypeTable = null;
  String[][] streetPrefixTable = null;
  String[][]  streetSuffixTable = null;
  String[][] secondUnitTable = null;
  String[][] commonDictionaryTable = null;
  String[][] localityDictionaryTable = null;
  String[][] streetDictionaryTable = null;
  String[][] poBoxTable = null;
  String[][] placeNameTable = null;
  
  /**
   * Set only by the file constructor; empty for profiles loaded from the database.
   */
  String profileFile = "";
  
  // For the validation of the profile/country template. 
  boolean foundInlineStreetTypeKeywordTable = false;
  /**
   * These flags are set only while updateTableDB reads rows from the database; the file readers
   * never touch them, and validateRegionTag and validateFormatKeywords throw when a referenced
   * table's flag is still false.
   */
  boolean foundStreetTypeKeywordTable = false;
  boolean foundRegionList = false;
  boolean foundPOBoxKeywordTable = false;
  boolean foundSecondUnitKeywordTable = false;
  boolean foundStreetPrefixKeywordTable = false;
  boolean foundStreetSuffixKeywordTable = false;
  
  /**
   * Leaves every table null; the fields stay unset until the readers or other code in this package
   * fill them.
   */
  public AddressFormatProfile() {
    
  }
  
  /**
   * A null or blank name and any failure to open the file are both reported as GeocoderException
   * with a description. No encoding is passed to InputStreamReader, so the file is decoded with
   * the platform default charset.
   */
  public AddressFormatProfile (String fileName) throws GeocoderException {
    if (fileName == null || fileName.trim().length() == 0) {
      GeocoderException exp = new GeocoderException();
      exp.description = "Empty address profile name!";
      throw exp;
    }
     
    BufferedReader br = null;
    InputStream ips = null;
    
    try {
      ips=new FileInputStream(fileName); 
      InputStreamReader ipsr=new InputStreamReader(ips);
      br=new BufferedReader(ipsr); 
    }
    catch (Exception e) {
      GeocoderException exp = new GeocoderException();
      exp.description = "Error in opening address profile " + fileName;
      throw exp;
    }
    
    profileFile = fileName;
    
    if (br != null) {
      try {
        // Parsing and profile validation both happen inside readDataFromProfile. The finally
        // closes the reader whether that call returns or throws, and a failure while closing is
        // swallowed so it cannot replace an exception already on its way out.
        readDataFromProfile(br);
      }
      finally {
        try {
          br.close();
        }
        catch (IOException e) {
        }
      }
    }      
  }
  
  /**
   * Null and blank country codes are rejected with the same message before any query runs.
   */
  public AddressFormatProfile(String countryCode, Connection conn, String schema /* to read tables from. */) 
    throws GeocoderException, SQLException, IOException, ProfileValidatorException, XSLException {
    if (countryCode == null) {
      GeocoderException exp = new GeocoderException();
      exp.description = "Country code is empty!";
      throw exp;
    }
    if (countryCode.trim().length() == 0) {
      GeocoderException exp = new GeocoderException();
      exp.description = "Country code is empty!";
      throw exp;
    }
    
    // read in the parser profiles in DB from table GC_PARSER_PROFILES.
    readDataFromProfileDB(conn, countryCode, schema);
  }
  
  /**
   * Runs one parameterized query per section label, binding the country code, and stores each
   * result through updateTableDB. Country names come first and throw ProfileValidatorException
   * when absent. The format string comes last because validateAFS, reached through
   * readAFSFromProfileDB, checks the found flags that the earlier table reads set; moving that
   * query earlier would make every $[..] placeholder or <region> tag fail validation.
   */
  void readDataFromProfileDB(Connection conn, String countryCode, String schema)
    throws SQLException, IOException, ProfileValidatorException, XSLException {
  	        // read the parser tables one by one from a given database.
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    String sql = "";

    String user="";
    try
    {
      // Any failure building the prefix, including a null schema, is logged and leaves the prefix
      // empty, so the queries then name the tables without a schema.
      user = getDBUserPrefix(Util.enquoteNameSQLName(conn,schema.toUpperCase()));
    }
    catch (Exception se)
    {
      log.error(se);
    } 	
    
    // Country table:
    sql = "select * from "+user+"gc_parser_profiles where country_code = ? and section_label = 'COUNTRY_NAME'";
    pstmt = conn.prepareStatement(sql);
    pstmt.setString(1, countryCode);
    rs = pstmt.executeQuery();
    try {
      // The try/finally closes the result set and statement even when no country row exists and
      // updateCountryTableDB throws.
      updateCountryTableDB(rs);
    }
    finally {
      rs.close();
      pstmt.close();
    }
    
    // --------------------------------
    //    IN_LINE_STREET_TYPE_KEYWORD       
    // --------------------------------
    pstmt = conn.prepareStatement("select * from "+user+"gc_parser_profiles where country_code = ? and section_label = 'IN_LINE_STREET_TYPE_KEYWORD'",
                                      ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    pstmt.setString(1, countryCode);
    rs = pstmt.executeQuery();
      
    // Each section query replaces the field with a new array of just its own rows; a section with
    // no rows yields a zero-length array, not null.
    inLineStreetTypeTable = updateTableDB(rs, inLineStreetTypeTable);
    rs.close();
    pstmt.close();

    // --------------------------------
    //    STREET_TYPE_KEYWORD    
    // --------------------------------
    pstmt = conn.prepareStatement("select * from "+user+"gc_parser_profiles where country_code = ? and section_label = 'STREET_TYPE_KEYWORD'",
                                      ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    pstmt.setString(1, countryCode);
    rs = pstmt.executeQuery();
      
    streetTypeTable = updateTableDB(rs, streetTypeTable);
    rs.close();
    pstmt.close();

    // --------------------------------
    //    SECOND_UNIT_KEYWORD          
    // --------------------------------
    pstmt = conn.prepareStatement("select * from "+user+"gc_parser_profiles where country_code = ?  and section_label = 'SECOND_UNIT_KEYWORD'",
                                      ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    pstmt.setString(1, countryCode);
    rs = pstmt.executeQuery();
        
    secondUnitTable = updateTableDB(rs, secondUnitTable);
    rs.close();
    pstmt.close();
    
    // --------------------------------
    //    STREET_PREFIX_KEYWORD    
    // --------------------------------
    pstmt = conn.prepareStatement("select * from "+user+"gc_parser_profiles where country_code = ?  and section_label = 'STREET_PREFIX_KEYWORD'",
                                      ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    pstmt.setString(1, countryCode);
    rs = pstmt.executeQuery();
        
    streetPrefixTable = updateTableDB(rs, streetPrefixTable);
    rs.close();
    pstmt.close();

    // --------------------------------
    //    STREET_SUFFIX_KEYWORD              
    // --------------------------------
    pstmt = conn.prepareStatement("select * from "+user+"gc_parser_profiles where country_code = ? and section_label = 'STREET_SUFFIX_KEYWORD'",
                                      ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    pstmt.setString(1, countryCode);
    rs = pstmt.executeQuery();
        
    streetSuffixTable = updateTableDB(rs, streetSuffixTable);
    rs.close();
    pstmt.close();
    
    // --------------------------------
    //    REGION_LIST                  
    // --------------------------------
    pstmt = conn.prepareStatement("select * from "+user+"gc_parser_profiles where country_code = ? and section_label = 'REGION_LIST'",
                                            ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    pstmt.setString(1, countryCode);
    rs = pstmt.executeQuery();
        
    regionTable = updateTableDB(rs, regionTable);
    rs.close();
    pstmt.close();
    
    // --------------------------------
    //    CITY_LIST                    
    // --------------------------------
    pstmt = conn.prepareStatement("select * from "+user+"gc_parser_profiles where country_code = ? and section_label = 'CITY_LIST'",
                                            ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    pstmt.setString(1, countryCode);
    rs = pstmt.executeQuery();
        
    cityTable = updateTableDB(rs, cityTable);
    rs.close();
    pstmt.close();
    
    // --------------------------------
    //    LOCALITY_KEYWORD_DICTIONARY    
    // --------------------------------
    pstmt = conn.prepareStatement("select * from "+user+"gc_parser_profiles where country_code = ? and section_label = 'LOCALITY_KEYWORD_DICTIONARY'",
                                            ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    pstmt.setString(1, countryCode);
    rs = pstmt.executeQuery();
        
    localityDictionaryTable = updateTableDB(rs, localityDictionaryTable);
    rs.close();
    pstmt.close();
    
    // -------------------------------------
    //    STREET_KEYWORD_DICTIONARY        
    // -------------------------------------
    pstmt = conn.prepareStatement("select * from "+user+"gc_parser_profiles where country_code = ? and section_label = 'STREET_KEYWORD_DICTIONARY'",
                                            ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    pstmt.setString(1, countryCode);
    rs = pstmt.executeQuery();
        
    streetDictionaryTable = updateTableDB(rs, streetDictionaryTable);
    rs.close();
    pstmt.close(); 
    
    // ------------------------------
    //    PO_BOX_KEYWORD                
    // ------------------------------
    pstmt = conn.prepareStatement("select * from "+user+"gc_parser_profiles where country_code = ? and section_label = 'PO_BOX_KEYWORD'",
                                            ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    pstmt.setString(1, countryCode);
    rs = pstmt.executeQuery();
        
    poBoxTable = updateTableDB(rs, poBoxTable);
    rs.close();
    pstmt.close();       
    
    // ------------------------------
    //    PLACE_NAME_KEYWORD                
    // ------------------------------
    pstmt = conn.prepareStatement("select * from "+user+"gc_parser_profiles where country_code = ? and section_label = 'PLACE_NAME_KEYWORD'");
    pstmt.setString(1, countryCode);
    rs = pstmt.executeQuery();
        
    placeNameTable = updateTableDB(rs, placeNameTable);
    rs.close();
    pstmt.close();       
    
    // -------------------------------------
    //    Address Format String         
    // -------------------------------------    
    pstmt = conn.prepareStatement("select address_format_string from "+user+"gc_parser_profileAFS where country_code = ?");
    pstmt.setString(1, countryCode);
    rs = pstmt.executeQuery();
        
    try {
      readAFSFromProfileDB(rs, countryCode);
    }
    finally {
      rs.close();
      pstmt.close();
    }
  }
  
  /**
   * Reads the format string CLOB from the first row into formatString and then validates it; a
   * missing row throws ProfileValidatorException, and rows past the first are never read.
   */
  void readAFSFromProfileDB(ResultSet rs, String countryCode)  
    throws SQLException, IOException, ProfileValidatorException, XSLException, UnsupportedEncodingException {
    // must have only one row returned.
    if (rs.next()) {
      String utf8str = null;
      Clob afsClob = ((oracle.jdbc.OracleResultSet)rs).getClob("address_format_string");
      BufferedReader br = new BufferedReader(afsClob.getCharacterStream());
        
      // Read the whole string line by line, each line prefixed with a newline.
      formatString = "";
      String s = br.readLine();
      while (s != null) {
        byte[] b = s.getBytes("UTF-8");
        utf8str = new String(b, "UTF-8");        
        formatString += "\n" + utf8str;
        s = br.readLine();
      }
      
      // Validation runs against the found flags set by the table queries that
      // readDataFromProfileDB issued before this call.
      validateAFS(countryCode);
    } 
    else {
      throw new ProfileValidatorException("Address format definition is missing from profile.");
    }    
  }
  
  /**
   * Converts every row of one section's result set into a string array, in query order. When both
   * optional values are kept, street type and in-line street type rows are position, separateness,
   * output keyword, keywords; second unit rows are position, output keyword, keywords; prefix and
   * suffix rows are the keyword array alone; all other sections are output keyword, keywords. For
   * example a REGION_LIST row with output CA and keywords {CALIFORNIA} has both optional values
   * dropped, so len is 2 and the row is {CA, CALIFORNIA}, of size 3 + 1 - 2.
   */
  String[][] updateTableDB(ResultSet rs, String[][] tbl)
    throws SQLException, UnsupportedEncodingException {
    ArrayList<String[]> rows = new ArrayList<String[]>(100);
    String[] row = null;
    String sectionLabel = "";
      
    while (rs.next()) {           
      // Get section label.
      sectionLabel = rs.getString("section_label");
        
      // Marks that this section had at least one row. Because flags are set per row, a section
      // with no rows leaves its flag false.
      if (sectionLabel.startsWith("IN_LINE_STREET_TYPE_KEYWORD"))
        foundInlineStreetTypeKeywordTable = true;
      else if (sectionLabel.startsWith("STREET_TYPE_KEYWORD"))
        foundStreetTypeKeywordTable = true;
      else if (sectionLabel.startsWith("REGION_LIST"))  
        foundRegionList = true;
      else if (sectionLabel.startsWith("PO_BOX_KEYWORD"))  
        foundPOBoxKeywordTable = true;
      else if (sectionLabel.startsWith("STREET_PREFIX_KEYWORD"))
        foundStreetPrefixKeywordTable = true;
      else if (sectionLabel.startsWith("STREET_SUFFIX_KEYWORD")) 
        foundStreetSuffixKeywordTable = true;
      else if (sectionLabel.startsWith("SECOND_UNIT_KEYWORD"))  
        foundSecondUnitKeywordTable = true;
      
      // Get position, separateness, output keyword and other keywords.
      String position = rs.getString("position");
      String separateness = rs.getString("separateness");
      
      // Drop the values that do not apply to this section.
      if (!sectionLabel.startsWith("STREET_TYPE_KEYWORD") && !sectionLabel.startsWith("IN_LINE_STREET_TYPE_KEYWORD"))
        separateness = null;
      
      if (!sectionLabel.startsWith("STREET_TYPE_KEYWORD") && !sectionLabel.startsWith("IN_LINE_STREET_TYPE_KEYWORD") &&
          !sectionLabel.startsWith("SECOND_UNIT_KEYWORD")) {
        position = null;
      }
      
      // Get output keyword
      String outputKeyword = rs.getString("output_keyword");            
      // A null output keyword becomes an empty string, so the output slot is never null.
      if (outputKeyword == null)
        outputKeyword = "";
      byte[] b = outputKeyword.getBytes("UTF-8");
      String utf8str = new String(b, "UTF-8");
      
      // Get other keywords
      Array other = ((oracle.jdbc.OracleResultSet)rs).getArray("keywords");
      String[]  others = null;
      // A row whose keywords array is null has no keywords beyond its output keyword.
      if (other == null) {
        others = new String[0];
      }
      else {
        others = (String[])other.getArray();
      }
      
      // Construct the row: position, separateness, output keyword, then the other keywords.
      int len = 0;
      if (position == null) {
        len++;
      }
      if (separateness == null) {
        len++;
      }
      int i = 0, j = 0;
      if (!sectionLabel.startsWith("STREET_PREFIX_KEYWORD") &&
          !sectionLabel.startsWith("STREET_SUFFIX_KEYWORD")) {
        row = new String[3 + others.length - len];
        if (position != null) 
          row[i++] = position;
        if (separateness != null) {
          row[1] = separateness;
          i++;
        }
        row[i++] = utf8str;
        while (j < others.length) {
          // Null elements inside the keyword array become empty strings, so no entry after the
          // output keyword is null.
          if (others[j] == null) {
            row[i++] = "";
          }
          else {
            byte[] c = others[j].getBytes("UTF-8");
            row[i++] = new String(c, "UTF-8");
          }
          j++;
        }
      } 
      else {
        // Prefix and suffix rows drop position, separateness and the output keyword entirely and
        // use the keyword array from the driver as the whole row.
        row = others;
      }

      rows.add(row);
    }

    // A section with no rows returns a zero-length array.
    return rows.toArray(new String[rows.size()][]);
  }
    
  /**
   * Takes the keyword array of the first COUNTRY_NAME row as the country table and registers it
   * with CountryNameTable; extra rows are ignored, and no row at all throws
   * ProfileValidatorException. No minimum of three entries is checked on this path.
   */
  void updateCountryTableDB(ResultSet rs) throws SQLException, ProfileValidatorException, UnsupportedEncodingException {    
    // must have only one row returned.
    if (rs.next()) {
      String[] strArr = (String[])(((oracle.jdbc.OracleResultSet)rs).getArray("keywords").getArray());           
      countryTable = new String[strArr.length];
      int i = 0;
      
      for (i = 0; i < countryTable.length; i++) {
        byte[] b = strArr[i].getBytes("UTF-8");
        String utf8str = new String(b, "UTF-8");
        countryTable[i] = utf8str;
      }
      
      CountryNameTable.addCountryEntry(countryTable);
    }   
    else {
      throw new ProfileValidatorException("Country name definition is missing from profile.");
    }    
  }


  /* Validates the Address Format String (AFS). It is also called when
     reading in a profile from table GC_PARSER_PROFILEAFS.
   */
  public void validateAFS(String countryCode) throws IOException, XSLException, ProfileValidatorException
  {
      /*
     Rules checked in the Address Format String (AFS):
       1. There must be one and only one outermost <address_format> tag.
       2. One or more <address_line> tags nested inside <address_format>.
       3. One and only one <street_address> tag nested inside one <address_line> tag.
       4. One and only one <house_number> tag nested inside <street_address>.
       5. One and only one <street_name> tag nested inside <street_address>.
       6. One and only one or zero <second_unit> tag nested inside <street_address>.
       7. One and only one <base_name> tag nested inside <street_name>.
       8. One and only one <street_type> tag nested inside <street_name>.
       9. One and only one or zero <po_box> tag nested inside <address_line>.
       10. One and only one or zero <city> tag and one and only one or zero <sub_area> tag nested inside <address_line>.
       At least one of <city> and <sub_area> must exist.
       11. One and only one or zero <region> tag nested inside <address_line>; it requires the REGION_LIST table.
       12. One and only one or zero <postal_code> tag nested inside <address_line>.
       13. [PB], [SU], [PF], [SF], and [ST] must have corresponding tables in the template.
       14. [RA] requires the REGION_LIST table also.
       15. The <special_format> tag can't be immediate child of <address_format>, <address_line>, or <street_address>.
     */
    // Check the quality of the address format string.
    
    if (formatString.compareTo("") == 0)
      throw new ProfileValidatorException("ADDRESS_FORMAT_STRING is empty for country <" + countryCode + ">.");
    
    // The whole string is lower-cased before parsing, so tag names written in any case match the
    // lower-case names below. The same lower-cased text is scanned for $[..] placeholders.
    String lowerFormatString = formatString.toLowerCase();
    
    // 1. make sure that the input string is an XML construct and has
    // a single all-enclosing tag for the whole address format.
    XMLDocument afsDoc = null;
    try {
      // A SAX parse error becomes a ProfileValidatorException naming the country, while I/O errors
      // propagate unchanged.
      afsDoc = parseString(lowerFormatString);
    } catch (SAXException e) {
      throw new ProfileValidatorException("ADDRESS_FORMAT_STRING is an invalid XML construct for country <" + countryCode + ">.");
    }      
    
    // The checks run in the numbered order and the first broken rule throws, so a profile with
    // several problems reports only the earliest one.
    validateAddressFormatTag(afsDoc, countryCode);
    
    // 2. make sure one or more <address_line> tags exist.
    validateAddressLineTag(afsDoc, countryCode);

    // 3. One and only one <street_address> tag nested inside one <address_line> tag.
    validateSingletonTag(afsDoc, "street_address", "address_line", countryCode);

    // 4. One and only one <house_number> tag nested inside <street_address>.
    validateSingletonTag(afsDoc, "house_number", "street_address", countryCode);

    // 5. One and only one <street_name> tag nested inside <street_address>.
    validateSingletonTag(afsDoc, "street_name", "street_address", countryCode);

    // 6. One and only one or zero <second_unit> tag nested inside <street_address>.
    validateOptionalSingletonTag(afsDoc, "second_unit", "street_address", countryCode);

    // 7. One and only one <base_name> tag nested inside <street_name>.
    validateSingletonTag( afsDoc, "base_name", "street_name", countryCode);

    // 8. One and only one <street_type> tag nested inside <street_name>.
    validateSingletonTag(afsDoc, "street_type", "street_name", countryCode);

    // 9. One and only one or zero <po_box> tag nested inside <address_line>.
    validateOptionalSingletonTag(afsDoc, "po_box", "address_line", countryCode);

    // 10. One and only one or zero <city> tag and one and only one or zero <sub_area> tag nested inside <address_line>.
    // At least one of them must exist.
    validateCityORsubArea(afsDoc, countryCode);
    
    // 11. One and only one or zero <region> tag nested inside <address_line>, requiring REGION_LIST.
    validateRegionTag(afsDoc, countryCode);

    // 12. One and only one or zero <postal_code> tag nested inside <address_line>.
    validateOptionalSingletonTag(afsDoc, "postal_code", "address_line", countryCode);

    // Rules 13 and 14: each $[PB], $[SU], $[ST], $[PF], $[SF] or $[RA] placeholder needs its
    // table's found flag set.
    validateFormatKeywords(lowerFormatString, countryCode);

    // Rule 15 runs last and works on the parsed document rather than the raw text.
    validateSpecialFormatTags(afsDoc, countryCode);
  }

  /**
   * getElementsByTagName searches the whole tree, so a second <address_format> nested anywhere
   * also counts and fails the exactly-one test. The single element must then hang directly off the
   * document node, which DOM names #document.
   */
  private void validateAddressFormatTag(XMLDocument afsDoc, String countryCode) throws ProfileValidatorException
  {
    NodeList outermost = afsDoc.getElementsByTagName("address_format");

    if (outermost.getLength() != 1) {
      throw new ProfileValidatorException("ADDRESS_FORMAT_STRING must have exactly one <address_format> block for country <" + countryCode + ">.");
    }
    
    XMLNode firstParent = (XMLNode) ((XMLNode)outermost.item(0)).getParentNode();
    if (firstParent.getNodeName().compareTo("#document") != 0) {
      throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: <address_format> must be the root (highest-level) tag for country <" + countryCode + ">.");
    }
  }


  /**
   * Every <address_line> in the document, however deeply nested, must be a direct child of
   * <address_format>; for example an <address_line> inside another <address_line> throws.
   */
  private void validateAddressLineTag(XMLDocument afsDoc, String countryCode) throws ProfileValidatorException
  {
    NodeList alNodes = afsDoc.getElementsByTagName("address_line");
    XMLNode pNode = null;
    int len = alNodes.getLength();

    if (len == 0) {
      throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: at least one <address_line> block must exist for country <" + countryCode + ">.");
    }

    for (int i = 0; i < len; i++) {
      pNode = (XMLNode)((XMLNode)alNodes.item(i)).getParentNode();
      String pNodeName = pNode.getNodeName();
      if (pNodeName.compareTo("address_format") != 0) {
        throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: <address_line> must always be an immediate child of "
                                            + "<address_format> for country <" + countryCode + ">");
      }
    }
  }

  /**
   * City and sub-area may each appear at most once in the whole document and, when present, only
   * as a direct child of <address_line>. A format with only <sub_area> passes, one with neither
   * fails at the end, and two <city> tags fail before sub_area is examined.
   */
  private void validateCityORsubArea(XMLDocument afsDoc, String countryCode) throws ProfileValidatorException
  {
    XMLNode cityParent = null;
    NodeList cityNodes = afsDoc.getElementsByTagName("city");
    int len = cityNodes.getLength();
    boolean cityExistence = false;

    if (len == 1) {
      cityParent = (XMLNode)((XMLNode)cityNodes.item(0)).getParentNode();
      String cityParentNodeName = cityParent.getNodeName();
      if (cityParentNodeName.compareTo("address_line") != 0) {
        throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: <city> must always be immediate child of "
                                            + "<address_line> for country <" + countryCode + ">");
      }
      else {
        cityExistence = true;
      }
    }
    else if (len > 1) {
      throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: At most one <city> specification should exist for country <" + countryCode + ">.");
    }

    XMLNode subAreaParent = null;
    NodeList subAreaNodes = afsDoc.getElementsByTagName("sub_area");
    len = subAreaNodes.getLength();
    boolean subAreaExistence = false;

    if (len == 1) {
      subAreaParent = (XMLNode)((XMLNode)subAreaNodes.item(0)).getParentNode();
      String subAreaParentNodeName = subAreaParent.getNodeName();
      if (subAreaParentNodeName.compareTo("address_line") != 0) {
        throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: <sub_area> must always be an immediate "
                                            + "child of <address_line> for country <" + countryCode + ">");
      }
      else {
        subAreaExistence = true;
      }
    }
    else if (len > 1) {
      throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: At most one <sub_area> specification "
                                          + "should exist for country <" + countryCode + ">.");
    }

    if (cityExistence == false && subAreaExistence == false) {
      throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: <city> and <sub_area> specs "
                                          + "cannot both be absent for country <" + countryCode + ">.");
    }
  }

  /**
   * Allows zero or one <region> tag. A single tag must sit directly under <address_line> and also
   * needs foundRegionList, which only the database table reads set; two or more throw regardless
   * of placement.
   */
  private void validateRegionTag(XMLDocument afsDoc, String countryCode) throws ProfileValidatorException
  {
    XMLNode regionParent = null;
    NodeList regionNodes = afsDoc.getElementsByTagName("region");
    int len = regionNodes.getLength();

    if (len == 1) {
      regionParent = (XMLNode)((XMLNode)regionNodes.item(0)).getParentNode();
      String regionParentNodeName = regionParent.getNodeName();
      if (regionParentNodeName.compareTo("address_line") != 0) {
        throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: <region> must always be an immediate child of "
                                            + "<address_line> for country <" + countryCode + ">");
      }        

      if (foundRegionList == false) {
        throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: <region> specification exists in AFS, but REGION_LIST "
                                            + "not found in profile for country <" + countryCode + ">.");
      }
    }
    else if (len > 1) {
      throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: Too many <region> specifications for country <"
                                          + countryCode + ">. AFS must have at most one.");
      }
  }

  /**
   * Zero occurrences pass, two or more throw before any parent is examined, and exactly one must
   * have eligibleParentName as its direct parent. Counts cover the whole document, so two
   * <postal_code> tags on different lines still fail.
   */
  public void validateOptionalSingletonTag(XMLDocument afsDoc, String tagName, String eligibleParentName, String countryCode) 
    throws ProfileValidatorException
  {
    XMLNode myParentNode = null;
    NodeList theNodes = afsDoc.getElementsByTagName(tagName);
    int len = theNodes.getLength();

    if (len > 1) {
      throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: Too many <" + tagName + "> specifications. "
                                          + "AFS must have at most one for country <" + countryCode + ">.");
    }
    if (len == 1) {
      myParentNode = (XMLNode)((XMLNode)theNodes.item(0)).getParentNode();
      String myParentNodeName = myParentNode.getNodeName();
      if (myParentNodeName.compareTo(eligibleParentName) != 0) {
        throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: <" + tagName + "> must always be an immediate " 
                                            + "child of <" + eligibleParentName + "> for country <" + countryCode + ">");
      }        
    }
  }

  /**
   * Uses the same parent test as validateOptionalSingletonTag, but any count other than one
   * throws, zero included. Because counting spans the whole document, <street_address> may appear
   * in only one <address_line>.
   */
  public void validateSingletonTag(XMLDocument afsDoc, String tagName, String eligibleParentName, String countryCode) 
    throws ProfileValidatorException
  {
    XMLNode myParentNode = null;
    NodeList theNodes = afsDoc.getElementsByTagName(tagName);
    int len = theNodes.getLength();

    if (len == 1) {
      myParentNode = (XMLNode)((XMLNode)theNodes.item(0)).getParentNode();
      String myParentNodeName = myParentNode.getNodeName();
      if (myParentNodeName.compareTo(eligibleParentName) != 0) {
        throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: <" + tagName + "> must always be an immediate " 
                                            + "child of <" + eligibleParentName + "> for country <" + countryCode + ">");
      }        
    }
    else {
      throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: Exactly at most and at least one "
                                          + "<" + tagName + "> specification must exist for country <" + countryCode + ">.");
    }
  }

  /**
   * Any number of <special_format> tags is allowed, and each is rejected only for its direct
   * parent; one under <street_name>, for example, passes.
   */
  public void validateSpecialFormatTags(XMLDocument afsDoc, String countryCode) throws ProfileValidatorException
  {
    NodeList specialFormatList = afsDoc.getElementsByTagName("special_format");
    
    for (int i = 0; i < specialFormatList.getLength(); i++) {
      XMLNode parentNode = ((XMLNode)((XMLNode)specialFormatList.item(i)).getParentNode());
      String parentName = parentNode.getNodeName();
      if ((parentName.compareTo("address_format") == 0) ||
          (parentName.compareTo("address_line") == 0) ||
          (parentName.compareTo("street_address") == 0)) {
        throw new ProfileValidatorException("Bad ADDRESS_FORMAT_STRING: misplaced <special_format> block for country <" + countryCode + ">.");
      }      
    }
  }

  /**
   * Scans the raw text rather than the DOM. Splitting on $ leaves each placeholder at the start of
   * a piece, and only the text before the first ] is examined. For
   * <street_type>$[st]</street_type> the pieces are <street_type> and [st]</street_type>; the
   * second yields [st, and ST is checked against foundStreetTypeKeywordTable. Pieces that do not
   * begin with [ and bracketed codes other than the six listed are ignored.
   */
  public void validateFormatKeywords(String formatStr, String countryCode) throws ProfileValidatorException
  {
    StringTokenizer dollarTokenizer = null;
    StringTokenizer bracketTokenizer = null;
    String piece = null;
    String tokenStr = null;
    boolean flag = true;

    // Tokenize line by token, then validate that keywords
    // specified in AFS exist in the tables.
    dollarTokenizer = new StringTokenizer(formatStr, "$"); 
    while (dollarTokenizer.hasMoreTokens()) {
      // Tokenize each token by "]", getting only the first.
      piece = dollarTokenizer.nextToken();
      // Text before the first $ is a piece too, so a format string that itself begins with a
      // bracketed code is checked like a placeholder.
      bracketTokenizer = new StringTokenizer(piece, "]");
      tokenStr = bracketTokenizer.nextToken();
        
      // Check first char to see if '['. No need to validate more than this.
      if (tokenStr.charAt(0) == '[') {
        // Dropping the [ leaves just the code, for example pb; upper-casing it below makes the
        // comparison independent of the lower-casing done in validateAFS.
        tokenStr = tokenStr.substring(1, tokenStr.length());
          
        // PO BOX KEYWORD. $[PB]
        if (tokenStr.toUpperCase().compareTo("PB") == 0) {
          if (foundPOBoxKeywordTable == true) {
            flag = true;
          }
          else {
            flag = false;
          }
            
          if (flag == false) {
            throw new ProfileValidatorException("No PO_BOX_KEYWORD table found in profile " +
                                                "to match $[PB] in AFS for country <" + countryCode + ">.");
          }
        }
          
        // SECOND UNIT KEYWORD. $[SU]
        else if (tokenStr.toUpperCase().compareTo("SU") == 0) {
          if (foundSecondUnitKeywordTable == true) {
            flag = true;
          }
          else {
            flag = false;
          }
            
          if (flag == false) {
            throw new ProfileValidatorException("No SECOND_UNIT_KEYWORD table found in profile " +
                                                "to match $[SU] in AFS for country <" + countryCode + ">.");
          }
        }
          
        // STREET TYPE KEYWORD. $[ST]
        else if (tokenStr.toUpperCase().compareTo("ST") == 0) {
          if (foundStreetTypeKeywordTable == true) {
            flag = true;
          }
          else {
            flag = false;
          }
            
          if (flag == false) {
            throw new ProfileValidatorException("No STREET_TYPE_KEYWORD table found in profile " +
                                                "to match $[ST] in AFS for country <" + countryCode + ">.");
          }
        } 
        
        // STREET PREFIX KEYWORD. $[PF]
        else if (tokenStr.toUpperCase().compareTo("PF") == 0) {
          if (foundStreetPrefixKeywordTable == true) {
            flag = true;
          }
          else {
            flag = false;
          }
            
          if (flag == false) {
            throw new ProfileValidatorException("No STREET_PREFIX_KEYWORD table found in profile " +
                                                "to match $[PF] in AFS for country <" + countryCode + ">.");
          }
        } 
        
        // STREET SUFFIX KEYWORD. $[SF]
        else if (tokenStr.toUpperCase().compareTo("SF") == 0) {
          if (foundStreetSuffixKeywordTable == true) {
            flag = true;
          }
          else {
            flag = false;
          }
            
          if (flag == false) {
            throw new ProfileValidatorException("No STREET_SUFFIX_KEYWORD table found in profile " +
                                                "to match $[SF] in AFS for country <" + countryCode + ">.");
          }
        } 
        
        // REGION NAME. $[RA]
        else if (tokenStr.toUpperCase().compareTo("RA") == 0) {
          if (foundRegionList == true) {
            flag = true;
          }
          else {
            flag = false;
          }
            
          if (flag == false) {
            throw new ProfileValidatorException("No REGION_LIST table found in profile " +
                                                "to match $[RA] in AFS for country <" + countryCode + ">.");
          }
        } 
      }
    }
  }

  /**
   * Delegates to AddressFormat.parseString, so profile validation and AddressFormat parse format
   * strings with the same call.
   */
  private static XMLDocument parseString(String s) 
    throws IOException, SAXException {            
    return AddressFormat.parseString(s);
  }

  /**
   * Skips blank lines and lines whose first non-blank character is #, and hands every other line
   * to a section reader chosen by its upper-cased label; each reader consumes lines up to the
   * closing brace of its block. Any exception while reading is logged and replaced by a
   * GeocoderException with a generic description. Only after the whole file is read does
   * validateProfile check the country table.
   */
  void readDataFromProfile(BufferedReader br) throws GeocoderException {
    String lineStr = null;
    
    try {
      // read the parser profile line by line.
      lineStr = br.readLine();
      
      while (lineStr != null) {
        // skip the lines starting with '#' (comments);
        if (lineStr.trim().startsWith("#")) {
          lineStr = br.readLine();
          continue;
        }
        if (lineStr.trim().length() == 0) {
          lineStr = br.readLine();
          continue;
        }
        
        // COUNTRY_NAME and ADDRESS_FORMAT_STRING are matched first, and every other line goes to
        // readTable.
        if (lineStr.trim().toUpperCase().startsWith("COUNTRY_NAME")) {
          readCountryName(br, lineStr);
        }
        else if (lineStr.trim().toUpperCase().startsWith("ADDRESS_FORMAT_STRING")) {
          readAddressFormatString(br, lineStr);
        }
        else {
          readTable(br, lineStr);
        }
        // A reader returns having consumed the line with }, so this read moves past it. When
        // readTable does not know a label it consumes nothing, so the lines of that block are
        // dispatched one by one and ignored unless one starts with a known label.
        lineStr = br.readLine();
      }
    } catch (Exception e) {
      log.error(e);
      GeocoderException exp = new GeocoderException();
      exp.description = "Error in reading data from profile!";
      throw exp;
    }
    
    // validate the profile
    validateProfile();
  }

  /**
   * Requires a country table with at least three entries. A file with no COUNTRY_NAME block, or
   * whose first country line has fewer than three non-empty comma-separated entries, fails here;
   * A, B, C passes, while A,,B yields only two entries and fails.
   */
  void validateProfile() throws GeocoderException {
    if (countryTable == null) {
      GeocoderException exp = new GeocoderException();
      exp.description = "Empty country_name table!";
      throw exp;
    }
    
    if (countryTable.length < 3) {
      GeocoderException exp = new GeocoderException();
      exp.description = "Invalid country_name table!";
      throw exp;
    }    
  }
  
  /**
   * Skips forward to the first line containing {, then reads lines until one containing },
   * ignoring any text on those two delimiter lines. Only the first inner line that yields entries
   * becomes the table, and a table set by an earlier block is kept. The result, null included when
   * no line yielded entries, is then passed to CountryNameTable.addCountryEntry. If the file ends
   * before any { the method returns without registering anything.
   */
  void readCountryName(BufferedReader br, String lineStr) throws IOException {
    String[] strArray = null;
    
    while (true) {
      if (lineStr == null)
        break;
      if (lineStr.indexOf("{") >= 0)
        break;
      lineStr = br.readLine();
    }
    if (lineStr == null)
      return;
    
    lineStr = br.readLine();
    while (lineStr != null) {
      if (lineStr.indexOf("}") >= 0)
        break;
      
      if (countryTable == null) {
        strArray = readStringArray(lineStr);
        countryTable = strArray;
      }
      
      lineStr = br.readLine();
    }
    
    CountryNameTable.addCountryEntry(countryTable);
  }

  /**
   * Uses the same brace scanning as readCountryName. Each inner line is trimmed and appended with
   * no separator, so the lines <address_line> and   <city/> become <address_line><city/>. A later
   * ADDRESS_FORMAT_STRING block replaces the earlier string, and an empty block leaves it as an
   * empty string.
   */
  void readAddressFormatString(BufferedReader br, String lineStr)
    throws IOException {
    while (true) {
      if (lineStr == null)
        break;
      if (lineStr.indexOf("{") >= 0)
        break;
      lineStr = br.readLine();
    }
    if (lineStr == null)
      return;
    
    lineStr = br.readLine();
    formatString = "";
    while (lineStr != null) {
      if (lineStr.indexOf("}") >= 0)
        break;
      formatString += lineStr.trim();
      lineStr = br.readLine();
    }
  }
  
  /**
   * Maps the upper-cased label to a table type, then turns each non-blank line between the braces
   * into a row with readStringArray. An unknown label returns at once without reading, a block
   * with no rows leaves the target field unchanged, and a repeated label replaces the earlier
   * table.
   */
  void readTable(BufferedReader br, String lineStr)
    throws IOException {
    if (lineStr == null)
      return;
    
    int tableType = 0;
    String label = lineStr.trim().toUpperCase();
    if (label.startsWith("IN_LINE_STREET_TYPE_KEYWORD"))
      tableType = IN_LINE_STREET_TYPE_KEYWORD;
    else if (label.startsWith("STREET_TYPE_KEYWORD"))
      tableType = STREET_TYPE_KEYWORD;
    else if (label.startsWith("SECOND_UNIT_KEYWORD"))
      tableType = SECOND_UNIT_KEYWORD;
    else if (label.startsWith("STREET_PREFIX_KEYWORD"))
      tableType = STREET_PREFIX_KEYWORD;
    else if (label.startsWith("STREET_SUFFIX_KEYWORD"))
      tableType = STREET_SUFFIX_KEYWORD;
    else if (label.startsWith("REGION_LIST"))
      tableType = REGION_LIST;
    else if (label.startsWith("CITY_LIST"))
      tableType = CITY_LIST;
    else if (label.startsWith("LOCALITY_KEYWORD_DICTIONARY"))
      tableType = LOCALITY_KEYWORD_DICTIONARY;
    else if (label.startsWith("STREET_KEYWORD_DICTIONARY"))
      tableType = STREET_KEYWORD_DICTIONARY;
    else if (label.startsWith("COMMON_KEYWORD_DICTIONARY"))
      tableType = COMMON_KEYWORD_DICTIONARY;
    else if (label.startsWith("PO_BOX_KEYWORD"))
      tableType = PO_BOX_KEYWORD;
    else if (label.startsWith("PLACE_NAME_KEYWORD"))
      tableType = PLACE_NAME_KEYWORD;
    else
      return;
    
    while (true) {
      if (lineStr == null)
        break;
      if (lineStr.indexOf("{") >= 0)
        break;
      lineStr = br.readLine();
    }
    if (lineStr == null)
      return;
    lineStr = br.readLine(); // one more line.
    
    String[] strArray = null;
    Vector rows = new Vector();
    // i is always the current row count, so add(i++, ...) appends.
    int i = 0;
    while (lineStr != null) {
      if (lineStr.indexOf("}") >= 0)
        break;
      // Lines are trimmed before the blank test, so whitespace-only lines add no row.
      lineStr = lineStr.trim();
      if (lineStr.length() > 0) {
        strArray = readStringArray(lineStr);
        if (strArray != null)
          rows.add(i++, strArray);
      }
      lineStr = br.readLine();
    }
    
    if (rows.size() > 0) {
      String[][] table = new String[rows.size()][];
      for (i = 0; i < rows.size(); i++) {
        table[i] = (String[])rows.get(i);
      }
      // Only the in-line street type table is reordered, longest keyword first; every other table
      // keeps file order.
      if (tableType == IN_LINE_STREET_TYPE_KEYWORD) {
        sortTableByKeywordLength(table);
        inLineStreetTypeTable = table;
      }
      else if (tableType == STREET_TYPE_KEYWORD)
        streetTypeTable = table;
      else if (tableType == SECOND_UNIT_KEYWORD)
        secondUnitTable = table;
      else if (tableType == STREET_PREFIX_KEYWORD)
        streetPrefixTable = table;
      else if (tableType == STREET_SUFFIX_KEYWORD)
        streetSuffixTable = table;
      else if (tableType == REGION_LIST)
        regionTable = table;
      else if (tableType == CITY_LIST)
        cityTable = table;
      else if (tableType == LOCALITY_KEYWORD_DICTIONARY)
        localityDictionaryTable = table;
      else if (tableType == STREET_KEYWORD_DICTIONARY)
        streetDictionaryTable = table;
      else if (tableType == COMMON_KEYWORD_DICTIONARY)
        commonDictionaryTable = table;
      else if (tableType == PO_BOX_KEYWORD)
        poBoxTable = table;
      else if (tableType == PLACE_NAME_KEYWORD)
        placeNameTable = table;
    }
  }

  /*
   * This function sorts the table data rows by the length of the keyword string value.
   * @parameter table    The input table.
   * @return     Void
   */
  void sortTableByKeywordLength(String[][] table) {
    // A null or zero-length table returns unchanged.
    if (table == null || table.length == 0)
      return;
    
    int i = 0, j = 0;
    int[] keywordLengthArray = new int[table.length];
    
    // keywordLengthArray[i] receives the longest string length in row i, counting every element;
    // for a row {A, Y, AVE, AVENUE} it is 6.
    for (i = 0; i < table.length; i++) {
      if (table[i] == null) {
        keywordLengthArray[i] = 0;
      }
      
      // get the maximum length of the keywords in this row (the key word could
      // be delimited by blank spaces ).
      int length = 0;
      for (j = 0; j < table[i].length; j++) {
        if (table[i][j] != null) {
          if (table[i][j].length() > length)
            length = table[i][j].length();
        }
      }
      keywordLengthArray[i] = length;
    }
    
    // Bubble sorting: longer keywords go first.
    boolean changed = true;
    // Adjacent rows swap only when the earlier one is strictly shorter, so rows of equal length
    // keep their file order, and lengths 3, 10, 5 end as 10, 5, 3. The length array is swapped
    // together with the rows so that index i keeps describing the same row.
    while (changed) {
      changed = false;
      for (i = 1; i < table.length; i++) {
        if (keywordLengthArray[i - 1] < keywordLengthArray[i]) { // swap it
          int tmpI = keywordLengthArray[i - 1];
          keywordLengthArray[i - 1] = keywordLengthArray[i];
          keywordLengthArray[i] = tmpI;
          
          String[] tmpRow = table[i - 1];
          table[i - 1] = table[i];
          table[i] = tmpRow;
          
          changed = true;
        }
      }
    }
  }
  
  /**
   * Splits one line on commas into trimmed entries. Within an entry only the first whitespace
   * character of each run is kept, so NEW   YORK becomes NEW YORK. Empty entries are dropped
   * except in the first position: ,A gives {"", A}, A,,B gives {A, B}, and a trailing comma adds
   * nothing. A null or blank line returns null, and readTable skips such lines.
   */
  String[] readStringArray(String lineStr) {
    if (lineStr == null || lineStr.trim().length() == 0)
      return null;
    
    Vector entries = new Vector();
    StringBuffer entryBuf = new StringBuffer();
    int count = 0;
    int i = 0;
    
    while (i < lineStr.length()) {
      // The buffer is cleared at every pass, including passes that only skip one leading
      // whitespace character.
      entryBuf.delete(0, entryBuf.length());
      
      // Skipping leading whitespace here means the character at i is never whitespace, so charAt(j
      // - 1) below is only reached for j greater than i.
      if (Character.isWhitespace(lineStr.charAt(i))) {
        i++;
        continue;
      }
      int j;
      for (j = i; j < lineStr.length(); j++) {
        if (lineStr.charAt(j) == ',') {
          // Scanning resumes after the comma, and the comma itself never enters the entry.
          i = j + 1;
          break;
        }
        else if (Character.isWhitespace(lineStr.charAt(j))) {
          if (!Character.isWhitespace(lineStr.charAt(j - 1))) {
            entryBuf.append(lineStr.charAt(j));
          }
        }
        else {
          entryBuf.append(lineStr.charAt(j));
        }
      }   
      String entry = new String(entryBuf);
      // count is 0 only before the first entry is added, so only a leading empty field survives.
      if (entryBuf.length() > 0 || count == 0)
        entries.add(count++, entry.trim());      
      // Reaching the end of the line inside the inner loop ends the scan; a last entry without a
      // trailing comma has already been added above.
      if (j == lineStr.length())
        break;
    } 
    
    if (entries.size() == 0)
      return null;
    
    String[] strArray = new String[entries.size()];
    for (i = 0; i < entries.size(); i++) {
      strArray[i] = (String)entries.get(i);
    }
    
    return strArray;
  }
  
  public String[] getCountryTable() {
    return countryTable;
  }

  /**
   * Precondition: a country table has been loaded; with a null table this throws
   * NullPointerException.
   */
  public String getCountryCode2() {
    return countryTable[0];
  }

  public String getCountryCode3() {
    return countryTable[1];
  }

  public String getFormatString() {
    return formatString;
  }

  /**
   * Getters return the stored arrays themselves, so a caller that changes an array changes this
   * profile's data.
   */
  public String[][] getRegionTable() {
    return regionTable;
  }

  public String[][] getCityTable() {
    return cityTable;
  }

  public String[][] getStreetTypeTable() {
    return streetTypeTable;
  }
  
  public String[][] getInLineStreetTypeTable() {
    return inLineStreetTypeTable;
  }

  public String[][] getStreetPrefixTable() {
    return streetPrefixTable;
  }

  public String[][]  getStreetSuffixTable() {
    return streetSuffixTable;
  }

  public String[][] getSecondUnitTable() {
    return secondUnitTable;
  }

  public String[][] getLocalityDictionaryTable() {
    return localityDictionaryTable;
  }
  
  public String[][] getStreetDictionaryTable() {
    return streetDictionaryTable;
  }
  
  public String[][] getCommonDictionaryTable() {
    return commonDictionaryTable;
  }
  
  public String[][] getPoBoxTable() {
    return poBoxTable;
  }
  
  public String[][] getPlaceNameTable() {
    return placeNameTable;
  }
 
  /**
   * Renders the elements from startIndex on as an SDO_KEYWORDARRAY constructor call of quoted
   * literals, or the word NULL when the array is null, empty or has nothing at or past startIndex.
   * For {N, NORTH} from 0 the result is SDO_KEYWORDARRAY('N','NORTH'), while a three-element row
   * from index 3 gives NULL.
   */
  private String getKeywordArrayStr(String[] keywordArray, int startIndex) {
    if (keywordArray == null || keywordArray.length == 0 || startIndex >= keywordArray.length)
      return "NULL";
    
    StringBuffer buf = new StringBuffer();
    buf.append("SDO_KEYWORDARRAY(");
    int i = 0;
    
    for (i = startIndex; i < keywordArray.length; i++) {
      if (i > startIndex)
        buf.append(",");
      buf.append(toSqlVarchar(keywordArray[i]));
    }
    buf.append(")");
    
    return buf.toString();
  }
  
  /**
   * Turns a Java string into a SQL character expression. Null gives NULL and a blank string gives
   * a one-space literal. Otherwise the text is cut at every & and single quote, which become
   * tokens of their own; each quote becomes the literal '''' holding one quote, every other token
   * is quoted, and the pieces are joined with ||. So it's & more becomes 'it'||''''||'s '||'&'||'
   * more'.
   */
  private String toSqlVarchar(String s) {
    if (s == null)
      return "NULL";
    if (s.trim().length() == 0)
      return "' '";
    
    // Split on '&' and quote characters, concatenating the quoted pieces with '||'.
    StringBuffer buf = new StringBuffer((int)(s.length() * 1.2));
    int i = 0;
    StringTokenizer tokenizer = new StringTokenizer(s, "&'", true);
    
    while (tokenizer.hasMoreTokens()) {
      String token = tokenizer.nextToken();
      if (i > 0)
        buf.append("||");
      
      if (token.equals("'"))
        buf.append("''''");
      else if (token.length() > 2000) {
        int j = 0;
        while (j < token.length()) {
          buf.append("'" + token.substring(j, Math.min(j + 2000, token.length())) + "'");
          if (j + 2000 < token.length())
            buf.append("||\n");
          j = j + 2000;
        }
      }
      else
        buf.append("'" + token + "'");
      
      i++;
    }
    
    return buf.toString();
  }
  
  /**
   * Prints to standard output one INSERT per row, with values in the order country code, section
   * label, position, separateness, output keyword and keyword array, then one INSERT of the format
   * string into gc_parser_profileAFS. Nothing is printed when the country table is null, empty or
   * has a null first entry. Street type rows supply position, separateness and output, with
   * keywords from index 3; second unit rows supply position and output, with separateness NULL;
   * every other section writes element 0 as the output keyword and the whole row as the keyword
   * array.
   */
  public void convert2SqlStatements() {
    if (countryTable == null || countryTable.length == 0 || getCountryCode2() == null)
      return;
    
    int i = 0;
    
    // country name table
    System.out.println("insert into gc_parser_profiles values ('" + getCountryCode2() + "','COUNTRY_NAME', " +
                                                               "NULL, NULL, NULL, " + getKeywordArrayStr(countryTable, 0) + ");");

    // in-line street type keyword table
    for (i = 0; inLineStreetTypeTable != null && i < inLineStreetTypeTable.length; i++) {
      // Position and separateness are placed between quotes directly, without going through
      // toSqlVarchar.
      System.out.println("insert into gc_parser_profiles values ('" + getCountryCode2() + "','IN_LINE_STREET_TYPE_KEYWORD','" +
                                                                 inLineStreetTypeTable[i][0] + "','" + inLineStreetTypeTable[i][1] +
                                                                 "'," + toSqlVarchar(inLineStreetTypeTable[i][2]) + "," +
                                                                 getKeywordArrayStr(inLineStreetTypeTable[i], 3) + ");");
    }
    
    // street type keyword table
    for (i = 0; streetTypeTable != null && i < streetTypeTable.length; i++) {
      System.out.println("insert into gc_parser_profiles values ('" + getCountryCode2() + "','STREET_TYPE_KEYWORD','" +
                                                                 streetTypeTable[i][0] + "','" + streetTypeTable[i][1] +
                                                                 "'," + toSqlVarchar(streetTypeTable[i][2]) + "," +
                                                                 getKeywordArrayStr(streetTypeTable[i], 3) + ");");
    }
    
    // second unit keyword table
    for (i = 0; secondUnitTable != null && i < secondUnitTable.length; i++) {
      // Element 1 is the output keyword and also the first element of the keyword array built from
      // index 1, so the output keyword appears in both columns.
      System.out.println("insert into gc_parser_profiles values ('" + getCountryCode2() + "','SECOND_UNIT_KEYWORD','" + 
          secondUnitTable[i][0] + "', NULL, " + toSqlVarchar(secondUnitTable[i][1]) + "," +
          getKeywordArrayStr(secondUnitTable[i], 1) + ");");
    }
    
    // street prefix keyword table
    for (i = 0; streetPrefixTable != null && i < streetPrefixTable.length; i++) {
      // Element 0 is both the output keyword and the first keyword, so a row {N, NORTH} writes 'N'
      // and SDO_KEYWORDARRAY('N','NORTH').
      System.out.println("insert into gc_parser_profiles values ('" + getCountryCode2() + "','STREET_PREFIX_KEYWORD'," +
                                                             "NULL,NULL," + toSqlVarchar(streetPrefixTable[i][0]) +
                                                             "," + getKeywordArrayStr(streetPrefixTable[i], 0) + ");");
    }
    
    // street suffix keyword table
    for (i = 0; streetSuffixTable != null && i < streetSuffixTable.length; i++) {
      System.out.println("insert into gc_parser_profiles values ('" + getCountryCode2() + "','STREET_SUFFIX_KEYWORD'," +
                                                             "NULL,NULL," + toSqlVarchar(streetSuffixTable[i][0]) +
                                                             "," + getKeywordArrayStr(streetSuffixTable[i], 0) + ");");
    }
    
    // region table
    for (i = 0; regionTable != null && i < regionTable.length; i++) {
      System.out.println("insert into gc_parser_profiles values ('" + getCountryCode2() + "','REGION_LIST'," +
                                                             "NULL,NULL," + toSqlVarchar(regionTable[i][0]) +
                                                             "," + getKeywordArrayStr(regionTable[i], 0) + ");");
    }
    
    // city table
    for (i = 0; cityTable != null && i < cityTable.length; i++) {
      System.out.println("insert into gc_parser_profiles values ('" + getCountryCode2() + "','CITY_LIST'," +
                                                             "NULL,NULL," + toSqlVarchar(cityTable[i][0]) +
                                                             "," + getKeywordArrayStr(cityTable[i], 0) + ");");
    }
    
    // locality dictionary table
    for (i = 0; localityDictionaryTable != null && i < localityDictionaryTable.length; i++) {
      System.out.println("insert into gc_parser_profiles values ('" + getCountryCode2() + "','LOCALITY_KEYWORD_DICTIONARY'," +
                                                             "NULL,NULL," + toSqlVarchar(localityDictionaryTable[i][0]) +
                                                             "," + getKeywordArrayStr(localityDictionaryTable[i], 0) + ");");
    }
    
    // street dictionary table
    for (i = 0; streetDictionaryTable != null && i < streetDictionaryTable.length; i++) {
      System.out.println("insert into gc_parser_profiles values ('" + getCountryCode2() + "','STREET_KEYWORD_DICTIONARY'," +
                                                             "NULL,NULL," + toSqlVarchar(streetDictionaryTable[i][0]) +
                                                             "," + getKeywordArrayStr(streetDictionaryTable[i], 0) + ");");
    }
    
    // po box table
    for (i = 0; poBoxTable != null && i < poBoxTable.length; i++) {
      System.out.println("insert into gc_parser_profiles values ('" + getCountryCode2() + "','PO_BOX_KEYWORD'," +
                                                             "NULL,NULL," + toSqlVarchar(poBoxTable[i][0]) +
                                                             "," + getKeywordArrayStr(poBoxTable[i], 0) + ");");
    }
    
    // place name table
    for (i = 0; placeNameTable != null && i < placeNameTable.length; i++) {
      System.out.println("insert into gc_parser_profiles values ('" + getCountryCode2() + "','PLACE_NAME_KEYWORD'," +
                                                             "NULL,NULL," + toSqlVarchar(placeNameTable[i][0]) +
                                                             "," + getKeywordArrayStr(placeNameTable[i], 0) + ");");
    }
    
    // The format string also goes through toSqlVarchar, so quotes inside it are doubled and long
    // runs without & or quotes are split into 2000-character literals.
    System.out.println("insert into gc_parser_profileAFS values ('" + getCountryCode2() + "'," + toSqlVarchar(getFormatString()) + ");");
  
  }

  // Builds the schema prefix for the table names.
  static String getDBUserPrefix(String dbUsername) {
    // A null or blank name yields no prefix; otherwise a dot is appended, so GEO becomes GEO. and
    // the queries read GEO.gc_parser_profiles.
    if (dbUsername == null || dbUsername.trim().length() == 0)
      return "";
    else
      return (dbUsername + ".");
  }

}
