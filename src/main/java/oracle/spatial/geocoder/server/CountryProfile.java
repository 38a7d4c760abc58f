/*
 * Holds one country's geocoding settings, read once from the current row of a result set, together
 * with the data schema prefix and the config's connection values as they stood when the row was
 * read. The getters return these stored values, except the table-name getters, which join the
 * schema prefix, a fixed GC_ base name and the country's table suffix. The two cache fields start
 * null and are filled only after construction, so the is-cached checks turn true only once a cache
 * has been attached.
 */
package oracle.spatial.geocoder.server;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The geocoding settings of one country in a data schema: one row of the schema's
 * gc_country_profile table, whose columns are named after the getters below (flags are 'T' or
 * 'F'). The country's tables are named <schema>.GC_<NAME><table suffix>, the convention the code
 * uses for gc_address_point. Only CountryProfileList creates profiles; it also sets the caches.
 */
public class CountryProfile {

  /**
   * Handed out by getConfig so that callers holding only a profile can get and release connections
   * and read cache settings.
   */
  private GeocoderConfig config = null;

  // Data schema with its trailing dot, e.g. "GEO."
  private String gcUsername = null;

  // Connection values of the config, taken when the profile was built
  private String dbUser = null;
  /**
   * Later reassignment of these config fields does not reach an existing profile, because the
   * constructor reads them only once.
   */
  private String dbHost = null;
  private String dbSid = null;

  private String countryCode2 = null;
  private String primaryLangCode = null;
  private String langCode2 = null;
  private String langCode3 = null;
  private String langCode4 = null;
  /**
   * The country's centre, in this profile's SRID, used to pick the nearest countries to a point. A
   * SQL NULL reads as 0.
   */
  private double lon;
  private double lat;
  /**
   * Stays 0 when the column is NULL, because getInt maps NULL to 0.
   */
  private int srid;
  /**
   * Compared with the area table's admin_level column, so it must use that table's level
   * numbering.
   */
  private int regionLevel;
  private int municipalityLevel;
  private int settlementLevel;
  private boolean regionIsAllowed;
  private boolean regionIsOptional;
  private boolean regionIsRequired;
  private boolean municipalityIsAllowed;
  private boolean municipalityIsOptional;
  private boolean municipalityIsRequired;
  private boolean treatSettlementAsCity;
  private boolean useContextCity;
  private boolean useContextRoad;
  private boolean seperatePrefix;
  private boolean seperateStreetType;
  private boolean seperateSuffix;
  private boolean timeZoneAllowed;
  /**
   * Set apart from the other countries' tables: with schema prefix "GEO." and suffix "_US", the
   * road table is GEO.GC_ROAD_US.
   */
  private String tableSuffix = null;
  private String indexSuffix = null;
  /**
   * Selected as an extra column in the area and postal code queries. The value "DCA" also drops
   * the street-count ordering of the postal code cache.
   */
  private String partitionKeyColumnName = null;
  private String version = null;

  /**
   * Set by CountryProfileList when the configuration caches areas or postal codes and the cache
   * loaded; null means the lookups go to the database.
   */
  AdminAreaCache adminAreaCache = null;
  PostalCodeCache postalCodeCache = null;

  /**
   * Reads the current row of gc_country_profile. The config's connection values must already be
   * filled in, that is the config has handed out a connection.
   */
  CountryProfile(GeocoderConfig config, String gcUsername, ResultSet rs) throws SQLException {
    this.config = config;
    this.gcUsername = gcUsername;
    // These must already be filled in by an earlier getConnection. Otherwise the profile keeps
    // nulls, and tableKey falls back to empty host and SID.
    this.dbUser = config.dbUser;
    this.dbHost = config.dbHost;
    this.dbSid = config.dbSid;

    // Reads only the row the caller has already moved to with next(), so the constructor never
    // moves the cursor.
    countryCode2 = rs.getString("COUNTRY_CODE_2");
    primaryLangCode = rs.getString("PRIMARY_LANG_CODE");
    langCode2 = rs.getString("LANG_CODE_2");
    langCode3 = rs.getString("LANG_CODE_3");
    langCode4 = rs.getString("LANG_CODE_4");
    lon = rs.getDouble("LON");
    lat = rs.getDouble("LAT");
    srid = rs.getInt("SRID");
    regionLevel = rs.getInt("REGION_LEVEL");
    municipalityLevel = rs.getInt("MUNICIPALITY_LEVEL");
    settlementLevel = rs.getInt("SETTLEMENT_LEVEL");
    // Each flag column goes through flag(), so a missing or unexpected value turns the option off
    // rather than failing.
    regionIsAllowed = flag(rs, "REGION_IS_ALLOWED");
    regionIsOptional = flag(rs, "REGION_IS_OPTIONAL");
    regionIsRequired = flag(rs, "REGION_IS_REQUIRED");
    municipalityIsAllowed = flag(rs, "MUNICIPALITY_IS_ALLOWED");
    municipalityIsOptional = flag(rs, "MUNICIPALITY_IS_OPTIONAL");
    municipalityIsRequired = flag(rs, "MUNICIPALITY_IS_REQUIRED");
    treatSettlementAsCity = flag(rs, "TREAT_SETTLEMENT_AS_CITY");
    useContextCity = flag(rs, "USE_CONTEXT_CITY");
    useContextRoad = flag(rs, "USE_CONTEXT_ROAD");
    seperatePrefix = flag(rs, "SEPERATE_PREFIX");
    seperateStreetType = flag(rs, "SEPERATE_STREET_TYPE");
    seperateSuffix = flag(rs, "SEPERATE_SUFFIX");
    timeZoneAllowed = flag(rs, "TIME_ZONE_ALLOWED");
    tableSuffix = rs.getString("TABLE_SUFFIX");
    indexSuffix = rs.getString("INDEX_SUFFIX");
    partitionKeyColumnName = rs.getString("PARTITION_KEY_COLUMN_NAME");
    version = rs.getString("VERSION");
  }

  /**
   * Only the exact string "T" gives true: "t", "F", "Y" and SQL NULL all give false.
   */
  private static boolean flag(ResultSet rs, String column) throws SQLException {
    return "T".equals(rs.getString(column));
  }

  public GeocoderConfig getConfig() {
    return config;
  }

  public String getCountryCode2() {
    return countryCode2;
  }

  public String getPrimaryLangCode() {
    return primaryLangCode;
  }

  public String getLangCode2() {
    return langCode2;
  }

  public String getLangCode3() {
    return langCode3;
  }

  public String getLangCode4() {
    return langCode4;
  }

  public double getLon() {
    return lon;
  }

  public double getLat() {
    return lat;
  }

  /**
   * The string form is for building SQL text, e.g. 8307 becomes "8307". getSridInt gives the
   * number for comparisons.
   */
  public String getSrid() {
    return String.valueOf(srid);
  }

  public int getSridInt() {
    return srid;
  }

  public int getRegionLevel() {
    return regionLevel;
  }

  public int getMunicipalityLevel() {
    return municipalityLevel;
  }

  public int getSettlementLevel() {
    return settlementLevel;
  }

  public boolean regionIsAllowed() {
    return regionIsAllowed;
  }

  public boolean regionIsOptional() {
    return regionIsOptional;
  }

  public boolean regionIsRequired() {
    return regionIsRequired;
  }

  public boolean municipalityIsAllowed() {
    return municipalityIsAllowed;
  }

  public boolean municipalityIsOptional() {
    return municipalityIsOptional;
  }

  public boolean municipalityIsRequired() {
    return municipalityIsRequired;
  }

  public boolean treatSettlementAsCity() {
    return treatSettlementAsCity;
  }

  public boolean useContextCity() {
    return useContextCity;
  }

  public boolean useContextRoad() {
    return useContextRoad;
  }

  public boolean seperatePrefix() {
    return seperatePrefix;
  }

  public boolean seperateStreetType() {
    return seperateStreetType;
  }

  public boolean seperateSuffix() {
    return seperateSuffix;
  }

  public boolean timeZoneAllowed() {
    return timeZoneAllowed;
  }

  // Municipalities and settlements come from the one admin area cache
  public boolean municipalityIsCached() {
    return adminAreaCache != null;
  }

  public boolean settlementIsCached() {
    return adminAreaCache != null;
  }

  /**
   * Null when caching is off or the cache failed to load, and postal code lookups then go to the
   * database.
   */
  public boolean postalCodeIsCached() {
    return postalCodeCache != null;
  }

  public AdminAreaCache getAdminAreaCache() {
    return adminAreaCache;
  }

  public PostalCodeCache getPostalCodeCache() {
    return postalCodeCache;
  }

  /**
   * The prefix already ends with its dot, so no separator is added here: "GEO." + "GC_AREA" +
   * "_US".
   */
  public String getAreaTableName() {
    return gcUsername + "GC_AREA" + tableSuffix;
  }

  public String getRoadTableName() {
    return gcUsername + "GC_ROAD" + tableSuffix;
  }

  public String getRoadSegmentTableName() {
    return gcUsername + "GC_ROAD_SEGMENT" + tableSuffix;
  }

  public String getAddressPointTableName() {
    return gcUsername + "GC_ADDRESS_POINT" + tableSuffix;
  }

  public String getPostalCodeTableName() {
    return gcUsername + "GC_POSTAL_CODE" + tableSuffix;
  }

  public String getPOITableName() {
    return gcUsername + "GC_POI" + tableSuffix;
  }

  public String getTableSuffix() {
    return tableSuffix;
  }

  public String getIndexSuffix() {
    return indexSuffix;
  }

  public String getPartitionKeyColumnName() {
    return partitionKeyColumnName;
  }

  public String getVersion() {
    return version;
  }

  /**
   * Includes the trailing dot, which tableKey removes before building the table-existence key.
   */
  public String getGCUsername() {
    return gcUsername;
  }

  /**
   * Used in the table key only when the schema prefix is null or blank.
   */
  public String getDBUser() {
    return dbUser;
  }

  public String getDBHost() {
    return dbHost;
  }

  public String getDBSid() {
    return dbSid;
  }
}
