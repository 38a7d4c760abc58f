/*
 * Runs GenericAddressParser with the US profile over unformatted lines, formatted fields and bare
 * streets, and checks the fields it fills. parse writes its results into the GeocoderAddress it is
 * given, and the helper parse records the original address before parsing new lines. The last test
 * checks AddressParserPool, which keys parsers by country and user and falls back to a parser
 * added without a user.
 */
package oracle.spatial.geocoder.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.spatial.geocoder.common.GeocoderAddress;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GenericAddressParserTest {

    /**
     * One instance is shared by all tests, and the pool tests register this same instance.
     */
    static GenericAddressParser parser;

    @BeforeAll
    static void loadUsProfile() throws Exception {
        String file = GenericAddressParserTest.class.getResource("/parser_profile_us.txt").getPath();
        parser = new GenericAddressParser(new AddressFormatProfile(file));
    }

    /** Parses lines as the SQL entry points do: the original address is kept first. */
    static GeocoderAddress parse(String... lines) throws Exception {
        GeocoderAddress a = new GeocoderAddress();
        a.unformattedAddressLines = lines;
        a.setOriginalAddressBeforeParsing();
        parser.parse(a);
        return a;
    }

    @Test
    void twoLinesFillStreetUnitCityRegionAndPostalCode() throws Exception {
        AddressParserPool pool = new AddressParserPool();
        // The parser is registered under US and SCOTT, then found by the country name and a
        // lower-case user, so the pool matches both keys loosely.
        pool.addParser("US", "SCOTT", parser);
        GeocoderAddress a = new GeocoderAddress();
        a.unformattedAddressLines = new String[] { "123 N Main St Apt 5", "Boston MA 02110-1234" };
        a.setOriginalAddressBeforeParsing();
        pool.getParser("UNITED STATES", "scott").parse(a);

        // The street line splits into number, prefix, base name, type and unit; street keeps the
        // prefix, base name and type in short form but not the unit.
        assertEquals("123", a.houseNumber);
        assertEquals("N", a.streetPrefix);
        assertEquals("MAIN", a.baseName);
        assertEquals("ST", a.streetType);
        assertEquals("N MAIN ST", a.street);
        assertEquals("APT 5", a.secUnit);
        assertEquals("BOSTON", a.builtUpArea);
        assertEquals("MA", a.order1);
        assertEquals("02110", a.postalCode);
        // 02110-1234 splits into the five-digit code and its add-on.
        assertEquals("1234", a.postalAddonCode);
        // unformatted is set because the input came as address lines.
        assertTrue(a.unformatted);
    }

    @Test
    void poBoxOneLineWithCommasAndCityOnlyLines() throws Exception {
        // A PO box line gives poBox and no street, and the comma after the city is dropped.
        GeocoderAddress box = parse("P.O. Box 45", "Cambridge, MA 02139");
        assertEquals("45", box.poBox);
        assertNull(box.street);
        assertEquals("CAMBRIDGE", box.builtUpArea);
        assertEquals("02139", box.postalCode);

        // On a single line, commas separate the street from the city and the region.
        GeocoderAddress one = parse("200 Massachusetts Avenue, Cambridge, MA 02139");
        assertEquals("200", one.houseNumber);
        assertEquals("MASSACHUSETTS AVE", one.street);
        // fullStreetType keeps the input word, while street uses the abbreviation.
        assertEquals("AVENUE", one.fullStreetType);
        assertEquals("CAMBRIDGE", one.builtUpArea);
        assertEquals("MA", one.order1);

        // A line of only city and region leaves the street and place name empty and puts the full
        // region name in altRegionName.
        GeocoderAddress city = parse("Cambridge MA");
        assertEquals("CAMBRIDGE", city.builtUpArea);
        assertEquals("MA", city.order1);
        assertEquals("MASSACHUSETTS", city.altRegionName);
        assertNull(city.street);
        assertNull(city.name);
    }

    @Test
    void formattedAddressIsCompleted() throws Exception {
        GeocoderAddress a = new GeocoderAddress();
        // The fields are set through setters, and the parser splits the street and postal code and
        // looks up the region, leaving unformatted false.
        a.setStreet("123 Main Street");
        a.setBuiltUpArea("Boston");
        a.setOrder1("Massachusetts");
        a.setPostalCode("02110-1234");
        a.setCountry("US");
        a.setOriginalAddressBeforeParsing();
        parser.parse(a);

        assertEquals("123", a.houseNumber);
        assertEquals("MAIN", a.baseName);
        assertEquals("ST", a.streetType);
        assertEquals("STREET", a.fullStreetType);
        assertEquals("MAIN ST", a.street);
        assertEquals("02110", a.postalCode);
        assertEquals("1234", a.postalAddonCode);
        assertEquals("02110-1234", a.fullPostalCode);
        // The full region name is kept in altRegionName, and order1Unknown stays false because the
        // region is found.
        assertEquals("MASSACHUSETTS", a.altRegionName);
        assertFalse(a.order1Unknown);
        assertFalse(a.unformatted);
    }

    @Test
    void formattedLastLineHouseNumberAndUnknownRegion() throws Exception {
        GeocoderAddress a = new GeocoderAddress();
        a.setStreet("Elm St");
        // lastline is split into city, region and postal code in the same way as an address line.
        a.lastline = "Cambridge, MA 02139";
        // With a full house number set and marked present, houseNumber is taken from it: 12A gives
        // 12.
        a.setFullHouseNumber("12A");
        a.setHouseNumberElemExists(true);
        parser.parse(a);
        assertEquals("12", a.houseNumber);
        assertEquals("12A", a.fullHouseNumber);
        assertEquals("CAMBRIDGE", a.builtUpArea);
        assertEquals("MA", a.order1);
        assertEquals("02139", a.postalCode);

        GeocoderAddress b = new GeocoderAddress();
        // A region that the table does not know sets order1Unknown and leaves altRegionName null.
        b.setOrder1("Atlantis");
        parser.parse(b);
        assertTrue(b.order1Unknown);
        assertNull(b.altRegionName);
    }

    @Test
    void parseStreetSplitsAStreet() throws Exception {
        GeocoderAddress a = new GeocoderAddress();
        a.baseName = "";
        a.street = "North Main Street South";
        parser.parseStreet(a);
        assertEquals("N", a.streetPrefix);
        assertEquals("NORTH", a.fullStreetPrefix);
        assertEquals("MAIN", a.baseName);
        assertEquals("ST", a.streetType);
        assertEquals("S", a.streetSuffix);
        assertEquals("SOUTH", a.fullStreetSuffix);
        assertFalse(a.streetTypeBefore);
        assertFalse(a.streetTypeAttached);
        assertTrue(a.useStreetAsBaseName);
        // The street is rebuilt from the abbreviations, as N MAIN ST S, while the full prefix and
        // suffix keep the input words.
        assertEquals("N MAIN ST S", a.street);

        GeocoderAddress blank = new GeocoderAddress();
        blank.street = " ";
        parser.parseStreet(blank);
        // A blank street is left unchanged and no base name is set.
        assertEquals(" ", blank.street);
        assertNull(blank.baseName);
    }

    @Test
    void keywordsNeverTakeTheLastWordOfTheBaseName() throws Exception {
        // A prefix keyword that would leave no base name becomes the base name: North St gives the
        // base name NORTH and no prefix.
        GeocoderAddress north = parse("123 North St", "Boston MA");
        assertNull(north.streetPrefix);
        assertEquals("NORTH", north.baseName);
        assertEquals("ST", north.streetType);

        // A lone street type word becomes the base name, with its abbreviation kept as
        // candidateStreetType and baseNameIsStreetType set.
        GeocoderAddress avenue = parse("1 Avenue", "Boston MA");
        assertEquals("AVENUE", avenue.baseName);
        assertNull(avenue.streetType);
        assertEquals("AVE", avenue.candidateStreetType);
        assertTrue(avenue.baseNameIsStreetType);

        // Saint is abbreviated to ST inside the base name, while origBaseName keeps the input
        // words.
        GeocoderAddress saint = parse("9 Saint James Ave", "Boston MA");
        assertEquals("ST JAMES", saint.baseName);
        assertEquals("SAINT JAMES", saint.origBaseName);
    }

    @Test
    void oneLineWithoutCommasIsSplitAfterTheStreetType() throws Exception {
        // Without commas, the N after St stays in the street, and the unit, city and postal code
        // follow.
        GeocoderAddress a = parse("123 Main St N Apt 5 Boston MA 02110");
        assertEquals("MAIN ST N", a.street);
        assertEquals("APT 5", a.secUnit);
        assertEquals("BOSTON", a.builtUpArea);
        assertEquals("02110", a.postalCode);

        // A second line of only region and postal code leaves the city null.
        GeocoderAddress noCity = parse("123 Main St", "MA 02110");
        assertEquals("MAIN ST", noCity.street);
        assertNull(noCity.builtUpArea);
        assertEquals("MA", noCity.order1);
    }

    @Test
    void placeNamesIntersectionsLettersAndCountries() throws Exception {
        // A line with no number or street type before the city is taken as the place name, not the
        // street.
        GeocoderAddress name = parse("Broadway, Cambridge MA");
        assertEquals("BROADWAY", name.name);
        assertNull(name.street);

        // With three lines, the first is the place name and the second the street.
        GeocoderAddress hall = parse("Boston City Hall", "1 City Hall Sq", "Boston MA 02201");
        assertEquals("BOSTON CITY HALL", hall.name);
        assertEquals("CITY HALL SQ", hall.street);

        // The & joins two streets: the first becomes street and the second intersectStreet.
        GeocoderAddress cross = parse("Main St & Elm St", "Cambridge MA");
        assertEquals("MAIN ST", cross.street);
        assertEquals("ELM ST", cross.intersectStreet);

        // A separate letter after the number stays in fullHouseNumber with its space, while
        // houseNumber keeps the digits. With commas, the last line splits into city, full region
        // name and country.
        GeocoderAddress letter = parse("12 B Elm St", "Boston, Massachusetts, USA");
        assertEquals("12 B", letter.fullHouseNumber);
        assertEquals("12", letter.houseNumber);
        assertEquals("ELM", letter.baseName);
        assertEquals("MASSACHUSETTS", letter.order1);
        assertEquals("USA", letter.country);
        assertEquals("BOSTON", letter.builtUpArea);
    }

    @Test
    void blankLinesAndEmptyJsonLinesLeaveTheFields() throws Exception {
        // Blank, null and comma-only lines fill nothing and leave unformatted false.
        GeocoderAddress blank = parse(" ", null, ",");
        assertNull(blank.builtUpArea);
        assertFalse(blank.unformatted);

        GeocoderAddress json = new GeocoderAddress();
        // An empty lines array is parsed from the fields, so the street set through setStreet is
        // split.
        json.unformattedAddressLines = new String[0];
        json.setStreet("5 Elm St");
        parser.parse(json);
        assertEquals("ELM", json.baseName);
        assertEquals("5", json.houseNumber);
    }

    @Test
    void poolKeysAreCountryCodeAndUser() throws Exception {
        AddressParserPool pool = new AddressParserPool();
        // An empty pool gives null for any key.
        assertNull(pool.getParser("US", "SCOTT"));
        assertNull(pool.getParser("US"));
        pool.addParser("US", "SCOTT", parser);
        // With only SCOTT's parser registered, a lookup without a user still finds it, here by the
        // variant USA.
        assertSame(parser, pool.getParser("USA"));
        // Another user gets nothing until a parser without a user is added.
        assertNull(pool.getParser("US", "OTHER"));
        GenericAddressParser common = new GenericAddressParser(new AddressFormatProfile(
                GenericAddressParserTest.class.getResource("/parser_profile_us.txt").getPath()));
        // A null user registers the common parser that other users fall back to.
        pool.addParser("US", null, common);
        assertSame(common, pool.getParser("US", "OTHER"));
        // SCOTT's own parser still wins for SCOTT, with case ignored.
        assertSame(parser, pool.getParser("us", "Scott"));
        // Once a common parser exists, a lookup without a user returns that parser instead.
        assertSame(common, pool.getParser("US"));
    }
}
