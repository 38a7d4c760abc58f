/*
 * Stand-in for the vendor database's spatial SQL (MDSYS.SDO_GEOMETRY and its parts, the operators
 * SDO_ANYINTERACT and SDO_NN, SDO_GEOM.SDO_DISTANCE, SDO_CS.TRANSFORM), registered as H2 aliases.
 * A geometry is held as text in the vendor's own constructor form, e.g.
 * SDO_GEOMETRY(2002,8307,NULL,SDO_ELEM_INFO_ARRAY(1,2,1),SDO_ORDINATE_ARRAY(-71.06,42.36,-71.05,42.36)).
 * SRIDs 8307 and 4326 are WGS84 longitude/latitude, measured on the sphere (great circle, metres);
 * 3857 is Web Mercator (metres); any other SRID, or none, is measured in the plane.
 */
package standin;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Computes each spatial answer directly from the geometry text on every call, with no spatial
 * index. Distances for SRIDs 8307 and 4326 are taken on a sphere rather than on the ellipsoid the
 * vendor database uses for geodetic data, so results differ slightly. Interaction means lying
 * within a fixed 0.05 tolerance, not a tolerance given by the caller.
 */
public final class Spatial {
    private static final double EARTH_RADIUS = 6371008.8;     // mean radius, m
    private static final double MERCATOR_RADIUS = 6378137.0;  // the Web Mercator sphere, m
    private static final double TOLERANCE = 0.05;             // interaction tolerance, m or plane units
    private static final Pattern GEOMETRY = Pattern.compile("SDO_GEOMETRY\\(([^,]*),([^,]*),"
        + "(?:NULL|SDO_POINT_TYPE\\(([^)]*)\\)),(?:NULL|SDO_ELEM_INFO_ARRAY\\(([^)]*)\\)),"
        + "(?:NULL|SDO_ORDINATE_ARRAY\\(([^)]*)\\))\\)");

    private Spatial() {
    }

    /** A geometry's attributes; point, elemInfo and ords are null when NULL. */
    private static final class Geom {
        int gtype;
        Integer srid;
        Double[] point;
        int[] elemInfo;
        BigDecimal[] ords;
    }

    /** Points (one vertex), lines and polygon rings as x,y vertex lists; rings also in rings. */
    private static final class Shape {
        final List<double[]> paths = new ArrayList<>();
        final List<double[]> rings = new ArrayList<>();
    }

    public static String sdoGeometry(Integer gtype, Integer srid, String point, String elemInfo, String ordinates) {
        return "SDO_GEOMETRY(" + text(gtype) + "," + text(srid) + "," + text(point) + "," + text(elemInfo)
            + "," + text(ordinates) + ")";
    }

    public static String sdoPointType(Double x, Double y, Double z) {
        return "SDO_POINT_TYPE(" + number(x) + "," + number(y) + "," + number(z) + ")";
    }

    public static String sdoElemInfoArray(Integer... values) {
        return "SDO_ELEM_INFO_ARRAY(" + Arrays.stream(values).map(Spatial::text).collect(Collectors.joining(",")) + ")";
    }

    public static String sdoOrdinateArray(BigDecimal... values) {
        return "SDO_ORDINATE_ARRAY(" + Arrays.stream(values).map(v -> v == null ? "NULL" : v.toPlainString())
            .collect(Collectors.joining(",")) + ")";
    }

    /** geometry.sdo_ordinates */
    public static BigDecimal[] sdoOrdinates(String geometry) throws SQLException {
        Geom g = parse(geometry);
        return g == null ? null : g.ords;
    }

    /** geometry.sdo_point.x */
    public static Double sdoPointX(String geometry) throws SQLException {
        return pointAttribute(geometry, 0);
    }

    /** geometry.sdo_point.y */
    public static Double sdoPointY(String geometry) throws SQLException {
        return pointAttribute(geometry, 1);
    }

    /** 'TRUE' when the geometries touch or overlap, within the tolerance. */
    public static String sdoAnyinteract(String geometry, String window) throws SQLException {
        return geometry != null && window != null && metres(geometry, window) <= TOLERANCE ? "TRUE" : "FALSE";
    }

    /** 'TRUE' when geometry lies within the DISTANCE of the parameters; nearness order is the rewrite's part. */
    public static String sdoNn(String geometry, String window, String params) throws SQLException {
        // Only DISTANCE is read; sdo_num_res and the other parameters are ignored. This therefore
        // filters by distance but never limits or orders the rows, both of which the vendor
        // operator does.
        Double limit = parameter(params, "DISTANCE");
        if (geometry == null || window == null)
            return "FALSE";
        return limit == null || sdoNnDistance(geometry, window, params) <= limit ? "TRUE" : "FALSE";
    }

    /**
     * The label is ignored; the vendor ties it to an SDO_NN_DISTANCE call, which here recomputes
     * the distance from its own arguments instead.
     */
    public static String sdoNn(String geometry, String window, String params, Integer label) throws SQLException {
        return sdoNn(geometry, window, params);
    }

    /** The distance in the UNIT of the SDO_NN parameters (metres by default). */
    public static Double sdoNnDistance(String geometry, String window, String params) throws SQLException {
        return geometry == null || window == null ? null : metres(geometry, window) / unit(params);
    }

    /**
     * Takes no tolerance or unit argument, unlike the vendor function, and gives metres on the
     * sphere for lon/lat SRIDs.
     */
    public static Double sdoDistance(String a, String b) throws SQLException {
        return a == null || b == null ? null : metres(a, b);
    }

    public static String transform(String geometry, Integer srid) throws SQLException {
        Geom g = parse(geometry);
        return g == null || srid == null ? null : format(to(g, srid));
    }

    private static Double pointAttribute(String geometry, int i) throws SQLException {
        Geom g = parse(geometry);
        return g == null || g.point == null ? null : g.point[i];
    }

    /** The distance between two geometries, the second taken to the first one's SRID. */
    private static double metres(String geometry, String window) throws SQLException {
        Geom a = parse(geometry);
        Geom b = parse(window);
        if (a.srid != null && b.srid != null && !a.srid.equals(b.srid))
            b = to(b, a.srid);
        boolean geodetic = geodetic(a.srid);
        Shape sa = shape(a);
        Shape sb = shape(b);
        double best = Double.POSITIVE_INFINITY;
        for (double[] p : sb.paths)
            for (int i = 0; i < p.length; i += 2)
                best = Math.min(best, pointDistance(sa, p[i], p[i + 1], geodetic));
        for (double[] p : sa.paths)
            for (int i = 0; i < p.length; i += 2)
                best = Math.min(best, pointDistance(sb, p[i], p[i + 1], geodetic));
        return best;
    }

    private static double pointDistance(Shape s, double x, double y, boolean geodetic) {
        boolean inside = false;
        for (double[] r : s.rings)
            for (int i = 0; i + 3 < r.length; i += 2)
                if ((r[i + 1] > y) != (r[i + 3] > y) && x < r[i] + (y - r[i + 1]) * (r[i + 2] - r[i]) / (r[i + 3] - r[i + 1]))
                    inside = !inside;
        if (inside)
            return 0;
        double best = Double.POSITIVE_INFINITY;
        for (double[] p : s.paths) {
            if (p.length == 2)
                best = Math.min(best, pointToPoint(p[0], p[1], x, y, geodetic));
            for (int i = 0; i + 3 < p.length; i += 2)
                best = Math.min(best, pointToSegment(p[i], p[i + 1], p[i + 2], p[i + 3], x, y, geodetic));
        }
        return best;
    }

    private static double pointToPoint(double ax, double ay, double bx, double by, boolean geodetic) {
        return geodetic ? angle(ax, ay, bx, by) * EARTH_RADIUS : Math.hypot(bx - ax, by - ay);
    }

    /** Distance from (px,py) to the segment a-b: on the sphere by cross- and along-track angles. */
    private static double pointToSegment(double ax, double ay, double bx, double by, double px, double py, boolean geodetic) {
        if (!geodetic) {
            double dx = bx - ax, dy = by - ay;
            double t = dx == 0 && dy == 0 ? 0 : ((px - ax) * dx + (py - ay) * dy) / (dx * dx + dy * dy);
            t = Math.max(0, Math.min(1, t));
            return Math.hypot(px - ax - t * dx, py - ay - t * dy);
        }
        double d13 = angle(ax, ay, px, py);
        double d12 = angle(ax, ay, bx, by);
        double turn = bearing(ax, ay, px, py) - bearing(ax, ay, bx, by);
        double cross = Math.asin(Math.sin(d13) * Math.sin(turn));
        double along = Math.acos(Math.min(1, Math.cos(d13) / Math.cos(cross)));
        if (Math.cos(turn) < 0 || d12 == 0)
            return d13 * EARTH_RADIUS;
        if (along > d12)
            return angle(bx, by, px, py) * EARTH_RADIUS;
        return Math.abs(cross) * EARTH_RADIUS;
    }

    /** Central angle between two lon/lat points (haversine). */
    private static double angle(double lon1, double lat1, double lon2, double lat2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double h = Math.pow(Math.sin((p2 - p1) / 2), 2)
            + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
        return 2 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static double bearing(double lon1, double lat1, double lon2, double lat2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
        return Math.atan2(Math.sin(dl) * Math.cos(p2), Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl));
    }

    private static boolean geodetic(Integer srid) {
        return srid != null && (srid == 8307 || srid == 4326);
    }

    /** The geometry in another SRID: 8307 and 4326 are the same lon/lat; 3857 is computed. */
    private static Geom to(Geom g, int srid) throws SQLException {
        if (g.srid != null && g.srid == srid)
            return g;
        // Only 8307, 4326 and 3857 convert among each other, and a geometry without an SRID fails;
        // the vendor transforms between many more coordinate systems.
        if (g.srid == null || !(geodetic(g.srid) || g.srid == 3857) || !(geodetic(srid) || srid == 3857))
            throw new SQLException("SDO_CS.TRANSFORM: no transformation from SRID " + g.srid + " to " + srid);
        Geom t = new Geom();
        t.gtype = g.gtype;
        t.srid = srid;
        t.elemInfo = g.elemInfo;
        t.point = g.point;
        t.ords = g.ords;
        if (geodetic(g.srid) == geodetic(srid))
            return t;
        if (g.point != null) {
            double[] xy = project(g.point[0], g.point[1], geodetic(srid));
            t.point = new Double[] { xy[0], xy[1], g.point[2] };
        }
        if (g.ords != null) {
            int dim = dimensions(g);
            t.ords = g.ords.clone();
            for (int i = 0; i + 1 < t.ords.length; i += dim) {
                double[] xy = project(g.ords[i].doubleValue(), g.ords[i + 1].doubleValue(), geodetic(srid));
                t.ords[i] = BigDecimal.valueOf(xy[0]);
                t.ords[i + 1] = BigDecimal.valueOf(xy[1]);
            }
        }
        return t;
    }

    /** Web Mercator forward (lon/lat to metres), or inverse when toLonLat. */
    private static double[] project(double x, double y, boolean toLonLat) {
        if (toLonLat)
            return new double[] { Math.toDegrees(x / MERCATOR_RADIUS),
                Math.toDegrees(2 * Math.atan(Math.exp(y / MERCATOR_RADIUS)) - Math.PI / 2) };
        return new double[] { MERCATOR_RADIUS * Math.toRadians(x),
            MERCATOR_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(y) / 2)) };
    }

    private static int dimensions(Geom g) {
        return g.gtype >= 1000 ? g.gtype / 1000 : 2;
    }

    /** Splits the ordinates by the element info triplets (offset, etype, interpretation). */
    private static Shape shape(Geom g) throws SQLException {
        Shape s = new Shape();
        if (g.ords == null) {
            if (g.point != null)
                s.paths.add(new double[] { g.point[0], g.point[1] });
            return s;
        }
        int dim = dimensions(g);
        int[] e = g.elemInfo == null || g.elemInfo.length == 0 ? new int[] { 1, 2, 1 } : g.elemInfo;
        for (int i = 0; i + 2 < e.length; i += 3) {
            int to = i + 3 < e.length ? e[i + 3] - 1 : g.ords.length;
            double[] xy = new double[(to - e[i] + 1) / dim * 2];
            for (int k = e[i] - 1, j = 0; k + 1 < to; k += dim, j += 2) {
                xy[j] = g.ords[k].doubleValue();
                xy[j + 1] = g.ords[k + 1].doubleValue();
            }
            if (e[i + 1] == 1) {
                for (int j = 0; j < xy.length; j += 2)
                    s.paths.add(new double[] { xy[j], xy[j + 1] });
            } else if (e[i + 1] == 2) {
                // Every line is read as straight segments, even with interpretation 2, which in
                // the vendor's format means circular arcs.
                s.paths.add(xy);
            } else if (e[i + 1] % 1000 == 3) {
                double[] ring = e[i + 2] != 3 ? xy
                    : new double[] { xy[0], xy[1], xy[2], xy[1], xy[2], xy[3], xy[0], xy[3], xy[0], xy[1] };
                s.paths.add(ring);
                s.rings.add(ring);
            } else {
                // Compound elements and the other vendor element types are rejected here.
                throw new SQLException("element type " + e[i + 1] + " is not supported");
            }
        }
        return s;
    }

    private static Geom parse(String text) throws SQLException {
        if (text == null)
            return null;
        Matcher m = GEOMETRY.matcher(text.replaceAll("(?i)\\s|MDSYS\\.", "").toUpperCase());
        if (!m.matches())
            throw new SQLException("not a geometry: " + text);
        Geom g = new Geom();
        g.gtype = Integer.parseInt(m.group(1));
        g.srid = m.group(2).equals("NULL") ? null : Integer.valueOf(m.group(2));
        if (m.group(3) != null)
            g.point = Arrays.stream(m.group(3).split(",")).map(v -> v.equals("NULL") ? null : Double.valueOf(v)).toArray(Double[]::new);
        if (m.group(4) != null)
            g.elemInfo = m.group(4).isEmpty() ? new int[0] : Arrays.stream(m.group(4).split(",")).mapToInt(Integer::parseInt).toArray();
        if (m.group(5) != null)
            g.ords = m.group(5).isEmpty() ? new BigDecimal[0] : Arrays.stream(m.group(5).split(",")).map(BigDecimal::new).toArray(BigDecimal[]::new);
        return g;
    }

    private static String format(Geom g) {
        return sdoGeometry(g.gtype, g.srid, g.point == null ? null : sdoPointType(g.point[0], g.point[1], g.point[2]),
            g.elemInfo == null ? null : sdoElemInfoArray(Arrays.stream(g.elemInfo).boxed().toArray(Integer[]::new)),
            g.ords == null ? null : sdoOrdinateArray(g.ords));
    }

    /** A number named in an SDO_NN parameter text such as 'sdo_num_res=1 DISTANCE=100 UNIT=MILE'. */
    private static Double parameter(String params, String name) {
        Matcher m = Pattern.compile("(?i)\\b" + name + "\\s*=\\s*([0-9.]+)").matcher(params == null ? "" : params);
        return m.find() ? Double.valueOf(m.group(1)) : null;
    }

    /** Metres per UNIT named in a parameter text. */
    private static double unit(String params) throws SQLException {
        Matcher m = Pattern.compile("(?i)\\bUNIT\\s*=\\s*(\\w+)").matcher(params == null ? "" : params);
        if (!m.find())
            return 1;
        // Only these unit names are known; the vendor accepts many more, which fail here.
        switch (m.group(1).toUpperCase()) {
            case "M": case "METER": case "METRE": return 1;
            case "KM": case "KILOMETER": case "KILOMETRE": return 1000;
            case "MILE": return 1609.344;
            case "FOOT": return 0.3048;
            default: throw new SQLException("unknown unit " + m.group(1));
        }
    }

    private static String text(Object o) {
        return o == null ? "NULL" : o.toString();
    }

    private static String number(Double d) {
        return d == null ? "NULL" : BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }
}
