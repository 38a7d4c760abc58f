/*
 * Finds and ranks road candidates for a parsed street address and turns the chosen candidate into
 * a GeocoderAddress. An instance built from the input address acts as the query: resolve tries
 * several rewritings of its base name and runs a name query per admin area
 * (fetchRoadsWithMatchedName). For each road found it then runs a house-number query on segment or
 * address-point rows (fetchRoadsWithMatchedHN, or hnGapCase for the nearest range), and each row
 * becomes a new Road candidate whose match vector and score come from setMatchCode and
 * setMatchScore. The query instance's fields are rewritten during the search by init and
 * adjustStreetName, and those candidate checks read them back as imprintedObj. The constructor
 * taking a GeocoderAddress, which calls init and setRoadTables, must run before resolve, and
 * setMatchCode must have run on a candidate before toAddress copies its vector and area.
 */
package oracle.spatial.geocoder.server;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.MatchMode;
import oracle.spatial.geocoder.parser.AddressFormat;
import oracle.spatial.geocoder.parser.GenericAddressParser;
import oracle.spatial.geocoder.util.Logger;

/**
 * Each instance is either the query side, built from the input address and rewritten during the
 * search, or a candidate built from one database row. The same fields hold the query's parsed
 * parts in the first case and the stored road's parts in the second.
 */
public class Road {

  private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.Road");

  CountryProfile countryProfile = null;

  static final boolean IGNORE_STYPE = true;
  static final boolean IGNORE_PRE_SUF = true;
  static final boolean IGNORE_CITY = true;
  static final boolean IGNORE_BASE = true;
  static final boolean IGNORE_HN = true;
  static final boolean IGNORE_POSTCODE = true;

  static final int EXACT_MATCH_SCORE = 13;

  // Whether the address point table and the road segment table exist for this profile
  boolean addressPointTable = false;
  /**
   * Set by setRoadTables. When true, house-number lookups join the road segment table and test
   * left and right ranges; when false they join the address point table and compare house_number
   * directly, and the row layout read back differs accordingly.
   */
  boolean roadSegmentTable = false;

  // Road segment identifier
  long segmentId = -1;

  // Road identifier
  long roadId = -1;

  // Area identifier
  long areaId = -1;

  // Transliteration type
  String transliterationType = null;

  // Language code for output
  String languageCode = null;

  // Road base name
  String baseName = null;

  // Road original base name
  String origBaseName = null;

  // Full street name
  String streetName = null;

  // Street type that comes before the base name
  String streetTypeBefore = null;

  // Street type that comes after the base name
  String streetTypeAfter = null;

  /**
   * Set by init only when it is not blank and differs from streetTypeBefore, ignoring case and
   * surrounding blanks. adjustStreetName prefers it to the short form when merging the type into
   * the base name, and baseNameMatched tries both forms.
   */
  String streetTypeBeforeFull = null;

  /**
   * Same rule as streetTypeBeforeFull, for the trailing type; baseNameMatched compares a candidate
   * base name with the input base name plus this full form.
   */
  String streetTypeAfterFull = null;

  // Street suffix
  String streetSuffix = null;

  // Street prefix
  String streetPrefix = null;

  // Full street prefix
  String streetFullPrefix = null;

  // Full street suffix
  String streetFullSuffix = null;

  /**
   * Read from columns 18 and 19 of a segment row; a row where both are null is dropped in
   * matchedHNResultSetProcess before anything else is read.
   */
  String leftAddressFormat = null;
  String rightAddressFormat = null;

  String leftAddressScheme = null;
  String rightAddressScheme = null;

  /**
   * Holds "Y" or "N" on the query side; candidates take the STYPE_ATTACHED column as stored. "Y"
   * means the street type is joined to the base name with no space, so merges use an empty
   * separator, otherwise a single space. fetchRoadsWithMatchedName reads its first character, so
   * it must not be empty.
   */
  String streetTypeAttached = "N";

  // Used when the parser found a base name that may be a street type
  String candidateStreetType = null;

  /**
   * Together with candidateStreetType, lets pass 2 of the private resolve treat the parsed base
   * name as a street type and search with the house-number tail as the base name instead.
   */
  boolean baseNameIsStreetType = false;
  /**
   * Enables pass 3 of the private resolve, which searches with the full street name as base name
   * and drops prefix, suffix and street types.
   */
  boolean useStreetAsBaseName = false;

  boolean useAltCoordinates = false;

  // The identifier of the settlement which contains this road
  long settlementId = -1;

  // The identifier of the municipality which contains this road
  long municipalityId = -1;

  // The identifier of the parent area which contains this road
  long parentAreaId = -1;

  /**
   * Copied to the output address by the forward toAddress; eliminateBasedOnPostalCode runs its
   * region-level postal query only when this is positive.
   */
  long regionId = -1;

  // Start house number
  int startHouseNumber = -1;

  // Center house number
  int centerHouseNumber = -1;

  // End house number
  int endHouseNumber = -1;

  /**
   * Per-side range ends, read from columns 22 to 25 of a segment row only when the segment table
   * is used. Columns 26 to 29 fill the string parts below when the profile version is not 0.1.
   */
  int leftStartHouseNumber = -1;
  int leftEndHouseNumber = -1;
  int rightStartHouseNumber = -1;
  int rightEndHouseNumber = -1;

  // Second part of the range house numbers
  String leftStartHouseNumber2 = null;
  String leftEndHouseNumber2 = null;
  String rightStartHouseNumber2 = null;
  String rightEndHouseNumber2 = null;

  // Postal code which the road is found in
  String postalCode = null;

  // The country code which road is found in
  String countryCode = null;

  // An array of coordinates representing a polyline
  double[] ordinates = null;

  // Data country identifier
  int dca = -1;

  // House number
  int houseNumber = -1;

  // Non-numeric part of the house number
  String houseNumber2 = null;

  /**
   * Set on the query side by resolve: true once a house number string parsed as an int.
   * setMatchCode accepts a candidate's house number for a numeric input without comparing it to
   * the full house number text.
   */
  boolean effectiveHNisNumeric = false;

  // The percentage of specified input house number along the road
  double percent = -1;

  // Road-side of specified input house number
  char side = ' ';

  // The coordinates of specified input house number
  double locLongitude = 1000;

  /**
   * Both coordinates start at 1000 and keep that value unless a name row, an address point,
   * interpolation or an area centre sets them; toAddress copies whatever they hold.
   */
  double locLatitude  = 1000;

  // True for candidates built from an admin area's postal code
  boolean relaxBaseNameExtra = false;

  // Settlement or Municipality matched
  AdminArea area = null;

  // The vector of this matched road candidate
  String matchVector = null;

  // Overall match code (1,2,3,4) / no match-code (11,12)
  int matchCode = -1;

  int matchSequence = 0;

  // String similarity score of the base name
  int stringScore;
  // Oracle Text score of the base name
  int baseNameTextScore = 0;

  // The numeric score of postal code matched
  int postalScore;

  // Overall ranking score
  int matchScore = 0;

  // The input address
  GeocoderAddress address = null;

  // Address format used to compare street types
  AddressFormat addressFormat = null;

  private static final int STRG_MAX = 100;
  /**
   * All three edit costs are 1, so editDistance computes a plain Levenshtein distance in which
   * characters that charsAreEqual pairs cost nothing to substitute.
   */
  private static final int W_INS = 1;
  private static final int W_DEL = 1;
  private static final int W_SUB = 1;


  /**
   * Used for candidate objects built from query rows. It leaves address null and both table flags
   * false, so such an object cannot act as the query side: init, resolve and setMatchCode (through
   * imprintedObj) all read address.
   */
  public Road (CountryProfile countryProfile, AddressFormat addressFormat) {
    this.countryProfile = countryProfile;
    this.addressFormat = addressFormat;
  }

  /**
   * With setTables true the table flags are computed from the profile at once. setTables is
   * unboxed for the comparison, so passing null throws NullPointerException.
   */
  public Road (CountryProfile countryProfile, AddressFormat addressFormat, Boolean setTables) {
    this.countryProfile = countryProfile;
    this.addressFormat = addressFormat;
    if(setTables == true)
      this.setRoadTables(this.countryProfile);
  }


  /**
   * Builds the query side. It writes the profile SRID into the input address, copies the two
   * search flags, and hands the parsed parts to init. The street type and its full form go into
   * the before or after slots according to inputAddress.streetTypeBefore, and the other slots get
   * null.
   */
  public Road (CountryProfile cf, GeocoderAddress inputAddress) {
    inputAddress.setSrid(cf.getSrid());
    this.address = inputAddress;
    this.addressFormat = address.addressFormat;
    if (inputAddress.useStreetAsBaseName) {
      this.useStreetAsBaseName = inputAddress.useStreetAsBaseName;
    }
    if (inputAddress.useAltCoordinates) {
      this.useAltCoordinates = inputAddress.useAltCoordinates;
    }
    if (inputAddress.streetTypeBefore) {
      init(cf, inputAddress.street, inputAddress.baseName, inputAddress.origBaseName,
           inputAddress.streetType, null, inputAddress.fullStreetType,null,
          inputAddress.streetTypeAttached, inputAddress.streetPrefix, inputAddress.fullStreetPrefix,
          inputAddress.streetSuffix, inputAddress.fullStreetSuffix, inputAddress.postalCode, inputAddress.baseNameIsStreetType,inputAddress.candidateStreetType);
    }
    else {
      init(cf, inputAddress.street, inputAddress.baseName, inputAddress.origBaseName,
           null, inputAddress.streetType, null,inputAddress.fullStreetType,
           inputAddress.streetTypeAttached, inputAddress.streetPrefix, inputAddress.fullStreetPrefix,
           inputAddress.streetSuffix, inputAddress.fullStreetSuffix, inputAddress.postalCode, inputAddress.baseNameIsStreetType, inputAddress.candidateStreetType);
    }
  }

  /**
   * Loads the parsed street parts into this query object and refreshes the table flags. Prefix,
   * suffix, street types and candidateStreetType are assigned only when non-blank, so a blank
   * argument leaves any value from an earlier call in place; resolve calls this again to swap in
   * alternative base names. address must already be set because the closing log line reads it.
   */
  public void init (CountryProfile cf, String streetName, String baseName, String origBaseName,
      String streetTypeBefore, String streetTypeAfter, String streetTypeBeforeFull,
      String streetTypeAfterFull, boolean streetTypeAttached, String streetPrefix,
      String streetFullPrefix, String streetSuffix, String streetFullSuffix, String postalCode,
      boolean baseNameIsStreetType, String candidateStreetType) {
    this.countryProfile = cf;

    this.streetName = streetName;
    if (streetTypeAttached) {
      this.streetTypeAttached = "Y";
    } else {
      this.streetTypeAttached = "N";
    }
    if (streetPrefix != null && streetPrefix.trim().length() > 0)
      this.streetPrefix = streetPrefix;
    if (streetFullPrefix != null && streetFullPrefix.trim().length() > 0)
      this.streetFullPrefix = streetFullPrefix;
    if (streetTypeBefore != null && streetTypeBefore.trim().length() > 0)
      this.streetTypeBefore = streetTypeBefore;
    if (streetSuffix != null && streetSuffix.trim().length() > 0)
      this.streetSuffix = streetSuffix;
    if (streetFullSuffix != null && streetFullSuffix.trim().length() > 0)
      this.streetFullSuffix = streetFullSuffix;
    if (streetTypeAfter != null && streetTypeAfter.trim().length() > 0)
      this.streetTypeAfter = streetTypeAfter;

    // stringsAreEqual treats null and blank alike and ignores case, so a full type is kept only
    // when it adds something. Short "ST" with full "STREET" keeps "STREET", while "ST" with "st"
    // or with a blank full form keeps nothing.
    if (!stringsAreEqual(streetTypeBefore, streetTypeBeforeFull) && !stringsAreEqual(null, streetTypeBeforeFull))
      this.streetTypeBeforeFull = streetTypeBeforeFull;

    if (!stringsAreEqual(streetTypeAfter, streetTypeAfterFull) && !stringsAreEqual(null, streetTypeAfterFull))
      this.streetTypeAfterFull = streetTypeAfterFull;

    // baseName is not left null here; an absent base name becomes an empty string, which
    // fetchRoadsWithMatchedName later rejects as blank.
    if (baseName == null) {
      this.baseName = "";
    } else {
      this.baseName = baseName;
    }
    this.origBaseName = origBaseName;
    this.postalCode = postalCode;
    this.baseNameIsStreetType = baseNameIsStreetType;
    if (candidateStreetType != null && candidateStreetType.trim().length() > 0)
      this.candidateStreetType = candidateStreetType;
    
    setRoadTables(this.countryProfile);
    
    log.finest("This following log in Road.init method will help to see if need to set road.languageCode in Road.init method");
    log.finest("Printing address.language, address.getAddressLanguage(), Road languageCode, profile primary lang in Road.init method: {0}{1}{2}{3}",
        new String[]{address.language, address.getAddressLanguage(), languageCode, this.countryProfile.getPrimaryLangCode()});
  }

  /**
   * Looks up whether address point and road segment tables were registered for this profile's
   * schema in the shared CountryProfileList hashes. The key is host, SID, schema user and table
   * suffix joined by colons, trimmed and upper-cased, with an absent host or SID as empty text.
   * For example, host db1, SID orcl, user gc and suffix _us give DB1:ORCL:GC:_US.
   */
  private void setRoadTables(CountryProfile cf) {
    this.addressPointTable = false;
    this.roadSegmentTable = false;
    
    if (cf.getGCUsername() == null || cf.getGCUsername().trim().length() == 0) {
      String dbHost = "";
      String dbSid = "";
      if (cf.getDBHost() != null) {
        dbHost = cf.getDBHost();
      }
      if (cf.getDBSid() != null) {
        dbSid = cf.getDBSid();
      }
      String key = "" + dbHost.trim() + ":" + dbSid.trim() + ":" + cf.getDBUser().trim() + ":" + cf.getTableSuffix().trim();
      key = key.toUpperCase();
      key = key.trim();
      if (CountryProfileList.addressTableHash.get(key) != null)
        this.addressPointTable = true;
      if (CountryProfileList.roadSegmentTableHash.get(key) != null)
        this.roadSegmentTable = true;
    }
    else {
      String dbHost = "";
      String dbSid = "";
      if (cf.getDBHost() != null) {
        dbHost = cf.getDBHost();
      }
      if (cf.getDBSid() != null) {
        dbSid = cf.getDBSid();
      }
      // With a GC username, the schema part is that name upper-cased up to its last dot, so "geo."
      // and "geo.x" both give GEO. A name without any dot makes substring(0, -1) throw.
      String key = "" + dbHost.trim() + ":" + dbSid.trim() + ":" + cf.getGCUsername().trim().toUpperCase().substring(0,cf.getGCUsername().lastIndexOf(".")) + ":" + cf.getTableSuffix().trim();
      key = key.toUpperCase();
      key = key.trim();
      if (CountryProfileList.addressTableHash.get(key) != null)
        this.addressPointTable = true;
      if (CountryProfileList.roadSegmentTableHash.get(key) != null)
        this.roadSegmentTable = true;
    }
  }
  
  /**
   * Rebuilds the matched house number text: 25 with suffix "A" gives "25A", 0 or a negative number
   * gives only the suffix, and an empty result becomes null. As a side effect a null houseNumber2
   * is replaced by an empty string.
   */
  private String getMatchedHouseNumber() {
    String hn = "";
    if (this.houseNumber2 == null)
      this.houseNumber2 = "";
    if (this.houseNumber <= 0)
      hn = this.houseNumber2;
    else
      hn = (houseNumber + this.houseNumber2);
    if (hn != null && hn.trim().length() == 0)
      hn = null;
    return hn;
  }

  // For reverse geocoder
  public GeocoderAddress toAddress(CountryProfile cf, GeocoderAddress inputAddress) {
    // Reverse-geocoding conversion: copies this candidate into a fresh GeocoderAddress, taking the
    // country from the candidate and the SRID from the profile. area and matchVector must be set,
    // since the area branches and the error message buffer read them.
    GeocoderAddress address = new GeocoderAddress();
    address.id = inputAddress.id;
    address.country = this.countryCode;
    address.luceneProcessed = inputAddress.luceneProcessed;
    log.finest("Before assignment cf.getPrimaryLangCode(), address.language, inputAddress.getAddressLanguage(), this.languageCode in Road.toAddress method for reverseGeocode: {0}{1}{2}{3}",
        new String[]{cf.getPrimaryLangCode(), address.language, inputAddress.getAddressLanguage(), this.languageCode});
    // Language precedence: the candidate's own language code first. Otherwise, when the profile
    // has a primary language, the input's language if any, else the primary one. Otherwise the
    // input's language, and failing all of these the candidate's null or blank code is kept.
    if (this.languageCode != null && this.languageCode.trim().length() != 0) {
      address.language = this.languageCode;
    } else if (cf.getPrimaryLangCode() != null && cf.getPrimaryLangCode().trim().length() != 0) {
      if (inputAddress.getAddressLanguage() != null && inputAddress.getAddressLanguage().trim().length() != 0)
        address.language = inputAddress.getAddressLanguage();
      else
        address.language = cf.getPrimaryLangCode();
    }
    else if (inputAddress.getAddressLanguage() != null && inputAddress.getAddressLanguage().trim().length() != 0)
      address.language = inputAddress.getAddressLanguage();
    else
      address.language = this.languageCode;

    log.finest("After assignment cf.getPrimaryLangCode(), address.language, inputAddress.getAddressLanguage(), this.languageCode in Road.toAddress method for reverseGeocode: {0}{1}{2}{3}",
        new String[]{cf.getPrimaryLangCode(), address.language, inputAddress.getAddressLanguage(), this.languageCode});
    
    address.street = this.streetName;
    address.baseName = this.baseName;
    address.streetPrefix = this.streetPrefix;
    address.streetSuffix = this.streetSuffix;
    // A leading street type takes priority: when the candidate has one it is reported with
    // streetTypeBefore true and the trailing type is not reported.
    if (this.streetTypeBefore != null) {
      address.streetType = this.streetTypeBefore;
      address.streetTypeBefore = true;
    }
    else {
      address.streetType = this.streetTypeAfter;
      address.streetTypeBefore = false;
    }
    if ("Y".equals(streetTypeAttached)) {
      address.streetTypeAttached = true;
    }
    else
      address.streetTypeAttached = false;
    
    address.houseNumber = getMatchedHouseNumber();
    address.edgeId = this.segmentId;
    address.side = this.side;

    // A negative percent means no position along the road was computed; it is reported as 0.0.
    if (this.percent < 0)
      address.percent = 0.0D;
    else
      address.percent = this.percent;

    double[] coordinates1 = new double[2];
    coordinates1[0] = this.locLongitude;
    coordinates1[1] = this.locLatitude;
    address.coordinates = coordinates1;
    address.matchCode = this.matchCode;
    address.matchVectorDetail = inputAddress.matchVectorDetail;
    address.matchMode = inputAddress.matchMode;
    // The match vector is returned through errorMessage; new StringBuffer(null) throws, so
    // setMatchCode must have run on this candidate.
    address.errorMessage = new StringBuffer(this.matchVector);

    address.postalCode = this.postalCode;
    address.dca = this.dca;
    // When the candidate's postal code equals the input one (ignoring case and blanks, with null
    // equal to blank), the input's add-on and full postal code are kept; otherwise the full postal
    // code is just the candidate's.
    if (stringsAreEqual(inputAddress.postalCode, address.postalCode)) {
      address.postalAddonCode = inputAddress.postalAddonCode;
      address.fullPostalCode = inputAddress.fullPostalCode;
    }
    else {
      address.fullPostalCode = address.postalCode;
    }
    Settlement reportSet;
    Municipality reportMun;
    // For a settlement, when the profile treats settlements as cities and a municipality name is
    // known, the settlement goes into subArea and the municipality into builtUpArea; otherwise the
    // settlement itself is the built-up area. A municipality candidate reports itself as built-up
    // area and municipality, and as settlement only when it has a same-name settlement.
    if (this.area.isSettlement()) {
      reportSet = (Settlement)this.area;
      if (this.countryProfile.treatSettlementAsCity() && !stringsAreEqual(reportSet.municipalityName, null)) {
        address.subArea = reportSet.realName;
        address.builtUpArea = reportSet.municipalityName;
      }
      else
        address.builtUpArea = reportSet.realName;
      address.settlement = reportSet.realName;
      if (this.countryProfile.municipalityIsAllowed() && this.countryProfile.treatSettlementAsCity())
        address.municipality = reportSet.municipalityName;
      address.order1 = reportSet.regionName;
    }
    else if (this.area.isMunicipality()) {
      reportMun = (Municipality)this.area;
      address.builtUpArea = reportMun.realName;
      address.order1 = reportMun.regionName;
      if (reportMun.sameNameSettlement != null)
        address.settlement = reportMun.realName;
      address.municipality = reportMun.realName;
    }

    address.setInputVector(inputAddress.getInputVector());
    address.srid = cf.getSridInt();
    address.timeZone = inputAddress.timeZone;
    address.gmtOffset = inputAddress.gmtOffset;
    log.finest("Printing address to be returned now In Road.toAddress method for reverseGeocode: {0}{1}",
        new String[]{address.toString(), address.getRegion()});
    return address;
  }


  // For normal forward geocoding
  public GeocoderAddress toAddress(GeocoderConfig config, GeocoderAddress inputAddress) {
    // Forward-geocoding conversion. It differs from the reverse one in taking country, language
    // fallback and SRID from the input address and copying the three area ids. It also requires
    // the input format to allow a sub-area before splitting settlement and municipality, and falls
    // back to a county lookup for the municipality.
    GeocoderAddress address = new GeocoderAddress();
    address.id = inputAddress.id;

    address.country = inputAddress.country;
    address.luceneProcessed = inputAddress.luceneProcessed;
    log.finest("Before assignment address.language, inputAddress.getAddressLanguage(), this.languageCode in Road.toAddress method for normal Geocode: {0}{1}{2}",
        new String[]{address.language, inputAddress.getAddressLanguage(), this.languageCode});
    // Language precedence here has no profile step: the candidate's code, else the input's, else
    // the candidate's null or blank code.
    if (this.languageCode != null && this.languageCode.trim().length() != 0) {
      address.language = this.languageCode;
    }
    else if (inputAddress.getAddressLanguage() != null && inputAddress.getAddressLanguage().trim().length() != 0)
      address.language = inputAddress.getAddressLanguage();
    else
      address.language = this.languageCode;

    log.finest("After assignment address.language, inputAddress.getAddressLanguage(), this.languageCode in Road.toAddress method for normal Geocode: {0}{1}{2}",
        new String[]{address.language, inputAddress.getAddressLanguage(), this.languageCode});

    address.street = this.streetName;
    address.baseName = this.baseName;
    address.streetPrefix = this.streetPrefix;
    address.streetSuffix = this.streetSuffix;
    if (this.streetTypeBefore != null) {
      address.streetType = this.streetTypeBefore;
      address.streetTypeBefore = true;
    }
    else {
      address.streetType = this.streetTypeAfter;
      address.streetTypeBefore = false;
    }
    if ("Y".equals(streetTypeAttached)) {
      address.streetTypeAttached = true;
    }
    else
      address.streetTypeAttached = false;
    
    address.houseNumber = getMatchedHouseNumber();
    address.edgeId = this.segmentId;
    address.settlementId = this.settlementId;
    address.municipalityId = this.municipalityId;
    address.regionId = this.regionId;
    address.side = this.side;

    if (this.percent < 0)
      address.percent = 0.0D;
    else
      address.percent = this.percent;

    double[] coordinates1 = new double[2];
    coordinates1[0] = this.locLongitude;
    coordinates1[1] = this.locLatitude;
    address.coordinates = coordinates1;

    address.matchCode = this.matchCode;
    address.matchVectorDetail = inputAddress.matchVectorDetail;
    address.matchMode = inputAddress.matchMode;
    address.errorMessage = new StringBuffer(this.matchVector);

    address.postalCode = this.postalCode;
    address.dca = this.dca;
    if (stringsAreEqual(inputAddress.postalCode, address.postalCode)) {
      address.postalAddonCode = inputAddress.postalAddonCode;
      address.fullPostalCode = inputAddress.fullPostalCode;
    }
    else {
      address.fullPostalCode = address.postalCode;
    }
    Settlement reportSet;
    Municipality reportMun;
    if (this.area.isSettlement()) {
      reportSet = (Settlement)this.area;
      if (this.countryProfile.treatSettlementAsCity() && !stringsAreEqual(reportSet.municipalityName, null) && inputAddress.addressFormat.subAreaIsAllowed()) {
        address.subArea = reportSet.realName;
        address.builtUpArea = reportSet.municipalityName;
      }
      else
        address.builtUpArea = reportSet.realName;
      address.order1 = reportSet.regionName;
      address.settlement = reportSet.realName;
      if (this.countryProfile.municipalityIsAllowed() && this.countryProfile.treatSettlementAsCity())
        address.municipality = reportSet.municipalityName;

      // Only when no municipality was set; getCounty returns null unless config.iseLocation() is
      // true, so the field can stay null.
      if (stringsAreEqual(address.municipality, null)) {
        address.municipality = Road.getCounty(config, reportSet.areaId, reportSet.languageCode);
      }
      log.finest("Road method: >> " + reportSet.areaId + " " + reportSet.areaName + " " + reportSet.realName + " " + reportSet.regionName);
    }
    else if (this.area.isMunicipality()) {
      reportMun = (Municipality)this.area;
      address.builtUpArea = reportMun.realName;
      address.order1 = reportMun.regionName;
      if (reportMun.sameNameSettlement != null)
        address.settlement = reportMun.realName;
      address.municipality = reportMun.realName;
    }

    address.setInputVector(inputAddress.getInputVector());
    address.srid = inputAddress.srid;

    log.finest("Printing address to be returned now in Road.toAddress method for GenericGeocoder.matchStreetAddress method: {0}{1}",
        new String[]{address.toString(), address.getRegion()});
    return address;
  }

  /**
   * Public entry for the query side. It runs the private resolve up to three times: with the
   * parsed address, with the alternative parse when there is one, and with a base name rebuilt
   * from a full house number containing a space. A later attempt's results are merged with earlier
   * ones and narrowed by filterResult, and address points refine the result when both tables
   * exist. The third attempt overwrites the input address's alt fields.
   */
  public ArrayList resolve(GeocoderConfig config, ArrayList areas) throws GeocoderException {
    // Obtain the house number of the input address
    int houseNumber = -1;
    String fullHouseNumber = null;
    ArrayList result = null;
    ArrayList tmpResult = null;
    ArrayList result1 = null;
    try {
      // A null, non-numeric or out-of-range house number such as "25A" fails to parse and becomes
      // -2, which later tests treat differently from -1 (no house number). setMatchCode, for
      // instance, gives -2 no automatic house-number match.
      houseNumber  = Integer.parseInt(address.houseNumber);
      effectiveHNisNumeric = true;
    }
    catch (Exception e) {
      log.warn("House number is not within Integer range");
      houseNumber = -2;
      effectiveHNisNumeric = false;
    }
    fullHouseNumber = address.fullHouseNumber;
    result = resolve(config, areas, houseNumber, fullHouseNumber, address.matchMode, address.nMultiMatch);
    // Exact matches here, with full trust, decide whether the alternative attempts run at all.
    result1 = getExactMatch(result, true, address.matchMode);
    // Second attempt with the alternative parse. A failed parse of altHouseNumber keeps the
    // previous house number, and init overwrites only non-blank parts, so prefix, suffix or types
    // from the first parse stay when the alternative has none. The first attempt's candidates are
    // appended and filterResult picks the best tier; if no tier has any, the merged list is kept.
    if ((result1 == null || result1.size() == 0) && address.altBaseName != null) {
      tmpResult = result;
      try {
        houseNumber  = Integer.parseInt(address.altHouseNumber);
        effectiveHNisNumeric = true;
      }
      catch (Exception e) {
      }
      fullHouseNumber = address.altFullHouseNumber;
      if (address.altStreetTypeBefore) {
        init(countryProfile, address.street, address.altBaseName, address.altOrigBaseName,
             address.altStreetType, null, null, null, address.altStreetTypeAttached,
             address.altStreetPrefix, address.altFullStreetPrefix, address.altStreetSuffix,
             address.altFullStreetSuffix, address.postalCode, address.baseNameIsStreetType, address.candidateStreetType);
      }
      else {
        init(countryProfile, address.street, address.altBaseName, address.altOrigBaseName,
             null, address.altStreetType, null, null, address.altStreetTypeAttached,
             address.altStreetPrefix, address.altFullStreetPrefix, address.altStreetSuffix,
             address.altFullStreetSuffix, address.postalCode, address.baseNameIsStreetType, address.candidateStreetType);
      }
      result = resolve(config, areas, houseNumber, fullHouseNumber, address.matchMode, address.nMultiMatch);
      result.addAll(tmpResult);
      ArrayList result2= filterResult(result, address.matchMode);
      if (result2 != null && result2.size() > 0) {
        result = result2;
      }
    }

    // Third attempt for a full house number with a space after its first character, still keyed on
    // result1 of the first attempt. With base name "MAIN" and full house number "12 B", the number
    // becomes 12 and the alternative base name "B MAIN". With no base name, the whole full house
    // number becomes the base name and the house number stays -1.
    if ((result1 == null || result1.size() == 0) && address.fullHouseNumber != null && address.fullHouseNumber.indexOf(" ") > 0) {
      tmpResult = result;
      houseNumber = -1;
      if (address.baseName == null) {
        address.altBaseName = address.fullHouseNumber;
        address.altFullHouseNumber = null;
      }
      else {
        int indxFirstSpace = address.fullHouseNumber.indexOf(" ");
        try {
          houseNumber = Integer.parseInt(address.fullHouseNumber.substring(0, indxFirstSpace));
          effectiveHNisNumeric = true;
        }
        catch(Exception eParse) {
        }
        address.altBaseName = address.fullHouseNumber.substring(indxFirstSpace, address.fullHouseNumber.length()).trim() + " " + address.baseName;
      }
      if (address.streetTypeBefore) {
        init(countryProfile, address.street, address.altBaseName, address.altOrigBaseName, address.streetType,
          null,  address.fullStreetType, null, address.streetTypeAttached, address.streetPrefix,
          address.fullStreetPrefix, address.streetSuffix, address.fullStreetSuffix, address.postalCode, address.baseNameIsStreetType, address.candidateStreetType);
      }
      else {
        init(countryProfile, address.street, address.altBaseName, address.altOrigBaseName, null, address.streetType,
          null, address.fullStreetType, address.streetTypeAttached, address.streetPrefix,
          address.fullStreetPrefix, address.streetSuffix, address.fullStreetSuffix, address.postalCode, address.baseNameIsStreetType, address.candidateStreetType);
      }

      result = resolve(config, areas, houseNumber, address.altFullHouseNumber, address.matchMode, address.nMultiMatch);
      result.addAll(tmpResult);

      ArrayList result2= filterResult(result, address.matchMode);
      if (result2 != null && result2.size() > 0) {
        result = result2;
      }
    }
    // Both the road segment table and the address point table exist
    if (this.roadSegmentTable == true && this.addressPointTable == true) {
      // The full house number text is passed, not the parsed int, so "25A" is looked up as
      // written.
      result = resolveAddressPoint(config, result, address.fullHouseNumber, address.useAltCoordinates);
    }
    return result;
  }

  /**
   * Searches all areas for roads matching the current base name in up to five passes, then looks
   * up house numbers on the roads found. Pass 0 uses the parsed name, 1 origBaseName when it
   * differs, 2 a house-number tail as base name, 3 the whole street name, and 4 an exact search
   * with the nearest Jaro-Winkler name, run only when nothing was found. The first pass that
   * yields an exact match ends the search. Returns null for an empty area list.
   */
  private ArrayList resolve(GeocoderConfig config, ArrayList areas, int houseNumber, String fullHouseNumber, MatchMode matchMode, int nMultiMatch) throws GeocoderException {
    if (areas != null && areas.size() != 0) {
      ArrayList result = new ArrayList(4);

      String originalBaseName = baseName;
      String originalStreetPrefix = streetPrefix;
      String originalStreetSuffix = streetSuffix;
      String originalStreetTypeBefore = streetTypeBefore;
      String originalStreetTypeAfter = streetTypeAfter;

      // Separator used when street types are merged into the base name: none for an attached type,
      // one space otherwise.
      String streetTypeAttachedYN = "Y".equals(this.streetTypeAttached)? "":" ";

      // Stored on the query side because setMatchCode and getExactMatch read them from it.
      this.houseNumber = houseNumber;
      // getHouseNumberPart2 keeps what follows the leading digits: "25A" gives "A", while "25" or
      // null gives null.
      this.houseNumber2 = getHouseNumberPart2(fullHouseNumber);

      boolean useContextRoad = countryProfile.useContextRoad();
      boolean foundExactMatch = false;
      // Query base names with '=' and the Jaro-Winkler replacement instead of 'like'
      boolean exactBaseNameSearch = false;
      int queryStreetPrefixLen = -1;

      log.finest("streetPrefix in Road.resolve method:{0}}", new String[]{this.streetPrefix});
      log.finest("streetSuffix in Road.resolve method:{0}}", new String[]{this.streetSuffix});
      log.finest("streetTypeBefore in Road.resolve method:{0}}", new String[]{this.streetTypeBefore});
      log.finest("streetTypeAfter in Road.resolve method:{0}}", new String[]{this.streetTypeAfter});

      for (int i = 0; i < 5; i++) {
        // Each pass starts from the parsed parts, because adjustStreetName merges them into
        // baseName and clears them. baseName itself is not reset here; passes after the first set
        // it themselves.
        this.streetTypeAfter = originalStreetTypeAfter;
        this.streetTypeBefore = originalStreetTypeBefore;
        this.streetPrefix = originalStreetPrefix;
        this.streetSuffix = originalStreetSuffix;
        // Minimum Oracle Text score; negative means no text search
        int minTextScore = -1;
        boolean doFuzzy = false;
        
        if (i == 1) {
          if (origBaseName != null && !originalBaseName.equals(origBaseName)) {
            this.baseName = origBaseName;
          }
          else
            continue;
        }
        else if (i == 2) {
          // Pass 2, first form: no street type was parsed, the base name was flagged as a street
          // type, and the house number has a non-numeric tail. The candidate type becomes the
          // trailing type, and the tail, after replaceHyphenWithSpace and trim, becomes the base
          // name. houseNumber2 is cleared and is not restored for later passes.
          if (this.streetTypeAfter == null && this.streetTypeBefore == null && baseNameIsStreetType && candidateStreetType != null && this.houseNumber2 != null) {
            this.streetTypeAfter = candidateStreetType;
            this.baseName = GenericAddressParser.replaceHyphenWithSpace(this.houseNumber2).trim();
            this.houseNumber2 = null;
          }
          else if (this.houseNumber2 != null && stringsAreEqual(null, originalBaseName)){
            this.baseName = GenericAddressParser.replaceHyphenWithSpace(this.houseNumber2).trim();
            this.houseNumber2 = null;
          }
          else
            continue;
        }
        else if (i == 3) {
          if (useStreetAsBaseName) {
            this.baseName  = this.streetName;
            this.streetTypeAfter = null;
            this.streetTypeBefore = null;
            this.streetPrefix = null;
            this.streetSuffix = null;
          }
          else
            continue;
        }
        else if (i == 4) {
          // result is not null here, so this only asks whether passes 0 to 3 found nothing;
          // otherwise the pass loop ends.
          if (result != null && result.size() < 1) {
            this.baseName = originalBaseName;
            exactBaseNameSearch = true;
          }
          else
            break;
        }

        // Up to two name adjustments per pass (see adjustStreetName). With context roads on pass 0
        // and base-name matching not required, a merged name longer than 8 characters gets a third
        // query: after the like search for adjustment 0, the j = 1 step becomes a text search on
        // the same name (j is decremented), and only then does adjustment 1 run. Fields are not
        // restored between the two adjustments, so adjustment 1 works on what adjustment 0 left.
        for (int j = 0; j < 2; j++) {
          if (useContextRoad && i == 0 && !matchMode.matchBaseName) {
            if (j == 1 && minTextScore < 0 && this.baseName != null && this.baseName.trim().length() > 8) {
              // Repeat the first adjustment with an Oracle Text search
              minTextScore = config.fuzzyStrDist;
              j--;
              doFuzzy = false;
            } else {
              queryStreetPrefixLen = adjustStreetName(j, streetTypeAttachedYN, originalBaseName, originalStreetPrefix, originalStreetSuffix, originalStreetTypeBefore, originalStreetTypeAfter);
              minTextScore = -1;
              if (j == 0 && this.baseName != null && this.baseName.trim().length() > 8)
                doFuzzy = true;
              else
                doFuzzy = false;
            }

          } else {
            queryStreetPrefixLen = adjustStreetName(j, streetTypeAttachedYN, originalBaseName, originalStreetPrefix, originalStreetSuffix, originalStreetTypeBefore, originalStreetTypeAfter);
          }
          // Runs the name query only when the adjusted base name is not blank; the returned prefix
          // length widens the like pattern in fetchRoadsWithMatchedName.
          if (queryStreetPrefixLen >= 0 && !stringsAreEqual(this.baseName, null)) {
            this.baseName = this.baseName.trim();
            log.finest("baseName in Road.resolve method:{0}}", new String[]{this.baseName});
            ArrayList result3 = fetchRoadsWithMatchedName(areas, houseNumber, matchMode,
                                                          config, queryStreetPrefixLen, exactBaseNameSearch,
                                                          minTextScore);
            if (result3 != null && result3.size() > 0) {
              // An exact match inside this batch ends both loops; the rest of the batch is not
              // kept.
              ArrayList result2 = getExactMatch(result3, true, matchMode);
              if (result2 != null && result2.size() > 0) {
                foundExactMatch = true;
                result.addAll(result2);
                break;
              }
              if (result3 != null)
                result.addAll(result3);
            }
            // Skips the second adjustment unless a text search is pending, a full prefix or
            // leading street type exists, or the base name is shorter than fuzzyLeadingCharMatch
            // and has a trailing type. For example, "ELM" with type "ST" and fuzzyLeadingCharMatch
            // 4 goes on to adjustment 1.
            if (!doFuzzy && stringsAreEqual(this.streetFullPrefix, null) &&
                stringsAreEqual(this.streetTypeBefore, null) &&
                (this.baseName.length() >= config.fuzzyLeadingCharMatch || stringsAreEqual(this.
                streetTypeAfter, null)))
              break;
          }
        }
        if (foundExactMatch) {
          break;
        }
      }

      ArrayList result4 = null;
      ArrayList result5 = new ArrayList(4);

      // House-number lookups compare candidates with the unadjusted base name.
      this.baseName = originalBaseName;
      // Each distinct road and area pair is looked up once, and only when its name score is at
      // least 60. Any hit ends the method, returning those hits alone, sorted.
      if (houseNumber > 0 || fullHouseNumber != null) {
        Hashtable hashtable = new Hashtable(result.size());
        for (int i = 0; i < result.size(); i++) {
          Road tmpRoad = (Road) result.get(i);
          if (hashtable.get(tmpRoad.roadId + ":" + tmpRoad.areaId) == null) {
            hashtable.put(tmpRoad.roadId + ":" + tmpRoad.areaId, tmpRoad.roadId +":"+ tmpRoad.areaId);
            if (tmpRoad.stringScore >= 60) {
              result4 = fetchRoadsWithMatchedHN(areas, tmpRoad, houseNumber, this.houseNumber2, matchMode, config, queryStreetPrefixLen);
              if (result4 != null && result4.size() > 0) {
                result5.addAll(result4);
              }
            }
          }
        }
      }

      if (result5.size() > 0) {
        return sortResult(config, result5, nMultiMatch, matchMode);
      }
      
      // When no candidate has match code 1, each distinct road and area pair is searched once more
      // for the nearest house-number range, and those hits are added to the name candidates before
      // the final sort.
      boolean matchCode1Exist = false;
      if(result != null && result.size() != 0) {
        matchCode1Exist = this.anyMatchCode1InResults(result);
      }
      else {
        log.finest("No results were obtained in resolve process but one more search next...");
      }

      if (!matchCode1Exist) { // One more search with house number gaps allowed
        log.finest("One more search next...");
        Hashtable hashTable = new Hashtable(result.size());
        result5 = new ArrayList(4);
        for (int i = 0; i < result.size(); i++) {
          Road tmpRoad = (Road) result.get(i);
          if (hashTable.get(tmpRoad.roadId + ":" + tmpRoad.areaId) == null) {
            hashTable.put(tmpRoad.roadId + ":" + tmpRoad.areaId, tmpRoad.roadId + ":" + tmpRoad.areaId);
            result5.addAll(hnGapCase(areas, tmpRoad, houseNumber, this.houseNumber2, matchMode, config, queryStreetPrefixLen));
          }
        }
      }
      result.addAll(result5);

      // result is not null at this point; an empty list is returned as it is.
      if (result == null || result.size() == 0) {
        log.warn("After exhaustive geocoding, no results were obtained in resolve process.");
        return result;
      }
      else
        return sortResult(config, result, nMultiMatch, matchMode);
    }
    else {
      log.warn("There is no candidate in area list to resolve.");
      return null;
    }
  }

  /**
   * True when any candidate has match code 1, the best grade from getMatchCode.
   */
  private boolean anyMatchCode1InResults(ArrayList result) {
    boolean matchCode1Exist = false;
    for (int k = 0; k < result.size(); k++) {
      Road tmpRoad1 = (Road) result.get(k);
      if (tmpRoad1.matchCode == 1) {
        matchCode1Exist = true;
        break;
      }
    }
    
    return matchCode1Exist;
  }

  /**
   * Refines candidates with the address point at the input house number. For each candidate with a
   * matched house number or a known percent, the first address point row for that exact house
   * number, road and country replaces its location, percent, side and segment id, and sets vector
   * position 2 to X. matchCode and matchScore are not recomputed, so setMatchScore's X bonus does
   * not apply here. A failure is logged and the list is returned as modified so far.
   */
  protected ArrayList resolveAddressPoint(GeocoderConfig config, ArrayList result, String hn, boolean useAltCoordinates) throws GeocoderException {

    if (result == null || result.size() == 0 || hn == null || hn.trim().length() == 0) {
      log.warn("The result list or House Number was empty or null.");
      return result;
    }

    hn = hn.trim();

    PreparedStatement pstmt = null;

    // Schema prefix of the address point table
    String sql = "";

    // Schema prefix: the GC username is used as given (setRoadTables takes its schema from before
    // the last dot), while the DB user gets a dot appended; with neither, the table name is
    // unqualified.
    if (countryProfile.getGCUsername() != null && countryProfile.getGCUsername().trim().length() != 0)
      sql = countryProfile.getGCUsername().toUpperCase();
    else if (countryProfile.getDBUser() != null && countryProfile.getDBUser().trim().length() != 0)
      sql = countryProfile.getDBUser().toUpperCase() + ".";

    String addxLongCoordColName = "addr_long";
    String addxLatCoordColName = "addr_lat";

    if (useAltCoordinates == true) {
      addxLongCoordColName = "display_long";
      addxLatCoordColName = "display_lat";
    }

    sql = "SELECT " + addxLongCoordColName + ", " + addxLatCoordColName + ", percent, side, road_segment_id, address_point_id FROM " + sql + "gc_address_point" + countryProfile.getTableSuffix() +
        " a WHERE house_number=? AND road_id=? AND country_code_2=?";

    long apid = -1;
    Connection connection = null;
    ResultSet rs = null;

    try {
      connection = config.getConnection();
      pstmt = connection.prepareStatement(sql);

      Hashtable hashTable = new Hashtable(result.size());

      // Walks backwards so that removing a duplicate at i does not shift the candidates still to
      // be visited.
      for (int i = result.size() - 1; i >= 0; i--) {
        Road tmpRoad = (Road) result.get(i);
        if (tmpRoad.houseNumberMatched() || tmpRoad.percent >=  0) {
          pstmt.setString(1, hn);
          pstmt.setLong(2, tmpRoad.roadId);
          pstmt.setString(3, tmpRoad.countryCode);

          rs = pstmt.executeQuery();

          if (rs.next()) {
            long rsid = rs.getLong("road_segment_id");
            // getLong returns 0 for SQL NULL. wasNull then falls back to the address point id, and
            // a row with neither id is skipped.
            if (rs.wasNull()) {
              apid = rs.getLong("address_point_id");
              if (rs.wasNull())
                continue;
            }

            if(tmpRoad.streetName == null || tmpRoad.streetName.trim().length() == 0) {
              continue;
            }
            // Drop duplicate candidates for the same address point
            if (hashTable.get(hn.toUpperCase() + ":" + tmpRoad.roadId + ":" +
                              tmpRoad.streetName.toUpperCase() + ":" + tmpRoad.countryCode + ":" +
                              tmpRoad.settlementId) != null) {
              // Walking backwards, the candidate at the higher index is kept and an earlier one
              // with the same house number, road, street name, country and settlement is removed.
              result.remove(i);
              continue;
            }
            else {
              hashTable.put(hn.toUpperCase() + ":" + tmpRoad.roadId + ":" +
                            tmpRoad.streetName.toUpperCase() + ":" + tmpRoad.countryCode + ":" +
                            tmpRoad.settlementId, tmpRoad);
            }

            tmpRoad.locLongitude = rs.getDouble(addxLongCoordColName);
            tmpRoad.locLatitude = rs.getDouble(addxLatCoordColName);
            tmpRoad.percent = rs.getDouble("percent");
            String side = rs.getString("side");
            if (side != null && side.length() > 0) {
              tmpRoad.side = side.charAt(0);
            }
            tmpRoad.segmentId = rsid;

            // Fall back to the address point id
            if (tmpRoad.segmentId <= 0) {
              tmpRoad.segmentId = apid;
            }

            // "25A" fails to parse, so houseNumber2 becomes "A" and houseNumber 25. A text that is
            // all suffix, such as "A", keeps the candidate's previous house number.
            try {
              tmpRoad.houseNumber2 = null;
              tmpRoad.houseNumber = Integer.parseInt(hn);
            }
            catch (NumberFormatException e) {
              // The HN has an additional portion such as 25A
              tmpRoad.houseNumber2 = getHouseNumberPart2(hn);
              if (hn.length() > tmpRoad.houseNumber2.length()) {
                try {
                  tmpRoad.houseNumber = Integer.parseInt((hn.substring(0, hn.indexOf(tmpRoad.houseNumber2))));
                }
                catch (Exception ee) {}
              }
            }
            StringBuffer tmpStr = new StringBuffer(tmpRoad.matchVector);
            tmpStr.setCharAt(2, 'X');
            tmpRoad.matchVector = new String(tmpStr);

            result.remove(i);
            result.add(i, tmpRoad);

          }
          if (rs != null) {
            try {
              rs.close();
              rs = null;
            }
            catch (Exception e2) {
              log.error(e2);
            }
          }
        }
      }
    }
    catch (SQLException e) {
      log.error(e);
    }
    catch (Exception e1) {
      log.error(e1);
    }
    finally {
      if (rs != null) {
        try {
          rs.close();
          rs = null;
        }
        catch (Exception e) {
          log.error(e);
        }
      }
      if (pstmt != null) {
        try {
          pstmt.close();
          pstmt = null;
        }
        catch (Exception e) {
          log.error(e);
        }
      }
      // Only a J2EE connection is handed back through release; otherwise this method does not
      // close it.
      if (connection != null && config.connIsJ2EE) {
        try {
          config.release(connection);
          connection = null;
        }
        catch (Exception e) {
          log.error(e);
        }
      }
    }

    return result;
  }


  /**
   * Returns the first non-empty tier. It tries exact matches without full trust, then good matches
   * allowing in turn a postal mismatch, a city mismatch, both, and both plus prefix or suffix
   * (unless the mode requires them). Next come street type and prefix or suffix relaxed with city
   * and postal required, and finally city, prefix or suffix and a house-number gap relaxed.
   * Returns null when no tier has a candidate.
   */
  private ArrayList filterResult(ArrayList result, MatchMode matchMode) {
    ArrayList result1 = null;
    ArrayList result2 = null;
    ArrayList result5 = null;
    ArrayList result6 = null;

    if (result != null && result.size() > 0) {
      result1 = getExactMatch(result, false, matchMode);
      if (result1 != null && result1.size() > 0) {
        return result1;
      }
    }

    if (result != null && result.size() > 0) {
      result2 = getGoodMatch(result, matchMode, false, true, false, false, false, false);
      if (result2 != null && result2.size() > 0) {
        return result2;
      }

      result2 = getGoodMatch(result, matchMode, true, false, false, false, false, false);
      if (result2 != null && result2.size() > 0) {
        return result2;
      }

      result2 = getGoodMatch(result, matchMode, true, true, false, false, false, false);
      if (result2 != null && result2.size() > 0) {
        return result2;
      }

      result2 = getGoodMatch(result, matchMode, true, true, false, !matchMode.matchStreetSuffixPrefix, false, false);
      if (result2 != null && result2.size() > 0) {
        return result2;
      }

      result5 = getGoodMatch(result, matchMode, false, false, true, !matchMode.matchStreetSuffixPrefix, false, false);
      if (result5 != null && result5.size() > 0) {
        return result5;
      }

      result6 = getGoodMatch(result, matchMode, true, false, false, !matchMode.matchStreetSuffixPrefix, false, true);
      if (result6 != null && result6.size() > 0) {
        return result6;
      }
    }
    log.warn("There is no result(s) to filter.");
    return null;
  }


  // Return Settlement or Municipality matched
  private AdminArea getMatchedArea(Road tmpRoad, AdminArea queriedArea, ArrayList areas) {

    // Prefers an area already in the list whose id equals the candidate's municipality or
    // settlement id (by the list area's kind) and whose language matches; the candidate's
    // languageCode must be set, since equalsIgnoreCase is called on it. Otherwise a Settlement or
    // Municipality is resolved from the database and its first result used, or null.
    for (int k = 0; k < areas.size(); k++) {
      AdminArea temp = (AdminArea) areas.get(k);
      if (temp.isMunicipality()) {
        if (tmpRoad.municipalityId == temp.getAreaId() && tmpRoad.languageCode.equalsIgnoreCase(temp.languageCode))
          return temp;
      } else {
        if (tmpRoad.settlementId == temp.getAreaId() && tmpRoad.languageCode.equalsIgnoreCase(temp.languageCode))
          return temp;
      }
    }
    ArrayList result = null;

    // A settlement is resolved when the queried area is one and the candidate has a settlement. A
    // municipality is resolved when the candidate has no settlement or the queried area is a
    // municipality, provided municipalityId is not negative.
    if (queriedArea instanceof Settlement && tmpRoad.settlementId > 0) {
      Settlement tmpSettlement = new Settlement(countryProfile, tmpRoad.settlementId, tmpRoad.dca, tmpRoad.languageCode);
      result = tmpSettlement.resolve();
      log.finest("Resolved Settlement in Road");
    }
    else if ((tmpRoad.settlementId <= 0 || queriedArea instanceof Municipality) && tmpRoad.municipalityId >= 0) {
      Municipality tmpMunicipality = new Municipality(countryProfile, tmpRoad.municipalityId, tmpRoad.dca, tmpRoad.languageCode);
      result = tmpMunicipality.resolve();
    }
    if (result == null || result.size() == 0) {
      log.warn("There is no Settlement or Municipality result(s).");
      return null;
    }
    else {
      return (AdminArea) result.get(0);
    }
  }


  /**
   * Looks up, for one name candidate, the segment or address-point rows of that road in its
   * settlement or municipality, restricted to the house number when there is one, and turns each
   * accepted row into a new candidate. Returns null without a house number or base name; a
   * database failure is logged and the rows gathered so far are returned.
   */
  private ArrayList fetchRoadsWithMatchedHN(ArrayList areas, Road tmpRoad, int houseNumber, String houseNumber2, MatchMode matchMode, GeocoderConfig config, int nRedundantLeadingChars) throws GeocoderException {

    // -1 with no suffix means no house number; -2 with a suffix still searches, by suffix.
    if (houseNumber < 0 && houseNumber2 == null) {
      log.warn("BaseName can not be found while executing finding roads with matched house number.");
      return null;
    }
    if (this.baseName == null) {
      log.warn("BaseName can not be found while executing finding roads with matched house number.");
      return null;
    }

    this.baseName = this.baseName.trim();
    if (this.baseName.length() == 0) {
      log.warn("BaseName can not be found after whitespace is trimmed while executing finding roads with matched house number.");
      return null;
    }
    String sqlSettlement = "";
    String sqlMunicipality = "";
    String addressColumns = "";
    String hn2Columns = "";
    String segmentTableName = "";
    String idColumn = "";
    String hnClause = "";
    String orderByClause = "";

    if (this.roadSegmentTable == true) {
      // Segment rows add columns 18 to 25 and, unless the profile version is 0.1, the string parts
      // at 26 to 29; address point rows add percent and side at 18 and 19.
      // matchedHNResultSetProcess reads these by position.
      addressColumns = ", L_ADDR_FORMAT, R_ADDR_FORMAT, L_ADDR_SCHEME, R_ADDR_SCHEME, L_START_HN, L_END_HN, R_START_HN, R_END_HN";
      
      if (!this.countryProfile.getVersion().equals("0.1") ) {
        hn2Columns = ", l_start_hn2, l_end_hn2, r_start_hn2, r_end_hn2 ";
      }
      segmentTableName = countryProfile.getRoadSegmentTableName();
      idColumn = "b.ROAD_SEGMENT_ID";
      // House number within the segment range on either side
      hnClause = " and b.start_hn<=:5 and b.end_hn>=:5 and ((b.l_start_hn<=:5 and b.l_end_hn>=:5) or (b.l_start_hn>=:5 and b.l_end_hn<=:5) or (b.r_start_hn<=:5 and b.r_end_hn>=:5) or (b.r_start_hn>=:5 and b.r_end_hn<=:5))";
      orderByClause = " order by road_segment_id";
    }
    else {
      addressColumns = ", b.percent, b.side ";
      segmentTableName = countryProfile.getAddressPointTableName();
      idColumn = "b.ADDRESS_POINT_ID";
      // Address points match the stored text exactly, bound at position 4.
      hnClause = " and b.house_number=:5 ";
      orderByClause = " order by address_point_id";
    }
    // Shared column positions: 1 id, 2 language, 3 name, 4 base name, 5 prefix, 6 suffix, 7 and 8
    // street types, 9 attached flag, 10 postal code, 11 geometry ordinates, 12 to 14 settlement,
    // municipality and parent ids, 15 and 16 point x and y, 17 road id.
    String selectColumns = ", a.LANG_CODE, a.NAME, a.BASE_NAME, a.PREFIX, a.SUFFIX" +
        ", a.STYPE_BEFORE, a.STYPE_AFTER, a.STYPE_ATTACHED, a.POSTAL_CODE, b.GEOMETRY.sdo_ordinates" +
        ", a.SETTLEMENT_ID, a.MUNICIPALITY_ID, a.PARENT_AREA_ID , b.geometry.sdo_point.x, b.geometry.sdo_point.y, a.ROAD_ID";

    sqlSettlement =
        "select  " + idColumn + selectColumns + addressColumns + hn2Columns +
        " from " + countryProfile.getRoadTableName() + " a, " + segmentTableName + " b " +
        "where a.road_id=:1 and a.SETTLEMENT_ID=:2 and  a.country_code_2=:3 " +
        "and a.country_code_2=b.country_code_2 " +
        "    and a.road_id=b.road_id";

    sqlMunicipality =
        "select  " + idColumn + selectColumns + addressColumns + hn2Columns +
        " from " + countryProfile.getRoadTableName() + " a, " + segmentTableName + " b " +
        "where a.road_id=:1 and a.MUNICIPALITY_ID=:2 and  a.country_code_2=:3 " +
        "  and a.country_code_2=b.country_code_2 " +
        "  and a.road_id=b.road_id";

    ArrayList result = new ArrayList();

    Connection connection = null;
    GeocoderException ex = null;

    PreparedStatement pstmtCur = null;
    ResultSet rs = null;
    Hashtable hashtable = new Hashtable(3);

    try {
      connection = config.getConnection();

      // Chooses the settlement query when the candidate has a settlement id; its areaId was set by
      // the same test, so :2 receives the matching id.
      pstmtCur = decideWhichQueryToRunWithNoHNGapsAssumed(tmpRoad, matchMode, houseNumber, houseNumber2,
          hnClause, orderByClause, connection, sqlSettlement, sqlMunicipality);

      boolean hnGapInvolved = false;

      matchedHNPreparedStatBindings(tmpRoad, houseNumber, houseNumber2, pstmtCur, matchMode, config, nRedundantLeadingChars, hnGapInvolved, tmpRoad.countryCode, tmpRoad.postalCode);
      rs = pstmtCur.executeQuery();

      int res1 = -1;

      // Each row is turned into a candidate and added to result, or dropped.
      while (rs.next()) {
        res1 = matchedHNResultSetProcess(tmpRoad.area, rs, houseNumber, houseNumber2, matchMode, hashtable, config, areas, result, hnGapInvolved);
        if (res1 == 1)
          break;
      }
      if (rs != null) {
        try {
          rs.close();
          rs = null;
        }
        catch (Exception ee) {
          log.error(ee);
        }
      }
      if (pstmtCur != null) {
        try {
          pstmtCur.close();
          pstmtCur = null;
        }
        catch (Exception ee) {
          log.error(ee);
        }
      }
    }
    catch (SQLException e) {
      // These two error codes get an extra log line naming Oracle Text; every failure is logged
      // and ends the lookup with the rows gathered so far.
      if (e.getErrorCode() == 29902 || e.getErrorCode() == 20000)
        log.error("Oracle Text error in resolving RoadsWithMatchedHN");
      e.printStackTrace(System.err);
      ex = new GeocoderException();
      ex.subComponent = "Road.fetchRoadsWithMatchedHN";
      ex.severityLevel = 60;
      ex.description = e.getMessage();
    }
    catch (Exception ee) {
      ee.printStackTrace(System.err);
      ex = new GeocoderException();
      ex.subComponent = "Road.fetchRoadsWithMatchedHN";
      ex.severityLevel = 60;
      ex.description = ee.getMessage();
    }
    finally {
      if (rs != null) {
        try {
          rs.close();
          rs = null;
        }
        catch (Exception ee) {
          log.error(ee);
        }
      }
      if (pstmtCur != null) {
        try {
          pstmtCur.close();
          pstmtCur = null;
        }
        catch (Exception ee) {
          log.error(ee);
        }
      }
      if (connection != null && config.connIsJ2EE) {
        try {
          config.release(connection);
          connection = null;
        }
        catch (Exception ee) {
          log.error(ee);
        }
      }
    }
    if (ex != null) {
      log.error(ex);
    }
    return result;
  }


  /**
   * Fallback when no candidate reached match code 1: finds the single segment or address point of
   * the road whose start or end house number is nearest the input number. The two halves of the
   * UNION ALL compute the distance to start_hn and to end_hn, the union is ordered by it, and
   * rownum<2 keeps one row. For input 55 with segments 10-40 and 60-90 the distances are 45, 15, 5
   * and 35, so the second segment's start wins.
   */
  private ArrayList hnGapCase(ArrayList areas, Road tmpRoad, int houseNumber, String houseNumber2, MatchMode matchMode, GeocoderConfig config, int nRedundantLeadingChars) {

    ArrayList result = new ArrayList();

    // Picks the segment whose start or end house number is closest to the input house number
    GeocoderException ex = null;
    Connection connection = null;

    PreparedStatement pstmtCur = null;

    ResultSet rs = null;
    Hashtable hashtable = new Hashtable(3);

    String sqlSettlement = "";
    String sqlMunicipality = "";
    String indexName = "";
    String addressColumns = "";
    String hn2Columns = "";
    String segmentTableName = "";
    String idColumn = "";

    if (this.roadSegmentTable == true) {
      addressColumns = ", L_ADDR_FORMAT, R_ADDR_FORMAT, L_ADDR_SCHEME, R_ADDR_SCHEME, L_START_HN, L_END_HN, R_START_HN, R_END_HN";
      
      if (!this.countryProfile.getVersion().equals("0.1") ) {
        hn2Columns = ", l_start_hn2, l_end_hn2, r_start_hn2, r_end_hn2 ";
      }
      segmentTableName = countryProfile.getRoadSegmentTableName();
      idColumn = "b.ROAD_SEGMENT_ID";
      // Named index for the optimizer hint in both halves, built from the profile's index suffix.
      indexName = "IDX" + countryProfile.getIndexSuffix() + "_ROAD_SEG_RID";
    }
    else {
      addressColumns = ", b.percent, b.side ";
      segmentTableName = countryProfile.getAddressPointTableName();
      idColumn = "b.ADDRESS_POINT_ID";
      indexName = "IDX" + countryProfile.getIndexSuffix() + "_APT_RIDHN";
    }

    try {
      connection = config.getConnection();

      String selectColumns = ", a.LANG_CODE, a.NAME, a.BASE_NAME, a.PREFIX, a.SUFFIX" +
          ", a.STYPE_BEFORE, a.STYPE_AFTER, a.STYPE_ATTACHED, a.POSTAL_CODE, b.GEOMETRY.sdo_ordinates" +
          ", a.SETTLEMENT_ID, a.MUNICIPALITY_ID, a.PARENT_AREA_ID , b.geometry.sdo_point.x, b.geometry.sdo_point.y, a.ROAD_ID";
      // When the candidate road has no postal code the filter becomes '1'=:4, so each half still
      // has four bind positions and the statement has eight.
      boolean noPostalCode = (tmpRoad.postalCode == null || tmpRoad.postalCode.length() == 0);

      // The house number is written into the SQL text rather than bound; with -1 or -2 the
      // distances are still computed, measured from that value.
      sqlSettlement =
        "select * from ( select /*+ ORDERED USE_NL(a b)  index( b, " + indexName + ") */ " +
        idColumn + selectColumns + addressColumns + hn2Columns +
        " , abs(b.start_hn - " + String.valueOf(houseNumber) + ") dist " +
        " from " + countryProfile.getRoadTableName() + " a, " + segmentTableName + " b " +
        "where a.road_id=:1 and a.settlement_id=:2  and a.country_code_2=:3 " +
        " and a.country_code_2=b.COUNTRY_CODE_2 and " +
        (noPostalCode ? "'1'=:4 and " : "a.postal_code=:4 and ") +
        " a.road_id=b.road_id";

      // The second half repeats the filters with placeholders 5 to 8 and measures from end_hn;
      // ordering the union by dist and keeping rownum<2 leaves the single nearest end.
      sqlSettlement = sqlSettlement + " UNION ALL ";

      sqlSettlement = sqlSettlement +
        "select /*+ ORDERED USE_NL(a b)  index( b, " + indexName + ") */ " +
        idColumn + selectColumns + addressColumns + hn2Columns +
        " , abs(b.end_hn - " + String.valueOf(houseNumber) + ") dist " +
        " from " + countryProfile.getRoadTableName() + " a, " + segmentTableName + " b " +
        "where a.road_id=:5 and a.settlement_id=:6  and a.country_code_2=:7 " +
        "and a.country_code_2=b.COUNTRY_CODE_2 and " +
        (noPostalCode ? "'1'=:8 and " : "a.postal_code=:8 and ") +
        "  a.road_id=b.road_id ";

      sqlSettlement = sqlSettlement + " order by dist ) where rownum<2";

      sqlMunicipality =
        "select * from ( select /*+ ORDERED USE_NL(a b)  index( b, " + indexName + ") */ " +
        idColumn + selectColumns + addressColumns + hn2Columns +
        " , abs(b.start_hn - " + String.valueOf(houseNumber) + ") dist " +
        " from " + countryProfile.getRoadTableName() + " a, " + segmentTableName + " b " +
        "where a.road_id=:1 and a.MUNICIPALITY_ID=:2  and a.country_code_2=:3 " +
        " and a.country_code_2=b.COUNTRY_CODE_2 and " +
        (noPostalCode ? "'1'=:4 and " : "a.postal_code=:4 and ") +
        "  a.road_id=b.road_id";

      sqlMunicipality = sqlMunicipality + " UNION ALL ";

      sqlMunicipality = sqlMunicipality +
        "select /*+ ORDERED USE_NL(a b)   index( b, " + indexName + ") */ " +
        idColumn + selectColumns + addressColumns + hn2Columns +
        " , abs(b.end_hn - " + String.valueOf(houseNumber) + ") dist " +
        " from " + countryProfile.getRoadTableName() + " a, " + segmentTableName + " b " +
        "where a.road_id=:5 and a.MUNICIPALITY_ID=:6 and a.country_code_2=:7 and a.country_code_2=b.COUNTRY_CODE_2 and " +
        (noPostalCode ? "'1'=:8 and " : "a.postal_code=:8 and ") +
        "  a.road_id=b.road_id";

      sqlMunicipality = sqlMunicipality + " order by dist ) where rownum<2";

      // Gap mode binds the second half's positions 5 to 8 and adds no house-number clause. It also
      // makes matchedHNResultSetProcess pass the gap flag on and check the postal code afterwards.
      boolean hnGapInvolved = true;
      pstmtCur = decideWhichQueryToRunWithHNGaps(tmpRoad, matchMode, houseNumber, houseNumber2, connection, sqlSettlement, sqlMunicipality);

      matchedHNPreparedStatBindings(tmpRoad, houseNumber, houseNumber2, pstmtCur, matchMode, config, nRedundantLeadingChars, hnGapInvolved, tmpRoad.countryCode, tmpRoad.postalCode);

      rs = pstmtCur.executeQuery();

      int res1 = -1;

      while (rs.next()) {
        res1 = matchedHNResultSetProcess(tmpRoad.area, rs, houseNumber, houseNumber2, matchMode, hashtable, config, areas, result, hnGapInvolved);
        if (res1 == 1)
          break;
      }
      if (rs != null) {
        try {
          rs.close();
          rs = null;
        }
        catch (Exception ee) {
          log.error(ee);
        }
      }
      if (pstmtCur != null) {
        try {
          pstmtCur.close();
          pstmtCur = null;
        }
        catch (Exception ee) {
          log.error(ee);
        }
      }
    }
    catch (SQLException e) {
      if (e.getErrorCode() == 29902 || e.getErrorCode() == 20000)
        log.error("Oracle Text error in resolving RoadsWithMatchedHN");
      e.printStackTrace(System.err);
      ex = new GeocoderException();
      ex.subComponent = "Road.fetchRoadsWithMatchedHN";
      ex.severityLevel = 60;
      ex.description = e.getMessage();
    }
    catch (Exception ee) {
      ee.printStackTrace(System.err);
      ex = new GeocoderException();
      ex.subComponent = "Road.fetchRoadsWithMatchedHN";
      ex.severityLevel = 60;
      ex.description = ee.getMessage();
    }
    finally {
      if (rs != null) {
        try {
          rs.close();
          rs = null;
        }
        catch (Exception ee) {
          log.error(ee);
        }
      }
      if (pstmtCur != null) {
        try {
          pstmtCur.close();
          pstmtCur = null;
        }
        catch (Exception ee) {
          log.error(ee);
        }
      }
      if (connection != null && config.connIsJ2EE) {
        try {
          config.release(connection);
          connection = null;
        }
        catch (Exception ee) {log.error(ee);}
      }
    }

    if (ex != null) {
      log.error(ex);
    }
    return result;
  }

  /**
   * Picks the settlement or municipality form by the candidate's settlement id, matching how the
   * name search set areaId, and prepares it.
   */
  private PreparedStatement decideWhichQueryToRunWithHNGaps(Road tmpRoad, MatchMode matchMode, int houseNumber, String houseNumber2, Connection connection, String sqlSettlement, String sqlMunicipality) throws SQLException {
    String sql = "";
    PreparedStatement pstmtCur = null;

    if (tmpRoad.settlementId > 0)
      sql = sqlSettlement;
    else
      sql = sqlMunicipality;
    if(pstmtCur == null) {
      pstmtCur = connection.prepareStatement(sql);
    }

    log.finest("In Road.decideWhichQueryToRunWithHNGaps method: the sqlHNGap query: {0}", new String[]{sql});
    return pstmtCur;
  }

  /**
   * Appends the house-number clause when there is a number, or, for address points only, a suffix
   * to compare; otherwise every segment or point of the road is returned. For -2 with the segment
   * table, for instance, no range test is added.
   */
  private PreparedStatement decideWhichQueryToRunWithNoHNGapsAssumed(Road tmpRoad, MatchMode matchMode, int houseNumber, String houseNumber2, String hnClause, String orderByClause, Connection connection, String sqlSettlement, String sqlMunicipality) throws SQLException {
    String sql = "";
    PreparedStatement pstmtCur = null;

    if (tmpRoad.settlementId > 0)
      sql = sqlSettlement;
    else
      sql = sqlMunicipality;

    if(houseNumber >= 0 || (!this.roadSegmentTable && houseNumber2 != null))
      sql = sql + hnClause;
    sql = sql + orderByClause;

    if(pstmtCur == null) {
      pstmtCur = connection.prepareStatement(sql);
    }

    log.finest("In Road.decideWhichQueryToRunWithNoHNGapsAssumed method: the sql query: {0}", new String[]{sql});
    return pstmtCur;
  }



  /**
   * areaId is bound for :2. It equals settlementId when that is positive and municipalityId
   * otherwise, matching the query chosen by the same test.
   */
  private int matchedHNPreparedStatBindings(Road tmpRoad, int houseNumber, String houseNumber2, PreparedStatement pstmtCur, MatchMode matchMode, GeocoderConfig config, int nRedundantLeadingChars, boolean hnGapInvolved, String countryCode, String postalCode) throws SQLException{
    // Positions 1 to 3 are always road id, area id and country. In gap mode positions 5 to 7
    // repeat them, and 4 and 8 take the postal code, or "1" to satisfy '1'=:4 when there is none.
    // The return value is always -1.
    pstmtCur.setLong(1, tmpRoad.roadId);
    pstmtCur.setLong(2, tmpRoad.areaId);
    pstmtCur.setString(3, tmpRoad.countryCode);
    if (hnGapInvolved) {
      // The second half of the UNION ALL query repeats the bindings
      pstmtCur.setLong(5, tmpRoad.roadId);
      pstmtCur.setLong(6, tmpRoad.areaId);
      pstmtCur.setString(7, tmpRoad.countryCode);
      if(postalCode != null && postalCode.length() != 0) {
        pstmtCur.setString(4, postalCode);
        pstmtCur.setString(8, postalCode);
      } else {
        pstmtCur.setString(4, "1");
        pstmtCur.setString(8, "1");
      }
    }
    // Rows are fetched from the database ten at a time.
    pstmtCur.setFetchSize(10);

    // Binding is by position, so the ten :5 placeholders of the range clause occupy positions 4 to
    // 13.
    if (this.roadSegmentTable && houseNumber >= 0 && !hnGapInvolved) {
      // The house number range clause binds the house number ten times
      pstmtCur.setInt(4, houseNumber);
      pstmtCur.setInt(5, houseNumber);
      pstmtCur.setInt(6, houseNumber);
      pstmtCur.setInt(7, houseNumber);
      pstmtCur.setInt(8, houseNumber);
      pstmtCur.setInt(9, houseNumber);
      pstmtCur.setInt(10, houseNumber);
      pstmtCur.setInt(11, houseNumber);
      pstmtCur.setInt(12, houseNumber);
      pstmtCur.setInt(13, houseNumber);
    }
    else if (!this.roadSegmentTable && houseNumber >= 0 && !hnGapInvolved) {
      if (houseNumber2 == null)
        pstmtCur.setString(4, String.valueOf(houseNumber));
      else
        pstmtCur.setString(4, String.valueOf(houseNumber + houseNumber2));
    }
    else if (!this.roadSegmentTable && houseNumber2 != null && !hnGapInvolved) {
      pstmtCur.setString(4, houseNumber2);
    }
    return -1;
  }

  /**
   * Builds one candidate from a house-number row and applies, in order: the segment format check,
   * the match-mode filters for base name, street type and postal code, the name score threshold of
   * 60, and duplicate removal. It then sets the percent and side, the match vector with its mode
   * check, the geometry, the location and the score. Returns 0 when the row is dropped and -1 when
   * a candidate is added to result.
   */
  private int matchedHNResultSetProcess(AdminArea queriedArea, ResultSet rs, int houseNumber, String houseNumber2, MatchMode matchMode, Hashtable hashtable, GeocoderConfig config, ArrayList areas, ArrayList result, boolean hnGapInvolved) throws SQLException {
    Road tmpRoad = new Road(countryProfile, addressFormat);

    // queriedArea is the name candidate's area, so it must not be null.
    tmpRoad.dca = queriedArea.getDca();
    tmpRoad.segmentId = rs.getLong(1);

    tmpRoad.roadId = rs.getLong(17);

    tmpRoad.postalCode = rs.getString(10);

    log.finest("#1 log in Road.matchedHNResultSetProcess method: tmpRoad.languageCode:{0}", new String[]{tmpRoad.languageCode});
    tmpRoad.languageCode = rs.getString(2);
    log.finest("#2 log in Road.matchedHNResultSetProcess method: tmpRoad.languageCode after assigment:{0}", new String[]{tmpRoad.languageCode});
    tmpRoad.streetName = rs.getString(3);
    tmpRoad.baseName = rs.getString(4);
    tmpRoad.streetPrefix = rs.getString(5);
    tmpRoad.streetSuffix = rs.getString(6);
    tmpRoad.streetTypeBefore = rs.getString(7);
    tmpRoad.streetTypeAfter = rs.getString(8);
    tmpRoad.streetTypeAttached = rs.getString(9);

    if (this.roadSegmentTable == true) {
      tmpRoad.leftAddressFormat = rs.getString(18);
      tmpRoad.rightAddressFormat = rs.getString(19);

      if (tmpRoad.leftAddressFormat == null && tmpRoad.rightAddressFormat == null)
        return 0;

      tmpRoad.leftAddressScheme = rs.getString(20);
      tmpRoad.rightAddressScheme = rs.getString(21);
      
      tmpRoad.leftStartHouseNumber = rs.getInt(22);
      tmpRoad.leftEndHouseNumber = rs.getInt(23);
      tmpRoad.rightStartHouseNumber = rs.getInt(24);
      tmpRoad.rightEndHouseNumber = rs.getInt(25);
   
      if ( !this.countryProfile.getVersion().equals("0.1") ) {
        tmpRoad.leftStartHouseNumber2 = rs.getString(26);
        tmpRoad.leftEndHouseNumber2 = rs.getString(27);
        tmpRoad.rightStartHouseNumber2 = rs.getString(28);
        tmpRoad.rightEndHouseNumber2 = rs.getString(29);
      }
    }

    // These ids feed getMatchedArea and the duplicate keys below.
    tmpRoad.settlementId = rs.getLong(12);
    tmpRoad.municipalityId = rs.getLong(13);
    tmpRoad.parentAreaId = rs.getLong(14);

    tmpRoad.countryCode = queriedArea.getCountryCode2();
    // For a settlement outside built-up-area matching, or a municipality outside it in a profile
    // with municipality level above 1, the candidate's own area is found with getMatchedArea;
    // otherwise the queried area is used.
    if ((queriedArea.isSettlement() && !matchMode.matchBuiltupArea) ||
        (queriedArea.isMunicipality() && !matchMode.matchBuiltupArea && countryProfile.getMunicipalityLevel() > 1))
      tmpRoad.area = getMatchedArea(tmpRoad, queriedArea, areas);
    else
      tmpRoad.area = queriedArea;

    // Base-name mode requires the stored base name to equal the current one exactly, case
    // included.
    if (matchMode.matchBaseName && !tmpRoad.baseName.equals(this.baseName))
      return 0;

    // A stored leading type passes when it equals the input's leading type, starts with it (input
    // "AV" accepts "AVE"), or equals the input's trailing type, so before and after may swap. The
    // trailing-type check below mirrors this.
    if (matchMode.matchStreetType && tmpRoad.streetTypeBefore != null && !tmpRoad.streetTypeBefore.equals(this.streetTypeBefore)) {
      if (this.streetTypeBefore == null || (this.streetTypeBefore != null && !tmpRoad.streetTypeBefore.startsWith(this.streetTypeBefore))) {
        if (tmpRoad.streetTypeBefore.equals(this.streetTypeAfter) == false)
          return 0;
      }
    }
    if (matchMode.matchStreetType && tmpRoad.streetTypeAfter != null && !tmpRoad.streetTypeAfter.equals(this.streetTypeAfter)) {
      if (this.streetTypeAfter == null || (this.streetTypeAfter != null && !tmpRoad.streetTypeAfter.startsWith(this.streetTypeAfter))) {
        if (tmpRoad.streetTypeAfter.equals(this.streetTypeBefore) == false)
          return 0;
      }
    }
    // Postal mode accepts a stored code that equals, extends or is a prefix of the input one:
    // "941" and "94105" pass in both directions.
    if (matchMode.matchPostalCode && !stringsAreEqual(this.postalCode, null)) {
      if (tmpRoad.postalCode != null && !tmpRoad.postalCode.equals(this.postalCode)) {
        if (!tmpRoad.postalCode.startsWith(this.postalCode) && !this.postalCode.startsWith(tmpRoad.postalCode))
          return 0;
      }
    }
    if (!matchMode.matchBaseName) {
      tmpRoad.stringScore = getRoadScore(tmpRoad);
    } else {
      tmpRoad.stringScore = 100;
    }
    // Rows scoring under 60 on the base name are dropped; base-name mode counts as 100.
    if (tmpRoad.stringScore < 60)
      return 0;

    // Duplicate rows are recognised by segment, street name and language, plus postal code when
    // the input has one, plus settlement and municipality in fuzzy context-city mode. The first
    // row with a given key is kept.
    if (this.countryProfile.useContextCity() && matchMode.matchBuiltupAreaFuzzy) {
      if (!stringsAreEqual(this.postalCode, null)) {
        if (hashtable.get(tmpRoad.segmentId + ":" + tmpRoad.postalCode + ":" + tmpRoad.streetName + ":" + tmpRoad.settlementId + ":" + tmpRoad.municipalityId + ":" + tmpRoad.languageCode) != null) {
          return 0;
        } else {
          hashtable.put(tmpRoad.segmentId + ":" + tmpRoad.postalCode + ":" + tmpRoad.streetName + ":" + tmpRoad.settlementId + ":" + tmpRoad.municipalityId + ":" + tmpRoad.languageCode, tmpRoad);
        }
      } else {
        if (hashtable.get(tmpRoad.segmentId + ":" + tmpRoad.streetName + ":" + tmpRoad.settlementId + ":" + tmpRoad.municipalityId + ":" + tmpRoad.languageCode) != null) {
          return 0;
        } else {
          hashtable.put(tmpRoad.segmentId + ":" + tmpRoad.streetName + ":" + tmpRoad.settlementId + ":" + tmpRoad.municipalityId + ":" + tmpRoad.languageCode, tmpRoad);
        }
      }
    } else {
      if (!stringsAreEqual(this.postalCode, null)) {
        if (hashtable.get(tmpRoad.segmentId + ":" + tmpRoad.postalCode + ":" + tmpRoad.streetName + ":" + tmpRoad.languageCode) != null) {
          return 0;
        } else {
          hashtable.put(tmpRoad.segmentId + ":" + tmpRoad.postalCode + ":" + tmpRoad.streetName + ":" + tmpRoad.languageCode, tmpRoad);
        }
      } else {
        if (hashtable.get(tmpRoad.segmentId + ":" + tmpRoad.streetName + ":" + tmpRoad.languageCode) != null) {
          return 0;
        } else {
          hashtable.put(tmpRoad.segmentId + ":" + tmpRoad.streetName + ":" + tmpRoad.languageCode, tmpRoad);
        }
      }
    }

    // postalScore is 100 when either code is missing, else the edit similarity: "94105" against
    // "94107" differs in one of five characters, giving 100 - 20 = 80.
    if (stringsAreEqual(this.postalCode, null)) {
      tmpRoad.postalScore = 100;
    } else if (stringsAreEqual(tmpRoad.postalCode, null)) {
      tmpRoad.postalScore = 100;
    }
    else {
      tmpRoad.postalScore = Road.editDistance(tmpRoad.postalCode, (this.postalCode), false);
    }
    // Segments get percent and side from HouseNumberHelper; address points read them from columns
    // 18 and 19.
    if(this.roadSegmentTable == true) {
      HouseNumberHelper.setHNPercentAndSideOnRoad(houseNumber, houseNumber2, tmpRoad, hnGapInvolved);
    } else {
      tmpRoad.houseNumber = houseNumber;
      tmpRoad.houseNumber2 = houseNumber2;
      tmpRoad.percent = rs.getDouble(18);
      tmpRoad.side = rs.getString(19).charAt(0);
    }
    // Rows left with a negative percent are dropped.
    if(tmpRoad.percent < 0)
      return 0;

    tmpRoad.setMatchCode(config, this,queriedArea,matchMode);

    // Address-point rows set position 2 to X before scoring, so they earn its 50 points in
    // setMatchScore.
    if (this.roadSegmentTable == false) { // Matched on an address point
      StringBuffer tmpStr = new StringBuffer(tmpRoad.matchVector);
      tmpStr.setCharAt(2, 'X');
      tmpRoad.matchVector = new String(tmpStr);
    }

    if (tmpRoad.matchModeMet(matchMode) == false) {
      return 0;
    }
    
    // Line geometries come as an ordinate array of BigDecimal values copied to doubles, which
    // setHouseNumberCoordinates reads as x,y pairs; when the array is null, the row's point x and
    // y at columns 15 and 16 are used.
    Array coordinateArr = rs.getArray(11);

    if (coordinateArr != null) {
      BigDecimal[] ordinateBigDecimal = (BigDecimal[]) coordinateArr.getArray();

      tmpRoad.ordinates = new double[ordinateBigDecimal.length];

      for (int i = 0; i < ordinateBigDecimal.length; i++) {
        tmpRoad.ordinates[i] = ordinateBigDecimal[i].doubleValue();
      }
    }
    else {
      tmpRoad.ordinates = new double[2];
      tmpRoad.ordinates[0] = rs.getDouble(15);
      tmpRoad.ordinates[1] = rs.getDouble(16);
    }

    // Segments interpolate the location at percent along the line; address points use their own
    // point.
    if (this.roadSegmentTable == true) {
      tmpRoad.setHouseNumberCoordinates();
    }
    else {
      tmpRoad.locLongitude = tmpRoad.ordinates[0];
      tmpRoad.locLatitude = tmpRoad.ordinates[1];
    }
    tmpRoad.setMatchScore();

    // In gap mode the postal code is checked against the candidate's areas, which can lower
    // matchCode.
    if(hnGapInvolved)
      eliminateBasedOnPostalCode(config,tmpRoad);
    result.add(tmpRoad);
    return -1;
  }

  /**
   * Looks for a postal code starting with the input code in the candidate's settlement, then
   * municipality, then region, stopping at the first hit. Without a hit, matchCode is recomputed
   * from a copy of the vector with position 15 set to ?, so a vector with B and P gets 10 instead
   * of 4 or better; matchVector itself is not changed. With no input postal code none of the
   * queries run, and the code is recomputed the same way.
   */
  private void eliminateBasedOnPostalCode(GeocoderConfig config, Road tmpRoad) {
    Connection connection = null;
    GeocoderException ex = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    boolean existPostalInbetween = false;
    try {
      connection = config.getConnection();
      if (tmpRoad.settlementId > 0 && this.postalCode != null) {
        pstmt = connection.prepareStatement( "select POSTAL_CODE from " + countryProfile.getPostalCodeTableName() + " where settlement_id = :1 and postal_code like :2");
        pstmt.setLong(1, tmpRoad.settlementId);
        pstmt.setString(2, this.postalCode + "%");
        rs = pstmt.executeQuery();
        if(rs.next())
          existPostalInbetween = true;
        if (rs != null) {
          try {
            rs.close();
            rs = null;
          }
          catch (Exception ee1) {
            log.error(ee1);
          }
        }
        if (pstmt != null) {
          try {
            pstmt.close();
            pstmt = null;
          }
          catch (Exception ee1) {
            log.error(ee1);
          }
        }
      }
      if (existPostalInbetween == false && tmpRoad.municipalityId > 0 && this.postalCode != null) {
        pstmt = connection.prepareStatement( "select POSTAL_CODE from " + countryProfile.getPostalCodeTableName() + " where municipality_id = :1 and postal_code like :2");
        pstmt.setLong(1, tmpRoad.municipalityId);
        pstmt.setString(2, this.postalCode + "%");
        rs = pstmt.executeQuery();
        if(rs.next())
          existPostalInbetween = true;
        if (rs != null) {
          try {
            rs.close();
            rs = null;
          }
          catch (Exception ee1) {
            log.error(ee1);
          }
        }
        if (pstmt != null) {
          try {
            pstmt.close();
            pstmt = null;
          }
          catch (Exception ee1) {
            log.error(ee1);
          }
        }
      }
      if (existPostalInbetween == false && tmpRoad.regionId > 0 && this.postalCode != null) {
        pstmt = connection.prepareStatement( "select POSTAL_CODE from " + countryProfile.getPostalCodeTableName() + " where region_id = :1 and postal_code like :2");
        pstmt.setLong(1, tmpRoad.regionId);
        pstmt.setString(2, this.postalCode + "%");
        rs = pstmt.executeQuery();
        if(rs.next())
          existPostalInbetween = true;
        if (rs != null) {
          try {
            rs.close();
            rs = null;
          }
          catch (Exception ee1) {
            log.error(ee1);
          }
        }
        if (pstmt != null) {
          try {
            pstmt.close();
            pstmt = null;
          }
          catch (Exception ee1) {
            log.error(ee1);
          }
        }
      }
      // The postal code does not occur in the road's areas
      if(existPostalInbetween == false) {
        StringBuffer tmpStr = new StringBuffer(tmpRoad.matchVector);
        tmpStr.setCharAt(15, '?');
        tmpRoad.matchCode = getMatchCode(tmpStr);
      }
    }
    catch (SQLException e) {
      if (e.getErrorCode() == 29902 || e.getErrorCode() == 20000)
        log.error("Oracle Text error in resolving eliminateBasedOnPostalCode");
      e.printStackTrace(System.err);
      ex = new GeocoderException();
      ex.subComponent = "Road.eliminateBasedOnPostalCode";
      ex.severityLevel = 60;
      ex.description = e.getMessage();
    }
    catch (Exception ee) {
      ee.printStackTrace(System.err);
      ex = new GeocoderException();
      ex.subComponent = "Road.eliminateBasedOnPostalCode";
      ex.severityLevel = 60;
      ex.description = ee.getMessage();
    }
    finally {
      if (rs != null) {
        try {
          rs.close();
          rs = null;
        }
        catch (Exception ee) {
          log.error(ee);
        }
      }
      if (pstmt != null) {
        try {
          pstmt.close();
          pstmt = null;
        }
        catch (Exception ee) {
          log.error(ee);
        }
      }
      if (connection != null && config.connIsJ2EE) {
        try {
          config.release(connection);
          connection = null;
        }
        catch (Exception ee) {log.error(ee);}
      }
    }
    if (ex != null) {
      log.error(ex);
    }
  }

  // Fetches candidate roads whose base name matches this road's base name in each area.
  // A positive minTextScore uses an Oracle Text search; exactBaseName uses '=' with the
  // closest Jaro-Winkler base name; otherwise a 'like' prefix search is used.
  public ArrayList fetchRoadsWithMatchedName(ArrayList areas, int houseNumber, MatchMode matchMode,
      GeocoderConfig config, int nRedundantLeadingChars,
      boolean exactBaseName, int minTextScore) throws
      GeocoderException {

    // A blank base name gives null before any query runs.
    if (this.baseName == null) {
      log.warn("BaseName can not be found while executing finding roads with matched name.");
      return null;
    }
    this.baseName = this.baseName.trim();
    if (this.baseName.length() == 0) {
      log.warn("BaseName can not be found while executing finding roads with matched name.");
      return null;
    }

    // Column positions of colsForGeocRoad: 1 road id, 2 to 4 settlement, municipality and parent
    // ids, 5 language, 6 name, 7 base name, 8 and 9 prefix and suffix, 10 to 12 street types and
    // attached flag. Then 13 to 15 start, centre and end house numbers, 16 to 18 their sides, 19
    // to 24 their longitudes and latitudes, 25 to 27 their segment ids, 28 postal code, 29
    // country, 30 the partition key, and 31 CENTER_HN2 when the version is not 0.1, with score(1)
    // at 32 in that case.
    String geocCenterHN2 = "";
    if (!this.countryProfile.getVersion().equals("0.1") ) {
      geocCenterHN2 = ",CENTER_HN2";
    }

    String jwSqlMunicipality = null;
    String jwSqlSettlement = null;
    String jwSqlParent = null;
    String sqlMunicipality;
    String sqlSettlement;
    String sqlParent;

    String colsForGeocRoad =
        "ROAD_ID,SETTLEMENT_ID,MUNICIPALITY_ID,PARENT_AREA_ID,LANG_CODE,NAME" +
        ",BASE_NAME,PREFIX,SUFFIX,STYPE_BEFORE,STYPE_AFTER,STYPE_ATTACHED" +
        ",START_HN,CENTER_HN,END_HN,START_HN_SIDE,CENTER_HN_SIDE,END_HN_SIDE" +
        ",START_LONG,START_LAT,CENTER_LONG,CENTER_LAT,END_LONG,END_LAT" +
        ",START_ROAD_SEG_ID,CENTER_ROAD_SEG_ID,END_ROAD_SEG_ID,POSTAL_CODE" +
        ",COUNTRY_CODE_2," + countryProfile.getPartitionKeyColumnName() + geocCenterHN2;

    // Text search binds area id at 1, country at 2, the cleaned base name at 3 inside an NDATA
    // query and the minimum score at 4, returning rows best score first.
    if (minTextScore > 0) {
      String textCols = " " + colsForGeocRoad + ",score(1)";
      String sqlFrom = " FROM " + countryProfile.getRoadTableName() + " a ";
      String sqlTail = " COUNTRY_CODE_2=:2 AND CONTAINS(a.base_name, 'NDATA(base_name, '||:3||') ',1)>0  " + " ORDER BY score(1) DESC) WHERE score(1) > :4";

      sqlMunicipality = "SELECT * FROM (select /*+ index(a IDX" + countryProfile.getIndexSuffix() + "_ROAD_MUNBN) domain_index_filter(a CTXIDX" +
        countryProfile.getIndexSuffix() + "_BASE_NAME) */ " + textCols + sqlFrom + "WHERE municipality_id=:1 AND " + sqlTail;

      sqlSettlement = "SELECT * FROM (select /*+ index(a IDX" + countryProfile.getIndexSuffix() + "_ROAD_SETBN) domain_index_filter(a CTXIDX" +
        countryProfile.getIndexSuffix() + "_BASE_NAME) */ " + textCols + sqlFrom + "WHERE settlement_id=:1 AND " + sqlTail;

      sqlParent = "SELECT * FROM (select /*+ index(a IDX" + countryProfile.getIndexSuffix() + "_ROAD_PARBN) domain_index_filter(a CTXIDX" +
        countryProfile.getIndexSuffix() + "_BASE_NAME) */ " + textCols + sqlFrom + "WHERE parent_area_id=:1 AND " + sqlTail;
    }
    else {
      // Jaro-Winkler similarity gives the closest reference base name to replace the input base name
      jwSqlMunicipality = "select base_name from (  " +
          "select SYS.UTL_MATCH.JARO_WINKLER(a.base_name, :1)  rank, base_name from " +
          countryProfile.getRoadTableName() +
          " a where a.municipality_id=:2 and  a.country_code_2=:3  order by -rank " +
          ") where rank > 0.70 and rownum < 2 ";
      // Name query: '=' for an exact search, else like with a pattern built below; it binds area
      // id, country and name at positions 1 to 3.
      sqlMunicipality = "select " + colsForGeocRoad + " from " + countryProfile.getRoadTableName() + " a " +
          "where municipality_id=:1 and  COUNTRY_CODE_2=:2 and " +
          (exactBaseName == true ? "base_name = :3 " : "base_name like :3");

      // Each Jaro-Winkler query returns at most the single stored base name in the area with the
      // highest similarity above 0.70, binding name, area id and country at positions 1 to 3.
      jwSqlSettlement = "select base_name from (  " +
          "select SYS.UTL_MATCH.JARO_WINKLER(a.base_name, :1)  rank, base_name from " +
          countryProfile.getRoadTableName() +
          " a where a.settlement_id=:2 and   a.country_code_2=:3  order by -rank " +
          ") where rank > 0.70 and rownum < 2 ";
      sqlSettlement = "select " + colsForGeocRoad + " from " + countryProfile.getRoadTableName() + " a " +
          "where settlement_id=:1 and  COUNTRY_CODE_2=:2 and " +
          (exactBaseName == true ? "base_name = :3 " : "base_name like :3");

      jwSqlParent = "select base_name from (  " +
          "select SYS.UTL_MATCH.JARO_WINKLER(a.base_name, :1)  rank, base_name from " +
          countryProfile.getRoadTableName() +
          " a where a.parent_area_id=:2 and   a.country_code_2=:3  order by -rank " +
          ") where rank > 0.70 and rownum < 2 ";
      sqlParent = "select " + colsForGeocRoad + " from " + countryProfile.getRoadTableName() + " a " +
          "where parent_area_id=:1 and  COUNTRY_CODE_2=:2 and " +
          (exactBaseName == true ? "base_name = :3 " : "base_name like :3");
    }

    ArrayList result = new ArrayList();

    Connection connection = null;
    GeocoderException ex = null;

    PreparedStatement tmpStatement = null;
    PreparedStatement pstmt1 = null;
    PreparedStatement pstmt2 = null;
    PreparedStatement pstmt3 = null;

    ResultSet rs = null;
    // hashtable drops duplicate candidate rows, and hashTable queries each parent area once per
    // data country. hashTable2 skips repeated areas and also records the settlement or
    // municipality of each row found, so a later list entry for that area is not queried again.
    Hashtable hashtable = new Hashtable(5);
    Hashtable hashTable = new Hashtable(areas.size());
    Hashtable hashTable2 = new Hashtable(areas.size());

    boolean municipalityLevel = false;
    boolean settlementLevel = false;
    boolean parentLevel = false;

    try {

      connection = config.getConnection();

      for (int i = 0; i < areas.size(); i++) {

        AdminArea tmpArea = (AdminArea) areas.get(i);

        if( hashTable2.get(tmpArea.areaId + ":" + tmpArea.dca) == null) {
          hashTable2.put(tmpArea.areaId + ":" + tmpArea.dca, tmpArea.areaId + "");
        }
        else {
          continue;
        }

        // Regions are not queried for roads.
        if(tmpArea.isRegion())
          continue;

        String sql;
        municipalityLevel = settlementLevel = parentLevel = false;
        // Level choice: settlements are searched by settlement id in built-up-area mode,
        // municipalities by parent id when not in that mode and the profile's municipality level
        // is above 1, and everything else by municipality id.
        if (tmpArea.isSettlement() && matchMode.matchBuiltupArea) {
          sql = sqlSettlement;
          settlementLevel = true;
        } else if (tmpArea.isMunicipality() && !matchMode.matchBuiltupArea && countryProfile.getMunicipalityLevel() > 1) {
          sql = sqlParent;
          parentLevel = true;
        } else {
          sql = sqlMunicipality;
          municipalityLevel = true;
        }

        long areaId = 0;
        // Outside built-up-area mode a settlement is searched through its parent at the profile's
        // municipality level, once per parent and data country; a municipality is likewise
        // searched through its parent one level up.
        if (tmpArea.isSettlement() && !matchMode.matchBuiltupArea) {
          if (hashTable.get(tmpArea.getParentAreaId(countryProfile.getMunicipalityLevel()) + ":" + tmpArea.dca) != null) {
            continue;
          } else {
            hashTable.put(tmpArea.getParentAreaId(countryProfile.getMunicipalityLevel()) + ":" + tmpArea.dca, tmpArea);
            areaId = tmpArea.getParentAreaId(countryProfile.getMunicipalityLevel());
          }
        } else if (tmpArea.isMunicipality() && !matchMode.matchBuiltupArea && countryProfile.getMunicipalityLevel() > 1) {
          if (hashTable.get(tmpArea.getParentAreaId(countryProfile.getMunicipalityLevel() - 1) + ":" + tmpArea.dca) != null) {
            continue;
          } else {
            hashTable.put(tmpArea.getParentAreaId(countryProfile.getMunicipalityLevel() - 1) + ":" + tmpArea.dca, tmpArea);
            areaId = tmpArea.getParentAreaId(countryProfile.getMunicipalityLevel() - 1);
          }
        } else {
          areaId = tmpArea.getAreaId();
        }

        // All three statements are closed at the end of each area; one left open by an area
        // skipped below is only reused by an area of the same level, whose sql it holds.
        if (municipalityLevel == true) {
          if (pstmt1 == null) {
            pstmt1 = connection.prepareStatement(sql);
          }
          tmpStatement = pstmt1;
        }
        if (settlementLevel == true) {
          if (pstmt2 == null) {
            pstmt2 = connection.prepareStatement(sql);
          }
          tmpStatement = pstmt2;
        }
        if (parentLevel == true) {
          if (pstmt3 == null) {
            pstmt3 = connection.prepareStatement(sql);
          }
          tmpStatement = pstmt3;
        }

        tmpStatement.setLong(1, areaId);
        tmpStatement.setString(2, tmpArea.getCountryCode2());

        // Bound name: the exact name in base-name or exact mode, cleaned text for Oracle Text,
        // otherwise a like pattern. A single digit becomes an ordinal in US and CA (1ST%, 2ND%,
        // 3RD%, 4TH%) and "4 %" elsewhere. Leading digits keep only the digits, so "42ND" gives
        // "42%". Other names keep fuzzyLeadingCharMatch plus the merged prefix length in
        // characters; for example, 2 + 8 on "NORTH AV ELM" gives "NORTH AV E%".
        String bindBaseName = this.baseName;
        if (minTextScore < 0 && (matchMode.matchBaseName || exactBaseName)) {
          bindBaseName = this.baseName;
        } else if (minTextScore > 0) {
          // Oracle Text search: replace non alphanumeric characters with spaces
          bindBaseName = this.baseName.replaceAll("[^////|^\\p{IsAlphabetic}^\\p{IsDigit}]", " ");
          // The minimum score is bound only for text search, at position 4.
          tmpStatement.setInt(4, minTextScore);
        }
        else if (this.baseName.length() == 1 && Character.isDigit(this.baseName.charAt(0)) == true ) {
          // Single digit base name: match ordinal street names
          if (!tmpArea.getCountryCode2().equalsIgnoreCase("US") && !tmpArea.getCountryCode2().equalsIgnoreCase("CA")) {
            bindBaseName = this.baseName + " %";
          }
          else if (this.baseName.charAt(0) == '1') {
            bindBaseName = this.baseName + "ST%";
          } else if (this.baseName.charAt(0) == '2') {
            bindBaseName = this.baseName + "ND%";
          } else if (this.baseName.charAt(0) == '3') {
            bindBaseName = this.baseName + "RD%";
          } else {
            bindBaseName = this.baseName + "TH%";
          }

        } else if (Character.isDigit(this.baseName.charAt(0))) {
          int i1 = 0;
          while (i1 < this.baseName.length() && Character.isDigit(this.baseName.charAt(i1))) {
            i1++;
          }
          if (i1 < this.baseName.length())
            bindBaseName = this.baseName.substring(0, i1) + "%";
          else // number only case
            bindBaseName = this.baseName + "%";
        }
        else {
          if (this.baseName.length() < config.fuzzyLeadingCharMatch + nRedundantLeadingChars) {
            bindBaseName = this.baseName;
          }
          else {
            bindBaseName = this.baseName.substring(0, config.fuzzyLeadingCharMatch + nRedundantLeadingChars) + "%";
          }
        }
        log.finest("bindBaseName in Road.fetchRoadsWithMatchedName method:{0}}",new String[] {bindBaseName});
        log.finest("AreaID in Road.fetchRoadsWithMatchedName method:{0}}",new String[] {String.valueOf(areaId)});
        log.finest("SQL in Road.fetchRoadsWithMatchedName method:{0}}",new String[] {sql});
        tmpStatement.setString(3, bindBaseName);


        // Exact mode first asks for the nearest stored name by Jaro-Winkler and binds that
        // instead; an area with no name above 0.70 is skipped.
        if(minTextScore <= 0 && exactBaseName == true) {
          PreparedStatement pstmt5;
          pstmt5 = decideQueryForMaxJWScore(tmpArea, matchMode, houseNumber, connection, minTextScore, jwSqlMunicipality, jwSqlSettlement, jwSqlParent);
          pstmt5.setString(1, bindBaseName);
          pstmt5.setLong(2, areaId);
          pstmt5.setString(3, tmpArea.getCountryCode2());
          String alternateBaseNameWithMaxJW = executeMaxJWScoreQuery(pstmt5);

          if (alternateBaseNameWithMaxJW != null) {
            tmpStatement.setString(3, alternateBaseNameWithMaxJW);
          } else {
            continue;
          }
        }

        rs = tmpStatement.executeQuery();

        while (rs.next()) {

          Road tmpRoad = new Road(countryProfile, addressFormat);
          // The data country code comes from the queried area, not from the row.
          tmpRoad.dca = tmpArea.getDca();
          tmpRoad.roadId = rs.getLong(1);

          tmpRoad.postalCode = rs.getString(28);

          int startHouseNumber = rs.getInt(13);
          int centerHouseNumber = rs.getInt(14);
          int endHouseNumber = rs.getInt(15);

          // Use the start, end or center point closest to the input house number
          if (houseNumber > 0 && (houseNumber <= startHouseNumber ||
              (houseNumber < centerHouseNumber &&
               houseNumber - startHouseNumber < centerHouseNumber - houseNumber))) {
            tmpRoad.houseNumber = startHouseNumber;
            String side = rs.getString(16);
            if (side != null)
              tmpRoad.side = side.charAt(0);
            tmpRoad.locLongitude = rs.getDouble(19);
            tmpRoad.locLatitude = rs.getDouble(20);
            tmpRoad.segmentId = rs.getLong(25);
          }
          else if (houseNumber > 0 && (houseNumber >= endHouseNumber ||
                   (houseNumber > centerHouseNumber &&
                    houseNumber - centerHouseNumber > endHouseNumber - houseNumber))) {
            tmpRoad.houseNumber = endHouseNumber;
            String side = rs.getString(18);
            if (side != null)
              tmpRoad.side = side.charAt(0);
            tmpRoad.locLongitude = rs.getDouble(23);
            tmpRoad.locLatitude = rs.getDouble(24);
            tmpRoad.segmentId = rs.getLong(27);
          }
          else  {
            tmpRoad.houseNumber = centerHouseNumber;
            String side = rs.getString(17);
            if (side != null)
              tmpRoad.side = side.charAt(0);
            tmpRoad.locLongitude = rs.getDouble(21);
            tmpRoad.locLatitude = rs.getDouble(22);
            tmpRoad.segmentId = rs.getLong(26);
          }
          
          // The suffix comes from CENTER_HN2 whichever anchor was picked.
          if (! this.countryProfile.getVersion().equals("0.1") ) {
             tmpRoad.houseNumber2 = rs.getString(31);
          }

          tmpRoad.settlementId = rs.getLong(2);
          tmpRoad.municipalityId = rs.getLong(3);
          // areaId is the settlement when there is one. fetchRoadsWithMatchedHN binds it against
          // the query chosen by the same test.
          if (tmpRoad.settlementId > 0)
            tmpRoad.areaId = tmpRoad.settlementId;
          else
            tmpRoad.areaId = tmpRoad.municipalityId;

          tmpRoad.parentAreaId = rs.getLong(4);

          if (tmpRoad.settlementId > 0) {
            if (hashTable2.get(tmpRoad.settlementId + ":" + tmpRoad.dca) == null) {
              hashTable2.put(tmpRoad.settlementId + ":" + tmpRoad.dca, tmpRoad);
            }
          }
          else if (tmpRoad.municipalityId > 0) {
            if (hashTable2.get(tmpRoad.municipalityId + ":" + tmpRoad.dca) == null) {
              hashTable2.put(tmpRoad.municipalityId + ":" + tmpRoad.dca, tmpRoad);
            }
          }

          log.finest("#3 log in Road.fetchRoadsWithMatchedName method: tmpRoad.languagecode:{0}", new String[]{tmpRoad.languageCode});
          tmpRoad.languageCode = rs.getString(5);
          log.finest("#4 log in Road.fetchRoadsWithMatchedName method: tmpRoad.languagecode after assignment:{0}", new String[]{tmpRoad.languageCode});
          tmpRoad.streetName = rs.getString(6);
          tmpRoad.baseName = rs.getString(7);
          tmpRoad.streetPrefix = rs.getString(8);
          tmpRoad.streetSuffix = rs.getString(9);
          tmpRoad.streetTypeBefore = rs.getString(10);
          tmpRoad.streetTypeAfter = rs.getString(11);
          tmpRoad.streetTypeAttached = rs.getString(12);

          // The candidate's country also comes from the queried area rather than the row's column
          // 29.
          tmpRoad.countryCode = tmpArea.getCountryCode2();
          if (tmpArea.isMunicipality() && !matchMode.matchBuiltupArea && countryProfile.getMunicipalityLevel() > 1) {
            tmpRoad.area = getMatchedArea(tmpRoad, tmpArea, areas);
          } else {
            tmpRoad.area = tmpArea;
          }

          // The stored base name contains the input street type
          if(tmpRoad.streetTypeAfter == null && this.streetTypeAfter != null &&
             ((streetTypeAttached.charAt(0) == 'N' && tmpRoad.baseName.equals(this.baseName + " " + this.streetTypeAfter)) ||
              (streetTypeAttached.charAt(0) == 'Y' && tmpRoad.baseName.equals(this.baseName + this.streetTypeAfter)))) {
            // With input base "MAIN" and trailing type "ST" not attached, a stored base "MAIN ST"
            // without a type is split back into base "MAIN" and type "ST".
            tmpRoad.streetTypeAfter = this.streetTypeAfter;
            tmpRoad.baseName = this.baseName;
          }

          // Same filters as matchedHNResultSetProcess in one test, except that the postal check
          // drops a stored code only when it does not start with the input code.
          if ((matchMode.matchBaseName && !tmpRoad.baseName.equals(this.baseName)) ||
              (matchMode.matchStreetType && tmpRoad.streetTypeBefore != null && !tmpRoad.streetTypeBefore.equals(this.streetTypeBefore)
               && (this.streetTypeBefore == null || (this.streetTypeBefore != null && !tmpRoad.streetTypeBefore.startsWith(this.streetTypeBefore)))
               && tmpRoad.streetTypeBefore.equals(this.streetTypeAfter) == false) ||
              (matchMode.matchStreetType && tmpRoad.streetTypeAfter != null &&	!tmpRoad.streetTypeAfter.equals(this.streetTypeAfter) && !(this.streetTypeAfter != null && tmpRoad.streetTypeAfter.startsWith(this.streetTypeAfter)) && tmpRoad.streetTypeAfter.equals(this.streetTypeBefore) == false) ||
              (matchMode.matchPostalCode && postalCode != null && !postalCode.equals("") &&
               tmpRoad.postalCode != null && !tmpRoad.postalCode.equals(postalCode) && !tmpRoad.postalCode.startsWith(postalCode))) {
            continue;
          }

          // Text-search rows use the database score as their name score, like rows use
          // getRoadScore, and base-name mode counts as 100.
          if (!matchMode.matchBaseName) {
            if (minTextScore > 0) {
              tmpRoad.baseNameTextScore = rs.getInt(32);
              tmpRoad.stringScore = tmpRoad.baseNameTextScore;
            }
            else {
              tmpRoad.stringScore = getRoadScore(tmpRoad);
            }
          }
          else {
            tmpRoad.stringScore = 100;
          }

          // Like searches drop rows under fuzzyStrDist, but the exact pass keeps rows scoring 60
          // or more. With fuzzyStrDist 80, a score of 70 is dropped from a like search and kept
          // from an exact one. Text-search rows were already filtered by score in the SQL.
          if (minTextScore < 0 && tmpRoad.stringScore < config.fuzzyStrDist &&
              (exactBaseName == false || tmpRoad.stringScore < 60)) {
            continue;
          }

          // The first row per road, settlement, postal code and language is kept; fuzzy
          // context-city mode also keys on municipality and segment.
          if (this.countryProfile.useContextCity() && matchMode.matchBuiltupAreaFuzzy) {
            if (hashtable.get(tmpRoad.roadId + ":" + tmpRoad.settlementId + ":" + tmpRoad.municipalityId + ":" + tmpRoad.segmentId + ":" + tmpRoad.postalCode + ":" + tmpRoad.languageCode) != null) {
              continue;
            } else {
              hashtable.put(tmpRoad.roadId + ":" + tmpRoad.settlementId + ":" + tmpRoad.municipalityId + ":" + tmpRoad.segmentId + ":" + tmpRoad.postalCode + ":" + tmpRoad.languageCode, tmpRoad);
            }
          } else {
            if (hashtable.get(tmpRoad.roadId + ":" + tmpRoad.settlementId + ":" + tmpRoad.postalCode + ":" + tmpRoad.languageCode) != null) {
              continue;
            } else {
              hashtable.put(tmpRoad.roadId + ":" + tmpRoad.settlementId + ":" + tmpRoad.postalCode + ":" + tmpRoad.languageCode, tmpRoad);
            }
          }

          // Same postal scoring as in matchedHNResultSetProcess.
          if (stringsAreEqual(this.postalCode, null)) {
            tmpRoad.postalScore = 100;
          } else if (stringsAreEqual(tmpRoad.postalCode, null)) {
            tmpRoad.postalScore = 100;
          }
          else {
            tmpRoad.postalScore = Road.editDistance(tmpRoad.postalCode, (this.postalCode), false);
          }
          tmpRoad.setMatchCode(config, this,tmpArea,matchMode);

          // The score is added after the vector is set, since setMatchScore reads it.
          tmpRoad.setMatchScore();
          result.add(tmpRoad);
        }

        if (rs != null) {
          try {
            rs.close();
            rs = null;
          }
          catch (Exception ee) {
            log.error(ee);
          }
        }
        if (tmpStatement != null) {
          try {
            tmpStatement.close();
            tmpStatement = null;
          }
          catch (Exception ee) {
            log.error(ee);
          }
        }
        if (pstmt1 != null) {
          try {
            pstmt1.close();
            pstmt1 = null;
          }
          catch (Exception ee) {
            log.error(ee);
          }
        }
        if (pstmt2 != null) {
          try {
            pstmt2.close();
            pstmt2 = null;
          }
          catch (Exception ee) {
            log.error(ee);
          }
        }
        if (pstmt3 != null) {
          try {
            pstmt3.close();
            pstmt3 = null;
          }
          catch (Exception ee) {
            log.error(ee);
          }
        }

      }

      // In RELAX_BASE_NAME mode, when the input has a postal code that no candidate carries, each
      // listed area with that postal code yields a road candidate placed at the area's centre and
      // segment. Its relaxBaseNameExtra flag lets sortResult keep it regardless of the score gap.
      if("RELAX_BASE_NAME".equalsIgnoreCase(matchMode.matchModeStr) && this.postalCode != null) {
        boolean relaxedResultExist = false;
        for(int k = 0; k < result.size(); k++) {
          Road candidateRoad = (Road) result.get(k);
          if (this.postalCode.equalsIgnoreCase(candidateRoad.postalCode)) {
            relaxedResultExist = true;
            break;
          }
        }
        if(relaxedResultExist == false) {
          boolean postalCodeExistInList = false;
          ArrayList tempPostalNameCodeNameArray = new ArrayList();
          for(int k = 0; k < areas.size(); k++) {
            AdminArea candidateAdminArea = (AdminArea) areas.get(k);
            if(this.postalCode.equalsIgnoreCase(candidateAdminArea.postalCode)) {
              postalCodeExistInList = true;
              tempPostalNameCodeNameArray.add(Integer.valueOf(k));
            }
          }
          if(postalCodeExistInList == true) { // Build road candidates from the matching postal code areas
            for(int k = 0; k < tempPostalNameCodeNameArray.size(); k++) {
              AdminArea candidateAdminArea = (AdminArea) areas.get((Integer)tempPostalNameCodeNameArray.get(k));
              Road candidateRoad = new Road(countryProfile, addressFormat);
              candidateRoad.locLongitude = candidateAdminArea.centerLongitude;
              candidateRoad.locLatitude = candidateAdminArea.centerLatitude;
              candidateRoad.segmentId = candidateAdminArea.roadSegmentId;
              candidateRoad.countryCode = candidateAdminArea.getCountryCode2();
              candidateRoad.postalCode = candidateAdminArea.postalCode;
              log.finest("#5 log in Road.fetchRoadsWithMatchedName method: roadFromAdminArea.languageCode:{0}", new String[]{candidateRoad.languageCode});
              candidateRoad.languageCode = candidateAdminArea.languageCode;
              log.finest("#6 log in Road.fetchRoadsWithMatchedName method: roadFromAdminArea.languageCode after assignment:{0}", new String[]{candidateRoad.languageCode});
              candidateRoad.area = candidateAdminArea;
              candidateRoad.relaxBaseNameExtra = true;
              candidateRoad.setMatchCode(config,this,candidateAdminArea,matchMode);
              candidateRoad.setMatchScore();
              result.add(candidateRoad);
            }
          }
        }
      }
    }
    catch (SQLException e) {
      if (e.getErrorCode() == 29902 || e.getErrorCode() == 20000)
        log.error("Oracle Text error in resolving RoadsWithMatchedName");
      // A null pointer or any other failure is logged at the end, and the candidates gathered so
      // far are returned.
      ex = new GeocoderException();
      ex.subComponent = "Road.fetchRoadsWithMatchedName";
      ex.severityLevel = 60;
      ex.description = e.getMessage();
    }
    catch (NullPointerException e1) {
      ex = new GeocoderException();
      ex.subComponent = "Road.fetchRoadsWithMatchedName";
      ex.severityLevel = 60;
      ex.description = e1.getMessage();
    }
    catch (Exception ee) {
      ex = new GeocoderException();
      ex.subComponent = "Road.fetchRoadsWithMatchedName";
      ex.severityLevel = 60;
      ex.description = ee.getMessage();
    }
    finally {
      if (rs != null) {
        try {
          rs.close();
          rs = null;
        }
        catch (Exception ee) {
          log.error(ee);
        }
      }
      if (tmpStatement != null) {
        try {
          tmpStatement.close();
          tmpStatement = null;
        }
        catch (Exception ee) {
          log.error(ee);
        }
      }
      if (pstmt1 != null) {
        try {
          pstmt1.close();
          pstmt1 = null;
        }
        catch (Exception ee) {
          log.error(ee);
        }
      }
      if (pstmt2 != null) {
        try {
          pstmt2.close();
          pstmt2 = null;
        }
        catch (Exception ee) {
          log.error(ee);
        }
      }
      if (pstmt3 != null) {
        try {
          pstmt3.close();
          pstmt3 = null;
        }
        catch (Exception ee) {
          log.error(ee);
        }
      }
      if (connection != null && config.connIsJ2EE) {
        try {
          config.release(connection);
          connection = null;
        }
        catch (Exception ee) {
          log.error(ee);
        }
      }
    }
    if (ex != null) {
      log.error(ex);
    }
    return result;
  }


  /**
   * Uses the same level test as the name query, so the Jaro-Winkler lookup runs against the same
   * area column.
   */
  private PreparedStatement decideQueryForMaxJWScore(AdminArea adminArea, MatchMode matchMode, int houseNumber, Connection connection, int minTextScore, String sqlMunicipality, String sqlSettlement, String sqlParent) throws SQLException {

    String sql = "";
    PreparedStatement pstmt5 = null;

    if (adminArea.isSettlement() && matchMode.matchBuiltupArea) {
      sql = sqlSettlement;
    } else if (adminArea.isMunicipality() && !matchMode.matchBuiltupArea && countryProfile.getMunicipalityLevel() > 1) {
      sql = sqlParent;
    } else {
      sql = sqlMunicipality;
    }
    pstmt5 = connection.prepareStatement(sql);
    return pstmt5;
  }

  /**
   * Returns the base name of the last row, or null when there is none; with rownum<2 there is at
   * most one. Closes both the result set and pstmt5, so each lookup prepares a new statement.
   */
  private String executeMaxJWScoreQuery(PreparedStatement pstmt5) throws SQLException {
    String baseName = null;
    ResultSet rs5 = pstmt5.executeQuery();

    while(rs5.next()) {
      baseName = rs5.getString(1);
    }
    if (rs5 != null) {
      try {
        rs5.close();
        rs5 = null;
      }
      catch (Exception ee) {
        log.error(ee);
      }
    }
    if (pstmt5 != null) {
      try {
        pstmt5.close();
        pstmt5 = null;
      }
      catch (Exception ee) {
        log.error(ee);
      }
    }
    return baseName;
  }


  /**
   * Strict pass: match code 1, with the house-number suffix present on both the candidate and the
   * query or on neither. Only when that finds nothing does the relaxed pass run, taking match code
   * 1, or with fullTrust a street-name match (or RELAX_BASE_NAME mode) together with settlement
   * and postal matches. Returns null when neither pass finds any.
   */
  private ArrayList getExactMatch(ArrayList result, boolean fullTrust, MatchMode matchMode) {

    ArrayList result1 = null;

    if (result == null) {
      log.warn("The exact match(es) can not be found since there is no candidate.");
      return result1;
    }
    // Strict exact match
    for (int i = 0; i < result.size(); i++) {
      Road tmpRoad = (Road) result.get(i);
      if (tmpRoad.matchCode == 1) {
        if ((tmpRoad.houseNumber2 != null && this.houseNumber2 != null) || (tmpRoad.houseNumber2 == null && this.houseNumber2 == null)) {
          if (result1 == null)
            result1 = new ArrayList(3);
          result1.add(tmpRoad);
        }
      }
    }
    if (result1 != null)
      return result1;
    // Relaxed exact match
    for (int i = 0; i < result.size(); i++) {
      Road tmpRoad = (Road) result.get(i);
      if (tmpRoad.matchCode == 1 || (fullTrust && (tmpRoad.streetNameMatched() || "RELAX_BASE_NAME".equalsIgnoreCase(matchMode.matchModeStr)) && tmpRoad.settlementMatched() && tmpRoad.postalCodeMatched())) {
        if (result1 == null)
          result1 = new ArrayList();
        result1.add(tmpRoad);
      }
    }

    return result1;
  }

  /**
   * Keeps candidates that meet the match mode and every check whose allow flag is false; in fuzzy
   * context-city mode the city check also passes. Duplicates are removed by segment id, or in
   * fuzzy context-city mode by segment, settlement, municipality and language.
   */
  private ArrayList getGoodMatch(ArrayList result, MatchMode matchMode, boolean allowCity, boolean allowPostalCode, boolean allowStreetType, boolean allowPrefixSuffix, boolean allowBaseName, boolean allowHNGap) {
    ArrayList result1 = null;
    Hashtable hashTable = new Hashtable(result.size());

    if (result == null) {
      log.warn("The good match(es) can not be found since there is no candidate.");
      return result1;
    }

    for (int i = 0; i < result.size(); i++) {
      Road tmpRoad = (Road) result.get(i);

      if (
          tmpRoad.matchModeMet(matchMode) &&
          ( allowHNGap || tmpRoad.houseNumberMatched()) &&
          ( allowBaseName || tmpRoad.baseNameMatched()) &&
          ( allowStreetType || tmpRoad.streetTypeMatched()) &&
          ( allowPrefixSuffix || tmpRoad.prefixSuffixMatched()) &&
          ( allowCity || tmpRoad.settlementMatched() ||
                      tmpRoad.countryProfile.useContextCity() && matchMode.matchBuiltupAreaFuzzy) &&
          ( allowPostalCode || tmpRoad.postalCodeMatched())
         ) {
        if (result1 == null) {
          result1 = new ArrayList();
        }

        if (tmpRoad.countryProfile.useContextCity() && matchMode.matchBuiltupAreaFuzzy) {
          if (hashTable.get(tmpRoad.segmentId + ":" + tmpRoad.settlementId  + ":" + tmpRoad.municipalityId + ":" + tmpRoad.languageCode) == null) {
            result1.add(tmpRoad);
            hashTable.put(tmpRoad.segmentId + ":" + tmpRoad.settlementId + ":" + tmpRoad.municipalityId + ":" + tmpRoad.languageCode, tmpRoad);
          }
        } else {
          // Outside fuzzy context-city mode one candidate per segment id is kept, the first in
          // list order.
          if (hashTable.get(tmpRoad.segmentId + "") == null) {
            result1.add(tmpRoad);
            hashTable.put(tmpRoad.segmentId + "", tmpRoad);
          }
        }
      }
    }

    // Drop lower ranked candidates whose prefix/suffix do not match when the best one does
    if(result1 != null && result1.size() > 1 && allowPrefixSuffix) {
      // Sorting with no configuration skips the alias lookup but still trims: sortResult keeps
      // distinct segments within 40 points of the best, plus relaxed extras. Then every
      // lower-scoring candidate without a prefix and suffix match is dropped when the best has
      // one.
      result1 = sortResult(null, result1, Integer.MAX_VALUE, matchMode);
      Road bestRankedCandidate = (Road) result1.get(0);
      for(int k = 1; k < result1.size(); k++) {
        Road aRoadFromResultList = (Road) result1.get(k);
        if(bestRankedCandidate.matchScore > aRoadFromResultList.matchScore &&
           bestRankedCandidate.prefixSuffixMatched() == true &&
           aRoadFromResultList.prefixSuffixMatched() == false ) {
          result1.remove(k);
          k--;
        }
      }
    }
    return result1;
  }

  /**
   * Returns what follows the leading digits: "25A" gives "A", "A25" gives "A25", and "25" or an
   * empty string gives null.
   */
  protected String getHouseNumberPart2(String houseNumber) {
    if ( houseNumber==null ) {
        log.warn("House Number Part 2 does not exist.");
        return null;
    }
    int current = 0;
    while (current < houseNumber.length() && isNumber(houseNumber.charAt(current)) )
      current ++;
    if ( current >= 0 && current < houseNumber.length() ) {
      return houseNumber.substring(current);
    } else {
      log.warn("House Number Part 2 does not exist.");
      return null;
    }
  }

  /**
   * Upper-case ASCII letters only.
   */
  private boolean isLetter(int c) {
    if (c >= 65 && c <= 90)
      return true;
    else
      return false;
  }

  private boolean isNumber(char c) {
    return Character.isDigit(c);
  }

  /**
   * Whole-string Long parse: "42" and "-5" are numbers, while "" and "42A" are not.
   */
  private boolean isNumber(String s) {
    long l = 0;
    try {
      l = Long.parseLong(s);
      return true;
    }
    catch (Exception e) {
      return false;
    }
  }

  private long getHouseNumberDistance(int houseNumber1, String houseNumber21,
                                      int houseNumber2, String houseNumber22) {
    if (houseNumber21 == null || houseNumber22 == null)
      return (houseNumber1 - houseNumber2);

    long diff = houseNumber1 - houseNumber2;
    int j = 0;
    for (int i = 0; i < houseNumber21.length() && j < houseNumber22.length(); i++, j++) {
      char x = houseNumber21.charAt(i);
      char y = houseNumber22.charAt(j);
      if (isLetter(x)) {
        if (!isLetter(y)) {
          return diff;
        }
        diff = diff * 10 + (10 * (x - y) / 26);
      }
      else if (isNumber(x)) {
        if (!isNumber(y)) {
          return diff;
        }
        int mm = i + 1;
        int nn = j + 1;
        for (; mm < houseNumber21.length() && isNumber(houseNumber21.charAt(mm)); mm++)
        ;
        for (; nn < houseNumber22.length() && isNumber(houseNumber22.charAt(nn)); nn++)
        ;
        for (int k = 0; k < Math.max(Math.abs(mm - i), Math.abs(nn - j)); k++)
          diff *= 10;
        int value = 0;
        int w = 0;
        try {
          value = Integer.parseInt(houseNumber21.substring(i, mm));
          w = Integer.parseInt(houseNumber22.substring(j, nn));

        }
        catch (Exception e) {}

        diff += ( (value - w));
        i = mm;
        j = nn;
      }
      else if (x != y) {
        break;
      }
    }

    return diff;

  }


  /**
   * One cell of the edit table: the costs of reaching it by substitution, deletion and insertion,
   * and their minimum in dist.
   */
  private static class Grid {
    int w_subst;
    int w_del;
    int w_ins;
    int dist;

  }

  /**
   * Name similarity of a candidate to the query base name, 0 to 100. When the lengths differ it
   * also tries the names with their trailing types or full suffixes appended and keeps the best.
   * For input "MAIN" with type "ST" and stored "MAIN ST", the plain score is 75 but "MAIN" plus "
   * ST" scores 100.
   */
  private int getRoadScore(Road candidateRoad) {
    int score = Road.editDistance(candidateRoad.baseName, this.baseName, true);
    if (score == 100)
      return 100;
    // A numeric name that is the leading part of the other, followed by a non-digit, scores 85.
    // Stored "42" against input "42ND" scores 50 by edit distance and is raised to 85.
    if (score < 85) {
      // A numeric base name that is the leading part of the other one
      if (this.baseName.startsWith(candidateRoad.baseName) && isNumber(candidateRoad.baseName)) {
        if (!isNumber(this.baseName.charAt(candidateRoad.baseName.length()))) {
          return 85;
        }
      }
      if (candidateRoad.baseName.startsWith(this.baseName) && isNumber(this.baseName)) {
        if (!isNumber(candidateRoad.baseName.charAt(this.baseName.length()))) {
          return 85;
        }
      }
    }

    if (this.baseName.length() == candidateRoad.baseName.length())
      return score;

    if (this.baseName.length() < candidateRoad.baseName.length()) {

      String concatedStr1 = this.baseName;
      if (!stringsAreEqual(this.streetTypeAfter, null)) {
        if ("Y".equals(streetTypeAttached)) {
          concatedStr1 += this.streetTypeAfter;
        }
        else
          concatedStr1 += (" " + this.streetTypeAfter);

        // Input shorter: try the input name with its trailing type, then also with its full
        // suffix, keeping the best and returning 100 at once on an exact fit.
        int tmpScore = Road.editDistance(candidateRoad.baseName, concatedStr1, true);
        if (tmpScore == 100) {
          return 100;
        }
        if (score < tmpScore) {
          score = tmpScore;
        }
      }
      if (!stringsAreEqual(this.streetFullSuffix, null)) {
        int tmpScore = Road.editDistance(candidateRoad.baseName, (concatedStr1 + " " + this.streetFullSuffix), true);
        if (tmpScore == 100) {
          return 100;
        }
        if (score < tmpScore) {
          score = tmpScore;
        }
      }
    } else { // candidate.baseName.length()<this.baseName.length()

      String concatedStr2 = candidateRoad.baseName;
      // Candidate shorter: the same with the candidate's trailing type and full suffix.
      if (!stringsAreEqual(candidateRoad.streetTypeAfter, null)) {
        if ("Y".equals(candidateRoad.streetTypeAttached)) {
          concatedStr2 += candidateRoad.streetTypeAfter;
        }
        else
          concatedStr2 += (" " + candidateRoad.streetTypeAfter);

        int tmpScore = Road.editDistance(this.baseName, concatedStr2, true);
        if (tmpScore == 100) {
          return 100;
        }
        if (score < tmpScore) {
          score = tmpScore;
        }
      }
      if (!stringsAreEqual(candidateRoad.streetFullSuffix, null)) {
        int tmpScore = Road.editDistance( (concatedStr2 + " " + candidateRoad.streetFullSuffix), this.baseName, true);
        if (tmpScore == 100) {
          return 100;
        }
        if (score < tmpScore) {
          score = tmpScore;
        }
      }

    }
    return score;
  }

  /**
   * Character equality used by editDistance. Besides identical characters, a hyphen matches a
   * space, and the upper-case accented Latin letters À to Å, Ç, È to Ë, Ì to Ï, Ñ, Ò to Ö, Ù to Ü
   * and Ý match their plain letters in either order.
   */
  private static boolean charsAreEqual(char con1, char con2) {
    if (con1 == con2)
      return true;

    if ( (con1 == '-' && Character.isSpaceChar(con2)) ||
        (con2 == '-' && Character.isSpaceChar(con1) ))
      return true;

    if ( (con1 == '\u00C0'|| con1 == '\u00C1' || con1 == '\u00C2' || con1 == '\u00C3' || con1 == '\u00C4' || con1 == '\u00C5') &&
        (con2 == 'A'))
      return true;

    if ( (con2 == '\u00C0'|| con2 == '\u00C1' || con2 == '\u00C2' || con2 == '\u00C3' || con2 == '\u00C4' || con2 == '\u00C5') &&
        (con1 == 'A'))
      return true;
    if ( (con1 == '\u00C7') &&
        (con2 == 'C'))
      return true;
    if ( (con1 == 'C') &&
        (con2 == '\u00C7'))
      return true;
    if ( (con1 == '\u00C8'|| con1 == '\u00C9' || con1 == '\u00CA' || con1 == '\u00CB' ) &&
        (con2 == 'E'))
      return true;
    if ( (con2 == '\u00C8'|| con2 == '\u00C9' || con2 == '\u00CA' || con2 == '\u00CB' ) &&
        (con1 == 'E'))
      return true;
    if ( (con1 == '\u00CC'|| con1 == '\u00CD' || con1 == '\u00CE' || con1 == '\u00CF' ) &&
        (con2 == 'I'))
      return true;
    if ( (con2 == '\u00CC'|| con2 == '\u00CD' || con2 == '\u00CE' || con2 == '\u00CF' ) &&
        (con1 == 'I'))
      return true;
    if ( (con1 == '\u00D1') &&
        (con2 == 'N'))
      return true;
    if ( (con1 == 'N') &&
        (con2 == '\u00D1'))
      return true;
    if ( (con1 == '\u00D2'|| con1 == '\u00D3' || con1 == '\u00D4' || con1 == '\u00D5' || con1 == '\u00D6') &&
        (con2 == 'O'))
      return true;
    if ( (con2 == '\u00D2'|| con2 == '\u00D3' || con2 == '\u00D4' || con2 == '\u00D5' || con2 == '\u00D6') &&
        (con1 == 'O'))
      return true;
    if ( (con1 == '\u00D9'|| con1 == '\u00DA' || con1 == '\u00DB' || con1 == '\u00DC') &&
        (con2 == 'U'))
      return true;
    if ( (con2 == '\u00D9'|| con2 == '\u00DA' || con2 == '\u00DB' || con2 == '\u00DC') &&
        (con1 == 'U'))
      return true;
    if ( (con1 == '\u00DD') &&
        (con2 == 'Y'))
      return true;
    if ( (con1 == 'Y') &&
        (con2 == '\u00DD'))
      return true;

    return false;
  }


  /**
   * Similarity of two names, 0 to 100. Both are upper-cased and stripped of spaces, hyphens,
   * apostrophes and dots. With takeHNPrefixOut and a first name starting with a digit, the leading
   * digits must agree or the result is 40 ("12 MAIN" against "121 MAIN"). Otherwise the score is
   * 100 minus the edit distance as a percentage of the longer length, rounded: "MAIN" against
   * "MAINE" gives 80. Two empty names give 0.
   */
  public static int editDistance(String street1, String street2, boolean takeHNPrefixOut) {
    if (street1 == null) {
      street1 = "";
    }
    else {
      street1 = street1.toUpperCase();
    }
    if (street2 == null) {
      street2 = "";
    }
    else
      street2 = street2.toUpperCase();


    street1 = removeRedundantChars(street1);
    street2 = removeRedundantChars(street2);

    if(takeHNPrefixOut == true && street1.length() > 0 && Character.isDigit(street1.charAt(0)) == true) {
      // Leading numbers of both strings must be identical
      boolean matched = true;
      int i = 0;
      // The digit runs are compared over the shorter string; a digit in the longer one right after
      // the shorter one's digits, as in "12" against "123", also gives 40.
      String shrtlst = street1.length() <= street2.length() ? street1 : street2;
      String lngtlst = street1.length() <= street2.length() ? street2 : street1;

      while(i < shrtlst.length()) {
        if(Character.isDigit(shrtlst.charAt(i)) == false) {
          if(Character.isDigit(lngtlst.charAt(i)) == true)
            matched = false;
          break;
        }
        else if(shrtlst.charAt(i) != lngtlst.charAt(i)) {
          matched = false;
          break;
        }
        i++;
      }
      if(matched == false)
        return 40;
      else if(i < lngtlst.length() && Character.isDigit(lngtlst.charAt(i)) == true)
        return 40;
    }

    String longer;
    String shorter;
    if (street1.length() > street2.length()) {
      longer = " " + street1;
      shorter = " " + street2;
    }
    else {
      longer = " " + street2;
      shorter = " " + street1;
    }

    int n1 = longer.length() - 1;
    int n2 = shorter.length() - 1;

    if (n1 == 0 && n2 == 0) {
      return 0;
    }

    // The table is square on the longer length; cell [a][b] compares position a of the longer
    // string with position b of the shorter, index 0 being the added leading space.
    Grid[][] grid = new Grid[Math.max(n1, n2) + 1][Math.max(n1, n2) + 1];

    for (int i = 0; i < grid.length; i++) {
      for (int j = 0; j < grid[i].length; j++)
        grid[i][j] = new Grid();
    }

    int score = 0;

    grid[0][0].dist = 0;
    for (int i = 1; i <= n2; i++) {
      grid[0][i].dist = grid[0][i - 1].dist + 1;
    }
    for (int i = 1; i <= n1; i++) {
      grid[i][0].dist = grid[i - 1][0].dist + 1;
    }

    // Fills the table shell by shell: row i from column i on, then column i below row i, so each
    // cell's three neighbours are ready. Only cells up to n1 by n2 are used.
    for (int i = 1; i <= n2; i++) {
      for (int j = i; j <= n2; j++) {
        if (charsAreEqual(longer.charAt(i), shorter.charAt(j)))
          grid[i][j].w_subst = grid[i - 1][j - 1].dist;
        else
          grid[i][j].w_subst = grid[i - 1][j - 1].dist + W_SUB;
        grid[i][j].w_del = grid[i - 1][j].dist + W_DEL;
        grid[i][j].w_ins = grid[i][j - 1].dist + W_INS;
        grid[i][j].dist = Math.min(Math.min(grid[i][j].w_subst, grid[i][j].w_del),
                                   grid[i][j].w_ins);
      }
      if (i < n1) {
        for (int j = i + 1; j <= n1; j++) {
          if (charsAreEqual(longer.charAt(j), shorter.charAt(i)))
            grid[j][i].w_subst = grid[j - 1][i - 1].dist;
          else
            grid[j][i].w_subst = grid[j - 1][i - 1].dist + W_SUB;
          grid[j][i].w_del = grid[j - 1][i].dist + W_DEL;
          grid[j][i].w_ins = grid[j][i - 1].dist + W_INS;

          grid[j][i].dist = Math.min(Math.min(grid[j][i].w_subst, grid[j][i].w_del),
                                     grid[j][i].w_ins);
        }
      }
    }
    // Rounded percentage: distance 1 over length 5 gives (int)(80 + 0.5) = 80.
    score = (int) (100.0 - grid[n1][n2].dist * 100.0 / Math.max(n1, n2) + 0.5);
    // Spaces are already removed, so for ordinary names this asks whether street2 as a whole
    // occurs in street1, lifting the score to 75. An empty street2 has no tokens and so also gets
    // 75 against a non-empty street1.
    if(score < 75) {
      // All tokens of the second string occur in the first one
      StringTokenizer st = new StringTokenizer(street2);
      boolean allTokensFound = true;
      while (st.hasMoreTokens()) {
        String nextToken = st.nextToken();
        if(street1.indexOf(nextToken) < 0) {
          allTokensFound = false;
          break;
        }
      }
      if(allTokensFound == true)
        score = 75;
    }
    return score;
  }

  private void setHouseNumberCoordinates () {
    // Interpolates the location at this.percent along the polyline
    if(ordinates == null || percent > 1)
      return;

    double[] ordinates = this.ordinates;
    double percent = this.percent;

    double start_x = 0, start_y = 0;
    double tmpPercent = 0;
    double newLong = 0;
    double newLat = 0;
    double totalLength = 0;
    double distance = 0;
    double calculatedPercentSum = 0 ;

    // ordinates are read as x,y pairs. A percent at or below 0 gives the first vertex, and exactly
    // 1 gives the last. In between, the point lies at that share of the total planar length: for
    // (0,0), (3,0), (3,4) and 0.5 the length is 7 and the target 3.5, which falls 0.5 into the
    // second leg, at (3, 0.5).
    int ll = ordinates.length / 2;
    if (ll == 0)
      return;

    if (ll == 1) {
      newLong = ordinates[0];
      newLat = ordinates[1];

    }
    else {
      if (percent <= 0) {
        newLong = ordinates[0];
        newLat = ordinates[1];

      }
      else if (percent == 1) {
        newLong = ordinates[2 * ll - 2];
        newLat = ordinates[2 * ll - 1];
      }
      else {
        for (int i = 1; i < ll; i++) {
          start_x = ordinates[2 * i] - ordinates[2 * i - 2];
          start_y = ordinates[2 * i + 1] - ordinates[2 * i - 1];
          totalLength += Math.sqrt(start_x * start_x + start_y * start_y);
        }
        distance = totalLength * percent;
        // Second walk: stop in the leg where the running length reaches the target and interpolate
        // inside it.
        for (int i = 1; i < ll; i++) {
          start_x = ordinates[2 * i] - ordinates[2 * i - 2];
          start_y = ordinates[2 * i + 1] - ordinates[2 * i - 1];
          tmpPercent = Math.sqrt(start_x * start_x + start_y * start_y);
          if (!(calculatedPercentSum + tmpPercent < distance)) {
            newLong = ordinates[2 * i - 2] + (distance - calculatedPercentSum) * start_x / tmpPercent;
            newLat = ordinates[2 * i - 1] + (distance - calculatedPercentSum) * start_y / tmpPercent;
            break;
          }
          calculatedPercentSum += tmpPercent;
          // Once the summed legs reach the total, the last vertex is used.
          if (calculatedPercentSum >= totalLength) {
            newLong = ordinates[2 * ll - 2];
            newLat = ordinates[2 * ll - 1];
            break;
          }
        }
      }
    }

    this.locLongitude = newLong;
    this.locLatitude = newLat;
  }

  /**
   * Called on a candidate with the query object as imprintedObj. It builds the match vector from a
   * fixed template, setting positions for agreement on house number (4), prefix (5), base name
   * (6), suffix (7), street type (8), area (10) and postal code (15), plus position 1 when the
   * input address has luceneProcessed set. matchCode is then derived from the vector.
   */
  public void setMatchCode(GeocoderConfig config, Road imprintedObj, AdminArea area, MatchMode matchMode) {
    StringBuffer tmpStr = new StringBuffer("???????????281C??");
    if(imprintedObj.address.luceneProcessed) {
      tmpStr.setCharAt(1, 'L');
    }
    // House number agrees when the query has none (-1, not the unparsable -2, and no suffix). It
    // also agrees when the candidate's number equals the query's, the candidate has a percent and
    // an R or L side, and the input was numeric or its full text equals the candidate's number,
    // number plus suffix, or suffix. Only the next statement depends on this test; the street-name
    // block below runs for every candidate.
    if( (imprintedObj.houseNumber <= 0 && imprintedObj.houseNumber != -2 && imprintedObj.houseNumber2 == null) || (String.valueOf(this.houseNumber).equals(String.valueOf(imprintedObj.houseNumber)) && this.percent >= 0 &&
           (this.side == 'R' || this.side == 'L') && (imprintedObj.effectiveHNisNumeric == true|| String.valueOf(this.houseNumber).equals(imprintedObj.address.fullHouseNumber) || String.valueOf(this.houseNumber + this.houseNumber2).equals(imprintedObj.address.fullHouseNumber) || (this.houseNumber2 != null && (this.houseNumber2.equals(imprintedObj.address.fullHouseNumber))) ) ) )
      tmpStr.setCharAt(4, '#');

      // When the full street names are equal by edit distance, or, with either side in the US,
      // equal after specialUSStreetNameTreatment ("North Main Road" and "N MAIN RD"), prefix,
      // base, suffix and type are set at once. Otherwise each part is checked separately.
      if (editDistance(imprintedObj.streetName, this.streetName, true) != 100 &&
          ((imprintedObj.countryCode == null || !"US".equalsIgnoreCase(imprintedObj.countryCode)) && (this.countryCode == null || !"US".equalsIgnoreCase(this.countryCode)) ||
           editDistance(specialUSStreetNameTreatment(imprintedObj.streetName), specialUSStreetNameTreatment(this.streetName), true) != 100)) {
        if (stringsAreEqual(this.streetPrefix, imprintedObj.streetPrefix)) {
          tmpStr.setCharAt(5, 'E');
        }
        if (this.baseNameMatched(imprintedObj) || (imprintedObj.countryProfile.useContextRoad() && this.baseNameTextScore == 100 )) {
          tmpStr.setCharAt(6, 'N');
        }
        // When the candidate lacks a suffix or trailing type that the input has, the input base
        // name with its trailing type and full suffix appended is compared to the stored base
        // name. "MAIN" plus " ST" equal to a stored "MAIN ST" sets base name, suffix and type.
        if ((stringsAreEqual(this.streetSuffix, null) && !stringsAreEqual(imprintedObj.streetSuffix, null)) ||
            (stringsAreEqual(this.streetTypeAfter, null) && !stringsAreEqual(imprintedObj.streetTypeAfter, null))) {
          // The candidate base name may contain the input street type or suffix
          String appendedBaseName = imprintedObj.baseName;
            if (stringsAreEqual(this.streetTypeAfter, null) && !stringsAreEqual(imprintedObj.streetTypeAfter, null)) {
              if ("Y".equals(imprintedObj.streetTypeAttached)) {
                appendedBaseName += imprintedObj.streetTypeAfter;
              }
              else
                appendedBaseName += (" " + imprintedObj.streetTypeAfter);
            }
            if (stringsAreEqual(this.streetSuffix, null) && !stringsAreEqual(imprintedObj.streetSuffix, null)) {
              appendedBaseName += (" " + imprintedObj.streetFullSuffix) ;
            }
            if(editDistance(this.baseName, appendedBaseName, true) == 100) {
              tmpStr.setCharAt(6, 'N');
              tmpStr.setCharAt(8, 'T');
              tmpStr.setCharAt(7, 'U');
            }
        }
        // Suffix agrees when both are equal (blank equal to null) or the candidate's non-blank
        // suffix equals the input's prefix.
        if (stringsAreEqual(this.streetSuffix, imprintedObj.streetSuffix) || (!stringsAreEqual(null, this.streetSuffix) && stringsAreEqual(this.streetSuffix, imprintedObj.streetPrefix)))
        {
         tmpStr.setCharAt(7, 'U');
        }
        
        // Types agree position for position or crosswise, each pair compared by
        // streetTypesAreEqual.
        if ( streetTypesAreEqual(streetTypeBefore, imprintedObj.streetTypeBefore) &&
            streetTypesAreEqual(streetTypeAfter, imprintedObj.streetTypeAfter)) {
          tmpStr.setCharAt(8, 'T');
        }
        else if ( streetTypesAreEqual(streetTypeAfter, imprintedObj.streetTypeBefore) &&
                 streetTypesAreEqual(streetTypeBefore, imprintedObj.streetTypeAfter)) {
            tmpStr.setCharAt(8, 'T');
        }

      }
      else {
        tmpStr.setCharAt(5, 'E');
        tmpStr.setCharAt(6, 'N');
        tmpStr.setCharAt(8, 'T');
        tmpStr.setCharAt(7, 'U');
      }

    // Settlement / city matching
    if(imprintedObj.countryProfile.useContextCity() && imprintedObj.address.matchMode.matchBuiltupAreaFuzzy) {
      // In fuzzy context-city mode only a text score of 100 on a non-postal-code area counts.
      if(this.area != null && this.area.isPostalCodeArea == false && this.area.areaNameTextScore == 100)
        tmpStr.setCharAt(10, 'B');
    }
    else {
      // Otherwise the candidate's area must not be a postal-code area, must be the queried area
      // (same object, id or name) when one is given, and must be a municipality or the candidate's
      // own settlement.
      if(this.area != null && this.area.isPostalCodeArea == false &&
              (area == null || areasAreTheSame(this.area, area)) &&
              (this.area.isMunicipality() || (this.area.isSettlement() && this.area.areaId == this.settlementId)))
        tmpStr.setCharAt(10, 'B');
    }
    // Postal code matching
    if("RELAX_BASE_NAME".equalsIgnoreCase(matchMode.matchModeStr)) {
      // RELAX_BASE_NAME: postal agrees when the input has none or blank, or when either code
      // starts with the other.
      if(stringsAreEqual(imprintedObj.postalCode, "")|| (this.postalCode!=null && imprintedObj.postalCode != null && this.postalCode.startsWith(imprintedObj.postalCode))  ||
          (this.postalCode!=null && imprintedObj.postalCode != null && imprintedObj.postalCode.startsWith(this.postalCode)))
        tmpStr.setCharAt(15, 'P');
    }
    else {
      // Other modes also accept a candidate without a postal code.
      if(stringsAreEqual(imprintedObj.postalCode, "") || this.postalCode == null || this.postalCode.startsWith(imprintedObj.postalCode)  ||
          imprintedObj.postalCode.startsWith(this.postalCode ))
        tmpStr.setCharAt(15, 'P');
    }

    this.matchVector = new String(tmpStr);
    this.matchCode = getMatchCode(tmpStr);
  }

  /**
   * Upper-cases a US street name, shortening a leading North, East, West or South to one letter
   * and the first later Road token to RD. A name with neither comes back unchanged. Examples:
   * North Main Road gives N MAIN RD, Main Road gives MAIN RD, and Main Street stays Main Street.
   * noDirection is 1 when the first token is not a direction.
   */
  private String specialUSStreetNameTreatment(String streetName) {
    String specialUSFinalStreet = "";
    // Abbreviates a leading compass direction and the word Road, in upper case
    if(streetName == null || streetName.trim().length() == 0)
        return streetName;

    String[] tokens = streetName.trim().split(" +");
    String[] newTokens = new String[tokens.length];
    int noDirection = 0;

    if("North".equalsIgnoreCase(tokens[0])) {
      newTokens[0] = "N";
    }
    else if("East".equalsIgnoreCase(tokens[0])) {
      newTokens[0] = "E";
    }
    else if("West".equalsIgnoreCase(tokens[0])) {
      newTokens[0] = "W";
    }
    else if("South".equalsIgnoreCase(tokens[0])) {
      newTokens[0] = "S";
    }
    else {
      newTokens[0] = tokens[0].toUpperCase();
      noDirection = 1;
    }

    // Only the first Road token after the first word is abbreviated; later ones are just
    // upper-cased.
    int roadIndex = -1;
    for(int k = 1; k < tokens.length; k++) {
      if("Road".equalsIgnoreCase(tokens[k])) {
        newTokens[k] = "RD";
        roadIndex = k;
        break;
      }
    }
    // A name without a leading direction and without Road comes back untouched, case included.
    if(noDirection == 1 && roadIndex == -1) {
      return streetName;
    }

    if(roadIndex == -1) {
      for(int k = 1; k < tokens.length; k++) {
        newTokens[k] = tokens[k].toUpperCase();
      }
    }
    else {
      for(int k = 1; k < tokens.length; k++) {
        if(k != roadIndex)
          newTokens[k] = tokens[k].toUpperCase();
      }
    }

    // Tokens are rejoined with single spaces, so repeated spaces in the input do not survive in
    // the returned form.
    for(int k = 0; k < newTokens.length; k++) {
      specialUSFinalStreet += (newTokens[k] + " ");
    }
    String purifiedUSPureName = specialUSFinalStreet.trim();
    if(purifiedUSPureName == null || purifiedUSPureName.length() == 0)
      purifiedUSPureName = streetName;
    return purifiedUSPureName;
  }

  /**
   * These readers each test one vector position and need matchVector set by setMatchCode.
   */
  private boolean streetNameMatched() {
    if(matchVector.charAt(6) == 'N' && matchVector.charAt(5) == 'E'
                           && matchVector.charAt(7) == 'U' && matchVector.charAt(8) == 'T')
      return true;
    else
      return false;
  }
  private boolean settlementMatched() {
     if(matchVector.charAt(10) == 'B') {
      return true;
    }
    else
      return false;
  }
  private boolean postalCodeMatched() {
    if (matchVector.charAt(15) == 'P') {
      return true;
    }
    else
      return false;
  }
  private boolean baseNameMatched() {
    if (matchVector.charAt(6) == 'N')
      return true;
    else
      return false;
  }
  private boolean streetTypeMatched() {
    if (matchVector.charAt(8) == 'T')
      return true;
    else
      return false;
  }
  private boolean prefixSuffixMatched() {
    if (matchVector.charAt(7) == 'U' && matchVector.charAt(5) == 'E')
      return true;
    else
      return false;
  }
  private boolean houseNumberMatched() {
    if (matchVector.charAt(4) == '#')
      return true;
    else
      return false;
  }
  private boolean addressPointMatched() {
    if (matchVector.charAt(2) == 'X')
      return true;
    else
      return false;
  }


  /**
   * Adds to matchScore rather than setting it. Points: area 200, postal 100 or postalScore, base
   * name 400 or four times stringScore, house number 300, prefix 50, suffix 50, street type 200,
   * address point 50. A candidate matching everything except the address point gets 1300; with a
   * base-name score of 85 instead of N it gets 1240.
   */
  public void setMatchScore() {
    if (matchVector.charAt(10) == 'B') {
      this.matchScore += 200;
    }
    if (matchVector.charAt(15) == 'P') {
      this.matchScore += 100;
    }
    else {
      this.matchScore += this.postalScore;
    }
    if (matchVector.charAt(6) == 'N') {
      this.matchScore += 400;
    }
    else {
      this.matchScore += (1 * 4 * this.stringScore);
    }
    if (matchVector.charAt(4) == '#') {
      this.matchScore += 300;
    }
    if (matchVector.charAt(5) == 'E') {
      this.matchScore += 50;
    }
    if (matchVector.charAt(7) == 'U') {
      this.matchScore += 50;
    }
    if (matchVector.charAt(8) == 'T') {
      this.matchScore += 200;
    }
    if (matchVector.charAt(2) == 'X') {
      this.matchScore += 50;
    }

  }

  /**
   * Grades from 1 (best) down: 12 with neither area nor postal code, 11 with postal code only, 10
   * with area only, 4 with both, 3 adding the base name, 2 adding the house number, and 1 adding
   * prefix, suffix and street type.
   */
  public static int getMatchCode (StringBuffer vector) {
    int gradeIndex = 12;
     if (vector.charAt(15) == 'P' || vector.charAt(10) == 'B')
       gradeIndex = 11;

    if (vector.charAt(10) == 'B') {
      gradeIndex = 10;
    }
    else {
      return gradeIndex;
    }

    if (vector.charAt(15) == 'P') {
      gradeIndex = 4;
    }
    else {
      return gradeIndex;
    }

    if (vector.charAt(6) == 'N') {
      gradeIndex = 3;
    }
    else {
      return gradeIndex;
    }
    if (vector.charAt(4) == '#') {
      gradeIndex = 2;
    }
    else {
      return gradeIndex;
    }
    if (vector.charAt(5) == 'E' && vector.charAt(7) == 'U' && vector.charAt(8) == 'T') {
      gradeIndex = 1;
    }
    return gradeIndex;
  }


  /**
   * Null equals null or blank; otherwise the comparison is trimmed and case-insensitive, so " Main
   * " equals "MAIN" and null equals "  ".
   */
  public static boolean stringsAreEqual(String s1, String s2) {
    if (s1 == null) {
      if (s2 != null && s2.trim().length() != 0) {
        return false;
      }
      else
        return true;
    }
    if (s2 == null) {
      if (s1 != null && s1.trim().length() != 0) {
        return false;
      }
      else
        return true;
    }

    return s1.trim().equalsIgnoreCase(s2.trim()) ? true : false;
  }

  private String removeDot(String oriStr, boolean noSpace) {
    if (oriStr == null) {
      log.warn("The input string is null so it can not be processed to remove dot(s) in it.");
      return null;
    }
    if(oriStr.trim().length() == 0)
      return oriStr.trim();

    StringBuffer dotlessStr = new StringBuffer(oriStr.length());
    for (int i = 0; i < oriStr.length(); i++) {
      char o = oriStr.charAt(i);

      if (o != '.') {
        if (!Character.isSpaceChar(o)) {
          dotlessStr.append(o);
        }
        else if (noSpace == false || oriStr.indexOf(".", i) <= 0) {
          dotlessStr.append(o);
        }
      }
    }
    return dotlessStr.toString();
  }

  /**
   * Each flag of the mode requires its vector position. The built-up-area check is skipped for
   * postal-code areas and in fuzzy mode, and area must not be null.
   */
  public boolean matchModeMet(MatchMode matchMode){

    if(matchMode.matchBaseName == true && baseNameMatched() == false)
      return false;
    if(area.isPostalCodeArea == false && matchMode.matchBuiltupArea == true && matchMode.matchBuiltupAreaFuzzy == false && settlementMatched() == false)
      return false;
    if(matchMode.matchHouseNumber == true && houseNumberMatched() == false)
      return false;
    if(matchMode.matchPostalCode == true && postalCodeMatched() == false)
      return false;
    if(matchMode.matchStreetSuffixPrefix == true && prefixSuffixMatched() == false)
      return false;
    if(matchMode.matchStreetType == true && streetTypeMatched() == false)
      return false;

    return true;
  }


  /**
   * Keeps everything except Unicode space separators, hyphens, apostrophes and dots: "O'NEIL-ST."
   * becomes "ONEILST".
   */
  private static String removeRedundantChars(String street) {
    StringBuffer cleaned = new StringBuffer(street.length());
    for (int i = 0; i < street.length(); i++) {
      char o = street.charAt(i);
      if (!Character.isSpaceChar(o) && o != '-' && o != '\'' && o != '.') {
        cleaned.append(o);
      }
    }
    return cleaned.toString();
  }

  /**
   * With a configuration, candidates whose settlement is an alias area, or whose settlement is -1,
   * are moved behind the others; if a lookup fails, result keeps its order. Candidates are then
   * drawn from Sorter: the first sets bestScore, later ones join while within 40 points of it
   * (1300 keeps 1260 and up), and relaxed extras join regardless. Repeated segment ids are
   * skipped, at most nMultiMatch candidates are drawn, and the first one too far below the best
   * ends the list.
   */
  private ArrayList sortResult(GeocoderConfig config, ArrayList result, int nMultiMatch, MatchMode matchMode) {
    Connection connection = null;
    boolean aliasRoadExist = false;

    if (config != null) {
      ArrayList aliasRoadArrayList = new ArrayList();
      ArrayList orignalRoadArrayList = new ArrayList();

      // Move roads of alias areas behind the original ones
      try {
        connection = config.getConnection();

        for (int k = 0; k < result.size(); k++) {
          Road candidateRoad = (Road) result.get(k);
          if (candidateRoad.settlementId == -1) {
            aliasRoadExist = true;
          }
          else {
            aliasRoadExist = aliasRoadDetection(connection, candidateRoad);
          }

          if (aliasRoadExist) {
            aliasRoadArrayList.add(candidateRoad);
          }
          else {
            orignalRoadArrayList.add(candidateRoad);
          }
        }
        // Rebuilt in place: original-area candidates first, alias-area candidates after, each
        // group in its earlier order.
        result.clear();
        for (int k = 0; k < orignalRoadArrayList.size(); k++) {
          result.add(orignalRoadArrayList.get(k));
        }
        for (int k = 0; k < aliasRoadArrayList.size(); k++) {
          result.add(aliasRoadArrayList.get(k));
        }
      }

      catch (Exception e) {
        log.finest("Error log from detecting alias for road Object in Road.sortResult method: {0}", new String[] {e.getMessage()});
        log.error(e);
      }

      finally {
        try {
          if (connection != null && config.connIsJ2EE) {
            config.release(connection);
            connection = null;
          }
        }
        catch (Exception e1) {
          log.finest("Error log from closing db connection in Road.sortResult method: {0}",
              new String[] {e1.getMessage()});
          log.error(e1);
        }
      }
    }

    Sorter sorter = new Sorter (result);
    Road finalRoad = (Road) sorter.getNext();
    int bestScore = finalRoad.matchScore;
    ArrayList finalResult = new ArrayList(4);
    Hashtable multiCheck = new Hashtable(finalResult.size());
    finalResult.add(finalRoad);
    multiCheck.put(finalRoad.segmentId + "", finalRoad);
    for(int mm=1; mm < nMultiMatch && sorter.hasNext(); mm++) {
      Road another = (Road) sorter.getNext();
      if(another.relaxBaseNameExtra) {
        if(multiCheck.get(another.segmentId + "") == null) {
          finalResult.add(another);
          multiCheck.put(another.segmentId + "", another);
        }
      }
      else {
        if (another.matchScore < bestScore-40 ) {
          break;
        }
        else {
          if(multiCheck.get(another.segmentId + "") == null) {
            finalResult.add(another);
            multiCheck.put(another.segmentId + "", another);
          }
        }
      }
    }
    return finalResult;
  }

  /**
   * Reads is_alias of the candidate's settlement area, taking the first row after ordering by
   * is_alias. F means not an alias, any other non-empty value means alias, and no row or a null
   * value means not an alias. Failures are logged and rethrown to sortResult.
   */
  private boolean aliasRoadDetection(Connection connection, Road candidateRoad) throws Exception {
    boolean aliasRoadExist = false;
    ResultSet rsFinal = null;
    PreparedStatement pstmtFinal = null;
    String finalAdminAreaQueryStringForAliasCheck = "select * from (select is_alias from " + countryProfile.getAreaTableName() + " a  where a.area_id = :1 order by is_alias) where rownum<2";
    try {
      log.finest("The sql query in Road.aliasRoadDetection method (for sortResult method called by Road.resolve's methods and then by GenericGeocoder.matchStreetAddress method) : {0}",
                 new String[] {finalAdminAreaQueryStringForAliasCheck});
      pstmtFinal = connection.prepareStatement(finalAdminAreaQueryStringForAliasCheck);
      pstmtFinal.setLong(1, candidateRoad.settlementId);
      rsFinal = pstmtFinal.executeQuery();

      while(rsFinal.next()) {
        String isAliasStr = rsFinal.getString(1);
        if(isAliasStr != null && isAliasStr.length() != 0) {
          if(isAliasStr.equalsIgnoreCase(("F"))) {
            aliasRoadExist = false;
          }
          else
            aliasRoadExist = true;
        }
      }
    }
    catch (Exception e) {
      log.finest("Error log from detecting alias for road Object in Road.aliasRoaddetection method: {0}", new String[] {e.getMessage()});
      log.error(e);
      throw e;
    }
    finally {
      try {
        if (rsFinal != null) {
          rsFinal.close();
          rsFinal = null;
        }
      }
      catch (Exception e1) {
        log.finest("Error log from closing result set in Road.aliasRoaddetection method: {0}",
            new String[] {e1.getMessage()});
        log.error(e1);
        throw e1;
      }
      try {
        if (pstmtFinal != null) {
          pstmtFinal.close();
          pstmtFinal = null;
        }
      }
      catch (Exception e1) {
        log.finest("Error log from closing prepared statement in Road.aliasRoaddetection method: {0}",
            new String[] {e1.getMessage()});
        log.error(e1);
        throw e1;
      }
    }
    return aliasRoadExist;
  }

  // Merges prefix, street type and suffix into the base name according to the profile and
  // returns the length of the merged leading part, or -1 when nothing is left to try
  private int adjustStreetName(int callTime, String streetTypeAttachedYN, String originalBaseName,
                               String originalStreetPrefix, String originalStreetSuffix,
                               String originalStreetTypeBefore,
                               String originalStreetTypeAfter) {

    // callTime 0 merges whatever the profile does not keep separate. With a prefix, the full
    // prefix and leading type are merged: full prefix "NORTH", type "AV" and base "ELM" give
    // "NORTH AV ELM" and return 8, the length of "NORTH AV". With separate prefixes only the
    // leading type is merged. A trailing type and suffix are then appended when not kept separate.
    int sqlBeginPos = 0;
    if (callTime == 0) {
      if (!countryProfile.seperatePrefix()) {
        if (!stringsAreEqual(this.streetPrefix, null)) {
          if (!stringsAreEqual(this.streetTypeBefore, null)) {
            if(!stringsAreEqual(streetTypeBeforeFull, null)) {
              this.baseName = streetFullPrefix + " " + streetTypeBeforeFull + streetTypeAttachedYN + baseName;
              this.streetTypeBefore = null;
              sqlBeginPos = (streetFullPrefix + " " + streetTypeBeforeFull).length();
            }
            else {
              this.baseName = streetFullPrefix + " " + streetTypeBefore + streetTypeAttachedYN + baseName;
              sqlBeginPos = (streetFullPrefix + " " + streetTypeBefore).length();
              this.streetTypeBefore = null;
            }
          }
          else {
            this.baseName = streetFullPrefix + " " + baseName;
            sqlBeginPos = streetFullPrefix.length();
          }
          this.streetPrefix = null;
        }
        else {
          sqlBeginPos = 0;
        }
      }
      else if (!countryProfile.seperateStreetType() && !stringsAreEqual(this.streetTypeBefore, null)) {
        if (!stringsAreEqual(streetTypeBeforeFull, null)) {
          this.baseName = streetTypeBeforeFull + streetTypeAttachedYN + baseName;
          this.streetTypeBefore = null;
          sqlBeginPos = (streetTypeBeforeFull).length();
        }
        else {
          this.baseName = streetTypeBefore + streetTypeAttachedYN + baseName;
          sqlBeginPos = (streetTypeBefore).length();
          this.streetTypeBefore = null;
        }
      }
      if (!countryProfile.seperateStreetType() && !stringsAreEqual(this.streetTypeAfter, null)) {
        this.baseName = this.baseName + streetTypeAttachedYN + this.streetTypeAfter;
        this.streetTypeAfter = null;
      }
      if (!countryProfile.seperateSuffix() && !stringsAreEqual(this.streetSuffix, null)) {
        this.baseName = this.baseName + " " + this.streetSuffix;
        this.streetSuffix = null;
      }
    }
    else if (callTime == 1) {
      // Merge the street type into the base name
      if (!stringsAreEqual(this.streetTypeBefore, null)) {
        if (!stringsAreEqual(streetTypeBeforeFull, null)) {
          sqlBeginPos = streetTypeBeforeFull.length();
          this.baseName = streetTypeBeforeFull + streetTypeAttachedYN + baseName;
        }
        else {
          sqlBeginPos = (streetTypeBefore).length();
          this.baseName = streetTypeBefore + streetTypeAttachedYN + baseName;
        }
        this.streetTypeBefore = null;
      }
      else if (!stringsAreEqual(this.baseName, null) && !stringsAreEqual(this.streetTypeAfter, null)) {
        // "MAIN" with trailing type "ST" becomes the like pattern "MAIN ST%", and the call returns
        // 4, the length of the base name before the type.
        sqlBeginPos = this.baseName.length() ;
        this.baseName = this.baseName + streetTypeAttachedYN + this.streetTypeAfter + "%";
        this.streetTypeAfter = null;
      }
    }
    else {
      // Later calls need a full prefix and otherwise return -1. With separate prefixes the prefix
      // is merged and its length returned; otherwise the parsed parts are restored and 0 is
      // returned.
      if(stringsAreEqual(streetFullPrefix, null)) {
        sqlBeginPos = -1;
        return sqlBeginPos;
      }

      if (!countryProfile.seperatePrefix()) {
        this.baseName = originalBaseName;
        this.streetPrefix = originalStreetPrefix;
        this.streetSuffix = originalStreetSuffix;
        this.streetTypeBefore = originalStreetTypeBefore;
        this.streetTypeAfter = originalStreetTypeAfter;
      }

      else {
        sqlBeginPos = streetFullPrefix.length();
        this.baseName = streetFullPrefix + " " + baseName;
        this.streetPrefix = null;
      }
    }
    return sqlBeginPos;
  }

  /**
   * Same object, same id or same name (trimmed, case-insensitive) count as the same area; a single
   * null does not.
   */
  private boolean areasAreTheSame(AdminArea areaA, AdminArea areaB) {
    if(areaA == areaB) {
      return true;
    }
    if(areaA == null || areaB == null)
      return false;
    if(areaA.areaId != areaB.areaId && !stringsAreEqual(areaA.areaName, areaB.areaName))
      return false;
    return true;
  }

  /**
   * True when the name score is 100, or when the candidate's base name equals the input base name
   * followed by the input's trailing type (short or full). Also true when it equals the
   * candidate's own leading type (short or full) followed by the input base name. The separator
   * follows the candidate's attached flag.
   */
  private boolean baseNameMatched(Road imprintedObj) {
    if (this.stringScore == 100)
      return true;

    String streetTypeAttachedYN = "Y".equals(streetTypeAttached) ? "" : " ";

    if (!stringsAreEqual(null, imprintedObj.streetTypeAfter) &&
        stringsAreEqual(baseName, (imprintedObj.baseName + streetTypeAttachedYN + imprintedObj.streetTypeAfter)) ||
        (!stringsAreEqual(null, imprintedObj.streetTypeAfterFull) &&
        stringsAreEqual(baseName, (imprintedObj.baseName + streetTypeAttachedYN + imprintedObj.streetTypeAfterFull)))
        ) {
      return true;
    }
    else if (!stringsAreEqual(null, imprintedObj.streetTypeBefore) &&
             stringsAreEqual(baseName, (streetTypeBefore + streetTypeAttachedYN + imprintedObj.baseName)) ||
             (!stringsAreEqual(null, imprintedObj.streetTypeBefore) &&
              stringsAreEqual(baseName, (streetTypeBeforeFull + streetTypeAttachedYN + imprintedObj.baseName)))
             ) {
      return true;
    }
    return false;
  }

  /**
   * Equal as strings, or, when both are present and an address format exists, mapped to the same
   * value by addressFormat.getStreetType.
   */
  private boolean streetTypesAreEqual(String streetTypeA, String streetTypeB) {
    if(stringsAreEqual(streetTypeA, streetTypeB)) {
      return true;
    }
    if(streetTypeA == null || streetTypeB == null)
      return false;
    if (addressFormat == null)
      return false;
    if (stringsAreEqual(addressFormat.getStreetType(streetTypeA), addressFormat.getStreetType(streetTypeB))) {
      return true;
    }
    else
      return false;
  }


  /**
   * County name for an area and language, initial-capitalised by the database. Returns null when
   * config.iseLocation() is false, no row exists, or anything fails (logged at finest).
   */
  public static String getCounty(GeocoderConfig config, long areaId, String languageCode) {
    if(!config.iseLocation())
      return null;
    String query = "SELECT nls_initcap(county) ucounty   from ELOC_ADMIN_AREA_NAMES  WHERE area_id=? AND LANG_CODE=? and rownum<2 ";
    log.finest(query);
    Connection connection = null;
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    String returnValue = null;
    try {
      connection = config.getConnection();
      pstmt = connection.prepareStatement(query);
      pstmt.setLong(1, areaId);
      pstmt.setString(2, languageCode);
      rs = pstmt.executeQuery();
      if (rs.next()) {
        returnValue = rs.getString("ucounty");
      }
      if (pstmt != null) {
        try {
          pstmt.close();
          pstmt = null;
        }
        catch (Exception ee1) {
          log.error(ee1);
        }
      }
    }
    catch (Exception ee) {
      log.finest("In Road.getCounty method: {0}", new String[] {ee.getMessage()});
    }
    finally {
      if (rs != null) {
        try {
          rs.close();
          rs = null;
        }
        catch (Exception ee1) {
          log.error(ee1);
        }
      }
      if (pstmt != null) {
        try {
          pstmt.close();
          pstmt = null;
        }
        catch (Exception ee1) {
          log.error(ee1);
        }
      }
      if (connection != null && config.connIsJ2EE) {
        try {
          config.release(connection);
          connection = null;
        }
        catch (Exception ee1) {
          log.error(ee1);
        }
      }

    }
    return returnValue;
  }

}
