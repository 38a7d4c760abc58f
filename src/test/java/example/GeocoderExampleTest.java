/*
 * Exercises the server-side geocoder library end to end through the example: configuration files
 * are parsed into a GeocoderConfigList, its first GeocoderConfig feeds a CountryProfileList, and
 * XML or JSON requests go through GeocoderExample.request to give response text that the tests
 * search with contains. The helper load builds a configuration from a file. The helper config
 * first writes a one-geocoder XML file into a JUnit temporary directory and then loads it. Time
 * zones and the static GeocoderVersion tables are checked directly on library objects. The file
 * paths are relative, so they resolve against the working directory.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import oracle.jdbc.OracleDriver;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.GeocoderVersion;
import oracle.spatial.geocoder.server.ConnectionManager;
import oracle.spatial.geocoder.server.CountryProfileList;
import oracle.spatial.geocoder.server.GeocoderConfig;
import oracle.spatial.geocoder.server.GeocoderConfigList;
import oracle.spatial.geocoder.server.GeocoderException;
import oracle.spatial.geocoder.server.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server-side library as the example joins it: configuration, requests, responses, version. */
class GeocoderExampleTest {

    /**
     * A relative path, so the tests must run with the project root as the working directory.
     */
    private static final String CONFIG = "src/main/resources/geocoder_config.xml";

    /**
     * Passes the file's absolute parent directory as the second argument. toAbsolutePath comes
     * first because a bare relative name such as config.xml has no parent, and getParent would
     * then return null.
     */
    private static GeocoderConfigList load(String path) throws Exception {
        return new GeocoderConfigList(path, Path.of(path).toAbsolutePath().getParent().toString());
    }

    /**
     * Wraps the given XML in a single geocoder element and writes it to config.xml, overwriting it
     * on each call, so repeated calls within one test reuse the same file.
     */
    private static GeocoderConfigList config(Path dir, String database) throws Exception {
        Path file = dir.resolve("config.xml");
        Files.writeString(file, "<GeocoderConfig><geocoder>" + database + "</geocoder></GeocoderConfig>");
        return load(file.toString());
    }

    @Test
    void everyConnectionFormReachesTheDataAndAGeocoderNeedsADatabase(@TempDir Path dir) throws Exception {
        // Three forms are tried: a full JDBC URL, separate thin-mode host, port and sid
        // attributes, and an empty database element. Each of them must still yield a geocoder
        // whose US profile can be read.
        for (String database : new String[] {
                "<database jdbc_connect_string=\"jdbc:oracle:thin:@//dbhost:1521/geocoder\" user=\"GEO\" password=\"GEO\"/>",
                "<database mode=\"thin\" host=\"dbhost\" port=\"1521\" sid=\"geocoder\" user=\"GEO\" password=\"GEO\"/>",
                "<database/>" }) {
            // The database string doubles as the assertion message, so a failure names the form
            // that broke.
            GeocoderConfig cfg = config(dir, database).geocoderConfigList.get(0);
            assertEquals("US", new CountryProfileList(cfg).getCountryProfile("US").getCountryCode2(), database);
        }
        // Without a database element the configuration constructor itself throws, and the exact
        // description text is asserted.
        GeocoderException e = assertThrows(GeocoderException.class, () -> config(dir, "<parameters/>"));
        assertEquals("null JDBC Connection, skip this geocoder", e.description);
    }

    @Test
    void aPoolManagerClosesAConnectionItReleases() throws Exception {
        // An in-memory H2 database supplies a connection that never came from the
        // ConnectionManager, so release is checked on a connection the manager did not hand out.
        Connection c = DriverManager.getConnection("jdbc:h2:mem:");
        new ConnectionManager().release(c);
        assertTrue(c.isClosed());
    }

    @Test
    void aLogOutputNamingTheStandardErrorLogsThereAndOpensNoFile(@TempDir Path dir) throws Exception {
        // The checked name is the output name followed by 0, in the working directory. The finally
        // block deletes it either way, so a failing run cannot leave it behind for later runs.
        Path file = Path.of("System.err0");
        try {
            config(dir, "<database/><logging><log_output name=\"System.err\"/></logging>");
            assertFalse(Files.exists(file));
        } finally {
            Files.deleteIfExists(file);
        }
    }

    @Test
    void anXmlRequestIsAnsweredWithMatchesAndAReverseResult() throws Exception {
        // The assertions match fragments of the response text, so attribute order within an
        // element matters while the order of elements does not.
        String response = GeocoderExample.request(load(CONFIG), Files.readString(Path.of("examples/request.xml")));
        assertTrue(response.contains("<geocode id=\"1\" match_count=\"1\">"), response);
        assertTrue(response.contains("longitude=\"-71.09\" latitude=\"42.3625\" match_code=\"1\""), response);
        assertTrue(response.contains("house_number=\"100\" street=\"MAIN ST\""), response);
        assertTrue(response.contains("street=\"MASSACHUSETTS AVE\" settlement=\"KENDALL SQUARE\""), response);
        assertTrue(response.contains("<geocode id=\"3\" match_count=\"1\">"), response);
        assertTrue(response.contains("house_number=\"48\" street=\"MAIN ST\" settlement=\"CHARLESTOWN\""), response);
        // get_timezone on the point's input_location
        assertTrue(response.contains("edge_id=\"1001\" timezone=\"America/New_York\" GMT_offset=\"-5\""), response);
    }

    @Test
    void aCountyInItsRegionIsAFullMatch() throws Exception {
        String response = GeocoderExample.request(load(CONFIG), "<geocode_request><address_list><input_location id=\"1\"><input_address>"
                + "<gen_form county=\"Suffolk\" region=\"MA\" country=\"US\"/></input_address></input_location></address_list></geocode_request>");
        // Match code 1 means a county given together with its region counts as a full match.
        assertTrue(response.contains("longitude=\"-71.05\" latitude=\"42.34\" match_code=\"1\""), response);
    }

    @Test
    void aRegionWithoutARealNameIsAnsweredWithItsName() throws Exception {
        // Adds region 2 twice with the same centre: once under its full name and once as the alias
        // row RI. Nothing removes these rows, so later tests on the same database also see region
        // 2.
        try (Statement s = new OracleDriver().defaultConnection().createStatement()) {
            s.execute("INSERT INTO GEO.GC_AREA_US (AREA_ID, AREA_NAME, LANG_CODE, ADMIN_LEVEL, LEVEL1_AREA_ID, CENTER_LONG, CENTER_LAT, "
                    + "COUNTRY_CODE_2, PARTITION_ID, IS_ALIAS) VALUES (2, 'RHODE ISLAND', 'ENG', 1, 2, -71.5, 41.7, 'US', 1, 'F'), "
                    + "(2, 'RI', 'ENG', 1, 2, -71.5, 41.7, 'US', 1, 'T')");
        }
        // The expected point is the region centre inserted above. order1_area must be RI, the name
        // the request used, not RHODE ISLAND.
        String response = GeocoderExample.request(load(CONFIG), "<geocode_request><address_list><input_location id=\"1\"><input_address>"
                + "<gen_form city=\"Providence\" region=\"RI\" country=\"US\"/></input_address></input_location></address_list></geocode_request>");
        assertTrue(response.contains("longitude=\"-71.5\" latitude=\"41.7\""), response);
        assertTrue(response.contains("order1_area=\"RI\""), response);
    }

    @Test
    void aJsonRequestIsAnsweredWithTimeZoneWhereAsked() throws Exception {
        // The JSON response is checked the same way, by fragments whose key order is fixed.
        String response = GeocoderExample.request(load(CONFIG), Files.readString(Path.of("examples/request.json")));
        assertTrue(response.contains("{\"id\":\"1\",\"x\":-71.09,\"y\":42.3625,\"houseNumber\":\"100\",\"street\":\"MAIN ST\""), response);
        assertTrue(response.contains("\"id\":\"2\",\"x\":-71.10975,\"y\":42.36565,\"houseNumber\":\"795\""), response);
        assertTrue(response.contains("\"matchCode\":1,\"timezone\":\"America/New_York\",\"GMT_offset\":\"-5\"}"), response);
        assertTrue(response.contains("{\"id\":\"3\",\"x\":-71.064,\"y\":42.376,\"houseNumber\":\"48\""), response);
        // Splitting into exactly two parts means the word timezone occurs once in the whole
        // response, so only one location got a time zone.
        assertEquals(2, response.split("timezone").length);
    }

    @Test
    void eachPointsTimeZoneIsLookedUpInItsOwnSrid() throws Exception {
        // One TimeZone instance serves both points in turn, so a lookup must not carry over the
        // SRID of the previous point.
        TimeZone tz = new TimeZone(new CountryProfileList(load(CONFIG).geocoderConfigList.get(0)).getCountryProfile("US"));
        GeocoderAddress mercator = new GeocoderAddress();
        // The third coordinate gives the SRID, 3857 (web mercator). The lonLat point below has
        // only two coordinates and so gives none.
        mercator.coordinates = new double[] { -7910797.16, 5217469.89, 3857 };
        GeocoderAddress lonLat = new GeocoderAddress();
        lonLat.coordinates = new double[] { -71.0639, 42.3760 };
        tz.setTimeZone(mercator);
        tz.setTimeZone(lonLat);
        assertEquals("America/New_York", mercator.getTimeZone());
        assertEquals("America/New_York", lonLat.getTimeZone());
    }

    @Test
    void theVersionAndTheCountryListOfEachConfiguration() throws Exception {
        // The getters are static and are read only after both constructors have run. Each map
        // value is a String array whose first entry is checked.
        new GeocoderVersion();
        new GeocoderVersion(load(CONFIG));
        assertTrue(GeocoderVersion.getGeocoderVersion().endsWith(":1"));
        assertEquals("1.0", ((String[]) GeocoderVersion.getGeocoderDataVersion().get("1:GEO"))[0]);
        assertEquals("US", ((String[]) GeocoderVersion.getGeocoderCountryList().get("1:GEO"))[0]);
    }
}
