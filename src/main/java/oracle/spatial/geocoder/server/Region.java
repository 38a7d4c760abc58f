package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import oracle.spatial.geocoder.util.Logger;

/**
 * A region (state, province) as the top level of the administrative hierarchy, at the profile's
 * region level. It is resolved as Municipality is: by name to every region of that name, or by
 * id to the region in the requested language, from the admin area cache when municipalities are
 * cached and from the area table otherwise.
 */
public class Region extends AdminArea {
  private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.Region");

  CountryProfile countryProfile = null;

  /**
   * A region to find by name; no database access.
   */
  public Region(CountryProfile cf, String regionName) {
    this.countryProfile = cf;
    this.areaName = regionName;
  }

  /**
   * The region with this area id; resolve() reads its names.
   */
  public Region(CountryProfile cf, long areaId, int dca, String languageCode) {
    this.countryProfile = cf;
    this.areaId = areaId;
    this.dca = dca;
    this.languageCode = languageCode;
  }

  public long getRegionId() {
    return areaId;
  }

  @Override
  public boolean isRegion() {
    return true;
  }

  /**
   * Returns Region objects, one per area id and dca (the first in language order), an empty list
   * when none is found, or null when there is neither a name nor an id.
   */
  @Override
  public ArrayList resolve() {
    if (this.areaName == null && this.areaId < 0)
      return null;
    ArrayList areas;
    if (countryProfile.municipalityIsCached())
      areas = resolveInMemory();
    else
      areas = resolveInDB();

    ArrayList list = new ArrayList(areas.size());
    for (int i = 0; i < areas.size(); i++) {
      AdminArea area = (AdminArea) areas.get(i);
      boolean found = false;
      for (int j = 0; j < list.size() && !found; j++)
        found = ((AdminArea) list.get(j)).areaId == area.areaId && ((AdminArea) list.get(j)).dca == area.dca;
      if (!found) {
        Region region = new Region(countryProfile, area.areaName);
        region.copyFromArea(area);
        list.add(region);
      }
    }
    return list;
  }

  private ArrayList resolveInMemory() {
    AdminAreaCache cache = countryProfile.getAdminAreaCache();
    ArrayList areas = new ArrayList(1);
    if (this.areaId > 0) {
      AdminArea area = cache.getAreaById(this.dca, this.areaId, this.languageCode);
      if (area != null)
        areas.add(area);
    }
    else {
      AdminArea[] named = cache.getAreaByName(this.areaName, countryProfile.getRegionLevel());
      for (int i = 0; named != null && i < named.length; i++)
        areas.add(named[i]);
    }
    return areas;
  }

  /**
   * By id the rows come in language order, and the one in this region's language ends the search;
   * without it the last row is kept, as Municipality does.
   */
  private ArrayList resolveInDB() {
    String sql = "select " + AdminAreaCache.AREA_COLUMNS + countryProfile.getPartitionKeyColumnName() + ",REAL_NAME FROM " +
        countryProfile.getAreaTableName();
    if (this.areaId > 0)
      sql += " WHERE area_id = ? order by lang_code";
    else
      sql += " WHERE country_code_2 = ? AND admin_level = ? AND area_name = ? order by lang_code";

    ArrayList areas = new ArrayList(1);
    AdminArea area = null;
    Connection connection = null;
    try {
      connection = countryProfile.getConfig().getConnection();
      try (PreparedStatement ps = connection.prepareStatement(sql)) {
        if (this.areaId > 0) {
          ps.setLong(1, this.areaId);
        }
        else {
          ps.setString(1, countryProfile.getCountryCode2());
          ps.setInt(2, countryProfile.getRegionLevel());
          ps.setString(3, this.areaName);
        }
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
          area = AdminAreaCache.readArea(rs);
          if (this.areaId <= 0)
            areas.add(area);
          else if (area.getLangCode().equals(this.languageCode))
            break;
        }
      }
      if (this.areaId > 0 && area != null)
        areas.add(area);
    }
    catch (Exception e) {
      log.error(e);
    }
    finally {
      if (connection != null && countryProfile.getConfig().connIsJ2EE)
        countryProfile.getConfig().release(connection);
    }
    return areas;
  }
}
