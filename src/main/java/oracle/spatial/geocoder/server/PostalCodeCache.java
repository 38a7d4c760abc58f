package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.naming.NamingException;

/**
 * All rows of a country's postal code table held in memory, used instead of the database when
 * the configuration caches postal codes. Lookups follow PostalCode.resolveInDB, except that region
 * names stay as stored (the database path swaps in the address format's abbreviations).
 */
class PostalCodeCache {
  private CountryProfile countryProfile = null;

  // PostalCode rows in table order (most streets first)
  private ArrayList rows = new ArrayList();

  PostalCodeCache(CountryProfile countryProfile) throws SQLException, NamingException {
    this.countryProfile = countryProfile;
    String sql = "select POSTAL_CODE,SETTLEMENT_NAME,MUNICIPALITY_NAME,REGION_NAME,LANG_CODE,SETTLEMENT_ID,MUNICIPALITY_ID,REGION_ID,CENTER_LONG,CENTER_LAT,ROAD_SEGMENT_ID,COUNTRY_CODE_2," +
        countryProfile.getPartitionKeyColumnName() + " from " + countryProfile.getPostalCodeTableName() + " WHERE COUNTRY_CODE_2 = ?" +
        ("DCA".equalsIgnoreCase(countryProfile.getPartitionKeyColumnName()) ? "" : " order by num_streets desc");
    Connection conn = countryProfile.getConfig().getConnection();
    try (PreparedStatement ps = conn.prepareStatement(sql)) {
      ps.setString(1, countryProfile.getCountryCode2());
      ResultSet rs = ps.executeQuery();
      while (rs.next()) {
        rows.add(new PostalCode(rs.getString(1), null, rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5),
            rs.getLong(6), rs.getLong(7), rs.getLong(8), rs.getDouble(9), rs.getDouble(10), rs.getLong(11), rs.getString(12), rs.getInt(13)));
      }
    }
    finally {
      if (countryProfile.getConfig().connIsJ2EE)
        countryProfile.getConfig().release(conn);
    }
  }

  /**
   * New PostalCode objects for the code, at most 100, or null for none. With an add-on code the
   * codes starting with postalCode are searched and those ending with the add-on kept when there
   * are any; a Polish add-on is joined with "-" instead, and a Canadian code is retried with its
   * space and then by its first three characters. Rows in languageCode are kept when there are
   * any, one per settlement, municipality, region and language.
   */
  ArrayList getPostalCode(String postalCode, String addonCode, String languageCode) {
    String cc2 = countryProfile.getCountryCode2();
    if (cc2.equalsIgnoreCase("PL") && addonCode != null && addonCode.trim().length() > 0) {
      postalCode = postalCode + "-" + addonCode;
      addonCode = null;
    }
    boolean withAddon = addonCode != null && addonCode.trim().length() > 0;
    ArrayList found = find(postalCode, withAddon, languageCode);
    if (found.size() == 0 && !withAddon && cc2.equalsIgnoreCase("CA") && postalCode != null) {
      if (postalCode.indexOf(" ") == -1 && postalCode.length() == 6)
        found = find(postalCode.substring(0, 3) + " " + postalCode.substring(3), false, languageCode);
      if (found.size() == 0 && postalCode.length() > 2)
        found = find(postalCode.substring(0, 3), true, languageCode);
    }
    if (found.size() == 0)
      return null;

    if (withAddon) {
      ArrayList addonMatches = new ArrayList();
      for (int i = 0; i < found.size(); i++)
        if (((PostalCode) found.get(i)).postalCode.endsWith(addonCode))
          addonMatches.add(found.get(i));
      if (addonMatches.size() > 0)
        found = addonMatches;
    }

    ArrayList inLanguage = new ArrayList();
    for (int i = 0; i < found.size(); i++)
      if (languageCode == null || ((PostalCode) found.get(i)).languageCode.equals(languageCode))
        inLanguage.add(found.get(i));
    if (inLanguage.size() > 0)
      found = inLanguage;

    ArrayList result = new ArrayList();
    for (int i = 0; i < found.size() && result.size() < 100; i++) {
      PostalCode p = (PostalCode) found.get(i);
      boolean duplicate = false;
      for (int j = 0; j < result.size() && !duplicate; j++) {
        PostalCode r = (PostalCode) result.get(j);
        duplicate = r.settlementId == p.settlementId && r.municipalityId == p.municipalityId && r.regionId == p.regionId &&
            (r.languageCode == null ? p.languageCode == null : r.languageCode.equals(p.languageCode));
      }
      if (!duplicate) {
        PostalCode copy = new PostalCode(p.postalCode, null, p.settlementName, p.municipalityName, p.regionName, p.languageCode,
            p.settlementId, p.municipalityId, p.regionId, p.centerLongitude, p.centerLatitude, p.roadSegmentId, p.countryCode2, p.dca);
        copy.countryProfile = countryProfile;
        result.add(copy);
      }
    }
    return result;
  }

  /**
   * Rows whose code equals code, or starts with it, in one of the country's languages or the
   * requested one.
   */
  private ArrayList find(String code, boolean prefix, String languageCode) {
    ArrayList found = new ArrayList();
    for (int i = 0; i < rows.size(); i++) {
      PostalCode p = (PostalCode) rows.get(i);
      String lang = p.languageCode;
      if ((prefix ? p.postalCode.startsWith(code) : p.postalCode.equals(code)) && lang != null &&
          (lang.equals(languageCode) || lang.equals(countryProfile.getPrimaryLangCode()) || lang.equals(countryProfile.getLangCode2()) ||
           lang.equals(countryProfile.getLangCode3()) || lang.equals(countryProfile.getLangCode4())))
        found.add(p);
    }
    return found;
  }
}
