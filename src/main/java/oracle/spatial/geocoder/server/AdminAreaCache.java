package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.NamingException;

import oracle.spatial.geocoder.util.Logger;

/**
 * All rows of a country's area table held in memory, used instead of the database when the
 * configuration caches admin areas. Rows are found by name and admin level, or by dca, id and
 * language.
 */
class AdminAreaCache {
  private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.AdminAreaCache");

  /**
   * The area columns of Municipality.resolveInDB up to the partition key column; readArea reads
   * them, the partition key and REAL_NAME.
   */
  static final String AREA_COLUMNS = "AREA_ID,AREA_NAME,LANG_CODE,ADMIN_LEVEL,LEVEL1_AREA_ID,LEVEL2_AREA_ID,LEVEL3_AREA_ID,LEVEL4_AREA_ID,LEVEL5_AREA_ID,LEVEL6_AREA_ID,LEVEL7_AREA_ID,CENTER_LONG,CENTER_LAT,ROAD_SEGMENT_ID,POSTAL_CODE,COUNTRY_CODE_2,";

  private CountryProfile countryProfile = null;

  // ArrayList of rows by "name:level"
  private Hashtable byName = new Hashtable();

  // The first row by "dca:id:language" (the official one), and that row of the last language
  // read by "dca:id"
  private Hashtable byId = new Hashtable();

  AdminAreaCache(CountryProfile countryProfile) throws SQLException, NamingException {
    this.countryProfile = countryProfile;
    // Official rows come before alias rows of the same area and language
    String sql = "select " + AREA_COLUMNS + countryProfile.getPartitionKeyColumnName() + ",REAL_NAME FROM " +
        countryProfile.getAreaTableName() + " WHERE country_code_2 = ? order by lang_code, is_alias";
    Connection conn = countryProfile.getConfig().getConnection();
    try (PreparedStatement ps = conn.prepareStatement(sql)) {
      ps.setString(1, countryProfile.getCountryCode2());
      ResultSet rs = ps.executeQuery();
      while (rs.next()) {
        AdminArea area = readArea(rs);
        ArrayList named = (ArrayList) byName.get(area.getName() + ":" + area.getAdminLevel());
        if (named == null) {
          named = new ArrayList(1);
          byName.put(area.getName() + ":" + area.getAdminLevel(), named);
        }
        named.add(area);
        String idKey = area.getDca() + ":" + area.getAreaId();
        if (byId.get(idKey + ":" + area.getLangCode()) == null) {
          byId.put(idKey + ":" + area.getLangCode(), area);
          byId.put(idKey, area);
        }
      }
    }
    finally {
      if (countryProfile.getConfig().connIsJ2EE)
        countryProfile.getConfig().release(conn);
    }
    log.finest("Admin areas cached for {0}: {1} names", new String[]{countryProfile.getCountryCode2(), String.valueOf(byName.size())});
  }

  /**
   * One row of a select that starts with AREA_COLUMNS, then the partition key column and
   * REAL_NAME.
   */
  static AdminArea readArea(ResultSet rs) throws SQLException {
    AdminArea area = new AdminArea(rs.getLong(1), rs.getString(2), rs.getString(18), rs.getString(3), rs.getInt(4), rs.getLong(14),
        rs.getString(15), rs.getString(16), rs.getInt(17));
    area.setCenter(rs.getDouble(12), rs.getDouble(13));
    area.setParentAreaIds(rs.getLong(5), rs.getLong(6), rs.getLong(7), rs.getLong(8), rs.getLong(9), rs.getLong(10), rs.getLong(11));
    return area;
  }

  /**
   * A new copy of the area in the language, else in the last language by code (the database path
   * keeps the last row), or null; official rows come before alias rows. Settlement, municipality
   * and region rows come as Settlement, Municipality and Region objects, the first two with their
   * region names resolved.
   */
  AdminArea getAreaById(int dca, long areaId, String languageCode) {
    AdminArea area = (AdminArea) byId.get(dca + ":" + areaId + ":" + languageCode);
    if (area == null)
      area = (AdminArea) byId.get(dca + ":" + areaId);
    if (area == null)
      return null;
    if (area.getAdminLevel() == countryProfile.getSettlementLevel())
      return new Settlement(countryProfile, area);
    if (area.getAdminLevel() == countryProfile.getMunicipalityLevel())
      return new Municipality(countryProfile, area);
    AdminArea copy = (area.getAdminLevel() == countryProfile.getRegionLevel()) ? new Region(countryProfile, area.areaName) : new AdminArea();
    copy.copyFromArea(area);
    return copy;
  }

  /**
   * The rows of all languages and dcas whose area name is name (case counts) at the admin level,
   * or null. The rows are shared: callers copy them.
   */
  AdminArea[] getAreaByName(String name, int adminLevel) {
    ArrayList named = (ArrayList) byName.get(name + ":" + adminLevel);
    if (named == null)
      return null;
    return (AdminArea[]) named.toArray(new AdminArea[named.size()]);
  }
}
