package oracle.spatial.geocoder.common;

import java.io.Serializable;
import java.util.Objects;

import oracle.spatial.geocoder.parser.AddressFormat;
import oracle.spatial.geocoder.server.GeocoderException;
import oracle.spatial.geocoder.util.Logger;
import oracle.spatial.util.Util;

/************************************************
 * A class holding the address information
 * <pre><code>
 * a last line is either a concatenation of the city, region and postal code (US), 
 * or a concatenation of the city, postal code (other countries)
 * </code></pre>
 *
 */
public class GeocoderAddress implements Cloneable, Serializable
{
  /**
   * Changing this value makes earlier serialized instances unreadable.
   */
  static final long serialVersionUID = -1671644427210214498L;

  /*
   * fields in the GeocodeAddress
   */

  /** unique identifier for this address **/
  public String id;

  /** match mode used in geocoder **/
  public MatchMode matchMode = null;

  /** The SRS for the output addresses. The default is SDO:8307. **/
  public String srsName = "SDO:8307";

  /** EPSG srid used for the output geometry. A value of 0 means not set. **/
  public int srid = 0;

  /** The max. number of potential matches. **/
  public int nMultiMatch = 4;

  /** An unformatted address. **/
  public String[] unformattedAddressLines = null;

  /** name **/
  public String name = null;

  /** alternate country name **/
  public boolean altCountryName = false;

  /** alternate region name **/
  public String altRegionName = null;

  /** alternate order1 **/
  public String altOrder1 = null;

  /** The street name and the street type. The value can be |MAIN, MAIN|, or MAIN ST. **/
  public String street = null;

  /** The name of the intersected street. **/
  public String intersectStreet = null;

  /** Secondary unit (apt. no.). **/
  public String secUnit = null;

  /** The name of the settlement if exists in the address. **/
  public String settlement = null;

  /** The name of the municipality if exists in the address. **/
  public String municipality = null;

  /** The match county. **/
  public String county = null;

  /** The name of the built-up area. **/
  public String builtUpArea = null;

  /** The name of the subarea. **/
  public String subArea = null;

  /** The name of the order 8 area. **/
  public String order8 = null;

  /** The name of the order 2 area. **/
  public String order2 = null;

  /** The name of the order 1 area. **/
  public String order1 = null;

  /** The name of the country. **/
  public String country = null;

  /** The name of the postal code. **/
  public String postalCode = null;

  /** The postal code addon. **/
  public String postalAddonCode = null;

  /** The postal code. **/
  public String fullPostalCode = null;

  /** The last line including postal code (US), postal code (other countries), the builtup area, etc. **/
  public String lastline = null;

  /** The language component of NID string. **/
  public String language = null;

  /** The PO Box number for the PO Box match. **/
  public String poBox = null;

  /** The house number in numeric format for sorting. **/
  public String houseNumber = null;

  /** The full house number. Which is complete first and last values of a range. **/
  public String fullHouseNumber = null;

  /** Code to show if house number element exists in the request. **/
  public boolean houseNumberElemExists = false;

  /** The base name in the street name. **/
  public String baseName = null;

  /** The original base name in the street name. **/
  public String origBaseName = null;

  /** The street type. **/
  public String streetType = null;

  /** The full street type. **/
  public String fullStreetType = null;

  /** A flag indicate if the street type is before the base name. **/
  public boolean streetTypeBefore = false;

  /** A flag indicate if the street type is attached to the base name. **/
  public boolean streetTypeAttached = false;

  /** The street prefix. **/
  public String streetPrefix = null;

  /** The full street prefix. **/
  public String fullStreetPrefix = null;

  /** The street suffix. **/
  public String streetSuffix = null;

  /** The full street suffix. **/
  public String fullStreetSuffix = null;

  /** The alternative street name, the street name and the street type. **/
  public String altStreet = null;

  /** The alternative house number. **/
  public String altHouseNumber = null;

  /** The alternative full house number. Which is complete first and last values of a range. **/
  public String altFullHouseNumber = null;

  /** The alternative street base name. **/
  public String altBaseName = null;

  /** The original alternative street base name. **/
  public String altOrigBaseName = null;

  /** The alternative street type. **/
  public String altStreetType = null;

  /** A flag indicate if the alternative street type is before the base name. **/
  public boolean altStreetTypeBefore = false;

  /** A flag indicate if the alternative street type is attached to the base name. **/
  public boolean altStreetTypeAttached = false;

  /** The alternative street prefix. **/
  public String altStreetPrefix = null;

  /** The alternative full street prefix. **/
  public String altFullStreetPrefix = null;

  /** The alternative street suffix. **/
  public String altStreetSuffix = null;

  /** The alternative full street suffix. **/
  public String altFullStreetSuffix = null;

  /** The range from. **/
  public int rangeFrom = 0;

  /** The range to. **/
  public int rangeTo = 1;

  /** The side of the matched edge where the interpolated address point is on. **/
  public char side = ' ';

  /** The percent offset along the matched edge where the interpolated address point is on.**/
  public double percent = 0.0;

  public int dca = 0;

  /** An array of double to hold the coordinates of the output geometry. **/
  public double[] coordinates = null;

  /** Subtract value for the address match quality. **/
  public int matchCode = 0;

  /** The error message for an unmatched address. **/
  public StringBuffer errorMessage = null;

  /** If input request has match sequence. Default value is 0 **/
  public int matchSequence = 0;
  /** Score provided by the StringScoring algorithm on municipality, state **/
  public int stringScore = 0;

  /** Will contain Local Timezone ID **/
  public String timeZone = "";
  /** Will contain GMT so we may calculate Daylight Savings on client side application **/
  public String gmtOffset = "";

  /** The input address elements. **/
  private String inputVector = null;

  /** A bit vector representing the match quality between input address elements and the matched address elements. **/
  private String matchVector = null;

  /** A flag indicate if the address is unformatted (or one-line address). **/
  public  boolean unformatted = false;

  /** A flag indicate if the subArea was found in NID. **/
  public boolean foundSubArea = true;

  /** A flag indicate if the baseName was identified and not the streetype. **/
  public boolean baseNameIsStreetType = true;

  /** The candidate street type of the request. **/
  public String candidateStreetType = null;

  /** A flag indicate if the builtupArea is copied from region or not. **/
  public boolean builtUpCopiedFromRegion = false;

  /** A flag to indicate that an administrative area is set or not. **/
  private boolean hasSubArea = false;

  /** A flag to indicate that a time zone is required or not. **/
  private boolean timeZoneRequired = false;

  /** The address format for the country. **/
  public AddressFormat addressFormat = null;

  /** A flag indicate if the street name (non-numeric element in the street) is used as the base name. **/
  public boolean useStreetAsBaseName = false;

  /** A flag indicate if the alternative coordinates are used. **/
  public boolean useAltCoordinates = false;

  /** A flag to indicate order 1 is unknown (say true) or a value is copied from builtUpArea or order2 areas. **/
  public boolean order1Unknown = false;

  /** The original Address. **/
  public String originalAddressBeforeParsing = null;
  
  /** A flag indicate if the address has been processed by Lucene. **/
  public boolean luceneProcessed = false;
  
  /** The string similarity **/
  public int scoreStrSim = -1;
  
  public boolean snap_to_named_road = false;
  
  /**
   * isEmpty compares this case-insensitively with "XML" and "JSON".
   */
  public String typeOfRequest = null;

  /**
   * Static, so it is shared by all instances and is not part of the serialized form.
   */
  private static Logger log = Logger.getLogger( "oracle.spatial.geocoder.common.GeocoderAddress" );
  
  /** The ID of the matched edge. **/
  public long edgeId = 0;
  
  /** A flag to add vector detail back in certain calls **/
  public boolean matchVectorDetail = false;
  /**
   * This is stored as text. setHnRank restores "false" for null or blank input.
   */
  public String hnRank = "false";
  
  /** The settlement id. **/
  public long settlementId = -1;
  
  /** The municipality id. **/
  public long municipalityId = -1;
  
  /** The parent area id. **/
  public long parentAreaId = -1;
  
  /** The region id. **/
  public long regionId = -1;
  
  /*
   * define a geocodeAddress with nothing inside.
   */
  public GeocoderAddress()
  {

  }
  /**
   * Constructor for the GeocoderAddress class.
   *
   * @param country The name of the country.
   * @param longitude The longitude.
   * @param latitude The latitude.
   */
  public GeocoderAddress( String country, double longitude, double latitude )
  {
    // The String cast selects the language constructor over the altitude one. A null language
    // leaves language null.
    this( country, longitude, latitude, (String) null );
  }

  /**
   * Constructor for the GeocoderAddress class.
   *
   * @param country The name of the country.
   * @param longitude The longitude.
   * @param latitude The latitude.
   * @param altitude The altitude.
   */
  public GeocoderAddress( String country, double longitude, double latitude, int altitude )
  {
    this( country, longitude, latitude, altitude, null );
  }

  /**
   * Constructor for the GeocoderAddress class.
   *
   * @param country The name of the country.
   * @param longitude The longitude.
   * @param latitude The latitude.
   * @param language The address language.
   *
   */
  public GeocoderAddress( String country, double longitude, double latitude, String language )
  {
    this.setCountry( country );
    // Two-element coordinates mean no altitude. The altitude constructors use three elements.
    coordinates = new double[2];
    coordinates[0] = longitude;
    coordinates[1] = latitude;
    log.finest("This following log#1 in GeocoderAddress.constructor will help to see if need to set road.languageCode in Road.init method:");
    log.finest("language #1 in GeocodeerAddress.constructor: >>{0}", new String[]{ this.language });
    /*
     * the "language" field holds the address language,
     * e.g. english (ENG), french (FRE), and so on
     */
    this.setAddressLanguage( language );
    log.finest("This following log#2 in GeocoderAddress.constructor will help to see if need to set road.languageCode in Road.init method:");
    log.finest("language #2 in GeocodeerAddress.constructor: >>{0}", new String[]{ this.language });
  }

  /**
   * Constructor for the GeocoderAddress class.
   *
   * @param country The name of the country.
   * @param longitude The longitude.
   * @param latitude The latitude.
   * @param altitude The altitude.
   * @param language The address language.
   */
  public GeocoderAddress( String country, double longitude, double latitude, int altitude, String language )
  {
    this.setCountry( country );
    coordinates = new double[3];
    coordinates[0] = longitude;
    coordinates[1] = latitude;
    coordinates[2] = altitude;
    log.finest("This following log#3 in GeocoderAddress.constructor will help to see if need to set road.languageCode in Road.init method:");
    log.finest("language #3 in GeocodeerAddress.constructor: >>{0}", new String[]{ this.language });
    this.setAddressLanguage( language );
    log.finest("This following log#4 in GeocoderAddress.constructor will help to see if need to set road.languageCode in Road.init method:");
    log.finest("language #4 in GeocodeerAddress.constructor: >>{0}", new String[]{ this.language });
  }

  /**
  * Another constructor for the GeocoderAddress class.
  * It is used for table geocoding.
  *
  * @param name A place name.
  * @param street The complete street name. Use either a full-formatted street name like "SOUTH MAIN RD" or " MAIN RD" or "NE SOUTH MAIN ST SE ".
  * @param builtUpArea The name of the builtUpArea.
  * @param order8 The name of the order8 area.
  * @param order2 The name of the order2 area.
  * @param order1 The name of the order1 area.
  * @param country The name of the country.
  * @param postalCode The postal code.
  * @param postalAddonCode The postal addon code.
  */
  public GeocoderAddress( String name,
                          String street,
                          String builtUpArea,
                          String order8,
                          String order2,
                          String order1,
                          String country,
                          String postalCode,
                          String postalAddonCode )
  {
    this.setName( name );
    this.setStreet( street );
    this.setBuiltUpArea( builtUpArea );
    this.setOrder8( order8 );
    this.setOrder2( order2 );
    this.setOrder1( order1 );
    this.setCountry( country );
    this.setPostalCode( postalCode );
    this.setPostalAddonCode( postalAddonCode );
    log.finest("This following log#5 in GeocoderAddress.constructor will help to see if need to set road.languageCode in Road.init method:");
    log.finest("gdf language #5 in GeocodeerAddress.constructor: >>{0}", new String[]{ this.language });
  }

  /**
   * Another constructor for the GeocoderAddress class.
   * It is used for table geocoding.
   *
   * @param name A place name.
   * @param street The complete street name. Use either a full-formatted street name like "SOUTH MAIN RD" or " MAIN RD" or "NE SOUTH MAIN ST SE".
   * @param settlement The name of the settlement.
   * @param municipality The name of the municipality.
   * @param region The name of the region (order1).
   * @param country The name of the country.
   * @param postalCode The postal code.
   * @param postalAddonCode The postal addon code.
   */
  public GeocoderAddress( String name,
                          String street,
                          String settlement,
                          String municipality,
                          String region,
                          String country,
                          String postalCode,
                          String postalAddonCode )
  {
    this.setName( name );
    this.setStreet( street );
    this.setSettlement( settlement );
    this.setMunicipality( municipality );
    this.setRegion(region);
    this.setCountry( country );
    this.setPostalCode( postalCode );
    this.setPostalAddonCode( postalAddonCode );
    log.finest("This following log#6 in GeocoderAddress.constructor will help to see if need to set road.languageCode in Road.init method:");
    log.finest("language #6 in GeocodeerAddress.constructor: >>{0}", new String[]{ this.language });
  }

  /**
  * Another constructor for the GeocoderAddress class with additional language field.
   * It is used as the country-specific post code for post code geocoding.
   *
   * @param country The name of the country.
   * @param postalCode The postal code.
   * @param postalAddonCode The postal addon code.
   * @param language The language of the specific geocoder.
   */
  public GeocoderAddress( String country, String postalCode, String postalAddonCode, String language )
  {
    this.setCountry( country );
    this.setPostalCode( postalCode );
    this.setPostalAddonCode( postalAddonCode );
    log.finest("This following log#7 in GeocoderAddress.constructor will help to see if need to set road.languageCode in Road.init method:");
    log.finest("language #7 in GeocodeerAddress.constructor: >>{0}", new String[]{ this.language });
    this.setAddressLanguage( language );
    log.finest("This following log#8 in GeocoderAddress.constructor will help to see if need to set road.languageCode in Road.init method:");
    log.finest("language #8 in GeocodeerAddress.constructor: >>{0}", new String[]{ this.language });
  }

  /**
  * Another constructor for the GeocoderAddress class with additional language field.
   * It is used as an alias of the post code-based constructor.
   *
   * @param country The name of the country.
   * @param postalCode The postal code.
   * @param language The language of the specific geocoder.
   */
  public GeocoderAddress( String country, String postalCode, String language )
  {
    this( country, postalCode, null, language );
    log.finest("This following log#9 in GeocoderAddress.constructor will help to see if need to set road.languageCode in Road.init method:");
    log.finest("language #9 in GeocodeerAddress.constructor: >>{0}", new String[]{ this.language });
  }

  /**
   * Constructor for the GeocoderAddress class.
   *
   * @param longitude The longitude.
   * @param latitude The latitude.
   */
  public GeocoderAddress( double longitude, double latitude )
  {
    // setCountry ignores null, so the country stays null.
    this( null, longitude, latitude, (String) null );
  }

  /**
   * Constructor for the GeocoderAddress class.
   *
   * @param longitude The longitude.
   * @param latitude The latitude.
   * @param altitude The altitude.
   */
  public GeocoderAddress( double longitude, double latitude, int altitude )
  {
    this( null, longitude, latitude, altitude, null );
  }
  
  /**
   * Constructor for the GeocoderAddress class.
   *
   * @param longitude The longitude.
   * @param latitude The latitude.
   * @param language The address language.
   */
  public GeocoderAddress( double longitude, double latitude, String language )
  {
    this( null, longitude, latitude, language );
    
  }
  

  /**
   * Constructor for the GeocoderAddress class.
   *
   * @param longitude The longitude.
   * @param latitude The latitude.
   * @param altitude The altitude.
   * @param language The address language.
   */
  public GeocoderAddress( double longitude, double latitude, int altitude, String language )
  {
    this( null, longitude, latitude, altitude, language );
  }
  public GeocoderAddress returnEmptyGAWithId0()
  {
  	// This always builds a fresh instance and reads nothing from this address.
  	GeocoderAddress emptyAddress = new GeocoderAddress();
  	emptyAddress.setId("0");
  	return emptyAddress;
  }
  /**
   * Get the address id.
   *
   * @return The id found in the request, or -1 if it is not numeric.
   */
  public long getId()
  {
    long numericId = -1;
    try
    {
      // Long.parseLong throws NumberFormatException for null as well as non-numeric text, so both
      // give -1. The id "0" gives 0.
      numericId = Long.parseLong( id );
    }
    catch (NumberFormatException e)
    {
      numericId = -1;
    }
    return numericId;
  }
  public String getNewId()
  {
    return id;
  }
  
  
  /**
   * Set the address id.
   *
   * @param id The address id
   */
  public void setId( String id )
  {
    this.id = id;
  }

  /**
   * Set the address id.
   *
   * @param id The address id
   */
  public void setId( long id )
  {
    this.id = String.valueOf(id);
  }

  
  /**
   * Get the edge id.
   *
   * @return The id.
   */
  public long getEdgeId()
  {
    return edgeId;
  }
  
  public void setSnapToNamedRoad()
  {
    snap_to_named_road = true;
  }
  
  public boolean getSnapToNamedRoad()
  {
    return snap_to_named_road;
  }
  
  /**
   * Sets the coordinates array.
   *
   * @param longitude The first coordinate.
   * @param latitude The second coordinate.
   */
  public void setCoordinates( double longitude, double latitude )
  {
    // A new array is allocated on each call, so clones and callers holding the old array keep the
    // old values.
    coordinates = new double[2];

    coordinates[0] = longitude;
    coordinates[1] = latitude;
  }

  /**
   * Sets the coordinates array.
   *
   * @param longitude The first coordinate.
   * @param latitude The second coordinate.
   * @param altitude The third coordinate.
   */
  public void setCoordinates( double longitude, double latitude, int altitude )
  {
    coordinates = new double[3];

    coordinates[0] = longitude;
    coordinates[1] = latitude;
    coordinates[2] = altitude;
  }

  /**
   * Gets the coordinates array.
   *
   * @return The coordinates array.
   */
  public double[] getCoordinates()
  {
    return coordinates;
  }

  /**
   * Get the matchMode.
   *
   * @return The match mode (DEFAULT, EXACT, RELAX_BUILTUP_AREA, RELAX_BUILTUP_AREA_FUZZY,
   *    RELAX_STREET_TYPE, RELAX_POSTAL_CODE, ADMIN_BOUND).
   */
  public MatchMode getMatchMode()
  {
    return matchMode;
  }

  /**
   * Set the match mode. If not given or not known, the value is "DEFAULT".
   *
   * @param matchModeStr (DEFAULT, EXACT, RELAX_BUILTUP_AREA, RELAX_BUILTUP_AREA_FUZZY,
   *    RELAX_STREET_TYPE, RELAX_POSTAL_CODE, ADMIN_BOUND).
   */
  synchronized public void setMatchMode( String matchModeStr )
  {
    // A null or empty mode becomes DEFAULT before uppercasing, so the comparison is
    // case-insensitive.
    if ( matchModeStr == null || matchModeStr.equals("") )
    {
      matchModeStr = "DEFAULT";
    }

    matchModeStr = matchModeStr.toUpperCase();
    
    // Any mode starting with RELAX_MASK= is kept with its suffix unchecked. Every other unknown
    // mode silently becomes DEFAULT rather than raising an error.
    if ( matchModeStr.startsWith( "RELAX_MASK=" )
         ||  matchModeStr.equals( "EXACT" )
         || matchModeStr.equals( "RELAX_STREET_TYPE" )
         || matchModeStr.equals( "RELAX_HOUSE_NUMBER" )
         || matchModeStr.equals( "RELAX_BASE_NAME" )
         || matchModeStr.equals( "RELAX_POSTAL_CODE" )
         || matchModeStr.equals( "RELAX_BUILTUP_AREA_FUZZY" )
         || matchModeStr.equals( "RELAX_BUILTUP_AREA" )
         || matchModeStr.equals( "ADMIN_BOUND" )
         || matchModeStr.equals( "POSTALCODE" )
         || matchModeStr.equals( "RELAX_ALL" )
         || matchModeStr.equals( "RELAX_POI_NAME" )
         || matchModeStr.equals( "PARSE_ONLY" )
         || matchModeStr.equals( "DEFAULT" ) )
    {
      // known match mode, keep it
    }
    else
    {
      matchModeStr = "DEFAULT";
    }
    
    // A new MatchMode replaces the old one, so an instance obtained earlier from getMatchMode is
    // unaffected.
    this.matchMode = new MatchMode( matchModeStr );
  }

  /**
   * Get the max number of potential matches.
   *
   * @return The max number of potential matches.
   */
  public int getNMultiMatch()
  {
    return nMultiMatch;
  }

  /**
   * Set the max number of potential matches.
   *
   * @param nMultiMatch The max number of potential matches.
   */
  public void setNMultiMatch( int nMultiMatch )
  {
    // Zero or negative values are ignored and keep the previous limit (4 by default).
    if ( nMultiMatch > 0 )
    {
      this.nMultiMatch = nMultiMatch;
    }
  }

  /**
   * Get the unformatted address lines.
   *
   * @return The unformatted address lines.
   */
  public String[] getUnformattedAddressLines()
  {
    return unformattedAddressLines;
  }

  /**
   * Set the unformatted address lines.
   *
   * @param unformattedAddressLines  The unformatted address lines.
   */
  public void setUnformattedAddressLines( String[] unformattedAddressLines )
  {
    this.unformattedAddressLines = unformattedAddressLines;
  }

  /**
   * Get the name.
   *
   * @return The name part of the address
   */
  public String getName()
  {
    return name;
  }

  /**
   * Set the name.
   *
   * @param name The name part of the address
   */
  public void setName( String name )
  {
    if ( name != null )
    {
      this.name = name.toUpperCase();
    }
  }

  /**
   *  Get a flag indicating whether or not an alternate country name was detected
   *
   * @return The indicator: true or false.
   */
  public boolean getaltCountryName()
  {
    return altCountryName;
  }

  /**
   *  Get the alternate order1 name
   *
   * @return The alternate order1 name,
   */
  public String getaltOrder1()
  {
    return altOrder1;
  }

  /**
   *  Get the alternate region name
   *
   * @return The alternate region name,
   */
  public String getaltRegionName()
  {
    return altRegionName;
  }

  /**
   *  Set the flag that an alternate country name was detected.
   */
  public void setaltCountryName()
  {
    altCountryName = true;
  }

  public void resetaltCountryName()
  {
    altCountryName = false;
  }

  /**
    * Set the name of altorder1 example Quebec
    *
    * @param altOrder1 The order1 name
    */
  public void setaltOrder1 ( String altOrder1 )
  {
    this.altOrder1 = altOrder1;
  }

  /**
    * Set the name of the alternate region
    *
    * @param altRegionName The order1 name
    */
  public void setaltRegionName ( String altRegionName )
  {
    this.altRegionName = altRegionName;
  }

  /**
   * Get the street.
   *
   * @return The street name (e.g., MAIN ST).
   */
  public String getStreet()
  {
    return street;
  }

  /**
   * Set the street.
   *
   * @param street The street name can be a base name or a full street name
   */
  public void setStreet( String street )
  {
    if ( street != null )
    {
      this.street = street.toUpperCase();
    }
  }

  /**
   * Get the intersect street.
   *
   * @return The intersected street name.
   */
  public String getIntersectStreet()
  {
    return intersectStreet;
  }

  /**
   * Set the intersect street.
   *
   * @param intersectStreet The intersected street name can be a base name or a full street name
   */
  public void setIntersectStreet( String intersectStreet )
  {
    if ( intersectStreet != null )
    {
      this.intersectStreet = intersectStreet.toUpperCase();
    }
  }

  /**
   * Get the second unit.
   *
   * @return The second unit.
   */
  public String getSecUnit()
  {
    return secUnit;
  }

  /**
   * Set the second unit, or apt num.
   *
   * @param secUnit The second unit, or apt num
   */
  public void setSecUnit( String secUnit )
  {
    if ( secUnit != null )
    {
      this.secUnit = secUnit.toUpperCase();
    }
  }

  /**
   * Get the settlement.
   *
   * @return The settlement name.
   */
  public String getSettlement()
  {
    // This mirrors setSettlement: subArea holds the settlement only once a municipality has pushed
    // it there.
    if ( subArea != null && subArea.length() > 0 )
    {
      return subArea;
    }
    else
    {
      return builtUpArea;
    }
  }

  /**
   * Set the settlement. This name can be from the
   * municipality or city extract and thus not actually
   * the settlement name. This value is stored in
   * either the builtUpArea or the subArea, depending
   * on whether setMunicipality has set a municipality.
   * If so, this value is placed into subArea, else it is
   * used for builtUpArea.
   * Basically you want your settlement to hold a sub-local geography
   * and your municipality to hold your greater local geography.
   * If you are only using one geography type, use one or the other.
   *
   * @param settlement The settlement name
   */
  public void setSettlement( String settlement )
  {
    // A null or blank settlement is stored as null. It is trimmed and uppercased before storing.
    String upcaseSettlement = null;
    if ( settlement != null && settlement.trim().length() != 0 )
    {
      upcaseSettlement = settlement.trim().toUpperCase();
    }

    // Without a municipality, the settlement is the built-up area itself. With one, it sits below
    // it in subArea.
    if ( !hasSubArea )
    {
      this.builtUpArea = upcaseSettlement;
    }
    else
    {
      this.subArea = upcaseSettlement;
    }
  }

  /**
   * Get the municipality.
   *
   * @return The municipality name.
   */
  public String getMunicipality()
  {
    // The municipality exists only as builtUpArea paired with a non-null subArea. With no subArea,
    // builtUpArea is the settlement, so null is returned.
    if ( subArea == null ) return null;
    return builtUpArea;
  }

  /**
   * Set the municipality. This name can be from the
   * municipality or city extract. A non-empty value is placed
   * into builtUpArea; if no municipality was set before, the
   * current builtUpArea is moved into subArea first.
   * An empty value moves subArea back into builtUpArea.
   * Basically you want your settlement to hold a sub-local geography
   * and your municipality to hold your greater local geography.
   * If you are only using one geography type, use one or the other.
   *
   * @param municipality The municipality name
   */
  public void setMunicipality( String municipality )
  {
    // hasSubArea records whether a municipality was set, and it decides where setSettlement
    // writes. A blank or null value moves subArea back into builtUpArea (possibly null) and leaves
    // subArea as it was. A non-empty value pushes the current builtUpArea down into subArea, but
    // only on the first call. Either call order gives the same result. setSettlement("north") then
    // setMunicipality("city") yields subArea=NORTH and builtUpArea=CITY. setMunicipality("city")
    // then setSettlement("north") yields the same.
    if ( municipality == null || municipality.trim().length() == 0 )
    {
      hasSubArea = false;
      builtUpArea = subArea;
    }
    else
    {
      if ( !hasSubArea )
      {
        subArea = builtUpArea;
      }
      // The municipality is uppercased but not trimmed, unlike the settlement.
      builtUpArea = municipality.toUpperCase();
      hasSubArea = true;
    }
  }

  /**
   * Set the county.
   *
   * @param county The match county
   */
  public void setCounty( String county )
  {
    // A null or blank county clears the field.
    if ( county == null || county.trim().length() == 0 )
    {
      this.county =  null;
    }
    else
    {
      this.county = county.toUpperCase();
    }
  }

  /**
   * Get the county.
   *
   * @return The county name.
   */
  public String getCounty()
  {
    return county;
  }

  /**
   * Get the optional region (order1).
   *
   * @return The optional region name.
   */
  public String getRegion()
  {
    return order1;
  }

  /**
   * Set the region, which is a city's parent
   * area or a provincial extract. The value is stored as order 1.
   *
   * @param region The region name
   */
  public void setRegion( String region )
  {
    // Unlike setOrder1, a blank region clears order1 instead of being ignored.
    if ( region == null || region.trim().length() == 0 )
    {
      this.order1 =  null;
    }
    else
    {
      this.order1 = region.toUpperCase();
    }
  }

  @Deprecated
  public void setSubArea( String subArea )
  {
    this.subArea = subArea;
  }

  /**
   * Get the built-up area.
   *
   * @return The name of the built-up area.
   */
  public String getBuiltUpArea()
  {
    return builtUpArea;
  }

  /**
   * Set the built-up area.
   *
   * @param builtUpArea The builtUpArea name
   */
  public void setBuiltUpArea( String builtUpArea )
  {
    if ( builtUpArea == null || builtUpArea.trim().length() == 0 )
    {
      this.builtUpArea =  null;
    }
    else
    {
      this.builtUpArea = builtUpArea.toUpperCase();
    }
  }

  /**
   * Get the order8 area.
   *
   * @return The name of the order8 area.
   */
  public String getOrder8()
  {
    return order8;
  }

  /**
   * Set the order8 area.
   *
   * @param order8 The name of the order8 area.
   */
  public void setOrder8( String order8 )
  {
    if ( order8 != null )
    {
      this.order8 = order8.toUpperCase();
    }
  }

  /**
   * Get the order2 area.
   *
   * @return The name of the order2 area.
   */
  public String getOrder2()
  {
    return order2;
  }

  /**
   * Set the order2 area.
   *
   * @param order2 The order2 area name.
   */
  public void setOrder2( String order2 )
  {
    if ( order2 != null )
    {
      this.order2 = order2.toUpperCase();
    }
  }

  /**
   * Get the order1 area.
   *
   * @return The name of the order1 area.
   */
  public String getOrder1()
  {
    return order1;
  }

  /**
   * Set the order1 area.
   *
   * @param order1 The order1 area name.
   */
  public void setOrder1( String order1 )
  {
    if ( order1 != null )
    {
      this.order1 = order1.toUpperCase();
    }
  }

  /**
  * Get the country name.
  *
  * @return The country name of the address.
  */
  public String getCountry()
  {
    return country;
  }

  /**
   * Set the country name.
   *
   * @param country The country name of the address.
   */
  public void setCountry( String country )
  {
    // Null is ignored and keeps the previous country, as in the other plain setters.
    if ( country != null )
    {
      this.country = country.toUpperCase();
    }
  }

  /**
   * Get the postal code.
   *
   * @return The postal code.
   */
  public String getPostalCode()
  {
    return postalCode;
  }

  /**
   * Set the postal code.
   *
   * @param postalCode The postal code.
   */
  public void setPostalCode( String postalCode )
  {
    if ( postalCode != null )
    {
      this.postalCode = postalCode.toUpperCase();
    }
  }

  /**
   * Get the postal addon code.
   *
   * @return The postal addon code.
   */
  public String getPostalAddonCode()
  {
    return postalAddonCode;
  }

  /**
   * Set the postal addon code.
   *
   * @param postalAddonCode The postal addon code.
   */
  public void setPostalAddonCode( String postalAddonCode )
  {
    if ( postalAddonCode != null )
    {
      this.postalAddonCode = postalAddonCode.toUpperCase();
    }
  }

  /**
   * Clone the address.
   *
   * @return The cloned object.
   */
  public Object clone()
  {
    try
    {
      GeocoderAddress addressClone = null;
      // super.clone is a shallow copy. errorMessage and coordinates are copied so that changes to
      // the clone's buffer or coordinates do not reach this address. unformattedAddressLines,
      // matchMode and addressFormat stay shared.
      addressClone = (GeocoderAddress)super.clone();
      if ( this.errorMessage != null )
      {
        addressClone.errorMessage = new StringBuffer( this.errorMessage.toString() );
      }
      if ( this.coordinates != null )
      {
        addressClone.coordinates = this.coordinates.clone();
      }
      return addressClone;
    }
    catch (CloneNotSupportedException e)
    {
      // This is only reachable if Cloneable is removed from the class declaration. Callers cast
      // the result without a null check.
      return null;
    }
  }

  public String toPostalAddress( AddressFormat addressFormat )
         throws GeocoderException
  {
    String postalAddress = "";

    String countryOut = addressFormat.getCountry( this.getCountry() );

    // The grid has 8 lines of 11 positions. Line orders from the AddressFormat must stay below 8
    // and positions below 11, or addEntity throws ArrayIndexOutOfBoundsException.
    String[][] addrArray = new String[8][11];

    String line = "";

    // if the input request was unformatted and it is possible to transfer it as is
    if ( unformattedAddressLines != null )
    {
      // Unformatted input is returned line by line as given. It gets no country line and no
      // de-duplication, and only the final newline of each line is added.
      for ( int i = 0; i < unformattedAddressLines.length; i++ )
      {
        line = unformattedAddressLines[i];
        postalAddress += line + "\n";
      }
      return postalAddress;
    }

    // else build the postal address according to the country format
    addEntity( addrArray, addressFormat.getPoBoxLineOrder(), 0, this.poBox );
    addEntity( addrArray, addressFormat.getPlaceNameLineOrder(), 0, this.name );

    addEntity( addrArray, addressFormat.getStreetAddressLineOrder(), addressFormat.getHouseNumberInLineOrder(),    this.houseNumber );
    addEntity( addrArray, addressFormat.getStreetAddressLineOrder(), addressFormat.getSecondUnitInLineOrder(),      this.secUnit );

    int [] streetPositions = new int[4];
    streetPositions[0] = addressFormat.getStreetPrefixInLineOrder();
    streetPositions[1] = addressFormat.getStreetBaseNameInLineOrder();
    streetPositions[2] = addressFormat.getStreetSuffixInLineOrder();
    streetPositions[3] = addressFormat.getStreetTypeInLineOrder();

    // The whole street string goes to the earliest position used by any of prefix, base name,
    // suffix or type. For example, positions {-1, 3, -1, 2} place it at 2.
    addEntity( addrArray, addressFormat.getStreetAddressLineOrder(), min( streetPositions ),     this.street );

    addEntity( addrArray, addressFormat.getCityLineOrder(), addressFormat.getCityInLineOrder(), this.builtUpArea );

    // the region is left out when it equals the city and is optional
    if ( !Objects.equals( order1, builtUpArea ) || !addressFormat.isRegionOptional() )
    {
      addEntity( addrArray, addressFormat.getRegionLineOrder(), addressFormat.getRegionInLineOrder(),       this.order1 );
    }

    addEntity( addrArray, addressFormat.getPostalCodeLineOrder(), addressFormat.getPostalCodeInLineOrder(),   this.postalCode );
    // keep the input country name (same as for unformatted request)
    addEntity( addrArray, addressFormat.getCountryLineOrder(), addressFormat.getCountryInLineOrder(),        this.country );

    String previousLine = "";
    String cleanLine = "";

    // build the address
    for ( int i = 0; i < addrArray.length; i++ )
    {
      // get a line of the address
      String[] lineEntities = addrArray[i];
      line =  "";
      for ( int j = 0; j < lineEntities.length; j++ )
      {
        String addrEntity = lineEntities[j];
        // build a line of the address
        if ( addrEntity != null ) line += addrEntity + " ";
      }
      // Lines are compared case-insensitively and only against the last line written. Leading
      // empty lines are dropped, and a run of empty lines collapses to one.
      cleanLine = line.toUpperCase().trim();
      // Do not write a line if a line containing the same information already exists
      if ( cleanLine.compareTo( previousLine.toUpperCase().trim() ) != 0 )
      {
        postalAddress += line + "\n";
        previousLine  = line;
      }
    }

    // The formatted country name from the AddressFormat goes after a blank line. The input country
    // may already appear through its own slot.
    if ( countryOut != null )
    {
      postalAddress += "\n" + countryOut;
    }
    else
    {
      postalAddress += "\n";
    }

    // The final trim removes the trailing newline that is added when no formatted country exists.
    return postalAddress.trim();
  }

  private int max( int[] numbers )
  {
    int maxNumber = numbers[0];
    for ( int i = 1; i < numbers.length; i++ )
    {
      if ( numbers[i] > maxNumber ) maxNumber = numbers[i];
    }
    return maxNumber;
  }

  // smallest value, ignoring -1 entries
  private int min( int[] numbers )
  {
    // Entries of -1 mean the part is not in the format. For example, {-1, 3, -1, 2} gives 2. If
    // every entry is -1, the result is -1 and addEntity skips the street.
    int minNumber = numbers[0];

    for ( int i = 1; i < numbers.length; i++ )
    {
      if ( minNumber == -1 )          minNumber = numbers[i];
      else if ( numbers[i] != -1 )
      {
        if ( numbers[i] < minNumber ) minNumber = numbers[i];
      }
    }
    return minNumber;
  }

  /**
   * Add an address entity to the address array.
   *
   * @param addrArray The addrArray.
   * @param paramLineOrder The line order.
   * @param paramPosition The position.
   * @param paramValue The value.
   */
  public void addEntity( String[][] addrArray, int paramLineOrder, int paramPosition, String paramValue )
  {
    // A -1 line order or position means the format has no slot for the element, so the value is
    // dropped. A later call for the same cell overwrites an earlier one.
    if ( paramLineOrder > -1 && paramPosition > -1 )
    {
      addrArray[paramLineOrder][paramPosition] = paramValue;
    }

    return;
  }

  /**
   * Get the string representation of the object.
   *
   * @return The string representation of the object.
   */
  public String toString()
  {
    String geocoderAddressStr = "";

    geocoderAddressStr += "id = " + id + "\n";
    geocoderAddressStr += " seq = " + matchSequence + "\n";
    geocoderAddressStr += " name = "         + name         + "\n";
    geocoderAddressStr += " street = "       + street       + "\n";
    geocoderAddressStr += " (houseNumber = " + houseNumber;
    geocoderAddressStr += " streetPrefix = " + streetPrefix;
    geocoderAddressStr += " baseName = " + baseName;
    geocoderAddressStr += " streetType = " + streetType;
    geocoderAddressStr += " streetSuffix = " + streetSuffix;
    geocoderAddressStr += " apt = "         + secUnit      + ")\n";
    geocoderAddressStr += " intersecting_street = "         + intersectStreet      + "\n";
    geocoderAddressStr += " PO Box = "       + poBox        + "\n";
    geocoderAddressStr += " subArea = "      + subArea      + "\n";
    geocoderAddressStr += " settlement = "   + settlement   + "\n";
    geocoderAddressStr += " builtUpArea = "  + builtUpArea  + "\n";
    geocoderAddressStr += " order8_area = "      + order8   + "\n";
    geocoderAddressStr += " order2_area = "      + order2   + "\n";
    geocoderAddressStr += " order1_area = "     + order1    + "\n";
    geocoderAddressStr += " country = "      + country      + "\n";
    geocoderAddressStr += " language = "     + language     + "\n";
    geocoderAddressStr += " postalCode = "   + postalCode   + "\n";
    geocoderAddressStr += " postalAddOnCode = "       + postalAddonCode       + "\n";
    geocoderAddressStr += " edgeId = "       + edgeId        + " side = " + side + " percent = " + percent + "\n";
    geocoderAddressStr += " rangeFrom = "    + rangeFrom     + " rangeTo = " + rangeTo + "\n";

    // Only the first two coordinates are printed, and any altitude is omitted.
    if (coordinates != null)
    {
      geocoderAddressStr += " longitude = " + ( coordinates[0] ) + "\n";
      geocoderAddressStr += " latitude = "  + ( coordinates[1] ) + "\n";
    }
    else
    {
      geocoderAddressStr +=  "Null Coords\n";
    }

    geocoderAddressStr += " matchCode = " + matchCode     + "\n";
    geocoderAddressStr += " matchVectorDetail = " + matchVectorDetail    + "\n";
    geocoderAddressStr += " errorMessage = " + errorMessage     + "\n";
    geocoderAddressStr += " dca = "          + dca ;
    // The SRID line is printed only when an SRID was set, since 0 means not set.
    if ( srid != 0 )
    {
      geocoderAddressStr += "\n srid = "     + srid;
    }

    return geocoderAddressStr;
  }

  /**
   * Check if an address is matched or unmatched
   *
   * @return The  boolean value.
   */
  public boolean isMatched()
  {
    // Only codes 1 to 20 inclusive count as matched, so 0 (the default) and 100 from setUnmatched
    // both return false.
    if (matchCode <= 0 || matchCode > 20) return false;
    else  return true;
  }

  /**
   * Check if an address is empty.
   *
   * @return The  boolean value.
   */
  public boolean isEmpty()
  {
    // The unformatted-lines test depends on typeOfRequest. "XML" needs the lines to be null, while
    // "JSON" also accepts an empty array. With any other request type, including null, this method
    // always returns false.
    if ( ( (unformattedAddressLines == null && "XML".equalsIgnoreCase(typeOfRequest)) || ((unformattedAddressLines == null || unformattedAddressLines.length == 0) && "JSON".equalsIgnoreCase(typeOfRequest))) &&
         (name == null || name.equals( "" )) &&
         (subArea == null || subArea.equals("")) &&
         (order1 == null || order1.equals("")) &&
         (order2 == null || order2.equals("")) &&         
         (order8 == null || order8.equals("")) &&
         (builtUpArea == null || builtUpArea.equals("")) &&
         (street == null || street.equals("")) &&
         ( lastline == null || lastline.equals("") ) &&
         ( postalCode == null || postalCode.length() == 0 ) &&
         ( country == null || country.length() == 0 ) )
    {
      return true;
    }

    return false;
  }

  /**
   * Check if an address is an unformatted address.
   *
   * @return The  boolean value.
   */
  public boolean isUnformatted()
  {
    // Non-null lines make the address unformatted regardless of the flag.
    if ( unformattedAddressLines != null )
    {
      return true;
    }
    else
    {
      return unformatted;
    }
  }

  public void setUnmatched()
  {
    // The value 100 lies outside the 1 to 20 range tested by isMatched.
    matchCode = 100;
  }

  public String getSubArea()
  {
    return subArea;
  }

  public String getHouseNumber()
  {
    return houseNumber;
  }
  
  public boolean getHouseNumberElemExists()
  {
    return houseNumberElemExists;
  }  

  public String getFullHouseNumber()
  {
    return fullHouseNumber;
  }

  public String getStreetType()
  {
    return streetType;
  }

  public String getStreetBaseName()
  {
    return baseName;
  }
  public String getStreetPrefix()
  {
    return streetPrefix;
  }
  public String getStreetSuffix()
  {
    return streetSuffix;
  }

  /**
   * Gets the match code.
   *
   * @return The match code.
   */
  public int getMatchCode()
  {
    return matchCode;
  }

  public boolean isExactMatch()
  {
    if (matchCode == 1) return true;
    else  return false;
  }

  public boolean isHouseNumberMatch()
  {
    // This is true for every code up to 2, including the unset default 0. isStreetNameMatch below
    // uses the same bound at 3.
    if (matchCode <= 2) return true;
    else return false;
  }

  public boolean isStreetNameMatch()
  {
    if (matchCode <= 3) return true;
    else return false;
  }

  // check if the house number has been matched
  public boolean houseNumberMatched()
  {
    // These checks read fixed positions of errorMessage, which must be non-null and at least 16
    // characters long for postalCodeMatched. The positions are the same indices used by
    // getInputVector and getMatchVector.
    if ( ( this.errorMessage.charAt(4) ) == '#') return true;
    else return false;
  }

  // check if the street prefix has been matched
  public boolean streetPrefixMatched()
  {
    if ( ( this.errorMessage.charAt(5) ) == 'E') return true;
    else return false;
  }

  // check if the street base name has been matched
  public boolean streetBaseNameMatched()
  {
    if ( ( this.errorMessage.charAt(6) ) == 'N') return true;
    else return false;
  }

  // check if the street suffix has been matched
  public boolean streetSuffixMatched()
  {
    if ( ( this.errorMessage.charAt(7) ) == 'U') return true;
    else return false;
  }

  // check if the street type has been matched
  public boolean streetTypeMatched()
  {
    if ( ( this.errorMessage.charAt(8) ) == 'T') return true;
    else return false;
  }

  // check if the builtup Area has been matched
  public boolean cityMatched()
  {
    if ( ( this.errorMessage.charAt(10) ) == 'B') return true;
    else return false;
  }

  // check if the order1 has been matched
  public boolean regionMatched()
  {
    if ( ( this.errorMessage.charAt(13) ) == '1') return true;
    else return false;
  }

  // check if the postal code has been matched
  public boolean postalCodeMatched()
  {
    if ( ( this.errorMessage.charAt(15) ) == 'P') return true;
    else return false;
  }

  /**
   * Sets the message of an address.
   *
   * @param error error message.
   *
   */
  public void setErrorMesesage(String error)
  {
    // The buffer is replaced rather than modified, so clones made earlier keep their own message.
    this.errorMessage = new StringBuffer(error);
  }

  /**
    * Set the full house number like 2200-2298.
    *
    * @param fullHouseNumber The full house number.
    */
  public void setFullHouseNumber( String fullHouseNumber )
  {
    // A blank value is stored without uppercasing, and null clears the field.
    if (!isNull(fullHouseNumber)) this.fullHouseNumber = fullHouseNumber.toUpperCase();
    else this.fullHouseNumber = fullHouseNumber;
  }

  /**
    * Set the house number.
    *
    * @param houseNumber Set the start house number.
    */
  public void setHouseNumber ( String houseNumber )
  {
    // The house number is stored as given, without uppercasing, unlike the other text setters.
    this.houseNumber = houseNumber;
  }

  /**
    * Set the houseNumberElemExists Boolean, to indicate XML element exists
    *
    */
  public void setHouseNumberElemExists( boolean value )
  {
    this.houseNumberElemExists = value;
  }  
  
  /**
    * Set the match code.
    *
    * @param matchCode  The match code.
    */
  public void setMatchCode ( int matchCode )
  {
    this.matchCode = matchCode;
  }

  /**
  * Sets the side where the interpolated address point is on the matched edge.
  * 1 = right; -1 = left; 0 = on; ' ' = interpolation is not available for the
  * matched street.
  *
  * @param side The desired value of the side (R, L or blank ).
  */
  public void setSide ( char side )
  {
    this.side = side;
  }

  /**
  * Sets the side where the interpolated address point is on the matched edge.
  * 1 = right; -1 = left; 0 = on; ' ' = interpolation is not available for the
  * matched street.
  *
  * @param sideStr The desired value of the side can be a blank " ", "R"
  * ,"L" or "both"  ( right or left ). Only the first character is used.
  */
  public void setSide ( String sideStr )
  {
    if ( sideStr == null || sideStr.length() == 0 ) return;
    // Only the first character is kept, so "both" is stored as 'b'. A null or empty string leaves
    // the side unchanged.
    this.side = sideStr.charAt(0);
  }

  /**
   * Set the Spatial Reference Identifier (SRID).
   *
   * @param srid The desired value of the SRID.
   */
  public void setSrid ( int srid )
  {
    this.srid =  srid;
  }

/**
   * Set the Spatial Reference Identifier (SRID).
   * An invalid value sets the SRID to 0.
   *
   * @param sridStr The desired value of the SRID.
   */
  public void setSrid ( String sridStr )
  {
    try
    {
      // Any failure from the name check or the integer parse sets the SRID to 0, which means "not
      // set".
      this.srid = Integer.parseInt( Util.checkSQLName( sridStr, 32) );
    }
    catch (Exception e)
    {
      this.srid = 0;
    }
  }

  /**
   * Get the Spatial Reference Identifier (SRID).
   *
   * @return the srid
   *
   */
  public int getSrid()
  {
    return srid;
  }

  /**
   * Get the address language.
   *
   * @return The address language.
   */
  public String getAddressLanguage()
  {
    return language;
  }

  /**
   * Set the address language.
   * If the trimmed value is not exactly 3 characters long, no value
   * is assigned. An invalid name sets the language to null.
   * The language name is automatically transformed to upper case.
   *
   * @param addressLanguage The address language (3 characters long).
   */
  public void setAddressLanguage( String addressLanguage )
  {
    // A null value, or one not 3 characters long after trimming, leaves the current language
    // unchanged, so constructors passing null keep it null. Once the length check passes, any
    // exception from the name check sets the language to null.
    if ( addressLanguage == null || addressLanguage.trim().length() != 3) return;

    try
    {
      this.language = Util.checkSQLName( addressLanguage, 3).toUpperCase();
    }
    catch (Exception e)
    {
      this.language = null;
    }
  }

  /**
  * This method forces the setter useAltCoordinates to true, making it possible to output two sets of coordinates
  */
  public void useAltCoordinatesTrue()
  {
    this.useAltCoordinates = true;
  }

  /**
  * Getter for useAltCoordinates
  *
  * @return The boolean value of useAltCoordinates
  * <pre>
  *      useAltCoordinates = true: The user wants to get two sets of coordinates (front- and rear-access points).
  *      useAltCoordinates = false: The user wants to get a single set of coordinates (either front- or rear-access point).
  * </pre>
  *
  */
  public boolean useAltCoordinatesIsRequired()
  {
  	return useAltCoordinates;
  }

  /**
  * This method forces the setter timeZoneRequired to true, making it possible to output time zone
  */
  public void requireTimeZone()
  {
    this.timeZoneRequired = true;
  }

  /**
  * Getter for timeZoneRequired
  *
  * @return The boolean value of timeZoneRequired
  * <pre>
  *      timeZoneRequired = true: The user wants the Timezone in GMT fromat adjusted for daylight savings.
  *      timeZoneRequired = false: The user does NOT want the Timezone.
  * </pre>
  *
  */
  public boolean timeZoneIsRequired()
  {
    return timeZoneRequired;
  }
  
  /**
  * Sets timeZone and gmtOffset; null values are stored as empty strings.
  * 
  * @param timeZone  a String which gives Timezone ID info i.e. EST
  * 
  * @param gmtOffset a String which gives timezone adjusted GMT info i.e. +06:00 for Daylight Savings offset
  */
  public void setTimeZone( String timeZone, String gmtOffset )
  {
    // Null values become empty strings so that getters never return null.
    if (timeZone == null) this.timeZone = "";
    else this.timeZone = timeZone;
    if (gmtOffset == null) this.gmtOffset = "";
    else this.gmtOffset = gmtOffset;
  }
  
  /**
  * returns timeZone
  * 
  * @return : timeZone  a String which gives Timezone ID info i.e. EST
  */
  public String getTimeZone()
  {
    return timeZone;
  }
  
  public void setHnRank(String rank)
  {
    // A null, empty or all-whitespace rank resets to the text "false".
    if (rank == null || rank.trim().length() <= 0) this.hnRank = "false";
    else this.hnRank = rank;
  }
  
  public String getHnRank()
  {
    return hnRank;
  }
  
  /**
  * returns gmtOffset, to be used in calculation for DaylightSavings on client side
  * 
  * @return  a String which gives timezone adjusted GMT info i.e. +06:00 for Daylight Savings offset
  */
  public String getGMTOffset()
  {
    return gmtOffset;
  }

/**
  * Get the bit vector.
  *
  * @return The bit vector string like ".2.3.......".
   */
  public String getInputVector ()
  {
    // The vector is built on the first call and cached. Setters called later do not change it
    // until setInputVector replaces it, so call this only after all input elements are set. Each
    // index whose element is present gets '.', and every other index keeps '?'. For example, with
    // only a house number, a street and a country set, indices 4, 6 and 14 hold '.' and the rest
    // hold '?'.
    if ( inputVector == null )
    {
      StringBuffer vector = new StringBuffer( "?????????????????" );
      if ( !isNull( name          ) ) vector.setCharAt( 3 , '.' );
      if ( !isNull( houseNumber   ) ) vector.setCharAt( 4 , '.' );
      if ( !isNull( streetPrefix  ) ) vector.setCharAt( 5 , '.' );
      if ( !isNull( street        ) ) vector.setCharAt( 6 , '.' );
      if ( !isNull( streetSuffix  ) ) vector.setCharAt( 7 , '.' );
      if ( !isNull( streetType    ) ) vector.setCharAt( 8 , '.' );
      if ( !isNull( secUnit       ) ) vector.setCharAt( 9 , '.' );
      // This goes through getSettlement(), so a value in either subArea or builtUpArea marks index
      // 10.
      if ( !isNull( getSettlement()  ) ) vector.setCharAt( 10, '.' );
      // order1Unknown marks the region as given even when order1 itself is empty.
      if ( !isNull( order1        ) || order1Unknown) vector.setCharAt( 13, '.' );
      if ( !isNull( country       ) ) vector.setCharAt( 14, '.' );
      if ( !isNull( postalCode    ) ) vector.setCharAt( 15, '.' );
      inputVector = new String( vector );
    }

    return inputVector;
  }

  /**
   * Set the bit vector.
   *
   * @param inputVector The bit vector string like ".2.3.......".
   */
  public void setInputVector ( String inputVector )
  {
    this.inputVector = inputVector;
  }

  /**
   * Get the bit vector.
   *
   * @return The bit vector string like ".2.3.......".
   */
  public String getMatchVector ()
  {
    // An explicitly set match vector wins. Otherwise the vector is computed from inputVector and
    // errorMessage, and the result is not cached. When inputVector is still null the all-'?'
    // string is returned, so getInputVector or setInputVector must run first.
    if ( matchVector != null )
    {
      return matchVector;
    }
    else if ( inputVector != null )
    {
      // This is a side effect: a null or blank errorMessage is replaced by the all-'?'
      // placeholder. Later errorMessage.charAt calls here and in the *Matched methods then see '?'
      // rather than failing.
      if (errorMessage == null || isNull(errorMessage.toString())) errorMessage = new StringBuffer( "?????????????????" );
      StringBuffer vector = new StringBuffer( "?????????????????" );
      if ( errorMessage.charAt(1) != '?' ) vector.setCharAt( 1, '5' );
      if ( errorMessage.charAt(2) != '?' ) vector.setCharAt( 2, '0' );
      // Each element uses the same rule. If the input had the element ('.'), the slot gets '0'
      // when errorMessage has a non-'?' mark there, else '2' if the field still holds a value,
      // else '3'. If the input lacked it, the slot gets '1' when the field is empty and '4' when
      // it holds a value. For example, a house number in the request with '#' at errorMessage[4]
      // gives '0'.
      if ( inputVector.charAt(3) == '.' )
      {
        if ( errorMessage.charAt(3) != '?' ) vector.setCharAt( 3, '0' );
        else if ( !isNull( name ) ) vector.setCharAt( 3, '2' );
        else              vector.setCharAt( 3, '3' );
      }
      else
      {
        if ( isNull( name ) ) vector.setCharAt( 3, '1' );
        else            vector.setCharAt( 3, '4' );
      }

      if ( inputVector.charAt(4) == '.' )
      {
        if ( errorMessage.charAt(4) != '?' ) vector.setCharAt( 4, '0' );
        else if ( !isNull( houseNumber ) ) vector.setCharAt( 4, '2' );
        else              vector.setCharAt( 4, '3' );
      }
      else
      {
        if ( isNull( houseNumber ) ) vector.setCharAt( 4, '1' );
        else            vector.setCharAt( 4, '4' );
      }

      if ( inputVector.charAt(5) == '.' )
      {
        if ( errorMessage.charAt(5) != '?' ) vector.setCharAt( 5, '0' );
        else if ( !isNull( streetPrefix ) ) vector.setCharAt( 5, '2' );
        else              vector.setCharAt( 5, '3' );
      }
      else
      {
        if ( isNull( streetPrefix ) ) vector.setCharAt( 5, '1' );
        else            vector.setCharAt( 5, '4' );
      }

      if ( inputVector.charAt(6) == '.' )
      {
        if ( errorMessage.charAt(6) != '?' ) vector.setCharAt( 6, '0' );
        else if ( !isNull( street ) )    vector.setCharAt( 6, '2' );
        else              vector.setCharAt( 6, '3' );
      }
      else
      {
        if ( isNull( street ) )        vector.setCharAt( 6, '1' );
        else            vector.setCharAt( 6, '4' );
      }

      if ( inputVector.charAt(7) == '.' )
      {
        if ( errorMessage.charAt(7) != '?' ) vector.setCharAt( 7, '0' );
        else if ( !isNull( streetSuffix ) ) vector.setCharAt( 7, '2' );
        else              vector.setCharAt( 7, '3' );
      }
      else
      {
        if ( isNull( streetSuffix ) ) vector.setCharAt( 7, '1' );
        else            vector.setCharAt( 7, '4' );
      }

      if ( inputVector.charAt(8) == '.' )
      {
        if ( errorMessage.charAt(8) != '?' ) vector.setCharAt( 8, '0' );
        else if ( !isNull( streetType ) )   vector.setCharAt( 8, '2' );
        else              vector.setCharAt( 8, '3' );
      }
      else
      {
        if ( isNull( streetType ) )     vector.setCharAt( 8, '1' );
        else            vector.setCharAt( 8, '4' );
      }

      if ( inputVector.charAt(9) == '.' )
      {
        if ( errorMessage.charAt(9) != '?' ) vector.setCharAt( 9, '0' );
        else if ( !isNull( secUnit) ) vector.setCharAt( 9, '2' );
        else            vector.setCharAt( 9, '3' );
      }
      else
      {
        if ( isNull( secUnit) )        vector.setCharAt( 9, '1' );
        else            vector.setCharAt( 9, '4' );
      }

      // This is the same rule as the other slots, applied to getSettlement(). That value is
      // subArea when it is non-empty, else builtUpArea.
      if ( inputVector.charAt(10) == '.' )
      {
        log.finest("At start#1 inputVector.charAt(10): vector, inputVector, getSettlement(), errorMessage at getMatchVector method of GeocoderAddress:>>{0}{1}{2}{3}"
        , new String[]{ vector.toString(), inputVector, getSettlement(), errorMessage.toString() });
      
        if ( errorMessage.charAt(10) != '?' )
        {
          log.finest("errorMessage.charAt(10) is not ? at getMatchVector method of GeocoderAddress");
          vector.setCharAt( 10, '0' );
        }
        else if ( !isNull( getSettlement()) )
        {
          log.finest("errorMessage.charAt(10) getSettlement() is not null {0} at getMatchVector method of GeocoderAddress", new String[]{ getSettlement() });
          vector.setCharAt( 10, '2' );
        }
        else
        {
          log.finest("errorMessage.charAt(10) will be 3 at getMatchVector method of GeocoderAddress");
          vector.setCharAt( 10, '3' );
          }
          log.finest("At end#1 inputVector.charAt(10): vector, inputVector, errorMessage at getMatchVector method of GeocoderAddress:>>{0}{1}{2}"
                    , new String[]{ vector.toString(), inputVector, errorMessage.toString() });
      }
      else
      {
        log.finest("At start#2 inputVector.charAt(10): vector, inputVector, getSettlement(), errorMessage at getMatchVector method of GeocoderAddress:>>{0}{1}{2}{3}"
        , new String[]{ vector.toString(), inputVector, getSettlement(), errorMessage.toString() });
        if ( isNull( getSettlement() ) ) vector.setCharAt( 10, '1' );
        else            vector.setCharAt( 10, '4' );
          log.finest("At end#2 inputVector.charAt(10): vector, inputVector, errorMessage at getMatchVector method of GeocoderAddress:>> {0}{1}{2}"
                    , new String[]{ vector.toString(), inputVector, errorMessage.toString() }); 
      }

      if ( inputVector.charAt(13) == '.' )
      {
        if ( errorMessage.charAt(13) != '?' ) vector.setCharAt( 13, '0' );
        else if ( !isNull( getRegion() ) ) vector.setCharAt( 13, '2' );
        else          vector.setCharAt( 13, '3' );
      }
      else
      {
        if ( isNull( getRegion() ) ) vector.setCharAt( 13, '1' );
        else            vector.setCharAt( 13, '4' );
      }

      // The country slot ignores inputVector and errorMessage. It becomes '0' whenever a country
      // is present and stays '?' otherwise.
      if ( !isNull( getCountry()) ) vector.setCharAt( 14, '0' );

      if ( inputVector.charAt(15) == '.' )
      {
        // Unlike the other slots, '0' here also requires a postal code to still be present. A
        // marked slot with no postal code falls through to '3'.
        if ( ( errorMessage.charAt(15) != '?' ) && !isNull(postalCode) )   vector.setCharAt( 15, '0' );
        else if ( !isNull( postalCode) )     vector.setCharAt( 15, '2' );
        else              vector.setCharAt( 15, '3' );
      }
      else
      {
        if ( isNull( postalCode ) )    vector.setCharAt( 15, '1' );
        else            vector.setCharAt( 15, '4' );
      }

      return vector.toString();
    }
    else
    {
      return "?????????????????" ;
    }

  }





  /**
   * Check whether the string is null or empty.
   *
   * @param element The string.
   * @return True if the string is null or is empty; False otherwise.
   */
  private boolean isNull ( String element )
  {
    if ( element == null || element.trim().length() == 0 ) return true;
    else return false;
  }

  public void setOriginalAddressBeforeParsing()
  {
    // This runs only for formatted input and builds "STREET|CITY|REGION|COUNTRY". For example,
    // street "MAIN ST", last line "Springfield, IL 62701" and country "US" give "MAIN
    // ST|SPRINGFIELD|IL 62701|US".
    if ( unformattedAddressLines == null )
    {
      String newAddr = "";
      newAddr += getStreet() == null ?           "|"  :      getStreet()  + "|" ;

      if ( lastline != null )
      {
        // The last line is split at commas. Only the first two pieces are used, so a last line
        // without a comma adds just one field.
        String[] lastlineArr = lastline.split("(,\\s*)|,");
        for (int i=0; i<lastlineArr.length;i++)
        {
          if(i==0)
          {
            newAddr += lastlineArr[i] == null ?         "|" : lastlineArr[i].trim().toUpperCase() + "|";
          }
          if(i==1)
          {
            newAddr += lastlineArr[i] == null ?         "|" : lastlineArr[i].trim().toUpperCase() + "|";
          }

        }

      }
      else
      {
        // Without a last line, the built-up area and order1 fill the two fields and "|" stands in
        // for a missing one.
        newAddr += getBuiltUpArea() == null ?      "|"  : getBuiltUpArea() + "|" ;
        newAddr += getOrder1() == null  ?          "|"  : getOrder1() + "|" ;
      }

      newAddr += getCountry() == null ?          ""  :       getCountry();

      originalAddressBeforeParsing = newAddr;
    }
  }
  
  /**
	* Convert this address to a client GeocoderAddress instance.
	*
	* @return The corresponding instance of the client GeocoderAddress Class.
	*/
  public oracle.spatial.geocoder.client.GeocoderAddress toClientGeocoderAddress()
  {
	// Only the fields set below are carried over. House number, street parts, language and the
	// match vectors are not copied.
	oracle.spatial.geocoder.client.GeocoderAddress clientAddress = new oracle.spatial.geocoder.client.GeocoderAddress();

	clientAddress.setCountry( country );
	clientAddress.setBuiltUpArea(builtUpArea);

	// Only longitude and latitude are carried over, so an altitude from a 3-element array is
	// dropped.
	if (coordinates != null && coordinates.length >= 2)
	{
	  clientAddress.setCoordinates( coordinates[0], coordinates[1] );
	}
	clientAddress.setSrid(srid);
	clientAddress.setEdgeId(edgeId);
	clientAddress.setId( id );
	clientAddress.setIntersectingStreet(intersectStreet);
	clientAddress.setLastLine(lastline);
	clientAddress.setMatchCode(matchCode);

	// The client address always gets a mode, with DEFAULT when none was set here.
	if ( matchMode == null )
	{
	  clientAddress.setMatchMode("DEFAULT");
	}
	else
	{
	  clientAddress.setMatchMode( matchMode.matchModeStr );
	}

	clientAddress.setName(name);
	clientAddress.setNMultiMatch(nMultiMatch);
	clientAddress.setOrder1(order1);
	clientAddress.setOrder2(order2);
	clientAddress.setOrder8(order8);
	clientAddress.setPercent(percent);
	clientAddress.setPostalAddonCode(postalAddonCode);
	clientAddress.setPostalCode(postalCode);
	clientAddress.setSecUnit(secUnit);
	clientAddress.setSide(side);
	clientAddress.setStreet(street);
	clientAddress.setSubArea(subArea);

	clientAddress.setUnformattedAddressLines(unformattedAddressLines);

	return clientAddress;
  }
  
  public GeocoderAddress getAlternativeAddress()
  {
  	GeocoderAddress altAddress = null;
  	
  	// An alternative exists only when altBaseName is set, and null is returned otherwise.
  	if ( this.altBaseName != null )
  	{
  		altAddress = new GeocoderAddress();
  		// The clone starts with every field of this address. The street fields are then replaced
  		// by their alternative values.
  		altAddress = (GeocoderAddress)this.clone();
  		
  		altAddress.street =  altStreet;
  		altAddress.houseNumber = altHouseNumber;
  		altAddress.fullHouseNumber = altFullHouseNumber;
  		altAddress.baseName = altBaseName;
  		altAddress.origBaseName = altOrigBaseName;
  		altAddress.streetType = altStreetType;
  		altAddress.streetTypeBefore = altStreetTypeBefore;
  		altAddress.streetTypeAttached = altStreetTypeAttached;
  		altAddress.streetPrefix = altStreetPrefix;
  		altAddress.fullStreetPrefix = altFullStreetPrefix;
  		altAddress.streetSuffix = altStreetSuffix;
  		altAddress.fullStreetSuffix = altFullStreetSuffix;
  		
  		// The alt fields of the copy are cleared so that it has no alternative of its own.
  		altAddress.altStreet = null;
  		altAddress.altHouseNumber = null;
  		altAddress.altFullHouseNumber = null;
  		altAddress.altBaseName = null;
  		altAddress.altOrigBaseName = null;
  		altAddress.altStreetType = null;
  		altAddress.altStreetTypeBefore = false;
  		altAddress.altStreetTypeAttached = false;
  		altAddress.altStreetPrefix = null;
  		altAddress.altFullStreetPrefix = null;
  		altAddress.altStreetSuffix = null;
  		altAddress.altFullStreetSuffix = null;
  		
  		return altAddress;
  	}
  	
  	
  	return null;
  }
}
