/*
 * Geocodes addresses for SQL callers and writes the results back to the database. Input comes as a
 * semicolon-separated string, as an array of unformatted lines, or as a longitude/latitude pair.
 * Each entry point upper-cases the user name and loads that user's country names into
 * CountryNameTable before any country lookup. It then turns the country into a two-letter code and
 * calls initializeDBUser, which fills the shared geocoders, reverseGeocoders and
 * SQLParserStub.parsers maps keyed "CC:USER". Results either become serialized strings in an
 * SDO_KEYWORDARRAY or are copied by setResult into stubs[0]. The static connection and maps are
 * shared by every call in the JVM.
 */
package oracle.spatial.geocoder;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.jdbc.OracleDriver;
import oracle.jdbc.OracleResultSet;
import oracle.spatial.geocoder.common.CountryNameTable;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.LBSException;
import oracle.spatial.geocoder.common.MatchMode;
import oracle.spatial.geocoder.parser.AddressParser;
import oracle.spatial.geocoder.parser.AddressParserPool;
import oracle.spatial.geocoder.parser.ProfileValidatorException;
import oracle.spatial.geocoder.server.CountryProfile;
import oracle.spatial.geocoder.server.CountryProfileList;
import oracle.spatial.geocoder.server.GenericGeocoder;
import oracle.spatial.geocoder.server.GeocoderConfig;
import oracle.spatial.geocoder.server.GeocoderException;
import oracle.spatial.geocoder.server.ReverseGeocoder;
import oracle.spatial.geocoder.util.Logger;
import oracle.spatial.util.Util;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.STRUCT;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XSLException;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * As an SQLData type, instances carry only latitude, longitude, matchCode and stringScore, read
 * and written in that order by readSQL and writeSQL; all geocoding methods are static.
 */
public class SQLGeocoderStub  implements SQLData
{

  /**
   * Shared class logger fixed at info level; the verbose-aware methods get their own logger per
   * call and use this one only for some messages and for exceptions they swallow.
   */
  private static Logger log = Logger.getLogger("oracle.spatial.geocoder.SQLGeocoderStub",Logger.LEVEL_INFO);
  



  public double latitude = 0.0D;
  public double longitude = 0.0D;
  public int matchCode = 0;
  public int stringScore = 0;
  
  
  /**
   * Upper bound applied to the caller's multiMatch in batchGeocodeAddress, so at most this many
   * results are kept per input address.
   */
  static final int MAX_RESULT_NUMBER = 4000;
  
  /**
   * Both maps are keyed by two-letter country code, a colon and the upper-cased user name, for
   * example "US:SCOTT"; they stay null until the first initializeDBUser call creates them.
   */
  public static Hashtable geocoders = null;
  public static Hashtable reverseGeocoders = null;
  
  /**
   * Holds a "CC:USER" key once initializeDBUser has finished building that pair; a call with a
   * null country records the key "null:USER".
   */
  static Hashtable initializedUsers = new Hashtable(50);
  /**
   * Keyed by the schema name that initializeCountryNameTable gets back from its DBMS_ASSERT query,
   * stored once all of that user's COUNTRY_NAME rows are loaded.
   */
  static Hashtable initializedCountryNameTable = new Hashtable(20);
  static ArrayDescriptor arraydesc = null;
  
  /**
   * Lazily set to the default server-side connection by whichever method needs it first, unless
   * setConnection supplied one; all later calls reuse it.
   */
  static Connection conn = null;
  /**
   * Holds the SQL type name passed to readSQL so that getSQLTypeName can return it.
   */
  String sql_type = null;

  /**
   * Returns one serialized string per result across all input addresses, in input order; none of
   * its exceptions are caught here, so a bad country or a missing geocoder for one address fails
   * the whole batch.
   */
  public static ARRAY batchGeocodeAddress(String input, String username, int multiMatch) throws SQLException, XSLException, GeocoderException, LBSException, IOException, SAXException, ProfileValidatorException
  {
    if (username == null)
    {
      GeocoderException ge = new GeocoderException();
      ge.description = "Null geocoder data username!";
      throw ge;
    }
    //change to upper case
    username = username.toUpperCase();

    // The country name table has to be loaded before getCountryCode2 is used below, otherwise
    // names known only from this user's profile would not be found.
    if (initializedCountryNameTable.get(username)==null)
    {
      log.debug("Initializing CountryNameTable:{0}", new String[] { username });
      initializeCountryNameTable(username);
    }
    log.debug("Input address:{0}", new String[] {input});
    ArrayList addresses = null;
    // loadAddresses has already mapped unknown country names to "US" while splitting the string;
    // this loop looks the value up again as a code.
    addresses = loadAddresses(input);

    GeocoderAddress errorAddress = null;
    if (conn==null)
      conn = new OracleDriver().defaultConnection();

    GenericGeocoder geocoder = null;
    AddressParser parser = null;

    // Sized for one result per address, but it can grow larger when multiMatch is above 1 and an
    // address has several matches.
    ArrayList allResults = new ArrayList(addresses.size());

    for (int i = 0; i < addresses.size(); ++i)
    {
      GeocoderAddress currentAddress = null;
      //get address i
      currentAddress = (GeocoderAddress)addresses.get(i);

      // A blank or missing country falls back to "US"; anything else must be known to
      // CountryNameTable, or the batch stops with a GeocoderException.
      if ((currentAddress.country == null) || (currentAddress.country.trim().length() == 0))
      {
        //default country is US
        currentAddress.country = "US";

      }else {
        //get country 2 letters code
        String givenCountry = currentAddress.country;
        currentAddress.country = CountryNameTable.getCountryCode2(currentAddress.country.toUpperCase());
        if (currentAddress.country == null)
        {
          GeocoderException ge = new GeocoderException();
          ge.description = "Country name not recognized :"+givenCountry;
          log.error("Country name not recognized:{0}", new String[] { givenCountry });
          throw ge;
        }
      }
      
      
      // Addresses whose field 3 held lines are marked unformatted so the parser treats them as
      // free text rather than as the formatted fields.
      if (currentAddress.unformattedAddressLines!=null) {
        currentAddress.unformatted = true;
      }
      
      currentAddress.typeOfRequest = "XML";

      // Builds the parser, geocoder and reverse geocoder for this single country on first use; the
      // lookups below depend on it having run.
      if (initializedUsers.get(currentAddress.country + ':' + username)==null)
      {
        log.debug("Initializing user: {0}:{1}", new String[] { currentAddress.country, username });
        initializeDBUser(username, currentAddress.country);
      }
    

      // parse the address
      parser = SQLParserStub.parsers.getParser(currentAddress.country, username);
      // The parser is looked up for reverse requests as well, so a missing parser fails an address
      // even when it carries coordinates.
      if (parser == null)
      {
        GeocoderException ge = new GeocoderException();
        ge.description = ("Cannot find Address Parser for country:" + currentAddress.country + " in user " + username);
        log.error("Cannot find Address Parser for country:{0} in user:{1}", new String[] { currentAddress.country, username });

        throw ge;
      }


      ArrayList resultAddresses = null;

      // loadAddresses creates coordinates only when the longitude field is non-empty, so any such
      // address is reverse geocoded and its text fields are not parsed.
      if (currentAddress.coordinates!=null)
      {
        ReverseGeocoder revGeoc = (ReverseGeocoder)reverseGeocoders.get(currentAddress.country + ':' + username);
        if (revGeoc == null)
        {
          GeocoderException ge = new GeocoderException();
          ge.description = ("Cannot find Reverse Geocoder for country:" + currentAddress.country + " in user " + username);
          log.error("Cannot find Reverse Geocoder for country:{0} in user:{1}", new String[] { currentAddress.country, username });

          throw ge;
        }

       resultAddresses = new ArrayList(1);
       resultAddresses.add(revGeoc.reverseGeocode(currentAddress));
      }
      else
      {
        // The unparsed form is saved first because parse rewrites the address fields in place.
        currentAddress.setOriginalAddressBeforeParsing();
        parser.parse(currentAddress); 

        log.debug("Parsed Address BEGIN");
        log.debug(currentAddress.toString());
        log.debug("Parsed Address END");

        geocoder = (GenericGeocoder)geocoders.get(currentAddress.country + ':' + username);
        if (geocoder == null)
        {
          GeocoderException ge = new GeocoderException();
          ge.description = ("Cannot find Geocoder for country:" + currentAddress.country + " in user " + username);
          log.error("Cannot find Geocoder for country:{0} in user: {1}", new String[] { currentAddress.country, username });

          throw ge;
        }

        /*Set multiMatch !! If multiMatch is > 4000 we set it to 4000*/
        if (multiMatch<1)
          currentAddress.nMultiMatch = 1;
        else if (multiMatch>MAX_RESULT_NUMBER)
          currentAddress.nMultiMatch = MAX_RESULT_NUMBER;
        else
          currentAddress.nMultiMatch = multiMatch;
        
        // nMultiMatch was clamped above: 0 and -3 become 1, and 5000 becomes MAX_RESULT_NUMBER
        // (4000).
        resultAddresses = geocoder.geocode(currentAddress);

      }//end else


      // Keeps the first nMultiMatch results; on the reverse path nMultiMatch is not set in this
      // method, so the cap is whatever value the address already held. Example: multiMatch 2, with
      // 5, 0 and 1 matches for three addresses, gives 2 + 1 + 1 = 4 entries.
      if ((resultAddresses != null) && (resultAddresses.size() > 0))
      {
        for (int j=0; j<resultAddresses.size() && j<currentAddress.nMultiMatch; j++)
          allResults.add(resultAddresses.get(j));
      }
      else
      {
        // An address with no match still yields one entry, carrying only its id, so each input id
        // shows up at least once in the output.
        errorAddress = new GeocoderAddress();
        errorAddress.id = currentAddress.id;
        allResults.add(errorAddress);
      }

    }//end for loop


    log.debug("Result address(es):");
    // Each result is serialized with putAddressIntoStringBuffer into the same semicolon layout
    // that loadAddresses reads.
    String[] container = new String[allResults.size()]; 
    for (int i = 0; i < allResults.size();  ++i)
    {
      GeocoderAddress currentGeocdedResult = (GeocoderAddress)allResults.get(i);
      StringBuffer buffResult = new StringBuffer(200);
      putAddressIntoStringBuffer(buffResult, currentGeocdedResult);
      container[i]= buffResult.toString();
      log.debug("Result {0}:{1}", new String[] { String.valueOf(i), container[i] });
    }
    // The returned array is built on a new default connection, not on the shared conn, so a
    // connection given to setConnection is not used for the result array.
    Connection conn2 = new OracleDriver().defaultConnection();
    ArrayDescriptor des =  ArrayDescriptor.createDescriptor("MDSYS.SDO_KEYWORDARRAY",conn2);
    return new ARRAY( des, conn2, container );


  }
  
    
  /**
   * Geocode an address given as an array of unformatted address lines and store the first match in stubs[0].
   * @param inputAddresses  The unformatted address lines to geocode.
   * @param countryName     The country name as a string; must not be null.
   * @param userName        The user name as a string
   * @param matchmode
   * @param stubs
   * @param verbose Set verbose to 1 to log at debug level.
   * @throws SQLException
   * @throws XSLException
   * @throws GeocoderException
   * @throws LBSException
   * @throws IOException
   * @throws SAXException
   * @throws ProfileValidatorException
   */
  public static void geocodeAddress(ARRAY inputAddresses, String countryName, String userName, String matchmode, SQLParserStub[] stubs, int verbose) throws SQLException, XSLException, GeocoderException, LBSException, IOException, SAXException, ProfileValidatorException
  {
	  // Debug messages below go to theLogger, so verbose 1 turns them on for this call only; any
	  // other value keeps info level.
	  Logger theLogger;
	  if (verbose==1)
		  theLogger = Logger.getLogger("oracle.spatial.geocoder.SQLGeocoderStub",Logger.LEVEL_DEBUG);
	  else
		  theLogger = Logger.getLogger("oracle.spatial.geocoder.SQLGeocoderStub",Logger.LEVEL_INFO);
	  
	  // Every exception except ProfileValidatorException is caught at the end and only logged; in
	  // that case stubs[0] is left as it was.
	  try
	  {
	  if (userName == null)
	  {
	      GeocoderException ge = new GeocoderException();
	      ge.description = "Null geocoder data username!";
	      throw ge;
	    }
	  
	    userName = userName.toUpperCase();
	    
	    if (initializedCountryNameTable.get(userName)==null)
	    {
		    log.debug("Initializing CountryNameTable:{0}", new String[] { userName });
	    	initializeCountryNameTable(userName);
	    }
	  
	  // A null or unknown country name raises a GeocoderException, which the catch below turns
	  // into a log entry.
	  if (countryName == null || CountryNameTable.getCountryCode2(countryName) == null)
	  {
	      GeocoderException ge = new GeocoderException();
	      ge.description = "Country name not recoganized:"+countryName;
	      throw ge;
	    }      
	  
	  // Unlike batchGeocodeAddress, the country name is not upper-cased before this lookup.
	  countryName = CountryNameTable.getCountryCode2(countryName);

	  if (initializedUsers.get(countryName + ':' + userName)==null)
	  {
		  log.debug("Initializing user :{0}:{1}", new String[] { countryName, userName });
		  initializeDBUser(userName, countryName);
	  }
	  
	  theLogger.debug("Input address:");
	  // The SQL array must hold strings, because its elements are cast straight to String[].
	  String[] addressLines = (String[]) inputAddresses.getArray();
	  // The lines are only walked when debug output is enabled, which saves a loop over the input
	  // for normal calls.
	  if (theLogger.getLevel()<=Logger.LEVEL_DEBUG)
		  if (addressLines != null)
			  for (int i=0; i<addressLines.length; i++)
			  {
				  theLogger.debug(addressLines[i]);
			  }
	  
	  GeocoderAddress result = null;
	  GeocoderAddress inAddress = new GeocoderAddress();

	  inAddress.unformattedAddressLines = addressLines;
	  inAddress.unformatted = true;
	  inAddress.typeOfRequest = "XML";
	  inAddress.country = countryName;
	    
      // A null match mode reaches the MatchMode constructor as null; setResult later reports
      // "DEFAULT" when the result has no match mode.
      if (matchmode!=null)
    	  matchmode = matchmode.toUpperCase();
      inAddress.matchMode = new MatchMode(matchmode);
      
	  if (conn == null) {
		  conn = new OracleDriver().defaultConnection();
	  }
	  
	  GenericGeocoder geocoder = (GenericGeocoder)geocoders.get(inAddress.country + ':' + userName);
	  if (geocoder == null)
	  {
		  GeocoderException ge = new GeocoderException();
		  ge.description = ("Cannot find Geocoder for country:" + inAddress.country + " in user " + userName);

		  throw ge;
	  }
	  
	  AddressParser parser = SQLParserStub.parsers.getParser(inAddress.country, userName);
	  if (parser == null)
	  {
		  GeocoderException ge = new GeocoderException();
		  ge.description = ("Cannot find Address Parser for country:" + inAddress.country + " in user " + userName);

		  throw ge;
	  }
	  // The unparsed form is saved before parse, which rewrites the address fields in place.
	  inAddress.setOriginalAddressBeforeParsing();
	  parser.parse(inAddress);

	  theLogger.debug("Parsed Address BEGIN");
	  theLogger.debug(inAddress.toString());
	  theLogger.debug("Parsed Address END");

	  ArrayList resultAddresses = geocoder.geocode(inAddress);

	  // Only the first match is kept; with none, a new empty address is written, and setResult
	  // reports "Not found" if its errorMessage is null.
	  if ((resultAddresses != null) && (resultAddresses.size() > 0))
	  {
	      result = (GeocoderAddress)resultAddresses.get(0);
	  }
	  else
	  {
	    result = new GeocoderAddress();
	  }
	  
	  // stubs must have at least one element; an empty array fails here and, being inside the try,
	  // is only logged.
	  setResult(stubs[0], result);
	  }
	  catch (ProfileValidatorException e)
	  {
		  throw e;
	  }
	  catch (Exception e)
	  {
		  log.error(e);
	  }
  }

  /**
   * String form of geocodeAddress: the input uses the loadAddresses layout, only the first address
   * is geocoded, and its match mode comes from field 2 of the string.
   */
  public static void geocodeAddress(String input, String username, SQLParserStub[] stubs, int verbose) throws IOException, SAXException, SQLException, XSLException, LBSException, ProfileValidatorException
  {
    Logger theLogger;
    if (verbose==1)
    	theLogger = Logger.getLogger("oracle.spatial.geocoder.SQLGeocoderStub",Logger.LEVEL_DEBUG);
    else
    	theLogger = Logger.getLogger("oracle.spatial.geocoder.SQLGeocoderStub",Logger.LEVEL_INFO);
	  
    try
    {
	if (username ==null )
	{
	    GeocoderException ge = new GeocoderException();
	    ge.description = "Null geocoder data username!";
	    throw ge;
	}
	username = username.toUpperCase();

	if (initializedCountryNameTable.get(username)==null)
	{
	    theLogger.debug("Initializing CountryNameTable:{0}", new String[] { username });
	    initializeCountryNameTable(username);
	}

	//load the address(es) from the input string, only the first one is geocoded
	ArrayList addresses = null;
	GeocoderAddress inAddress = null;
	addresses = loadAddresses(input);



    GeocoderAddress result = null;
    
    // An empty or null input string still writes a result, built from a new blank address.
    if ((addresses == null) || (addresses.size() == 0))
    {
      inAddress = new GeocoderAddress();
      result = inAddress;
    }
    else
    {
      inAddress = (GeocoderAddress)addresses.get(0);

      String givenCountry = inAddress.country;
      // The country stored by loadAddresses is looked up again; a result of null stops the call
      // through a GeocoderException that the catch below only logs.
      inAddress.country = CountryNameTable.getCountryCode2(inAddress.country);
      if (inAddress.country == null)
      {
        GeocoderException ge = new GeocoderException();
        ge.description = "Country name not recognized:"+givenCountry;
        throw ge;
      }
      
      // Unlike the other entry points, this first-use initialization is not logged.
      if (initializedUsers.get(inAddress.country + ':' + username)==null)
          initializeDBUser(username, inAddress.country);

     

      if (conn==null)
        conn = new OracleDriver().defaultConnection();

     GenericGeocoder geocoder = (GenericGeocoder)geocoders.get(inAddress.country + ':' + username);
     if (geocoder == null)
      {
        GeocoderException ge = new GeocoderException();
        ge.description = ("Cannot find Geocoder for country:" + inAddress.country + " in user " + username);

        throw ge;
      }

      AddressParser parser = SQLParserStub.parsers.getParser(inAddress.country, username);
      if (parser == null)
      {
        GeocoderException ge = new GeocoderException();
        ge.description = ("Cannot find Address Parser for country:" + inAddress.country + " in user " + username);

        throw ge;
      }
      inAddress.setOriginalAddressBeforeParsing();
      parser.parse(inAddress);

      theLogger.debug("Parsed Address BEGIN");
      theLogger.debug(inAddress.toString());
      theLogger.debug("Parsed Address END");

      ArrayList resultAddresses = geocoder.geocode(inAddress);

      if ((resultAddresses != null) && (resultAddresses.size() > 0))
      {
        result = (GeocoderAddress)resultAddresses.get(0);
      }
      else
      {
        result = new GeocoderAddress();
      }
    }
    
    setResult(stubs[0], result);
    }
    catch (ProfileValidatorException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      log.error(e);
    }
  }



 /**
  * Same as the full overload, with a null match mode.
  */
 public static void reverseGeocodeAddress(String username, double longitude, double latitude, int srid, String country, SQLParserStub[] stubs) throws IOException, SAXException, SQLException, XSLException, LBSException, ProfileValidatorException
 {
   reverseGeocodeAddress(username, longitude, latitude, srid, null, country, stubs);
 }

 /**
  * Unlike geocodeAddress, no exception is caught here: a null user, an unknown country or a
  * missing reverse geocoder all reach the SQL caller.
  */
 public static void reverseGeocodeAddress(String username, double longitude, double latitude, int srid, String matchMode, String country, SQLParserStub[] stubs) throws IOException, SAXException, SQLException, XSLException, LBSException, ProfileValidatorException
 {
   if (username == null)
   {
     GeocoderException ge = new GeocoderException();
     ge.description = "Null geocoder data username!";
     throw ge;
   }
   username = username.toUpperCase();

   if (initializedCountryNameTable.get(username)==null) 
   {
     log.debug("Initializing CountryNameTable:{0}", new String[] { username });
     initializeCountryNameTable(username);
   }

   // The given name is replaced by its two-letter code, so the country checks and lookups that
   // follow all use the code.
   country = CountryNameTable.getCountryCode2(country);


    if (country == null)
   {
     GeocoderException ge = new GeocoderException();
     ge.description = "Country name not recoganized:"+country;
     throw ge;
   }      

   // Only this one country is initialized for the user, which is enough to create its reverse
   // geocoder.
   if (initializedUsers.get(country + ':' + username)==null)
     initializeDBUser(username, country);

   ReverseGeocoder reverseGeocoder = (ReverseGeocoder)reverseGeocoders.get(country + ':' + username);
   
   if (reverseGeocoder == null)
   {
     GeocoderException ge = new GeocoderException();
     ge.description = ("Cannot find Reverse Geocoder for country:" + country + " in user " + username);
     throw ge;
   }

   //get SRID if none is given
   if (srid<0)
   {
     // A negative srid is replaced by the country profile's srid, for example "123" becomes 123;
     // if parsing fails, the exception is swallowed and the negative value is kept.
     CountryProfile cp = reverseGeocoder.getCountryProfile(country);
     try {
       srid = Integer.parseInt(cp.getSrid());
     }catch (Exception _e) {}
   }
   
   
   
   // Coordinates are given as longitude first and latitude second, the same order that setResult
   // reads from coordinates[0] and coordinates[1].
   GeocoderAddress inAddress = new GeocoderAddress(longitude, latitude, srid, matchMode);
   inAddress.country = country;

   GeocoderAddress result = reverseGeocoder.reverseGeocode(inAddress);

   setResult(stubs[0], result);
 }
 
 /**
  * Copies a geocoder result into the SQL-facing stub, giving fixed defaults for absent values: id
  * 0, errorMessage "Not found", matchMode "DEFAULT" and coordinates 0/0.
  */
 private static void setResult(SQLParserStub stub, GeocoderAddress result)
 {
    try{
        // The id string is parsed as a long and then cast to int: "42" gives 42, a value such as
        // "4294967297" wraps to 1, and a null or non-numeric id gives 0.
        stub.id = (int)(Long.parseLong(result.id));
    }catch (Exception _e) {stub.id = 0; };

    stub.settlement = result.settlement;
    stub.municipality = result.municipality;
    stub.name = result.name;
    stub.intersectStreet  = result.intersectStreet;
    // The stub's region comes from the result's order1 field.
    stub.region = result.order1;
    stub.country = result.country;
    stub.edgeId = result.edgeId;
    stub.errorMessage = (result.errorMessage==null) ? "Not found" : result.errorMessage.toString();

    stub.houseNumber = result.houseNumber;
    stub.percent = result.percent; 
    stub.postalCode = result.postalCode;
    stub.fullPostalCode = result.fullPostalCode;
    stub.side = result.side; 
    stub.street = result.street;
    stub.baseName = result.baseName;
    stub.streetPrefix = result.streetPrefix;
    stub.streetSuffix = result.streetSuffix;
    stub.streetType = result.streetType;
    // The side character is also offered as a one-character string, for example 'L' becomes "L".
    stub.sideStr = result.side+"";  
    // Boolean flags become "T" or "F", the same letters that loadAddresses and load read back.
    stub.streetTypeAttachedStr = (result.streetTypeAttached==true)? "T":"F";
    stub.streetTypeBeforeStr = (result.streetTypeBefore==true)? "T":"F";
    stub.matchMode=(result.matchMode==null) ? "DEFAULT" : result.matchMode.matchModeStr;
    stub.longitude = (result.coordinates==null) ? 0 : result.coordinates[0];
    stub.latitude = (result.coordinates==null) ? 0 : result.coordinates[1];
    stub.matchCode = result.matchCode;
    stub.matchVector = result.getMatchVector();
    stub.srid = result.srid;

    
    log.debug(result.toString());  
   
    return;
 }


  /**
   * Passing a null country makes the main overload build every country listed in the user's
   * gc_country_profile table.
   */
  private static void initializeDBUser(String username) throws IOException, SAXException, SQLException, XSLException, LBSException, ProfileValidatorException
  {
    initializeDBUser(username, null);
  }


  /**
   * Builds the parser, reverse geocoder and geocoder for one country, or for every listed country
   * when country is null, all sharing one GeocoderConfig on the shared connection. The pair is
   * recorded in initializedUsers only after the build completes.
   */
  private static void initializeDBUser(String username, String country) throws IOException, SAXException, SQLException, XSLException, LBSException,ProfileValidatorException
  {
    if (conn==null)
      conn = new OracleDriver().defaultConnection();


    // Normalizing here means callers may pass a country name as well as a code, because the key
    // below is always built from the code.
    if (country!=null)
      country = CountryNameTable.getCountryCode2(country);

    username = username.toUpperCase();

    // Returns early if the pair is already built; with a null country the key tested is
    // "null:USER".
    if (initializedUsers.get(country + ':' + username)!=null)
      return;



    String country2 = null;

 

    // The maps and the parser pool are created on first use, because they start out null.
    if (geocoders==null)
      geocoders = new Hashtable();
    if (reverseGeocoders==null)
      reverseGeocoders = new Hashtable();
    if (SQLParserStub.parsers==null)
      SQLParserStub.parsers = new AddressParserPool();


    GeocoderConfig config = new GeocoderConfig(75, 4, conn, username);
    
    if (country==null)
    {

      // Every country shares a single CountryProfileList covering the whole user.
      ArrayList countryCodes = readCountryList(username);

      CountryProfileList cpl = new CountryProfileList(config, username);



      for (int i = 0; i < countryCodes.size(); i++)
      {

        String code = (String)countryCodes.get(i);

        // Null or empty codes read from the table are skipped instead of stopping the loop.
        if ((code == null) || (code.length() == 0))
        {
          continue;
        }

        country2 = code.toUpperCase();

        try{
          // The parser has to be in the shared pool before the geocoders are built, because both
          // geocoders are given that pool.
          SQLParserStub.parsers.addParserFromDB(conn, country2, username);
        }catch (ProfileValidatorException e) { //adding the parser failed, remove from initializedUsers.

          // Entries already added for earlier codes in this loop stay in geocoders and
          // reverseGeocoders when the exception propagates.
          initializedUsers.remove(country + ':' + username);
          
          throw e;
        }
        
        reverseGeocoders.put(country2 + ':' + username, new ReverseGeocoder(config, cpl, SQLParserStub.parsers));

        geocoders.put(country2 + ':' + username, new GenericGeocoder(config, SQLParserStub.parsers, cpl, username));

      }

    }else
    {
      // A profile list for just this country, rather than for all of the user's countries.
      CountryProfileList cpl = new CountryProfileList(config, username, country);
     

      try{
        SQLParserStub.parsers.addParserFromDB(conn, country, username);
      }catch (ProfileValidatorException e) { //adding the parser failed, remove from initializedUsers.
        initializedUsers.remove(country + ':' + username);
        
        throw e;
      }


      reverseGeocoders.put(country + ':' + username, new ReverseGeocoder(config, cpl, SQLParserStub.parsers));

      geocoders.put(country + ':' + username, new GenericGeocoder(config, SQLParserStub.parsers, cpl, username));

    }

    // The key is marked only once the build has succeeded, so a failed build is retried by the
    // next call.
    initializedUsers.put(country + ':' + username, username);
  }//end initialize db user
 
 
  /**
   * Resolves the user to a quoted schema name through DBMS_ASSERT, then feeds every COUNTRY_NAME
   * keyword row from that schema's gc_parser_profiles into CountryNameTable. The special name
   * "USER" means the session's current schema.
   */
  private static void initializeCountryNameTable(String userName) throws IOException, SAXException, SQLException, XSLException, LBSException, ProfileValidatorException
  {
    userName = userName.toUpperCase();

	ResultSet rs=null;
	PreparedStatement psSAN=null;
	if (conn==null)
	    conn = new OracleDriver().defaultConnection();
	
	// Any SQLException from the schema lookup, including one raised by DBMS_ASSERT for an unknown
	// schema, is logged and turned into a GeocoderException.
	try
	{
		// USER is the SQL function, any other schema name is passed as a bind value
		if (userName.equals("USER"))
			psSAN = conn.prepareStatement("SELECT SYS.DBMS_ASSERT.ENQUOTE_NAME(SYS.DBMS_ASSERT.SCHEMA_NAME(USER)) FROM SYS.DUAL");
		else
		{
			psSAN = conn.prepareStatement("SELECT SYS.DBMS_ASSERT.ENQUOTE_NAME(SYS.DBMS_ASSERT.SCHEMA_NAME(?)) FROM SYS.DUAL");
			psSAN.setString(1, userName);
		}
		rs = psSAN.executeQuery();
		// The query reads from DUAL, so it returns one row, and userName becomes the quoted schema
		// name used for the rest of the method.
		while(rs.next())
		{
		userName = rs.getString(1);
	    }
	}
	catch (SQLException _e)
	{
		log.error(_e);
		GeocoderException ge = new GeocoderException();
	    ge.description = "username error while loading country name(s)";
		throw ge;
	}
	finally
	{
		if (rs!=null)
			try {
				rs.close();
				rs = null;
			} catch (Exception exc)
			{
				log.error(exc);
			}
		
	    if (psSAN!=null)
	    	try{
	    		psSAN.close();
	    		psSAN = null;
	    		}catch(Exception e){log.error(e);}
	}
	  

    
    // The check and the put below use the quoted name, so the same schema is loaded only once.
    if (initializedCountryNameTable.get(userName)!=null)
      return;

    
    PreparedStatement stmt = conn.prepareStatement("SELECT * FROM "+ Util.enquoteNameSQLName(conn,userName) +".gc_parser_profiles WHERE section_label = 'COUNTRY_NAME'");
    ResultSet rset = stmt.executeQuery();

    // The finally block closes the result set and statement even when a row fails; the table is
    // then left unmarked and will be loaded again on a later call.
    try {
      while (rset.next())
      {
       updateCountryTableDB(rset);
      }
    } finally {
      rset.close();
      stmt.close();
    }

    initializedCountryNameTable.put(userName, userName);
  }//end initialize country name table



  /**
   * Reads the keywords array of the current row and passes all its names together to
   * CountryNameTable.addCountryEntry.
   */
  private static void updateCountryTableDB(ResultSet rset) throws SQLException, ProfileValidatorException, UnsupportedEncodingException 
  {

    String[] allNames = null;
    ARRAY allNamesArray = null;
    try{
      allNamesArray = (ARRAY)((OracleResultSet)rset).getArray("keywords");
    }catch (SQLException _e) {
      // An "Exhausted Resultset" error is reported as a missing country name definition; any other
      // SQLException is rethrown unchanged.
      if (_e.getMessage().compareTo("Exhausted Resultset")==0)
        throw new ProfileValidatorException("Country name definition is missing from profile.");
      else throw _e;
    }
    
    
    allNames = (String[])allNamesArray.getArray();
    String[] allNames2 =  new String[allNames.length];
    
    for (int i = 0; i<allNames2.length; i++)
      allNames2[i] = new String(allNames[i].getBytes("UTF-8"), "UTF-8");
    
    CountryNameTable.addCountryEntry(allNames2);
    
    return;
  }

  /**
   * Parses an XML string into a DOM document with entity reference expansion turned off and the
   * entity expansion depth set to 1. Parse errors are thrown to the caller as SAXParseException.
   */
  public static XMLDocument parseString(String xmlStr) throws IOException, SAXException
  {
    DOMParser parser = new DOMParser();
    parser.setAttribute("oracle.xml.parser.XMLParser.ExpandEntityRef", false);
    parser.setAttribute("oracle.xdkjava.security.entityExpansionDepth", 1);

    // The text is read as characters, so no charset comes between it and the parser.
    StringReader in = new StringReader(xmlStr);

    parser.setValidationMode(0);

    try {
      parser.parse(in);
      return parser.getDocument();
    }catch (SAXParseException e) {
      throw e;
    }
   
  }



  /**
   * Maps the attributes of an SQL address object into a GeocoderAddress by position, 0 through 29.
   * Null attributes leave the field at its default, and a STRUCT with fewer than 30 attributes
   * ends in an ArrayIndexOutOfBoundsException.
   */
  public static final GeocoderAddress load(STRUCT struct) throws SQLException
  {
    
    Datum[] d = struct.getOracleAttributes();

    GeocoderAddress ga = new GeocoderAddress();

    // Attribute 0 is read both as a number for id and as text for name.
    if (d[0]!=null) ga.id = String.valueOf(d[0].longValue());
    if (d[0]!=null) ga.name = d[0].stringValue();
    if (d[1]!=null) ga.street = d[1].stringValue();
    if (d[2]!=null) ga.intersectStreet = d[2].stringValue();
    
    if (d[3]!=null) ga.secUnit = d[3].stringValue();
    
    if (d[4]!=null) ga.builtUpArea = d[4].stringValue();
    if (d[5]!=null) ga.subArea = d[5].stringValue();
    
    if (d[6]!=null) ga.order8 = d[6].stringValue();
    if (d[7]!=null) ga.order2 = d[7].stringValue();
    if (d[8]!=null) ga.order1 = d[8].stringValue();
    if (d[9]!=null) ga.country = d[9].stringValue();
    if (d[10]!=null) ga.postalCode = d[10].stringValue();
    if (d[11]!=null) ga.postalAddonCode = d[11].stringValue();
    if (d[12]!=null) ga.fullPostalCode = d[12].stringValue();
    if (d[13]!=null) ga.lastline = d[13].stringValue();

    if (d[14]!=null) ga.poBox = d[14].stringValue();
    
    if (d[15]!=null) ga.houseNumber = d[15].stringValue();
    if (d[16]!=null) ga.baseName = d[16].stringValue();
    
    
    if (d[17]!=null) ga.streetType = d[17].stringValue();
    boolean flag = false;
    // A flag is true only when its text starts with T in either case: "true" and "t" give true,
    // while "F" or null give false.
    if ((d[18]!=null)&&(d[18].stringValue().toUpperCase().startsWith("T"))) flag=true;
    ga.streetTypeBefore = flag;
    
    flag=false;
    if ((d[19]!=null)&&(d[19].stringValue().toUpperCase().startsWith("T"))) flag=true;
    ga.streetTypeAttached = flag;
    
    if (d[20]!=null) ga.streetPrefix = d[20].stringValue();
    if (d[21]!=null) ga.fullStreetPrefix = d[21].stringValue();

    if (d[22]!=null) ga.streetSuffix = d[22].stringValue();
    if (d[23]!=null) ga.fullStreetSuffix = d[23].stringValue();

    if (d[24]!=null) ga.rangeFrom = d[24].intValue();
    if (d[25]!=null) ga.rangeTo = d[25].intValue();
    // Only the first character of the side text is kept, for example "LEFT" gives 'L'.
    if (d[26]!=null) ga.side = d[26].stringValue().charAt(0);
    if (d[27]!=null) ga.percent = d[27].doubleValue();
    if (d[28]!=null) ga.edgeId = d[28].longValue();

    if (d[29]!=null) ga.errorMessage = new StringBuffer(d[29].stringValue());

    return ga;
  }



  /**
   * Returns null until readSQL has run on this instance.
   */
  public String getSQLTypeName() throws SQLException
  {
    return sql_type;
  }


  /**
   * The order of these reads must match the attribute order of the SQL object type and the order
   * used in writeSQL.
   */
  public void readSQL(SQLInput stream, String typeName) throws SQLException
  {
    sql_type = typeName;
    latitude = stream.readDouble();
    longitude = stream.readDouble();
    matchCode = stream.readInt();
    stringScore = stream.readInt();
  }


  /**
   * Writes in the same order readSQL reads, so a value written and then read back keeps its fields
   * in place.
   */
  public void writeSQL(SQLOutput stream) throws SQLException
  {
    stream.writeDouble(latitude);
    stream.writeDouble(longitude);
    stream.writeInt(matchCode);
    stream.writeInt(stringScore);
  }
 
 
  /**
   * This is to process the input string, which is a
   * semicolon ( ; ) separated list of the elements of the GeocoderaddressType.
   * */
  public static ArrayList loadAddresses(String addressString) throws GeocoderException
    {
	  // Fields are numbered from 0 by fieldIndex: 0 id, 1 country, 2 match mode, 3 unformatted
	  // lines. A non-empty field 3 ends the address. An empty one switches to the formatted fields
	  // 4 to 29, and field 29 ends it. Text after the last ending ';' never becomes an address.
	  // All values are upper-cased.
	  ArrayList result = new ArrayList(20); 
	  // Null or empty input gives an empty list, never null.
	  if (SQLParserStub.isNull(addressString))//empty input address list
		  return result;
	  
	//values to store values in input address string all at once: according to addr elements order in the address string.
	int fieldIndex = 0;
	StringBuffer fieldValue = new StringBuffer(100);//GeocoderAddress elements values: 1 at a time
	GeocoderAddress currentAdr = new GeocoderAddress();
	
	for (int i=0; i<addressString.length(); i++)
	{
		// A backslash makes the next character literal. In field 3, a backslash before ':' is kept
		// so that the line splitter below can read "\:" as a colon inside a line. A backslash as
		// the very last character is kept as an ordinary character.
		if (addressString.charAt(i)=='\\' && i + 1<addressString.length() && !(fieldIndex==3 && addressString.charAt(i + 1)==':'))
		{
			//escaped character
			i++;
			fieldValue.append(addressString.charAt(i));//add char after escape
		}
		else if (addressString.charAt(i)==';')
		{
			// Upper-casing also applies to characters protected by escapes, so ids, names and
			// unformatted lines all come out upper case.
			String curVal = fieldValue.toString().toUpperCase();
			switch (fieldIndex)
			{
			
			case 0: //ID
				try {
					currentAdr.id = curVal;
				}catch (Exception e){
					log.error("SQLGeocoderStub.loadAddresses Case 0 Exception 1:{0}", new String[] { e.getMessage() });
				}
				break;
			case 1://country code
				// A country not found in CountryNameTable falls back to "US" instead of failing.
				currentAdr.country = CountryNameTable.getCountryCode2(curVal);
				if (currentAdr.country == null)
					currentAdr.country = "US";
				break;
			
			case 2:// MatchMode String
				currentAdr.matchMode = new MatchMode(curVal);
				break;
				
				
			case 3:
				// An empty field 3 breaks to the index increment below, so parsing continues with
				// the formatted fields from 4 on.
				if (curVal.length()==0)
					break;

				/***** Start parsing unformatted address *****/
				StringBuffer line = new StringBuffer(100);
				ArrayList lines = new ArrayList(5);
				// Each line must end with ':', the way putAddressIntoStringBuffer writes them.
				// Example: "1;US;;A\;B:C:;" gives field 3 "A;B:C:" and the lines "A;B" and "C";
				// text after the last ':' is dropped.
				for (int j=0; j<curVal.length(); j++)
				{
					//escape char
					if (curVal.charAt(j)=='\\' && j+1<curVal.length() && curVal.charAt(j+1)==':')
					{
						line.append(':');
						j++;
					}
					else if (curVal.charAt(j) == ':') {
						lines.add(line.toString());
						line.delete(0, line.length());
					} else
						line.append(curVal.charAt(j));
				}
				// If no ':' was found, the address is still added, with unformattedAddressLines
				// left as it was.
				if (lines.size()>0) {
					String[] addressLines = new String[lines.size()];
					for (int j = 0; j < lines.size(); j++)
						addressLines[j] = (String) lines.get(j);
					currentAdr.unformattedAddressLines = addressLines; 
				}//end if
				/***** End parsing unformatted address *****/
				
				result.add(currentAdr);
				// Field 3 held lines, so this address is complete. The continue skips the index
				// increment and the next address starts at field 0.
				fieldValue.delete(0,fieldValue.length());
				fieldIndex=0;
				currentAdr = new GeocoderAddress();
				continue;
			
			
			case 4://NAME
			  currentAdr.name = curVal;
			  break;
			case 5://STREET
			  currentAdr.street = curVal;
			  break;
			case 6://INTERSECT STREET
			  currentAdr.intersectStreet = curVal;
			  break;
			case 7://SECONDARY UNIT
			  currentAdr.secUnit = curVal;
			  break;
			case 8://SUB AREA
			  currentAdr.subArea = curVal;
			  break;
			case 9://BUILT UP AREA
			  currentAdr.builtUpArea = curVal;
			  break;
			case 10://REGION (ORDER1)
			  currentAdr.order1 = curVal;
			  break;
			case 11://POSTAL CODE
			  currentAdr.postalCode = curVal;
			  break;
			case 12://POSTAL ADDON CODE
			  currentAdr.postalAddonCode = curVal;
			  break;
			case 13://FULL POSTAL CODE
			  currentAdr.fullPostalCode = curVal;
			  break;
			case 14://PO BOX
			  currentAdr.poBox = curVal;
			  break;
			
			case 15://HOUSE NUMBER, also used as full house number
			  currentAdr.houseNumber = curVal;
			  currentAdr.fullHouseNumber = currentAdr.houseNumber;
			  break;
			
			case 16://STREET NAME WITHOUT SUFFIX AND PREFIX
			  currentAdr.baseName = curVal;
			  break;
			
			case 17://STREET TYPE
			  currentAdr.streetType = curVal;
			  break;
			
			case 18://streetTypeBefore
			  currentAdr.streetTypeBefore = curVal.equals("T");
			  break;
			
			case 19://streetTypeAttached
			  currentAdr.streetTypeAttached = curVal.equals("T");
			  break;
				
			case 20://STREET PREFIX ABBR
			  currentAdr.streetPrefix = curVal;
			  break;
			
			case 21://STREET SUFFIX ABBR
			  currentAdr.streetSuffix = curVal;
			  break;
			
			case 22://STREET SIDE
			  // An empty side field becomes the character 0.
			  currentAdr.side = (curVal.length()>0) ? curVal.charAt(0) : 0;
			  break;
			
			case 23://PERCENT DOUBLE
			  try {
				  currentAdr.percent = Double.parseDouble(curVal);
			  }catch (Exception e){
				  log.error("SQLGeocoderStub.loadAddresses Case 23 Exception 2:{0}", new String[] { e.getMessage() });
			  }
			  break;
			
			case 24://EDGEID LONG
			  try {
				  currentAdr.edgeId = Long.parseLong(curVal);
			  }catch (Exception e){
				  log.error("SQLGeocoderStub.loadAddresses Case 24 Exception 3:{0}", new String[] { e.getMessage() });
			  }
			  break;
			
			case 25://MESSAGE
			  currentAdr.errorMessage = new StringBuffer(curVal);
			  break;
				
			case 26://MATCHCODE
			  try {
				  currentAdr.matchCode = Integer.parseInt(curVal);
			  }catch (Exception e){
				  log.error("SQLGeocoderStub.loadAddresses Case 26 Exception 4:{0}", new String[] { e.getMessage() });
			  }
			  break;

			  
			case 27://LASTLINE
			  currentAdr.lastline = curVal;
			  break;
				
			  
			case 28://LONGITUDE
				// Coordinates are created only when the longitude field has a value; the latitude
				// field is then stored in index 1.
				if (!(SQLParserStub.isNull(curVal)))
				{			
					currentAdr.coordinates = new double[2];
					try {
						currentAdr.coordinates[0] = Double.parseDouble(curVal);
					}catch (Exception e){
						log.error("SQLGeocoderStub.loadAddresses Case 28 Exception 5:{0}:", new String[] { e.getMessage() });
					}
				}
				break;
				
				
			case 29://LATITUDE
				// Without a longitude, coordinates stay null, the latitude is ignored, and the
				// address is later geocoded from text rather than reverse geocoded.
				if (!(SQLParserStub.isNull(curVal)) && currentAdr.coordinates!=null)
				{
					try {
						currentAdr.coordinates[1] = Double.parseDouble(curVal);
					}catch (Exception e){
						log.error("SQLGeocoderStub.loadAddresses Case 29 Exception 6:{0}", new String[] { e.getMessage() });
					}
				}
				// The latitude field ends a formatted address, so any further fields in the string
				// begin a new address at field 0.
				result.add(currentAdr);
				fieldValue.delete(0,fieldValue.length());
				fieldIndex=0;
				currentAdr = new GeocoderAddress();
				continue;
			
			}//end switch

			// Every field except the two that end an address moves the index forward and clears
			// the buffer for the next value.
			fieldIndex++;
			fieldValue.delete(0,fieldValue.length());			
			
		}//end check what is read.
		else{
			fieldValue.append(addressString.charAt(i));
		}//end if escape
	}// end for loop
	

	return result;
    }//end  method loadAddresses
  
  
  //escape a ";", a ":" or a "\"
  static String escape(String input)
  {
	  // Null becomes an empty string, so absent fields are written as empty fields between
	  // separators.
	  if (input==null)
		  return "";
	  
	  // Input with none of the three special characters is returned as is, without building a new
	  // string.
	  if (input.indexOf("\\")<0 && input.indexOf(";")<0 && input.indexOf(":")<0)
		  return input;
	  
	  StringBuffer result = new StringBuffer(input.length()+2);
	  for (int i=0; i<input.length(); i++)
	  {
		  // Example: "A;B:C" becomes "A\;B\:C", which loadAddresses reads back as the original
		  // text.
		  if (input.charAt(i)=='\\' || input.charAt(i)==';' || input.charAt(i)==':')
			  result.append("\\"+input.charAt(i));
		  else
			  result.append(input.charAt(i));
	  }
	  return result.toString();
  }
  
  
  /**
   * Appends one address in the semicolon layout read by loadAddresses: id, country and match mode,
   * then either the unformatted lines or an empty field 3 followed by the formatted fields. The
   * match vector and srid follow the latitude as two extra fields.
   */
  public static void putAddressIntoStringBuffer(StringBuffer buffResult, GeocoderAddress currentGeocdedResult)
	{
		  // The id is appended without escaping, unlike the other text fields.
		  buffResult.append(currentGeocdedResult.id);
		  buffResult.append(';');
		  buffResult.append(escape(currentGeocdedResult.country));
		  buffResult.append(';');
		  buffResult.append(escape(currentGeocdedResult.matchMode!=null ? currentGeocdedResult.matchMode.matchModeStr : "DEFAULT"));
		  buffResult.append(';');
		  // Each line is escaped and ended with ':', then ';' closes field 3. Example: id "7",
		  // country "US", no match mode and lines "A" and "B" give "7;US;DEFAULT;A:B:;".
		  if (currentGeocdedResult.unformattedAddressLines!=null && currentGeocdedResult.unformattedAddressLines.length>0)
		  {
			  for (int j=0; j<currentGeocdedResult.unformattedAddressLines.length; j++)
				  buffResult.append(escape(currentGeocdedResult.unformattedAddressLines[j])).append(':');
			  
			  buffResult.append(';');
			  
		  }else{
		  
			  // This empty field 3 tells loadAddresses to read the formatted fields that follow.
			  buffResult.append(';');
			  //no unformatted address lines, write the formatted fields
			  buffResult.append(escape(currentGeocdedResult.name));
			  buffResult.append(';');
			  buffResult.append(escape(currentGeocdedResult.street));
			  buffResult.append(';');
			  buffResult.append(escape(currentGeocdedResult.intersectStreet));
			  buffResult.append(';');
			  buffResult.append(escape(currentGeocdedResult.secUnit));
			  buffResult.append(';');
			  buffResult.append(escape(currentGeocdedResult.settlement));
			  buffResult.append(';');
			  buffResult.append(escape(currentGeocdedResult.municipality));
			  buffResult.append(';');
			  buffResult.append(escape(currentGeocdedResult.getRegion()));
			  buffResult.append(';');
			  buffResult.append(escape(currentGeocdedResult.postalCode));
			  buffResult.append(';');
			  buffResult.append(escape(currentGeocdedResult.postalAddonCode));
			  buffResult.append(';');
			  buffResult.append(escape(currentGeocdedResult.fullPostalCode));
			  buffResult.append(';');
			  buffResult.append(escape(currentGeocdedResult.poBox));
			  buffResult.append(';');
			  buffResult.append(escape(currentGeocdedResult.houseNumber));
			  buffResult.append(';');
			  buffResult.append(escape(currentGeocdedResult.baseName));
			  buffResult.append(';');
			  buffResult.append(escape(currentGeocdedResult.streetType));
			  buffResult.append(';');
			  // Flags are written as "T" or "F", the letters that loadAddresses compares against.
			  buffResult.append(currentGeocdedResult.streetTypeBefore ? "T" : "F");
			  buffResult.append(';');
			  buffResult.append(currentGeocdedResult.streetTypeAttached ? "T" : "F");
			  buffResult.append(';');
			  buffResult.append(escape(currentGeocdedResult.streetPrefix));
			  buffResult.append(';');
			  buffResult.append(escape(currentGeocdedResult.streetSuffix));
			  buffResult.append(';');
			  buffResult.append(currentGeocdedResult.side);
			  buffResult.append(';');
			  buffResult.append(currentGeocdedResult.percent);
			  buffResult.append(';');
			  buffResult.append(currentGeocdedResult.edgeId);
			  buffResult.append(';');
			  buffResult.append(currentGeocdedResult.errorMessage!=null ? escape(currentGeocdedResult.errorMessage.toString()) : "");
			  buffResult.append(';');
			  buffResult.append(currentGeocdedResult.matchCode);
			  buffResult.append(';');
			  buffResult.append(escape(currentGeocdedResult.lastline));
			  buffResult.append(';');
			  // Missing coordinates give two empty fields; otherwise the string is longitude, ';',
			  // latitude, ';'.
			  buffResult.append(currentGeocdedResult.coordinates==null ? ";;" : (currentGeocdedResult.coordinates[0]+";"+currentGeocdedResult.coordinates[1]+";"));
			  buffResult.append(currentGeocdedResult.getMatchVector());
			  buffResult.append(';');
			  buffResult.append(currentGeocdedResult.srid);
			  buffResult.append(';');
		
		  }
  } 
  
  
	  /**
	   * Sets the connection to use instead of the default connection.
	   */
	public static void setConnection(Connection connection)
    {
    	// Replaces the shared connection used by initialization and lookups in later calls; it
    	// takes effect only if set before the first use.
    	SQLGeocoderStub.conn = connection;
    }

/**
	   * returns a list of the country_code_2 values from the user's gc_country_profile table.
	   * */
	  private static ArrayList readCountryList(String username) throws SQLException, LBSException
	  {
		  // Any name other than "USER" is wrapped in single quotes before it is passed to
		  // Util.enquoteNameSQLName.
		  if (!username.equals("USER"))
			  username = "'"+username+"'";
		  				
		  if (conn==null)
			  conn = new OracleDriver().defaultConnection();

		  PreparedStatement stmt = null;
		  ResultSet rset = null;
		  ArrayList result = new ArrayList(20);
		  
		  stmt = conn.prepareStatement("select country_code_2 from "+ Util.enquoteNameSQLName(conn,username) +".gc_country_profile");
		  rset = stmt.executeQuery();
		  
		  // Codes are returned in query order and may include null or empty values, which
		  // initializeDBUser skips.
		  while (rset.next())
		  	result.add(rset.getString(1));
		  
			  
		  rset.close();
		  stmt.close();
		  
		  
		  return result;
	  }
}
