package standin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.OracleDriver;
import oracle.jdbc.OracleResultSet;
import oracle.sql.ARRAY;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The code's own statement shapes, run through the default connection on a private data set of
 * country ZZ near longitude 0, latitude 0, which is rolled back afterwards.
 */
class StandInDatabaseTest {
    private static final String[] DATA = {
        "insert into gc_parser_profiles values ('ZZ','COUNTRY_NAME',NULL,NULL,'ZZ',SDO_KEYWORDARRAY('ZZ','ZZZ','ZEDLAND'))",
        "insert into gc_parser_profileAFS values ('ZZ','<address_format>\n<line/>\n</address_format>')",
        // region 999001, municipality 999002 (English and French), settlement 999003
        "insert into gc_area_us (area_id, area_name, lang_code, admin_level, level1_area_id, country_code_2, is_alias) values (999001, 'ZREGION', 'ENG', 1, 999001, 'ZZ', 'F')",
        "insert into gc_area_us (area_id, area_name, lang_code, admin_level, level1_area_id, level2_area_id, country_code_2, is_alias) values (999002, 'ZTOWN', 'ENG', 2, 999001, 999002, 'ZZ', 'F')",
        "insert into gc_area_us (area_id, area_name, lang_code, admin_level, level1_area_id, level2_area_id, country_code_2, is_alias) values (999002, 'ZVILLE', 'FRE', 2, 999001, 999002, 'ZZ', 'F')",
        "insert into gc_area_us (area_id, area_name, lang_code, admin_level, level1_area_id, level2_area_id, level3_area_id, country_code_2, is_alias) values (999003, 'SAN FRANCISCO', 'ENG', 3, 999001, 999002, 999003, 'ZZ', 'F')",
        "insert into gc_area_us (area_id, area_name, lang_code, admin_level, level1_area_id, level2_area_id, level3_area_id, country_code_2, is_alias) values (999004, 'SAN JOSE', 'ENG', 3, 999001, 999002, 999004, 'ZZ', 'F')",
        "insert into gc_road_us (road_id, settlement_id, municipality_id, lang_code, name, base_name, country_code_2, partition_id) values (999100, 999003, 999002, 'ENG', 'MAIN ST', 'MAIN', 'ZZ', 1)",
        "insert into gc_road_us (road_id, settlement_id, municipality_id, lang_code, name, base_name, country_code_2, partition_id) values (999101, 999003, 999002, 'ENG', 'MAPLE AVE', 'MAPLE', 'ZZ', 1)",
        // two segments of road 999100 along latitude 0.1, house numbers 1-99 and 101-199
        "insert into gc_road_segment_us (road_segment_id, road_id, country_code_2, geometry, start_hn, end_hn, l_start_hn, l_end_hn, r_start_hn, r_end_hn) values (999200, 999100, 'ZZ', "
            + "MDSYS.SDO_GEOMETRY(2002, 8307, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1,2,1), MDSYS.SDO_ORDINATE_ARRAY(0.1,0.1,0.2,0.1)), 1, 99, 1, 99, 2, 98)",
        "insert into gc_road_segment_us (road_segment_id, road_id, country_code_2, geometry, start_hn, end_hn, l_start_hn, l_end_hn, r_start_hn, r_end_hn) values (999201, 999100, 'ZZ', "
            + "MDSYS.SDO_GEOMETRY(2002, 8307, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1,2,1), MDSYS.SDO_ORDINATE_ARRAY(0.2,0.1,0.3,0.1)), 101, 199, 101, 199, 102, 198)",
        "insert into gc_road_segment_nvt values (999200, 'ZZ', MDSYS.SDO_GEOMETRY(2002, 8307, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1,2,1), MDSYS.SDO_ORDINATE_ARRAY(0.1,0.1,0.2,0.1)))",
        // a rectangular zone and a square one east of it
        "insert into gc_timezone values ('Zone/West', '+0', MDSYS.SDO_GEOMETRY(2003, 8307, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1,1003,3), MDSYS.SDO_ORDINATE_ARRAY(0,0,1,1)))",
        "insert into gc_timezone values ('Zone/East', '+1', MDSYS.SDO_GEOMETRY(2003, 8307, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1,1003,1), MDSYS.SDO_ORDINATE_ARRAY(2,0,3,0,3,1,2,1,2,0)))",
        "insert into eloc_admin_area_names (area_id, area_name, lang_code, county, country_code_2) values (999001, 'ZREGION', 'ENG', 'MIDDLE-SEX county', 'ZZ')" };

    private static Connection conn;

    @BeforeAll
    static void insertData() throws SQLException {
        conn = new OracleDriver().defaultConnection();
        conn.setAutoCommit(false);
        try (Statement s = conn.createStatement()) {
            for (String sql : DATA)
                s.execute(sql);
        }
    }

    @AfterAll
    static void dropData() throws SQLException {
        conn.rollback();
        conn.setAutoCommit(true);
    }

    private static ResultSet query(String sql, Object... binds) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < binds.length; i++)
            ps.setObject(i + 1, binds[i]);
        return ps.executeQuery();
    }

    private static List<String> column(ResultSet rs, int i) throws SQLException {
        List<String> values = new ArrayList<>();
        while (rs.next())
            values.add(rs.getString(i));
        return values;
    }

    @Test
    void oneSharedConnectionThatOutlivesClose() throws SQLException {
        Connection c = new OracleDriver().defaultConnection();
        c.close();
        assertSame(c, new OracleDriver().defaultConnection());
        ResultSet rs = c.createStatement().executeQuery("select USER, ':1', '?' from dual");
        rs.next();
        assertEquals("GEO", rs.getString(1));
        assertEquals(":1", rs.getString(2), "markers inside literals stay");
        assertEquals("?", rs.getString(3));
    }

    @Test
    void parserProfileKeywordsAreStringArraysAndTheFormatIsAClob() throws Exception {
        // AddressFormatProfile P1 (scrollable) and SQLGeocoderStub S2
        PreparedStatement ps = conn.prepareStatement("select * from \"GEO\".gc_parser_profiles where country_code = ? and section_label = 'COUNTRY_NAME'",
            ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
        ps.setString(1, "ZZ");
        ResultSet rs = ps.executeQuery();
        assertTrue(rs.next());
        assertArrayEquals(new String[] { "ZZ", "ZZZ", "ZEDLAND" }, (String[]) ((OracleResultSet) rs).getArray("keywords").getArray());
        rs = conn.createStatement().executeQuery("SELECT * FROM \"GEO\".gc_parser_profiles WHERE section_label = 'COUNTRY_NAME'");
        boolean found = false;
        while (rs.next())
            found |= ((String[]) ((ARRAY) ((OracleResultSet) rs).getArray("keywords")).getArray())[2].equals("ZEDLAND");
        assertTrue(found);
        // P13
        rs = query("select address_format_string from \"GEO\".gc_parser_profileAFS where country_code = ?", "ZZ");
        assertTrue(rs.next());
        BufferedReader in = new BufferedReader(((OracleResultSet) rs).getClob("address_format_string").getCharacterStream());
        assertEquals("<address_format>", in.readLine());
        assertEquals("<line/>", in.readLine());
    }

    @Test
    void schemaNameIsQuotedAndAnUnknownSchemaFails() throws SQLException {
        // SQLGeocoderStub S1, both forms
        ResultSet rs = conn.createStatement().executeQuery("SELECT SYS.DBMS_ASSERT.ENQUOTE_NAME(SYS.DBMS_ASSERT.SCHEMA_NAME(USER)) FROM SYS.DUAL");
        rs.next();
        assertEquals("\"GEO\"", rs.getString(1));
        assertThrows(SQLException.class, () -> query("SELECT SYS.DBMS_ASSERT.ENQUOTE_NAME(SYS.DBMS_ASSERT.SCHEMA_NAME(?)) FROM SYS.DUAL", "NOBODY").next());
    }

    @Test
    void houseNumberSearchBindsTheRepeatedMarkerByPositionAndReadsOrdinates() throws SQLException {
        // Road R2, road segment form with the settlement id: ten :5 markers are binds 4 to 13
        String sql = "select  b.ROAD_SEGMENT_ID, a.LANG_CODE, a.NAME, a.BASE_NAME, a.PREFIX, a.SUFFIX, a.STYPE_BEFORE, a.STYPE_AFTER, a.STYPE_ATTACHED, a.POSTAL_CODE, b.GEOMETRY.sdo_ordinates"
            + ", a.SETTLEMENT_ID, a.MUNICIPALITY_ID, a.PARENT_AREA_ID , b.geometry.sdo_point.x, b.geometry.sdo_point.y, a.ROAD_ID"
            + ", L_ADDR_FORMAT, R_ADDR_FORMAT, L_ADDR_SCHEME, R_ADDR_SCHEME, L_START_HN, L_END_HN, R_START_HN, R_END_HN, l_start_hn2, l_end_hn2, r_start_hn2, r_end_hn2 "
            + " from GC_ROAD_US a, GC_ROAD_SEGMENT_US b where a.road_id=:1 and a.SETTLEMENT_ID=:2 and  a.country_code_2=:3 and a.country_code_2=b.country_code_2     and a.road_id=b.road_id"
            + " and b.start_hn<=:5 and b.end_hn>=:5 and ((b.l_start_hn<=:5 and b.l_end_hn>=:5) or (b.l_start_hn>=:5 and b.l_end_hn<=:5) or (b.r_start_hn<=:5 and b.r_end_hn>=:5) or (b.r_start_hn>=:5 and b.r_end_hn<=:5))"
            + " order by road_segment_id";
        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setLong(1, 999100);
        ps.setLong(2, 999003);
        ps.setString(3, "ZZ");
        for (int i = 4; i <= 13; i++)
            ps.setInt(i, 150);
        ResultSet rs = ps.executeQuery();
        assertTrue(rs.next());
        assertEquals(999201, rs.getLong(1));
        BigDecimal[] ords = (BigDecimal[]) rs.getArray(11).getArray();
        assertArrayEquals(new BigDecimal[] { new BigDecimal("0.2"), new BigDecimal("0.1"), new BigDecimal("0.3"), new BigDecimal("0.1") }, ords);
        assertEquals(0.0, rs.getDouble(15));
        assertTrue(rs.wasNull(), "a line has no sdo_point");
        assertEquals(101, rs.getInt(22));
        assertFalse(rs.next());
    }

    @Test
    void jaroWinklerRankPicksTheClosestBaseName() throws SQLException {
        // Road R5j, settlement form: order by -rank
        String sql = "select base_name from (  select SYS.UTL_MATCH.JARO_WINKLER(a.base_name, :1)  rank, base_name from GC_ROAD_US"
            + " a where a.settlement_id=:2 and   a.country_code_2=:3  order by -rank ) where rank > 0.70 and rownum < 2 ";
        assertEquals(List.of("MAPLE"), column(query(sql, "MAPEL", 999003L, "ZZ"), 1));
        assertEquals(List.of("MAIN"), column(query(sql, "MIAN", 999003L, "ZZ"), 1));
        assertEquals(List.of(), column(query(sql, "QUEEN", 999003L, "ZZ"), 1));
    }

    @Test
    void areaNamesComeInTheRequestedLanguageFirst() throws SQLException {
        // GenericGeocoder G2, case 1: settlement, municipality and region, other language
        String sql = "select DISTINCT a.area_name, a.lang_code, a.transliteration_type , b.area_name, b.lang_code, b.transliteration_type , c.area_name, c.lang_code, c.transliteration_type "
            + "from GC_AREA_US a , GC_AREA_US b , GC_AREA_US c where a.area_id=:1  AND (a.lang_code=:2 OR a.lang_code=:3 OR a.lang_code=:4 ) "
            + " and b.area_id=:5  AND (b.lang_code=:6 OR b.lang_code=:7 OR b.lang_code=:8 )  and b.level1_area_id=c.area_id  AND (c.lang_code=:9 OR c.lang_code=:10 OR c.lang_code=:11 ) "
            + "order by instr(upper(:12), upper(a.lang_code)) DESC, instr(upper(:13), upper(a.lang_code)) DESC, instr(upper(:14), upper(b.lang_code)) DESC, instr(upper(:15), upper(b.lang_code)) DESC, "
            + "instr(upper(:16), upper(c.lang_code)) DESC, instr(upper(:17), upper(c.lang_code)) DESC , -length(a.area_name), -length(b.area_name), -length(c.area_name) ";
        ResultSet rs = query(sql, 999003L, "ENG", "FRE", "XXX", 999002L, "ENG", "FRE", "XXX", "ENG", "FRE", "XXX", "FRE", "ENG", "FRE", "ENG", "FRE", "ENG");
        assertTrue(rs.next());
        assertEquals("SAN FRANCISCO", rs.getString(1));
        assertEquals("ZVILLE", rs.getString(4));
        assertEquals("FRE", rs.getString(5));
        assertEquals("ZREGION", rs.getString(7));
    }

    @Test
    void timeZoneByContainmentThenByNearestWithin100Miles() throws SQLException {
        String tz1 = "select tz, offset from gc_timezone a where sdo_anyinteract(a.geom, MDSYS.SDO_GEOMETRY(2001,?,MDSYS.SDO_POINT_TYPE(?,?, NULL),NULL,NULL))='TRUE' and rownum<2 ";
        String tz2 = "select tz, offset from gc_timezone a where sdo_nn(a.geom, MDSYS.SDO_GEOMETRY(2001,?,MDSYS.SDO_POINT_TYPE(?,?, NULL),NULL,NULL),  'sdo_num_res=1 DISTANCE=100 UNIT=MILE')='TRUE'";
        assertEquals(List.of("Zone/West"), column(query(tz1, 8307, 0.5, 0.5), 1));
        assertEquals(List.of("+1"), column(query(tz1, 8307, 2.5, 0.5), 2), "inside the square");
        assertEquals(List.of("Zone/West"), column(query(tz1, 8307, 1.0, 0.3), 1), "on the border");
        assertEquals(List.of(), column(query(tz1, 8307, 1.5, 0.5), 1), "between the zones");
        assertEquals("Zone/East", column(query(tz2, 8307, 1.7, 0.5), 1).get(0), "nearest first");
        assertEquals("Zone/West", column(query(tz2, 8307, 1.3, 0.5), 1).get(0));
        assertEquals(List.of(), column(query(tz2, 8307, 5.0, 5.0), 1), "beyond 100 miles");
        assertEquals(List.of("Zone/West"), column(query(tz1, 3857, 55659.75, 55660.0), 1), "a Web Mercator point at 0.5, 0.5");
    }

    @Test
    void reverseGeocodingFindsTheNearestSegmentWithItsDistanceInMiles() throws SQLException {
        // ReverseGeocoder findRoadList, road segment form with a country
        String sql = "select /*+ INDEX(a IDX_US_ROAD_GEOM) INDEX(b IDX_US_ROAD_ID) USE_NL(a b) */ b.road_id, b.PARTITION_ID, b.name, b.SETTLEMENT_ID, b.MUNICIPALITY_ID, b.country_code_2, a.dist, "
            + "b.postal_code, b.lang_code, b.transliteration_type,b.BASE_NAME,b.PREFIX,b.SUFFIX,b.STYPE_BEFORE,b.STYPE_AFTER,b.STYPE_ATTACHED, "
            + "a.road_segment_id, a.geometry.sdo_ordinates, a.geometry.sdo_point.x, a.geometry.sdo_point.y, a.L_ADDR_FORMAT, a.R_ADDR_FORMAT, "
            + "a.L_ADDR_SCHEME, a.R_ADDR_SCHEME, a.L_START_HN, a.L_END_HN, a.R_START_HN, a.R_END_HN, a.L_START_HN2, a.L_END_HN2, a.R_START_HN2, a.R_END_HN2 "
            + "from GC_ROAD_US b, ( select /*+ NO_MERGE */ c.*,  mdsys.SDO_NN_DISTANCE(1) dist from  GC_ROAD_SEGMENT_US c "
            + "where SDO_NN(c.geometry, mdsys.sdo_geometry(2001, :1, mdsys.sdo_point_type(:2,:3,null), null, null), 'SDO_BATCH_SIZE=25  DISTANCE=4  UNIT=MILE', 1)='TRUE' "
            + " and  c.country_code_2 = :4  and rownum<100) a, GC_AREA_US d "
            + " where a.road_id=b.road_id and (b.settlement_id = d.area_id OR b.municipality_id = d.area_id)  and a.country_code_2 = b.country_code_2   and ROWNUM <=10 "
            + "ORDER BY -admin_level,dist,is_alias";
        ResultSet rs = query(sql, 8307, 0.25, 0.11, "ZZ");
        assertTrue(rs.next());
        assertEquals(999201, rs.getLong(17));
        assertEquals(999100, rs.getLong(1));
        // 0.01 degree of latitude is 1111.95 m
        assertEquals(1111.95 / 1609.344, rs.getDouble(7), 1e-4);
        assertEquals(new BigDecimal("0.3"), ((BigDecimal[]) rs.getArray(18).getArray())[2]);
        assertEquals(List.of(), column(query(sql, 8307, 0.25, 0.2, "ZZ"), 1), "beyond 4 miles");
    }

    @Test
    void countryOfAPointFromTheNearestSegment() throws SQLException {
        // ReverseGeocoder getCountryCode
        String sql = "SELECT COUNTRY_CODE_2 FROM  ( SELECT COUNTRY_CODE_2,sdo_geom.sdo_distance(p.geometry, MDSYS.SDO_GEOMETRY(2001,:1,MDSYS.SDO_POINT_TYPE(:2,:3,NULL), NULL, NULL)) dist"
            + " FROM gc_road_segment_nvt p WHERE  SDO_NN (p.geometry, MDSYS.SDO_GEOMETRY(2001,:4,MDSYS.SDO_POINT_TYPE(:5,:6,NULL), NULL, NULL), "
            + "'sdo_num_res=1 DISTANCE=100 UNIT=MILE')='TRUE'  order by dist )  WHERE rownum < 2 ";
        assertEquals(List.of("ZZ"), column(query(sql, 8307, 0.15, 0.2, 8307, 0.15, 0.2), 1));
    }

    @Test
    void pointsTransformToWebMercatorAndBack() throws SQLException {
        // ReverseGeocoder transformPt
        String sql = "SELECT a.geom.sdo_point.x, a.geom.sdo_point.y FROM ((SELECT SDO_CS.TRANSFORM(SDO_GEOMETRY(2001,?,SDO_POINT_TYPE (?,?,NULL),NULL,NULL),?) geom FROM DUAL) a)";
        ResultSet rs = query(sql, 8307, 10.0, 50.0, 3857);
        rs.next();
        assertEquals(1113194.908, rs.getDouble(1), 1e-3);
        assertEquals(6446275.841, rs.getDouble(2), 1e-3);
        rs = query(sql, 3857, 1113194.908, 6446275.841, 4326);
        rs.next();
        assertEquals(10.0, rs.getDouble(1), 1e-8);
        assertEquals(50.0, rs.getDouble(2), 1e-8);
        assertThrows(SQLException.class, () -> query(sql, 8307, 10.0, 50.0, 27700).next(), "an SRID not supported");
    }

    @Test
    void distancesAreGreatCircleOnLonLatAndPlaneOnMercator() throws SQLException {
        ResultSet rs = conn.createStatement().executeQuery("select "
            + "sdo_geom.sdo_distance(SDO_GEOMETRY(2001,8307,SDO_POINT_TYPE(0,0,NULL),NULL,NULL), SDO_GEOMETRY(2001,8307,SDO_POINT_TYPE(1,0,NULL),NULL,NULL)), "
            + "sdo_geom.sdo_distance(SDO_GEOMETRY(2001,8307,SDO_POINT_TYPE(0,60,NULL),NULL,NULL), SDO_GEOMETRY(2001,8307,SDO_POINT_TYPE(1,60,NULL),NULL,NULL), 0.05, 'unit=KM'), "
            + "sdo_geom.sdo_distance(SDO_GEOMETRY(2002,8307,NULL,SDO_ELEM_INFO_ARRAY(1,2,1),SDO_ORDINATE_ARRAY(-1,0,1,0)), SDO_GEOMETRY(2001,8307,SDO_POINT_TYPE(0,1,NULL),NULL,NULL)), "
            + "sdo_geom.sdo_distance(SDO_GEOMETRY(2003,8307,NULL,SDO_ELEM_INFO_ARRAY(1,1003,3),SDO_ORDINATE_ARRAY(0,0,1,1)), SDO_GEOMETRY(2001,8307,SDO_POINT_TYPE(0.5,0.5,NULL),NULL,NULL)), "
            + "sdo_geom.sdo_distance(SDO_GEOMETRY(2001,3857,SDO_POINT_TYPE(0,0,NULL),NULL,NULL), SDO_GEOMETRY(2001,3857,SDO_POINT_TYPE(3,4,NULL),NULL,NULL)) from dual");
        rs.next();
        assertEquals(111195.08, rs.getDouble(1), 0.01);
        assertEquals(55.6, rs.getDouble(2), 0.05, "a degree of longitude at 60N is half as long");
        assertEquals(111195.08, rs.getDouble(3), 0.01, "to the middle of a line, not its ends");
        assertEquals(0.0, rs.getDouble(4), "inside a polygon");
        assertEquals(5.0, rs.getDouble(5), 1e-9);
    }

    @Test
    void fuzzyCityNamesScoreByTheirSimilarity() throws SQLException {
        // Settlement, fuzzy form of statement type 2
        String sql = "SELECT * FROM (SELECT  /*+ domain_index_filter(GC_AREA_US CTXIDX_US_AREA_NAME) */ AREA_ID,AREA_NAME,LANG_CODE,ADMIN_LEVEL,LEVEL1_AREA_ID,LEVEL2_AREA_ID,LEVEL3_AREA_ID,"
            + "LEVEL4_AREA_ID,LEVEL5_AREA_ID,LEVEL6_AREA_ID,LEVEL7_AREA_ID,CENTER_LONG,CENTER_LAT,ROAD_SEGMENT_ID,POSTAL_CODE,COUNTRY_CODE_2,PARTITION_ID,REAL_NAME, score(1) v_score FROM GC_AREA_US"
            + " WHERE country_code_2= :1 AND admin_level IN (3) AND CONTAINS(area_name, 'FUZZY('||:2||', 70, 10, weight) ',1)>0 ORDER BY score(1) DESC) WHERE v_score > 75 and rownum < 11 ";
        ResultSet rs = query(sql, "ZZ", "SAN+FRANCISCO");
        assertTrue(rs.next());
        assertEquals("SAN FRANCISCO", rs.getString(2));
        assertEquals(100, rs.getInt(19), "exact");
        assertFalse(rs.next(), "SAN JOSE scores 50");
        rs = query(sql, "ZZ", "SAN+FRANSISCO");
        assertTrue(rs.next());
        assertEquals(94, rs.getInt(19));
        assertEquals(List.of(), column(query(sql, "ZZ", "SANTA+CLARA"), 2));
        // CityPOI text variant: DEFINEMERGE of a discrete phrase and a fuzzy match
        rs = query("select SCORE(1), area_name from gc_area_us where CONTAINS (area_name, ?, 1) > 0 and country_code_2 = 'ZZ' order by score(1) desc",
            " DEFINEMERGE (((DEFINESCORE ({FRANCISCO}, DISCRETE)), (FUZZY ({FRANCISCO},,,weight))), OR, MAX) ");
        assertTrue(rs.next());
        assertEquals(100, rs.getInt(1), "the phrase is present");
        assertFalse(rs.next());
    }

    @Test
    void versionListsDictionaryAndInitcap() throws SQLException {
        Statement s = conn.createStatement();
        ResultSet rs = s.executeQuery("SELECT sdo_version FROM dual");
        assertTrue(rs.next() && !rs.getString(1).isEmpty());
        rs = s.executeQuery("SELECT sdo_gcdr.list_countries FROM dual");
        rs.next();
        String[] countries = (String[]) rs.getArray(1).getArray();
        rs = s.executeQuery("SELECT sdo_gcdr.data_version FROM dual");
        rs.next();
        assertEquals(countries.length, ((String[]) rs.getArray(1).getArray()).length);
        rs = s.executeQuery("select count(*) from sys.user_indexes where index_name = 'ELOC_A_AREA_N_TIDX' and table_name = 'ELOC_ADMIN_AREA_NAMES' ");
        rs.next();
        assertEquals(0, rs.getInt(1));
        // Road getCounty
        rs = query("SELECT nls_initcap(county) ucounty   from ELOC_ADMIN_AREA_NAMES  WHERE area_id=? AND LANG_CODE=? and rownum<2 ", 999001L, "ENG");
        rs.next();
        assertEquals("Middle-Sex County", rs.getString("ucounty"));
    }
}
