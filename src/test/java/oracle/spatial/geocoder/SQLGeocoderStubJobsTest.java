/*
 * Drives SQLGeocoderStub.batchGeocodeAddress with semicolon-separated batch strings and reads the
 * returned semicolon-separated rows by the index constants. A batch entry starts with an id, a
 * country and a match mode, followed by address lines joined by colons. The helper first adds id
 * 1, US and DEFAULT for single addresses. Two tests insert rows into the sample schema. The OAK ST
 * test deletes its rows in a finally block, while the POI row stays.
 */
package oracle.spatial.geocoder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.OracleDriver;
import oracle.spatial.geocoder.server.GeocoderException;

import org.junit.jupiter.api.Test;

/**
 * The geocoding jobs through the SQL entry point, on the US sample data of schema GEO.
 */
class SQLGeocoderStubJobsTest {

    // Fields of a result as putAddressIntoStringBuffer writes it
    private static final int NAME = 4, STREET = 5, INTERSECT = 6, SETTLEMENT = 8, MUNICIPALITY = 9, REGION = 10,
            POSTAL_CODE = 11, HOUSE_NUMBER = 15, SIDE = 22, EDGE = 24, MESSAGE = 25, MATCH_CODE = 26, LON = 28, LAT = 29, VECTOR = 30;

    /**
     * Returns one array per result row. With multiMatch above 1, one address can give several
     * rows, and each row starts with its input id.
     */
    private static List<String[]> geocode(String input, int multiMatch) throws Exception {
        List<String[]> results = new ArrayList<>();
        // Splitting with limit -1 keeps trailing empty fields, so even the row of an unmatched
        // address has every index that the constants name.
        for (String r : (String[]) SQLGeocoderStub.batchGeocodeAddress(input, "geo", multiMatch).getArray())
            results.add(r.split(";", -1));
        return results;
    }

    private static String[] first(String lines) throws Exception {
        // Wraps one address as a complete batch entry, closed by the trailing semicolon, and asks
        // for a single match.
        return geocode("1;US;DEFAULT;" + lines + ";", 1).get(0);
    }

    /**
     * Both fields are parsed as doubles before comparing, so textual differences such as trailing
     * zeros do not matter.
     */
    private static void assertAt(double lon, double lat, String[] result) {
        assertEquals(lon, Double.parseDouble(result[LON]), 1e-9);
        assertEquals(lat, Double.parseDouble(result[LAT]), 1e-9);
    }

    @Test
    void aHouseNumberIsInterpolatedAlongItsSegmentOnItsSide() throws Exception {
        String[] r = first("50 MAIN ST:CHARLESTOWN MA 02129:");
        // 50 lies half way along the even right side 2-98 of segment 1001
        assertAt(-71.0640, 42.3760, r);
        assertEquals("R", r[SIDE]);
        assertEquals("1001", r[EDGE]);
        assertEquals("1", r[MATCH_CODE]);
        // The message and vector strings are compared whole, so a change to any flag in them fails
        // this test.
        assertEquals("????#ENUT?B281CP?", r[MESSAGE]);
        assertEquals("???10101010??000?", r[VECTOR]);
    }

    @Test
    void aHouseNumberWithAnAddressPointTakesThePoint() throws Exception {
        String[] r = first("795 MASSACHUSETTS AVE:CAMBRIDGE MA 02139:");
        assertAt(-71.10975, 42.36565, r);
        assertEquals("L", r[SIDE]);
        // For this address-point match, index 2 of the message must hold X. The rest of the
        // message is not checked.
        assertEquals('X', r[MESSAGE].charAt(2));
    }

    @Test
    void aMisspeltStreetInACityAliasStillMatches() throws Exception {
        // Both the street (with one S missing) and the place name differ from the stored ones.
        // CAMBRIDGEPORT must resolve to municipality CAMBRIDGE, and the address point must still
        // be used.
        String[] r = first("795 MASACHUSETTS AVE:CAMBRIDGEPORT MA:");
        assertEquals("MASSACHUSETTS AVE", r[STREET]);
        assertEquals("CAMBRIDGE", r[MUNICIPALITY]);
        assertAt(-71.10975, 42.36565, r);
    }

    @Test
    void aCityAloneGivesTheCityCentre() throws Exception {
        String[] r = first("CAMBRIDGE MA:");
        assertEquals("CAMBRIDGE", r[MUNICIPALITY]);
        // The street field is an empty string rather than missing, which the limit -1 split
        // guarantees.
        assertEquals("", r[STREET]);
        assertAt(-71.1097, 42.3736, r);
    }

    @Test
    void aPostalCodeAloneGivesItsCentre() throws Exception {
        String[] r = first("02139:");
        assertEquals("02139", r[POSTAL_CODE]);
        assertEquals("CAMBRIDGE", r[MUNICIPALITY]);
        assertAt(-71.104, 42.364, r);
    }

    @Test
    void aRegionAloneGivesTheRegionCentre() throws Exception {
        // The entry is written field by field. Eight semicolons after DEFAULT put MA at index 10,
        // the same index the result uses for REGION.
        String[] r = geocode("1;US;DEFAULT;;;;;;;;MA;;;;;;;;F;F;;;;;;;;;;;", 1).get(0);
        assertEquals("MA", r[REGION]);
        assertAt(-71.8, 42.26, r);
        assertEquals("1", r[MATCH_CODE]);
    }

    @Test
    void twoCrossingStreetsGiveTheirIntersection() throws Exception {
        // An ampersand in the street line separates the two names, and the second name comes back
        // in the INTERSECT field.
        String[] r = first("MAIN ST & ELM ST:CHARLESTOWN MA:");
        assertEquals("MAIN ST", r[STREET]);
        assertEquals("ELM ST", r[INTERSECT]);
        assertEquals("CHARLESTOWN", r[SETTLEMENT]);
        assertAt(-71.0640, 42.3780, r);
        assertEquals("1", r[MATCH_CODE]);
    }

    @Test
    void streetsThatDoNotCrossGiveTheCity() throws Exception {
        // When the two streets have no common point, the result falls back to the city centre, the
        // same point as in the city-alone test.
        String[] r = first("MAIN ST & BROADWAY:CAMBRIDGE MA:");
        assertEquals("", r[INTERSECT]);
        assertAt(-71.1097, 42.3736, r);
    }

    @Test
    void aCrossStreetMustMeetTheMatchModeToo() throws Exception {
        // EXACT refuses ELM AVE for ELM ST, so no cross street is returned. DEFAULT accepts it,
        // but lowers the match code to 2 and puts ? at index 8 of the message.
        String[] exact = geocode("1;US;EXACT;MAIN ST & ELM AVE:CHARLESTOWN MA:;", 1).get(0);
        assertEquals("", exact[INTERSECT]);

        String[] relaxed = geocode("1;US;DEFAULT;MAIN ST & ELM AVE:CHARLESTOWN MA:;", 1).get(0);
        assertEquals("ELM ST", relaxed[INTERSECT]);
        assertEquals('?', relaxed[MESSAGE].charAt(8));
        assertEquals("2", relaxed[MATCH_CODE]);
    }

    @Test
    void theClosestNameSearchOfAMunicipalityFollowsASettlementWithNoCloseName() throws Exception {
        // SOUTH BOSTON has no name close to NAIN; the postal code's municipality CAMBRIDGE has MAIN
        String[] r = first("10 NAIN ST:SOUTH BOSTON MA 02139:");
        // Edge 1021 is the MAIN ST segment in CAMBRIDGE, not segment 1001 in CHARLESTOWN.
        assertEquals("MAIN ST", r[STREET]);
        assertEquals("CAMBRIDGE", r[MUNICIPALITY]);
        assertEquals("1021", r[EDGE]);
    }

    @Test
    void aPoiNameGivesThePoi() throws Exception {
        String[] r = first("CITY HALL:CAMBRIDGE MA:");
        assertEquals("CITY HALL", r[NAME]);
        assertAt(-71.10975, 42.36565, r);
    }

    @Test
    void aPoiWithoutAPostalCodeIsFoundForAnInputWithOne() throws Exception {
        // The inserted POI row has no postal code, yet the input carries 02109, and the match must
        // still succeed. The row is not removed afterwards.
        try (Statement s = new OracleDriver().defaultConnection().createStatement()) {
            s.execute("INSERT INTO GEO.GC_POI_US (POI_ID, NAME, LANG_CODE, HOUSE_NUMBER, STREET_NAME, MUNICIPALITY_NAME, REGION_NAME, "
                    + "LOC_LONG, LOC_LAT, PARTITION_ID, PERCENT, COUNTRY_CODE_2, MUNICIPALITY_ID, REGION_ID) VALUES "
                    + "(90, 'OLD STATE HOUSE', 'ENG', '206', 'WASHINGTON ST', 'BOSTON', 'MASSACHUSETTS', -71.0575, 42.3587, 1, 0, 'US', 10, 1)");
        }
        String[] r = first("OLD STATE HOUSE:BOSTON MA 02109:");
        assertEquals("OLD STATE HOUSE", r[NAME]);
        assertAt(-71.0575, 42.3587, r);
    }

    @Test
    void exactRejectsAnotherStreetTypeWhichRelaxStreetTypeAccepts() throws Exception {
        // Under EXACT the street is dropped, and the result is the CAMBRIDGE city centre, the same
        // point as in the city-alone test.
        String[] exact = geocode("1;US;EXACT;795 MASSACHUSETTS ST:CAMBRIDGE MA:;", 1).get(0);
        assertEquals("", exact[STREET]);
        assertAt(-71.1097, 42.3736, exact);

        String[] relaxed = geocode("1;US;RELAX_STREET_TYPE;795 MASSACHUSETTS ST:CAMBRIDGE MA:;", 1).get(0);
        assertEquals("MASSACHUSETTS AVE", relaxed[STREET]);
        assertEquals("2", relaxed[MATCH_CODE]);
    }

    @Test
    void aBatchReturnsEveryMatchAndAnIdForAnUnmatchedAddress() throws Exception {
        // Two entries in one string, each allowing up to four matches. 50 BROADWAY gives two rows,
        // E and W BROADWAY, both with id 7. The unknown address still gives one row that carries
        // only its id 8, so there are three rows in all.
        List<String[]> r = geocode("7;US;DEFAULT;50 BROADWAY:BOSTON MA:;8;US;DEFAULT;1 NOWHERE RD:SPRINGFIELD XX:;", 4);
        assertEquals(3, r.size());
        assertEquals("E BROADWAY", r.get(0)[STREET]);
        assertEquals("W BROADWAY", r.get(1)[STREET]);
        assertEquals("7", r.get(1)[0]);
        assertEquals("8", r.get(2)[0]);
        assertEquals("", r.get(2)[STREET]);
    }

    @Test
    void aBatchWithMultiMatchZeroStillGivesTheBestMatch() throws Exception {
        // multiMatch 0 still returns exactly one row, the best match.
        List<String[]> r = geocode("7;US;DEFAULT;50 MAIN ST:CHARLESTOWN MA 02129:;", 0);
        assertEquals(1, r.size());
        assertEquals("7", r.get(0)[0]);
        assertEquals("1001", r.get(0)[EDGE]);
    }

    @Test
    void aNullUserAndAnUnknownCountryAreGeocoderErrors() {
        // The batch entry itself is well formed, so the null user alone causes this failure.
        GeocoderException noUser = assertThrows(GeocoderException.class,
                () -> SQLGeocoderStub.batchGeocodeAddress("1;US;DEFAULT;CAMBRIDGE MA:;", null, 1));
        assertEquals("Null geocoder data username!", noUser.description);
        // The batch reads an unknown country name as US; the point entry rejects it
        GeocoderException noCountry = assertThrows(GeocoderException.class, () -> SQLGeocoderStub.reverseGeocodeAddress("geo",
                -71.064, 42.376, 8307, "ATLANTIS", new SQLParserStub[] { new SQLParserStub() }));
        assertEquals("Country name not recoganized:null", noCountry.description);
    }

    @Test
    void houseNumbersOnAStreetWithAGapAndALetteredRange() throws Exception {
        // OAK ST in CHARLESTOWN (postal code 02129): segment 2001 holds 1-9, segment 2002 only the
        // right side 12A to 12AB, segment 2003 61-99; the road's centre point is number 12
        String road = "INSERT INTO GC_ROAD_US (ROAD_ID, SETTLEMENT_ID, MUNICIPALITY_ID, PARENT_AREA_ID, LANG_CODE, NAME, BASE_NAME, "
                + "STYPE_AFTER, STYPE_ATTACHED, START_HN, CENTER_HN, END_HN, START_HN_SIDE, CENTER_HN_SIDE, END_HN_SIDE, START_LONG, "
                + "START_LAT, CENTER_LONG, CENTER_LAT, END_LONG, END_LAT, START_ROAD_SEG_ID, CENTER_ROAD_SEG_ID, END_ROAD_SEG_ID, "
                + "POSTAL_CODE, COUNTRY_CODE_2, PARTITION_ID) VALUES (200, 20, 10, 1, 'ENG', 'OAK ST', 'OAK', 'ST', 'N', 1, 12, 99, "
                + "'L', 'R', 'L', -71.0700, 42.3700, -71.0700, 42.3710, -71.0700, 42.3730, 2001, 2002, 2003, '02129', 'US', 1)";
        // One format string serves all three segments. %d is the segment id. The two latitudes
        // make a line running north along -71.0700 in SRID 8307. The last %s fills the
        // house-number columns from START_HN to R_END_HN2.
        String segment = "INSERT INTO GC_ROAD_SEGMENT_US (ROAD_SEGMENT_ID, ROAD_ID, GEOMETRY, START_HN, END_HN, L_ADDR_FORMAT, "
                + "R_ADDR_FORMAT, L_ADDR_SCHEME, R_ADDR_SCHEME, L_START_HN, L_END_HN, R_START_HN, R_END_HN, R_START_HN2, R_END_HN2, "
                + "COUNTRY_CODE_2) VALUES (%d, 200, MDSYS.SDO_GEOMETRY(2002, 8307, NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1,2,1), "
                + "MDSYS.SDO_ORDINATE_ARRAY(-71.0700,%s, -71.0700,%s)), %s, 'US')";
        try (Statement st = standin.Database.connection().createStatement()) {
            st.execute(road);
            st.execute(String.format(segment, 2001, "42.3700", "42.3705", "1, 9, 'N', 'N', 'O', 'E', 1, 9, 2, 8, NULL, NULL"));
            // Segment 2002 has a left range of 0 to 0 and a right range of 12 to 12, with A and AB
            // in R_START_HN2 and R_END_HN2. This is the lettered range that 12A must match.
            st.execute(String.format(segment, 2002, "42.3705", "42.3715", "12, 12, NULL, 'N', NULL, 'E', 0, 0, 12, 12, 'A', 'AB'"));
            st.execute(String.format(segment, 2003, "42.3715", "42.3730", "61, 99, 'N', 'N', 'O', 'E', 61, 99, 62, 98, NULL, NULL"));
            try {
                List<String[]> r = geocode("1;US;DEFAULT;12A OAK ST:CHARLESTOWN MA:;2;US;DEFAULT;50 OAK ST:CHARLESTOWN MA:;", 4);
                assertEquals("12A", r.get(0)[HOUSE_NUMBER]);
                assertEquals("2002", r.get(0)[EDGE]);
                assertEquals("1", r.get(0)[MATCH_CODE]);
                // 50 lies in no range: besides the centre point, the nearest range end across the
                // gap, 61 on segment 2003, is a candidate although the input has no postal code
                assertEquals(3, r.size());
                assertEquals("61", r.get(2)[HOUSE_NUMBER]);
                assertEquals("2003", r.get(2)[EDGE]);
            } finally {
                // Segments are removed before the road they refer to. Because this runs in
                // finally, ROAD_ID 200 can be inserted again by the next run even after a failed
                // assertion.
                st.execute("DELETE FROM GC_ROAD_SEGMENT_US WHERE ROAD_ID = 200");
                st.execute("DELETE FROM GC_ROAD_US WHERE ROAD_ID = 200");
            }
        }
    }
}
