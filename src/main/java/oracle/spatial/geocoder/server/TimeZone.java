/*
 * Looks up the time zone name and GMT offset for a geocoded point in the gc_timezone table and
 * stores them on the address. setTimeZone first asks for a zone geometry that interacts with the
 * point. Only if that yields an empty zone name does it call setTimeZoneNN, which takes the
 * nearest zone within 100 miles. Both methods take the SRID from a third coordinate when one is
 * present, else from the country profile. Both close the result set and statement, and in J2EE
 * mode release the connection, before rethrowing any wrapped error.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.util.Logger;

public class TimeZone {

  private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.TimeZone");
  CountryProfile countryProfile = null;
  
  /**
   * The profile's SRID, taken for an address whose coordinate array carries no SRID.
   */
  String srid = "0";

  /**
   * The profile must be non-null; its SRID is read once here and reused by every lookup on this
   * instance.
   */
  public TimeZone(CountryProfile countryProfile) {
    this.countryProfile = countryProfile;
    this.srid = countryProfile.getSrid();
  }

  
  public void setTimeZone(GeocoderAddress address) throws GeocoderException {
    Connection c = null;
    String srid = this.srid;
    // A three-element coordinate array carries the SRID as its third value, cast to int, so a
    // third value of 4326.0 binds 4326.
    if (address.coordinates.length == 3) {
      srid = Integer.toString((int) address.coordinates[2]);
    }
    // rownum<2 keeps at most one row, for example where a point on a shared border interacts with
    // two zones.
    String sql =
      "select tz, offset from gc_timezone a where sdo_anyinteract(a.geom, MDSYS.SDO_GEOMETRY(2001,?,MDSYS.SDO_POINT_TYPE(?,?, NULL),NULL,NULL))='TRUE' and " +
        "rownum<2 ";

    PreparedStatement ps = null;
    ResultSet rs = null;
    GeocoderException ge = null;
    String tz = "";
    String offset = "";
    try {
      c = countryProfile.getConfig().getConnection();
      ps = c.prepareStatement(sql);
      ps.setInt(1, Integer.parseInt(srid));
      ps.setDouble(2, address.coordinates[0]);
      ps.setDouble(3, address.coordinates[1]);
      rs = ps.executeQuery();
      if (rs.next()) {
        tz = rs.getString(1);
        offset = rs.getString(2);
      }
    } catch (Exception e) {
      // Any failure becomes a GeocoderException with severity 60 and the cause's message,
      // including a non-numeric SRID rejected by parseInt. It is thrown only at the end of
      // finally, after cleanup.
      ge = new GeocoderException();
      ge.subComponent = "TimeZone.getTimeZone";
      ge.severityLevel = 60;
      ge.description = e.getMessage();
    } finally {
      if (rs != null) {
        try {
          rs.close();
          rs = null;
        } catch (Exception e) {
          log.error(e);
        }
      }
      if (ps != null) {
        try {
          ps.close();
          ps = null;
        } catch (Exception e) {
          log.error(e);
        }
      }
      // The connection is handed back through the config only in J2EE mode; otherwise it is not
      // released here.
      if (c != null && countryProfile.getConfig().connIsJ2EE) {
        try {
          countryProfile.getConfig().release(c);
          c = null;
        } catch (Exception e) {
          log.error(e);
        }
      }
      if (ge != null) {
        throw ge;
      }
    }
    // No row, or a row with an empty zone name, falls through to the nearest-neighbour search.
    if (tz.equals("")) {
      setTimeZoneNN(address);
    } else {
      address.setTimeZone(tz, offset);
    }

  }

  public void setTimeZoneNN(GeocoderAddress address) throws GeocoderException {
    Connection c = null;
    String srid = this.srid;
    if (address.coordinates.length == 3) {
      srid = Integer.toString((int) address.coordinates[2]);
    }
    // sdo_num_res=1 returns only the closest zone, and DISTANCE=100 UNIT=MILE bounds the search,
    // so a point farther than 100 miles from every zone gets no row.
    String sql =
      "select tz, offset from gc_timezone a where sdo_nn(a.geom, MDSYS.SDO_GEOMETRY(2001,?,MDSYS.SDO_POINT_TYPE(?,?, NULL),NULL,NULL),  'sdo_num_res=1 DISTANCE=100 UNIT=MILE')='TRUE'";

    PreparedStatement ps = null;
    ResultSet rs = null;
    GeocoderException ge = null;
    String tz = "";
    String offset = "";
    try {
      c = countryProfile.getConfig().getConnection();
      ps = c.prepareStatement(sql);
      ps.setInt(1, Integer.parseInt(srid));
      ps.setDouble(2, address.coordinates[0]);
      ps.setDouble(3, address.coordinates[1]);
      rs = ps.executeQuery();
      if (rs.next()) {
        tz = rs.getString(1);
        offset = rs.getString(2);
      }
    } catch (Exception e) {
      ge = new GeocoderException();
      ge.subComponent = "TimeZone.getTimeZone";
      ge.severityLevel = 60;
      ge.description = e.getMessage();
    } finally {
      if (rs != null) {
        try {
          rs.close();
          rs = null;
        } catch (Exception e) {
          log.error(e);
        }
      }
      if (ps != null) {
        try {
          ps.close();
          ps = null;
        } catch (Exception e) {
          log.error(e);
        }
      }
      if (c != null && countryProfile.getConfig().connIsJ2EE) {
        try {
          countryProfile.getConfig().release(c);
          c = null;
        } catch (Exception e) {
          log.error(e);
        }
      }
      if (ge != null) {
        throw ge;
      }
    }
    // Unlike setTimeZone, this stores the result even when no row matched, so the address then
    // receives empty strings for both values.
    address.setTimeZone(tz, offset);
  }


}
