package oracle.spatial.geocoder.server;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.MatchMode;
import oracle.spatial.geocoder.util.Logger;

/**
 * The crossing of two streets: the street of the input address and its cross street
 * (intersectStreet). Both are searched by name in the same areas as Road searches a street, and
 * each point where a segment of a street candidate meets a segment of a cross street candidate is
 * an intersection. The instance built from the input drives the search; resolve returns one
 * Intersection per crossing found.
 */
public class Intersection {
  private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.Intersection");

  AdminArea area;
  long settlementId = -1;
  long municipalityId = -1;
  int matchScore;
  int matchCode;

  CountryProfile countryProfile = null;

  // The roads of the input street and cross street, which candidates are scored against
  private Road street = null;
  private Road crossStreet = null;

  // A crossing: the two candidates, the street candidate's segment and the point
  private Road road = null;
  private Road crossRoad = null;
  private long segmentId = -1;
  private double longitude;
  private double latitude;
  private String matchVector = null;

  /**
   * refLoc is the parsed cross street; it is matched in the input's mode, format, postal code and
   * language.
   */
  public Intersection(CountryProfile cf, GeocoderAddress loc, GeocoderAddress refLoc) {
    this.countryProfile = cf;
    refLoc.matchMode = loc.matchMode;
    refLoc.addressFormat = loc.addressFormat;
    refLoc.country = loc.country;
    refLoc.postalCode = loc.postalCode;
    refLoc.language = loc.language;
    street = new Road(cf, loc);
    crossStreet = new Road(cf, refLoc);
  }

  /**
   * The crossing of road and crossRoad at point on segment segmentId of road. The area and
   * postal code are the street candidate's; a street component counts as matched only when both
   * candidates matched it.
   */
  private Intersection(CountryProfile cf, Road road, Road crossRoad, long segmentId, double[] point) {
    this.countryProfile = cf;
    this.road = road;
    this.crossRoad = crossRoad;
    this.segmentId = segmentId;
    this.longitude = point[0];
    this.latitude = point[1];
    area = road.area;
    settlementId = road.settlementId;
    municipalityId = road.municipalityId;
    matchScore = road.matchScore + crossRoad.matchScore;
    StringBuffer vector = new StringBuffer(road.matchVector);
    for (int i = 4; i <= 8; i++) {
      if (crossRoad.matchVector.charAt(i) == '?')
        vector.setCharAt(i, '?');
    }
    matchVector = vector.toString();
    matchCode = Road.getMatchCode(vector);
  }

  /**
   * Returns the intersections of candidates that meet the match mode, best matchScore first, the
   * best one and then up to nMultiMatch in all. A database error is logged, and the crossings
   * found before it are returned.
   */
  public ArrayList resolve(GeocoderConfig config, ArrayList areas, MatchMode matchMode, int nMultiMatch) throws GeocoderException {
    ArrayList roads = street.fetchRoadsWithMatchedName(areas, -1, matchMode, config, 0, false, -1);
    ArrayList crossRoads = crossStreet.fetchRoadsWithMatchedName(areas, -1, matchMode, config, 0, false, -1);
    ArrayList result = new ArrayList();
    if (roads == null || crossRoads == null)
      return result;

    // Crossings by roads and point, and the segments by road id, read once per road
    Hashtable crossings = new Hashtable();
    Hashtable segmentsByRoad = new Hashtable();
    Connection connection = null;
    try {
      connection = config.getConnection();
      try (PreparedStatement ps = connection.prepareStatement("select b.ROAD_SEGMENT_ID, b.GEOMETRY.sdo_ordinates from " +
          countryProfile.getRoadSegmentTableName() + " b where b.road_id = ? and b.country_code_2 = ? order by road_segment_id")) {
        for (int i = 0; i < roads.size(); i++) {
          Road r = (Road) roads.get(i);
          if (!r.matchModeMet(matchMode))
            continue;
          for (int j = 0; j < crossRoads.size(); j++) {
            Road c = (Road) crossRoads.get(j);
            if (r.roadId == c.roadId || !c.matchModeMet(matchMode))
              continue;
            addCrossings(result, crossings, r, c, segments(ps, segmentsByRoad, r), segments(ps, segmentsByRoad, c));
          }
        }
      }
    }
    catch (Exception e) {
      GeocoderException ex = new GeocoderException();
      ex.subComponent = "Intersection.resolve";
      ex.severityLevel = 60;
      ex.description = e.getMessage();
      log.error(ex);
    }
    finally {
      if (connection != null && config.connIsJ2EE)
        config.release(connection);
    }

    Sorter sorter = new Sorter(result);
    ArrayList best = new ArrayList();
    while (sorter.hasNext() && best.size() < Math.max(nMultiMatch, 1))
      best.add(sorter.getNext());
    return best;
  }

  /**
   * Adds an Intersection for each point where a segment of r meets a segment of c, once per
   * pair of roads and point (to 1e-7 degrees).
   */
  private void addCrossings(ArrayList result, Hashtable crossings, Road r, Road c, ArrayList roadSegments, ArrayList crossSegments) {
    for (int m = 0; m < roadSegments.size(); m++) {
      Road segment = (Road) roadSegments.get(m);
      for (int n = 0; n < crossSegments.size(); n++) {
        double[] point = crossing(segment.ordinates, ((Road) crossSegments.get(n)).ordinates);
        if (point == null)
          continue;
        String key = r.roadId + ":" + c.roadId + ":" + Math.round(point[0] * 1e7) + ":" + Math.round(point[1] * 1e7);
        if (crossings.get(key) == null) {
          crossings.put(key, key);
          result.add(new Intersection(countryProfile, r, c, segment.segmentId, point));
        }
      }
    }
  }

  /**
   * The segments of road, each as a Road holding the segment id and ordinates.
   */
  private ArrayList segments(PreparedStatement ps, Hashtable segmentsByRoad, Road road) throws Exception {
    ArrayList list = (ArrayList) segmentsByRoad.get(Long.valueOf(road.roadId));
    if (list != null)
      return list;
    list = new ArrayList();
    ps.setLong(1, road.roadId);
    ps.setString(2, road.countryCode);
    try (ResultSet rs = ps.executeQuery()) {
      while (rs.next()) {
        Road segment = new Road(countryProfile, road.addressFormat);
        segment.segmentId = rs.getLong(1);
        BigDecimal[] ordinates = (BigDecimal[]) rs.getArray(2).getArray();
        segment.ordinates = new double[ordinates.length];
        for (int i = 0; i < ordinates.length; i++)
          segment.ordinates[i] = ordinates[i].doubleValue();
        list.add(segment);
      }
    }
    segmentsByRoad.put(Long.valueOf(road.roadId), list);
    return list;
  }

  /**
   * The first point, in a's order, where the lines of ordinates a and b (x,y pairs) cross or
   * touch, or null. Parallel parts never count.
   */
  private static double[] crossing(double[] a, double[] b) {
    for (int i = 0; i + 3 < a.length; i += 2) {
      double rx = a[i + 2] - a[i];
      double ry = a[i + 3] - a[i + 1];
      for (int j = 0; j + 3 < b.length; j += 2) {
        double sx = b[j + 2] - b[j];
        double sy = b[j + 3] - b[j + 1];
        double d = rx * sy - ry * sx;
        if (d == 0)
          continue;
        // a[i] + t * r = b[j] + u * s
        double t = ((b[j] - a[i]) * sy - (b[j + 1] - a[i + 1]) * sx) / d;
        double u = ((b[j] - a[i]) * ry - (b[j + 1] - a[i + 1]) * rx) / d;
        if (t >= 0 && t <= 1 && u >= 0 && u <= 1)
          return new double[] {a[i] + t * rx, a[i + 1] + t * ry};
      }
    }
    return null;
  }

  /**
   * The street candidate's address at the crossing, without house number or side, with the cross
   * street's name as intersectStreet.
   */
  public GeocoderAddress toAddress(CountryProfile cf, GeocoderAddress loc) {
    road.area = area;
    road.segmentId = segmentId;
    road.locLongitude = longitude;
    road.locLatitude = latitude;
    road.houseNumber = -1;
    road.houseNumber2 = null;
    road.side = ' ';
    road.matchVector = matchVector;
    road.matchCode = matchCode;
    GeocoderAddress address = road.toAddress(cf.getConfig(), loc);
    address.intersectStreet = crossRoad.streetName;
    return address;
  }
}
