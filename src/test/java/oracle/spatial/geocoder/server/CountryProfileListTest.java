/*
 * Builds, once before all tests, an in-memory H2 database in Oracle mode with schema GCTEST
 * holding two country profiles (US and FR), US area and postal code tables, and an empty US road
 * segment table. Every test but one builds its profiles over that shared connection through
 * config, choosing only whether admin areas and postal codes are cached. The tests check finding
 * profiles by country code and by point, and which tables a profile sees. They check that regions,
 * municipalities, settlements and postal codes resolve by name, alias or id, both uncached and
 * cached, and that cached lookups hand out copies.
 */
package oracle.spatial.geocoder.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;

import oracle.jdbc.OracleDriver;
import oracle.spatial.geocoder.parser.AddressFormat;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Profiles, table marks, region lookups and caches over a small schema GCTEST in a plain H2
 * database (the statements of these classes bind with '?').
 */
class CountryProfileListTest {

    private static Connection conn;

    /**
     * Only these profile columns get values; the table's other columns stay NULL, and each VALUES
     * tuple below must follow this order.
     */
    private static final String PROFILE_COLUMNS = "COUNTRY_CODE_2, PRIMARY_LANG_CODE, LON, LAT, SRID, REGION_LEVEL, MUNICIPALITY_LEVEL, "
            + "SETTLEMENT_LEVEL, REGION_IS_ALLOWED, MUNICIPALITY_IS_ALLOWED, MUNICIPALITY_IS_OPTIONAL, TREAT_SETTLEMENT_AS_CITY, "
            + "TABLE_SUFFIX, INDEX_SUFFIX, PARTITION_KEY_COLUMN_NAME, VERSION";

    /**
     * Each area row below gives values in this order; LEVEL3 to LEVEL7 ids and ROAD_SEGMENT_ID
     * stay NULL.
     */
    private static final String AREA_COLUMNS = "AREA_ID, AREA_NAME, REAL_NAME, LANG_CODE, ADMIN_LEVEL, LEVEL1_AREA_ID, "
            + "LEVEL2_AREA_ID, CENTER_LONG, CENTER_LAT, POSTAL_CODE, COUNTRY_CODE_2, PARTITION_ID, IS_ALIAS";

    /**
     * Each postal code row gives values in this order; ROAD_SEGMENT_ID stays NULL.
     */
    private static final String POSTAL_COLUMNS = "POSTAL_CODE, SETTLEMENT_NAME, MUNICIPALITY_NAME, REGION_NAME, LANG_CODE, "
            + "SETTLEMENT_ID, MUNICIPALITY_ID, REGION_ID, CENTER_LONG, CENTER_LAT, COUNTRY_CODE_2, PARTITION_ID, NUM_STREETS";

    @BeforeAll
    static void createSchema() throws Exception {
        // MODE=Oracle makes H2 accept Oracle-style SQL, and DEFAULT_NULL_ORDERING=HIGH sorts NULLs
        // as the largest values, as Oracle does; the mem database lives only while a connection to
        // it is open.
        conn = DriverManager.getConnection("jdbc:h2:mem:profiles;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
        // ADMIN_LEVEL 1, 2 and 3 match the profile's region, municipality and settlement levels.
        // Region 1 has an official row and an alias row MA. Municipality 11 has the alias
        // CAMBRIDGEPORT. The name CHARLESTOWN is both municipality 12 and settlement 20, whose
        // level 2 id 10 is Boston. Postal code 02139 has no settlement.
        String[] sql = {
            "CREATE SCHEMA GCTEST",
            "CREATE TABLE GCTEST.GC_COUNTRY_PROFILE (COUNTRY_CODE_2 VARCHAR(2), PRIMARY_LANG_CODE VARCHAR(3), "
                + "LANG_CODE_2 VARCHAR(3), LANG_CODE_3 VARCHAR(3), LANG_CODE_4 VARCHAR(3), LON DOUBLE, LAT DOUBLE, "
                + "SRID INTEGER, REGION_LEVEL INTEGER, MUNICIPALITY_LEVEL INTEGER, SETTLEMENT_LEVEL INTEGER, "
                + "REGION_IS_ALLOWED CHAR(1), REGION_IS_OPTIONAL CHAR(1), REGION_IS_REQUIRED CHAR(1), "
                + "MUNICIPALITY_IS_ALLOWED CHAR(1), MUNICIPALITY_IS_OPTIONAL CHAR(1), MUNICIPALITY_IS_REQUIRED CHAR(1), "
                + "TREAT_SETTLEMENT_AS_CITY CHAR(1), USE_CONTEXT_CITY CHAR(1), USE_CONTEXT_ROAD CHAR(1), "
                + "SEPERATE_PREFIX CHAR(1), SEPERATE_STREET_TYPE CHAR(1), SEPERATE_SUFFIX CHAR(1), TIME_ZONE_ALLOWED CHAR(1), "
                + "TABLE_SUFFIX VARCHAR(10), INDEX_SUFFIX VARCHAR(10), PARTITION_KEY_COLUMN_NAME VARCHAR(30), VERSION VARCHAR(10))",
            "CREATE TABLE GCTEST.GC_AREA_US (AREA_ID BIGINT, AREA_NAME VARCHAR(64), REAL_NAME VARCHAR(64), LANG_CODE VARCHAR(3), "
                + "ADMIN_LEVEL INTEGER, LEVEL1_AREA_ID BIGINT, LEVEL2_AREA_ID BIGINT, LEVEL3_AREA_ID BIGINT, LEVEL4_AREA_ID BIGINT, "
                + "LEVEL5_AREA_ID BIGINT, LEVEL6_AREA_ID BIGINT, LEVEL7_AREA_ID BIGINT, CENTER_LONG DOUBLE, CENTER_LAT DOUBLE, "
                + "ROAD_SEGMENT_ID BIGINT, POSTAL_CODE VARCHAR(16), COUNTRY_CODE_2 VARCHAR(2), PARTITION_ID INTEGER, IS_ALIAS CHAR(1))",
            "CREATE TABLE GCTEST.GC_POSTAL_CODE_US (POSTAL_CODE VARCHAR(16), SETTLEMENT_NAME VARCHAR(64), MUNICIPALITY_NAME VARCHAR(64), "
                + "REGION_NAME VARCHAR(64), LANG_CODE VARCHAR(3), SETTLEMENT_ID BIGINT, MUNICIPALITY_ID BIGINT, REGION_ID BIGINT, "
                + "CENTER_LONG DOUBLE, CENTER_LAT DOUBLE, ROAD_SEGMENT_ID BIGINT, COUNTRY_CODE_2 VARCHAR(2), PARTITION_ID INTEGER, "
                + "NUM_STREETS INTEGER)",
            "CREATE TABLE GCTEST.GC_ROAD_SEGMENT_US (ROAD_SEGMENT_ID BIGINT)",
            "INSERT INTO GCTEST.GC_COUNTRY_PROFILE (" + PROFILE_COLUMNS + ") VALUES "
                + "('US', 'ENG', -98.6, 39.8, 8307, 1, 2, 3, 'T', 'T', 'T', 'T', '_US', '_US', 'PARTITION_ID', '1.0'), "
                + "('FR', 'FRE', 2.2, 46.2, 8307, 1, 2, 3, 'T', 'T', 'T', 'T', '_FR', '_FR', 'PARTITION_ID', '1.0')",
            "INSERT INTO GCTEST.GC_AREA_US (" + AREA_COLUMNS + ") VALUES "
                + "(1, 'MASSACHUSETTS', 'MASSACHUSETTS', 'ENG', 1, 1, NULL, -71.8, 42.26, NULL, 'US', 1, 'F'), "
                + "(1, 'MA', 'MASSACHUSETTS', 'ENG', 1, 1, NULL, -71.8, 42.26, NULL, 'US', 1, 'T'), "
                + "(10, 'BOSTON', 'BOSTON', 'ENG', 2, 1, 10, -71.06, 42.36, '02110', 'US', 1, 'F'), "
                + "(11, 'CAMBRIDGEPORT', 'CAMBRIDGE', 'ENG', 2, 1, 11, -71.11, 42.37, '02139', 'US', 1, 'T'), "
                + "(11, 'CAMBRIDGE', 'CAMBRIDGE', 'ENG', 2, 1, 11, -71.11, 42.37, '02139', 'US', 1, 'F'), "
                + "(12, 'CHARLESTOWN', 'CHARLESTOWN', 'ENG', 2, 1, 12, -71.69, 42.19, '01540', 'US', 1, 'F'), "
                + "(20, 'CHARLESTOWN', 'CHARLESTOWN', 'ENG', 3, 1, 10, -71.06, 42.38, '02129', 'US', 1, 'F')",
            "INSERT INTO GCTEST.GC_POSTAL_CODE_US (" + POSTAL_COLUMNS + ") VALUES "
                + "('02139', NULL, 'CAMBRIDGE', 'MASSACHUSETTS', 'ENG', NULL, 11, 1, -71.104, 42.364, 'US', 1, 110), "
                + "('02129', 'CHARLESTOWN', 'BOSTON', 'MASSACHUSETTS', 'ENG', 20, 10, 1, -71.063, 42.378, 'US', 1, 60)",
        };
        // The statements run in array order, so each table exists before its INSERT, and the
        // statement is closed afterwards.
        try (Statement st = conn.createStatement()) {
            for (String s : sql)
                st.execute(s);
        }
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        // Closing the only connection also discards the in-memory database.
        conn.close();
    }

    /**
     * Binds the config to the shared connection and schema GCTEST; only the two cache flags vary
     * between tests.
     */
    private static GeocoderConfig config(boolean cacheAdmin, boolean cachePostalCode) {
        GeocoderConfig config = new GeocoderConfig(75, 4, conn, "GCTEST");
        config.cacheAdmin = cacheAdmin;
        config.cachePostalCode = cachePostalCode;
        return config;
    }

    /**
     * The lower-case schema name still reaches the schema created as GCTEST, as the area table
     * name asserted below shows.
     */
    private static CountryProfile us(boolean cacheAdmin, boolean cachePostalCode) throws GeocoderException {
        return new CountryProfileList(config(cacheAdmin, cachePostalCode), "gctest", "US").getCountryProfile("US");
    }

    @Test
    void aCountrysProfileMarksTheTablesOfItsSchemaThatExistAsRoadLooksThemUp() throws Exception {
        CountryProfileList list = new CountryProfileList(config(false, false), "gctest", "US");
        // The FR profile row exists, but the list was built for US only, so FR is not found.
        assertNull(list.getCountryProfile("FR"));
        CountryProfile us = list.getCountryProfile("US");
        // The name joins the schema, GC_AREA and the profile's TABLE_SUFFIX '_US'.
        assertEquals("GCTEST.GC_AREA_US", us.getAreaTableName());

        // GC_ROAD_SEGMENT_US exists, although it is empty, so roadSegmentTable is set; no address
        // point table was created, so addressPointTable is not.
        Road road = new Road(us, (AddressFormat) null, Boolean.TRUE);
        assertTrue(road.roadSegmentTable);
        assertFalse(road.addressPointTable);
    }

    @Test
    void anUnknownSchemaIsAGeocoderError() {
        // The schema was never created, and the failure is expected as a GeocoderException rather
        // than a raw SQLException.
        assertThrows(GeocoderException.class, () -> new CountryProfileList(config(false, false), "NOSUCH"));
    }

    @Test
    void aPointGetsTheProfilesWithTheNearestCentresFirst() throws Exception {
        // The two-argument constructor loads every profile, both FR and US.
        CountryProfileList list = new CountryProfileList(config(false, false), "GCTEST");
        // Worked numbers: from (2.35, 48.85) the FR centre (2.2, 46.2) lies about 2.7 degrees away
        // and the US centre (-98.6, 39.8) about 101, so FR comes first.
        CountryProfile[] paris = list.getCountryProfile(2.35, 48.85);
        assertEquals("FR", paris[0].getCountryCode2());
        assertEquals("US", paris[1].getCountryCode2());
    }

    @Test
    void regionsResolveFromTheAreaTableByNameOrAliasAndById() throws Exception {
        CountryProfile us = us(false, false);
        // With cacheAdmin off, municipalities are read from the area table.
        assertFalse(us.municipalityIsCached());

        // MA matches only the alias row. The single result still carries id 1 and the official
        // REAL_NAME.
        ArrayList byAlias = new Region(us, "MA").resolve();
        assertEquals(1, byAlias.size());
        assertEquals(1, ((Region) byAlias.get(0)).getRegionId());
        assertEquals("MASSACHUSETTS", ((Region) byAlias.get(0)).getRealName());
        // An unknown region gives an empty list on this path, while the cached municipality lookup
        // below gives null.
        assertTrue(new Region(us, "NOWHERE").resolve().isEmpty());

        // A municipality built from its row finds its region by the row's level 1 id
        AdminArea boston = new AdminArea(10, "BOSTON", "BOSTON", "ENG", 2, 0, "02110", "US", 1);
        boston.setParentAreaIds(1, 10, 0, 0, 0, 0, 0);
        assertEquals("MASSACHUSETTS", new Municipality(us, boston).regionName);
    }

    @Test
    void cachedAreasResolveAliasesAndIdsAsTheAreaTableDoes() throws Exception {
        CountryProfile us = us(true, false);
        assertTrue(us.municipalityIsCached());

        // The region is given by its alias MA, yet the result is area 10 with the official region
        // name.
        ArrayList boston = new Municipality(us, "BOSTON", "MA").resolve();
        assertEquals(1, boston.size());
        assertEquals(10, ((AdminArea) boston.get(0)).getAreaId());
        assertEquals("MASSACHUSETTS", ((Municipality) boston.get(0)).regionName);
        assertNull(new Municipality(us, "BOSTON", "NOWHERE").resolve());

        // No row in FRE: the official row of the language there is, as a Municipality
        AdminArea cambridge = (AdminArea) new Municipality(us, 11, 1, "FRE").resolve().get(0);
        assertEquals("CAMBRIDGE", cambridge.getName());
        assertEquals("MASSACHUSETTS", ((Municipality) cambridge).regionName);
        // Lookups hand out copies
        cambridge.areaName = "CHANGED";
        // Renaming the earlier result left the cached entry unchanged.
        assertEquals("CAMBRIDGE", ((AdminArea) new Municipality(us, 11, 1, "ENG").resolve().get(0)).getName());
    }

    @Test
    void aSettlementByIdTakesItsMunicipalityAndRegionFromItsRow() throws Exception {
        // On the sample data, uncached: the municipality lookup by id binds ':1', which the stand-in reads
        GeocoderConfig config = new GeocoderConfig(75, 4, new OracleDriver().defaultConnection(), "GEO");
        config.cacheAdmin = false;
        CountryProfile us = new CountryProfileList(config, "geo", "US").getCountryProfile("US");
        Settlement charlestown = (Settlement) new Settlement(us, 20, 1, "ENG").resolve().get(0);
        assertEquals("BOSTON", charlestown.municipalityName);
        assertEquals("MASSACHUSETTS", charlestown.regionName);
        // An unknown settlement id gives null, not an empty list.
        assertNull(new Settlement(us, 99, 1, "ENG").resolve());
    }

    @Test
    void aCachedSettlementNameAlsoGivesTheMunicipalityOfThatNameElsewhere() throws Exception {
        // Settlement 20 lies in Boston, not in municipality 12 of the same name
        ArrayList charlestown = new Settlement(us(true, false), "CHARLESTOWN").resolve();
        // Two area rows are named CHARLESTOWN, but only one result comes back: municipality 12.
        assertEquals(1, charlestown.size());
        assertEquals(12, ((Municipality) charlestown.get(0)).getAreaId());
    }

    @Test
    void cachedPostalCodesPreferTheAddonAndComeAsFreshCopies() throws Exception {
        CountryProfile us = us(false, true);
        // cachePostalCode alone turns on the postal code cache.
        assertTrue(us.postalCodeIsCached());

        // With addon 29, only 02129 of the two codes starting 021 is returned; the result keeps
        // the very same profile object.
        ArrayList withAddon = new PostalCode(us, "021", "29", "ENG").resolve(null);
        assertEquals(1, withAddon.size());
        PostalCode charlestown = (PostalCode) withAddon.get(0);
        assertEquals("02129", charlestown.postalCode);
        assertSame(us, charlestown.countryProfile);
        // Addon 5 gives no stored code, so both codes starting 021 come back.
        assertEquals(2, new PostalCode(us, "021", "5", "ENG").resolve(null).size());
        assertNull(new PostalCode(us, "99999", null, "ENG").resolve(null));

        // Changing this copy must not reach the cache, as the fresh lookup below shows.
        charlestown.settlementName = "CHANGED";
        PostalCode again = (PostalCode) new PostalCode(us, "02129", null, "ENG").resolve(null).get(0);
        assertEquals("CHARLESTOWN", again.settlementName);
    }
}
