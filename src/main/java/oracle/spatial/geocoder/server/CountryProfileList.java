package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.spatial.geocoder.util.Logger;

/**
 * The country profiles of one data schema, read from its gc_country_profile table: one profile
 * per row. Building the list also records which countries have an address point table and a road
 * segment table, and loads the caches the configuration asks for.
 */
public class CountryProfileList {
  private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.CountryProfileList");

  /**
   * Keyed HOST:SID:USER:SUFFIX in upper case, as Road.setRoadTables builds the key from a
   * profile; an entry (the table name) means the table exists. Shared by all lists.
   */
  public static Hashtable addressTableHash = new Hashtable();
  public static Hashtable roadSegmentTableHash = new Hashtable();

  private GeocoderConfig config = null;

  // CountryProfile objects in table order
  private ArrayList profiles = new ArrayList();

  /**
   * All profiles of the config's schema (its dbSchema, else the connected user).
   */
  public CountryProfileList(GeocoderConfig config) throws GeocoderException {
    this(config, null, null);
  }

  /**
   * All profiles of the username schema.
   */
  public CountryProfileList(GeocoderConfig config, String username) throws GeocoderException {
    this(config, username, null);
  }

  /**
   * The profile of one country (ISO-2 code) of the username schema; none when the schema has no
   * row for it.
   */
  public CountryProfileList(GeocoderConfig config, String username, String country) throws GeocoderException {
    this.config = config;
    Connection conn = null;
    try {
      conn = config.getConnection();
      // The connection fills in the config's user, host and SID, which the profiles keep
      if (username == null)
        username = (config.dbSchema != null) ? config.dbSchema : config.dbUser;
      if (username.trim().length() == 0)
        username = conn.getMetaData().getUserName();
      username = username.toUpperCase();
      String sql = "select * from " + username + ".gc_country_profile";
      if (country != null)
        sql += " where country_code_2 = ?";
      try (PreparedStatement ps = conn.prepareStatement(sql)) {
        if (country != null)
          ps.setString(1, country);
        ResultSet rs = ps.executeQuery();
        while (rs.next())
          profiles.add(new CountryProfile(config, username + ".", rs));
      }

      DatabaseMetaData meta = conn.getMetaData();
      for (int i = 0; i < profiles.size(); i++) {
        CountryProfile cf = (CountryProfile) profiles.get(i);
        String key = tableKey(cf);
        if (tableExists(meta, username, "GC_ADDRESS_POINT" + cf.getTableSuffix()))
          addressTableHash.put(key, cf.getAddressPointTableName());
        if (tableExists(meta, username, "GC_ROAD_SEGMENT" + cf.getTableSuffix()))
          roadSegmentTableHash.put(key, cf.getRoadSegmentTableName());
      }
    }
    catch (Exception e) {
      log.error(e);
      GeocoderException ge = new GeocoderException();
      ge.subComponent = "CountryProfileList";
      ge.severityLevel = 60;
      ge.description = "Error reading the country profiles of " + username + ": " + e.getMessage();
      throw ge;
    }
    finally {
      if (conn != null && config.connIsJ2EE)
        config.release(conn);
    }

    // A cache that fails to load leaves its lookups to the database
    for (int i = 0; i < profiles.size(); i++) {
      CountryProfile cf = (CountryProfile) profiles.get(i);
      try {
        if (config.cacheAdmin)
          cf.adminAreaCache = new AdminAreaCache(cf);
      }
      catch (Exception e) {
        log.error(e);
      }
      try {
        if (config.cachePostalCode)
          cf.postalCodeCache = new PostalCodeCache(cf);
      }
      catch (Exception e) {
        log.error(e);
      }
    }
  }

  /**
   * The key of Road.setRoadTables: host, SID, the data schema (else the DB user) and the table
   * suffix.
   */
  private static String tableKey(CountryProfile cf) {
    String user;
    if (cf.getGCUsername() == null || cf.getGCUsername().trim().length() == 0)
      user = cf.getDBUser().trim();
    else
      user = cf.getGCUsername().trim().substring(0, cf.getGCUsername().lastIndexOf("."));
    String dbHost = (cf.getDBHost() == null) ? "" : cf.getDBHost().trim();
    String dbSid = (cf.getDBSid() == null) ? "" : cf.getDBSid().trim();
    return (dbHost + ":" + dbSid + ":" + user + ":" + cf.getTableSuffix().trim()).toUpperCase().trim();
  }

  private static boolean tableExists(DatabaseMetaData meta, String schema, String table) throws Exception {
    try (ResultSet rs = meta.getTables(null, schema, table.toUpperCase(), null)) {
      return rs.next();
    }
  }

  /**
   * The profile of an ISO-2 country code, or null.
   */
  public CountryProfile getCountryProfile(String countryCode2) {
    for (int i = 0; i < profiles.size(); i++) {
      CountryProfile cf = (CountryProfile) profiles.get(i);
      if (cf.getCountryCode2().equals(countryCode2))
        return cf;
    }
    return null;
  }

  /**
   * The profiles whose country centres lie nearest to the point, in the profiles' SRID: [0] the
   * nearest, [1] the next or null.
   */
  public CountryProfile[] getCountryProfile(double lon, double lat) {
    return getCountryProfile(lon, lat, 0);
  }

  /**
   * The same for a point in srid; 0 means the profiles' own SRID. The point is transformed to a
   * profile's SRID where they differ.
   */
  public CountryProfile[] getCountryProfile(double lon, double lat, int srid) {
    CountryProfile[] choices = new CountryProfile[2];
    double[] distance = {Double.MAX_VALUE, Double.MAX_VALUE};
    Connection conn = null;
    try {
      for (int i = 0; i < profiles.size(); i++) {
        CountryProfile cf = (CountryProfile) profiles.get(i);
        double[] point = {lon, lat};
        if (srid != 0 && srid != cf.getSridInt()) {
          if (conn == null)
            conn = config.getConnection();
          point = ReverseGeocoder.transformPt(cf.getSridInt(), lon, lat, srid, conn);
        }
        double d = (point[0] - cf.getLon()) * (point[0] - cf.getLon()) + (point[1] - cf.getLat()) * (point[1] - cf.getLat());
        if (d < distance[0]) {
          choices[1] = choices[0];
          distance[1] = distance[0];
          choices[0] = cf;
          distance[0] = d;
        }
        else if (d < distance[1]) {
          choices[1] = cf;
          distance[1] = d;
        }
      }
    }
    catch (Exception e) {
      log.error(e);
    }
    finally {
      if (conn != null && config.connIsJ2EE)
        config.release(conn);
    }
    return choices;
  }

  /**
   * The ISO-2 codes of the countries in the list.
   */
  public ArrayList getCountryList() {
    ArrayList list = new ArrayList(profiles.size());
    for (int i = 0; i < profiles.size(); i++)
      list.add(((CountryProfile) profiles.get(i)).getCountryCode2());
    return list;
  }
}
