/*
 * Checks what AddressFormat derives from a profile. From the AFS come the line of each address
 * element and its position within that line. From the profile's tables come the keyword lookups,
 * and the file also checks the format expressions and the tokenizer the parser uses. Most tests
 * share the US profile loaded once in loadUsProfile, while the others build small profiles with
 * profile() and a hand-written AFS and run GenericAddressParser over them. A malformed AFS fails
 * the constructor with a SAXException, and a bad format regular expression fails it with a
 * GeocoderException.
 */
package oracle.spatial.geocoder.parser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.server.GeocoderException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.NodeList;

class AddressFormatTest {

    static AddressFormat us;

    @BeforeAll
    static void loadUsProfile() throws Exception {
        String file = AddressFormatTest.class.getResource("/parser_profile_us.txt").getPath();
        // Loaded once for the whole class; the tests only read from it.
        us = new AddressFormat(new AddressFormatProfile(file));
    }

    /** A profile of the minimal valid shape, with the given AFS and keyword tables. */
    static AddressFormatProfile profile(String afs) {
        AddressFormatProfile p = new AddressFormatProfile();
        // The country row gives the code, the three-letter code and the name; no keyword table is
        // filled, so each test sets the tables it needs.
        p.countryTable = new String[] { "ZZ", "ZZZ", "TESTLAND" };
        p.formatString = afs;
        return p;
    }

    @Test
    void linesAndPositionsFollowTheAfs() {
        assertEquals(0, us.getPlaceNameLineOrder());
        assertEquals(1, us.getPoBoxLineOrder());
        assertEquals(2, us.getStreetAddressLineOrder());
        assertEquals(3, us.getCityLineOrder());
        assertEquals(3, us.getRegionLineOrder());
        assertEquals(3, us.getPostalCodeLineOrder());
        assertEquals(4, us.getCountryLineOrder());
        // Within the street line the elements appear in the order house number, prefix, base name,
        // type, suffix and second unit.
        int[] street = { us.getHouseNumberInLineOrder(), us.getStreetPrefixInLineOrder(), us.getStreetBaseNameInLineOrder(),
                us.getStreetTypeInLineOrder(), us.getStreetSuffixInLineOrder(), us.getSecondUnitInLineOrder() };
        assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5 }, street);
        assertArrayEquals(new int[] { 0, 1, 2, 0 }, new int[] { us.getCityInLineOrder(), us.getRegionInLineOrder(),
                us.getPostalCodeInLineOrder(), us.getCountryInLineOrder() });
        // The US AFS has no sub_area and does not mark the region optional.
        assertFalse(us.subAreaIsAllowed());
        assertFalse(us.isRegionOptional());
    }

    @Test
    void keywordLookups() throws Exception {
        // The region lookup ignores case and accepts a name or an abbreviation; an unknown or null
        // input gives null.
        assertEquals("CA", us.getRegionAbbr("california"));
        assertEquals("CA", us.getRegionAbbr("CA"));
        assertNull(us.getRegionAbbr("ATLANTIS"));
        assertNull(us.getRegionAbbr(null));
        assertEquals("AVE", us.getStreetType("Avenue"));
        assertEquals("ESPLANADE", us.getStreetType("esplanade"));
        // The house number keeps the leading number: 12A gives 12, the range 2200-2298 gives 2200,
        // and a word without digits gives null.
        assertEquals("12", us.getHouseNumber("12A"));
        assertEquals("2200", us.getHouseNumber("2200-2298"));
        assertNull(us.getHouseNumber("MAIN"));
        // The country lookup takes names, variants and codes: usa gives UNITED STATES and DE gives
        // GERMANY.
        assertEquals("UNITED STATES", us.getCountry("usa"));
        assertEquals("GERMANY", us.getCountry("DE"));
        assertNull(us.getCountry(null));
        // every cell of the tables that the geocoder prunes house numbers with is a keyword
        assertArrayEquals(new String[] { "ST", "STREET", "STR" }, us.getStreetTypeKeywords().getTable()[0]);
        assertArrayEquals(new String[] { "N", "NORTH" }, us.getPrefixKeywords().getTable()[0]);
        assertEquals("S", us.getSuffixKeywords().getKeyword("SOUTH"));
    }

    @Test
    void minimalAfsGetsDefaultStreetTypesAndSubArea() throws Exception {
        // The street type comes before the base name, and there is no city. The second line holds
        // a sub_area and an optional region, and the upper-case root ADDRESS_FORMAT is accepted.
        AddressFormatProfile p = profile("<ADDRESS_FORMAT><address_line><street_address><house_number></house_number>"
                + "<street_name><street_type></street_type><base_name></base_name></street_name></street_address>"
                + "</address_line><address_line><sub_area></sub_area><region optional=\"YES\"></region></address_line></ADDRESS_FORMAT>");
        // A single street type placed BEFORE and SEPARATE, whose output and keyword are both RUE.
        p.streetTypeTable = new String[][] { { "BEFORE", "SEPARATE", "RUE", "RUE" } };
        GenericAddressParser parser = new GenericAddressParser(p);
        AddressFormat f = parser.getAddressFormat();
        assertTrue(f.subAreaIsAllowed());
        assertTrue(f.isRegionOptional());
        // With no city element, the city line order is -1.
        assertEquals(-1, f.getCityLineOrder());
        assertEquals("RUE", f.getStreetType("rue"));
        // The house_number element gives no format, so getHouseNumber finds nothing even in 12.
        assertNull(f.getHouseNumber("12"));

        GeocoderAddress a = new GeocoderAddress();
        a.street = "Rue de la Paix";
        // parseStreet finds RUE at the start because its position is BEFORE, keeps the rest as the
        // base name and rebuilds the street from the type and the base name.
        parser.parseStreet(a);
        assertEquals("RUE", a.streetType);
        assertTrue(a.streetTypeBefore);
        assertEquals("DE LA PAIX", a.baseName);
        assertEquals("RUE DE LA PAIX", a.street);

        GeocoderAddress b = new GeocoderAddress();
        b.unformattedAddressLines = new String[] { "Rue Neuve", "Centre" };
        // The AFS has no city, so the second line's text goes to subArea.
        parser.parse(b);
        assertEquals("CENTRE", b.subArea);
        assertEquals("NEUVE", b.baseName);
    }

    @Test
    void inLineStreetTypesAreSplitFromTheWord() throws Exception {
        // The house number follows the street name and must be digits, and a five-digit postal
        // code comes before the city.
        AddressFormatProfile p = profile("<address_format><address_line><street_address><street_name><base_name></base_name>"
                + "<street_type></street_type></street_name><house_number><format>\\d+</format></house_number></street_address>"
                + "</address_line><address_line><postal_code><format>\\d\\d\\d\\d\\d</format></postal_code><city></city>"
                + "</address_line></address_format>");
        // An in-line type placed AFTER and ATTACHED, with output STR and keywords STRASSE and STR,
        // split off the end of a word.
        p.inLineStreetTypeTable = new String[][] { { "AFTER", "ATTACHED", "STR", "STRASSE", "STR" } };
        GenericAddressParser parser = new GenericAddressParser(p);
        GeocoderAddress a = new GeocoderAddress();
        a.unformattedAddressLines = new String[] { "Hauptstrasse 12", "10115 Berlin" };
        parser.parse(a);
        // Hauptstrasse ends in STRASSE, so the word splits into base name HAUPT and type STR, and
        // the street is rebuilt attached as HAUPTSTR.
        assertEquals("HAUPT", a.baseName);
        assertEquals("STR", a.streetType);
        assertEquals("STRASSE", a.fullStreetType);
        assertTrue(a.streetTypeAttached);
        assertEquals("HAUPTSTR", a.street);
        assertEquals("12", a.houseNumber);
        assertEquals("10115", a.postalCode);
        assertEquals("BERLIN", a.builtUpArea);
    }

    @Test
    void badAfsAndBadExpressionsFailTheParser() {
        // An unclosed root element fails in XML parsing itself.
        assertThrows(org.xml.sax.SAXException.class, () -> new AddressFormat(profile("<address_format>")));
        GeocoderException e = assertThrows(GeocoderException.class, () -> new AddressFormat(profile(
                "<address_format><address_line><street_address><house_number><format>\\d+[</format></house_number>"
                + "<street_name><base_name/><street_type/></street_name></street_address></address_line></address_format>")));
        // The message quotes the expression that failed to compile.
        assertTrue(e.getMessage().contains("\\d+["));
    }

    @Test
    void formatExpressionsMatchReplaceAndGiveOutputs() throws Exception {
        // Two expressions: $[pf] followed by digits, and $[st] alone; below, $[pf] takes NORTH and
        // $[st] takes STREET and avenue.
        NodeList formats = AddressFormat.parseString("<f><format>$[pf] \\d+</format><format>$[st]</format></f>")
                .getDocumentElement().getChildNodes();
        FormatExpression fe = new FormatExpression(formats, us);
        String[] t = { "MAIN", "NORTH", "12", "X" };
        // match returns the index after the matched tokens: from index 1, NORTH and 12 match and
        // give 3, while from index 0, MAIN does not match and gives -1.
        assertEquals(3, fe.match(t, 1));
        assertEquals(-1, fe.match(t, 0));
        assertEquals(1, fe.match(new String[] { "STREET" }, 0));
        assertEquals(3, fe.matchAndReplace(t, 1));
        // matchAndReplace puts the matched output into the first matched token, joined with a
        // space, and blanks the rest, so NORTH 12 becomes N 12 and the 12 slot becomes empty.
        assertArrayEquals(new String[] { "MAIN", "N 12", "", "X" }, t);
        // The whole string must match one expression: avenue gives AVE, but avenue x gives null
        // and so does null.
        assertEquals("AVE", fe.getMatchedOutput("avenue"));
        assertNull(fe.getMatchedOutput("avenue x"));
        assertNull(fe.getMatchedOutput(null));
        NodeList none = AddressFormat.parseString("<f/>").getDocumentElement().getChildNodes();
        // With no format children, no expression can match.
        assertEquals(-1, new FormatExpression(none, us).match(t, 0));
    }

    @Test
    void tokenizerSplitsSignsAndDropsDots() {
        // Dots and commas are dropped, and #, & and @ become tokens of their own, while hyphens
        // and slashes stay inside tokens. Text is upper-cased, and a null line gives an empty
        // array.
        String[][] t = AddressTokenizer.getAddressTokens(new String[] { "P.O. Box 5, #7 a&b", null, "02110-1234 1/2 @x" }, us);
        assertArrayEquals(new String[] { "PO", "BOX", "5", "#", "7", "A", "&", "B" }, t[0]);
        assertEquals(0, t[1].length);
        assertArrayEquals(new String[] { "02110-1234", "1/2", "@", "X" }, t[2]);
    }
}
