/*
 * Calls SQLGeocoderStub.reverseGeocodeAddress with a point, an SRID and country US, and reads the
 * answer from the one-element out array. A batch entry carrying coordinates is tested through
 * batchGeocodeAddress. The cases cover the side and house number of the nearest street, a negative
 * SRID, a web mercator point that is transformed, and a schema whose geocoders cannot be built.
 */
package oracle.spatial.geocoder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Statement;

import oracle.jdbc.OracleDriver;
import oracle.spatial.geocoder.server.GeocoderException;

import org.junit.jupiter.api.Test;

/** Reverse geocoding through the SQL entry points, on the US sample data of schema GEO. */
class SQLReverseGeocoderTest {

    private static SQLParserStub reverse(String user, double lon, double lat, int srid) throws Exception {
        SQLParserStub[] out = { new SQLParserStub() };
        SQLGeocoderStub.reverseGeocodeAddress(user, lon, lat, srid, "US", out);
        return out[0];
    }

    @Test
    void aPointBesideAStreetGivesTheStreetAndItsAreas() throws Exception {
        SQLParserStub r = reverse("geo", -71.0639, 42.3760, 8307);
        assertEquals("MAIN ST", r.street);
        assertEquals("48", r.houseNumber);
        assertEquals('R', r.side);
        assertEquals("CHARLESTOWN", r.settlement);
        assertEquals("BOSTON", r.municipality);
        assertEquals("MA", r.region);
        assertEquals("02129", r.postalCode);
        assertEquals(1001, r.edgeId);
        assertEquals(8307, r.srid);
    }

    @Test
    void theNearestStreetWinsOverAFartherOneAndAnAddressPointGivesItsNumber() throws Exception {
        SQLParserStub r = reverse("geo", -71.10975, 42.36565, 8307);
        assertEquals("MASSACHUSETTS AVE", r.street);
        assertEquals("795", r.houseNumber);
        assertEquals('L', r.side);
        assertEquals("CAMBRIDGE", r.municipality);
    }

    @Test
    void aNegativeSridTakesTheProfilesSrid() throws Exception {
        // A negative SRID makes the call use the profile's own SRID, which the result reports as
        // 8307.
        SQLParserStub r = reverse("geo", -71.06633, 42.37805, -1);
        assertEquals("ELM ST", r.street);
        assertEquals("21", r.houseNumber);
        assertEquals(8307, r.srid);
    }

    @Test
    void aPointInAnotherSridIsTransformedToTheProfilesSrid() throws Exception {
        // -71.0639, 42.3760 in web mercator
        SQLParserStub r = reverse("geo", -7910797.16, 5217469.89, 3857);
        assertEquals("MAIN ST", r.street);
        assertEquals(-71.064, r.longitude, 1e-9);
        assertEquals(42.376, r.latitude, 1e-6);
        assertEquals(8307, r.srid);
    }

    @Test
    void aBatchEntryWithCoordinatesIsReverseGeocoded() throws Exception {
        // Twenty-five empty fields after the three header fields put the longitude and latitude at
        // indexes 28 and 29, the same indexes the result row uses for them.
        String entry = "9;US;DEFAULT;" + ";".repeat(25) + "-71.0639;42.3760;";
        String[] r = ((String[]) SQLGeocoderStub.batchGeocodeAddress(entry, "geo", 1).getArray())[0].split(";", -1);
        assertEquals("9", r[0]);
        assertEquals("MAIN ST", r[5]);
        assertEquals("48", r[15]);
        // The returned longitude is that of the matched street point, -71.064, not the input
        // -71.0639.
        assertEquals("-71.064", r[28]);
    }

    @Test
    void aFailedBuildOfTheGeocodersIsRetriedByTheNextCall() throws Exception {
        // A schema with a parser profile but no country profiles: building its geocoders fails,
        // and the next call tries again and fails the same way
        try (Statement s = new OracleDriver().defaultConnection().createStatement()) {
            // Copying only GC_PARSER_PROFILES gives schema NOPROFILE a parser profile and nothing
            // else. IF NOT EXISTS lets the test run again on the same database.
            s.execute("CREATE SCHEMA IF NOT EXISTS NOPROFILE");
            s.execute("CREATE TABLE IF NOT EXISTS NOPROFILE.GC_PARSER_PROFILES AS SELECT * FROM GEO.GC_PARSER_PROFILES");
        }
        GeocoderException first = assertThrows(GeocoderException.class, () -> reverse("noprofile", -71.0639, 42.3760, -1));
        GeocoderException e = assertThrows(GeocoderException.class, () -> reverse("noprofile", -71.0639, 42.3760, -1));
        // Equal descriptions show that the second call rebuilt the geocoders and failed in the
        // same way, rather than reporting some other error.
        assertEquals(first.description, e.description);
    }
}
