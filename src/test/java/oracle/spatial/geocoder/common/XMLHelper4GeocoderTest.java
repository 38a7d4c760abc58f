/*
 * Converts an XML geocode request into geocoder addresses and writes geocoder results back as XML.
 * convert returns one address per input_location in document order, carrying its id, match mode
 * and time-zone flag. Each address also carries address lines, form fields or point coordinates,
 * and the text addresses then go through the US parser. reverse takes one list per input and
 * writes a geocode element for each, with one match element per match, or an empty element when
 * nothing matched; matched builds such a match.
 */
package oracle.spatial.geocoder.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import oracle.spatial.geocoder.parser.AddressFormatProfile;
import oracle.spatial.geocoder.parser.GenericAddressParser;

import org.junit.jupiter.api.Test;

public class XMLHelper4GeocoderTest {

    /**
     * Three locations cover the three input shapes: unformatted lines with a match mode, a
     * gen_form with attributes, and a Point whose srsName names the SRID; get_timezone sits on the
     * root element.
     */
    static final String REQUEST = "<geocode_request get_timezone=\"true\">\n <address_list>\n"
            + "  <input_location id=\"1\">\n   <input_address match_mode=\"RELAX_BASE_NAME\">\n"
            + "    <us_unformatted>\n     <address_line value=\"123 N Main St Apt 5\"/>\n"
            + "     <address_line value=\"Boston MA 02110-1234\"/>\n    </us_unformatted>\n   </input_address>\n  </input_location>\n"
            + "  <input_location id=\"2\">\n   <input_address>\n    <gen_form house_number=\"200\" street=\"Massachusetts Ave\""
            + " city=\"Cambridge\" region=\"MA\" postal_code=\"02139\" country=\"US\"/>\n   </input_address>\n  </input_location>\n"
            + "  <input_location id=\"3\">\n   <Point srsName=\"SDO:8307\"><coordinates>-71.06, 42.36</coordinates></Point>\n"
            + "  </input_location>\n </address_list>\n</geocode_request>";

    @Test
    void convertGivesTheAddressesInDocumentOrderForTheParser() throws Exception {
        // A malformed or null request throws LBSException, as the second test shows, so the list
        // is returned only for a readable document.
        ArrayList list = XMLHelper4Geocoder.convert(REQUEST);
        assertEquals(3, list.size());
        GeocoderAddress lines = (GeocoderAddress) list.get(0);
        GeocoderAddress form = (GeocoderAddress) list.get(1);
        GeocoderAddress point = (GeocoderAddress) list.get(2);
        assertEquals("1", lines.id);
        assertArrayEquals(new String[] { "123 N Main St Apt 5", "Boston MA 02110-1234" }, lines.unformattedAddressLines);
        assertEquals("RELAX_BASE_NAME", lines.matchMode.matchModeStr);
        // The get_timezone attribute on the root shows up on the addresses, checked here on the
        // first.
        assertTrue(lines.timeZoneIsRequired());
        assertEquals("2", form.id);
        assertEquals("200", form.fullHouseNumber);
        assertTrue(form.houseNumberElemExists);
        assertEquals("3", point.id);
        // The coordinates text -71.06, 42.36 is split at the comma into two doubles, and no SRID
        // value is added to the array.
        assertArrayEquals(new double[] { -71.06, 42.36 }, point.coordinates);

        GenericAddressParser parser = new GenericAddressParser(new AddressFormatProfile(
                getClass().getResource("/parser_profile_us.txt").getPath()));
        // Each text address records its original form before parsing; the point location is not
        // parsed.
        lines.setOriginalAddressBeforeParsing();
        parser.parse(lines);
        form.setOriginalAddressBeforeParsing();
        parser.parse(form);
        assertEquals("N MAIN ST", lines.street);
        // The second address line yields the city even though its postal code carries an add-on.
        assertEquals("BOSTON", lines.builtUpArea);
        assertEquals("200", form.houseNumber);
        assertEquals("MASSACHUSETTS AVE", form.street);
        assertEquals("CAMBRIDGE", form.builtUpArea);
    }

    @Test
    void malformedRequestGivesLbsException() {
        LBSException e = assertThrows(LBSException.class,
                () -> XMLHelper4Geocoder.convert("<geocode_request><address_list>"));
        // An unclosed document is reported with error code 1, and a null request string also
        // throws LBSException.
        assertEquals(1, e.getErrorCode());
        assertThrows(LBSException.class, () -> XMLHelper4Geocoder.convert((String) null));
    }

    /** A match as the geocoder returns it: coordinates, match code, error message and vector. */
    public static GeocoderAddress matched() {
        // The constructor takes the country, then longitude, then latitude, and these come out as
        // the longitude and latitude attributes below.
        GeocoderAddress a = new GeocoderAddress("US", -71.0589, 42.3601);
        a.id = "7";
        a.houseNumber = "123";
        a.street = "N MAIN ST";
        a.builtUpArea = "BOSTON";
        a.order1 = "MA";
        a.postalCode = "02110";
        a.matchCode = 1;
        a.srid = 8307;
        // Stores the address's own computed vector as its input vector, so the match has a vector
        // to write.
        a.setInputVector(a.getInputVector());
        // The message is written unchanged into the error_message attribute.
        a.setErrorMesesage("????#ENUT?B281CP?");
        return a;
    }

    @Test
    void reverseWritesMatchedAndUnmatchedAddresses() {
        GeocoderAddress none = new GeocoderAddress();
        none.id = "8";
        // An unmatched address gives a geocode element with match_count 0 and no match children.
        none.setUnmatched();
        ArrayList perInput = new ArrayList();
        perInput.add(new ArrayList(java.util.List.of(matched())));
        perInput.add(new ArrayList(java.util.List.of(none)));
        // The outer list has one inner list per input, and an inner list holding only an unmatched
        // address still writes match_count 0.
        String xml = XMLHelper4Geocoder.reverse(perInput);
        assertTrue(xml.contains("<geocode id=\"7\" match_count=\"1\">"), xml);
        // The first match of an input has sequence 0, and the address fields follow the match
        // attributes.
        assertTrue(xml.contains("<match sequence=\"0\" longitude=\"-71.0589\" latitude=\"42.3601\" match_code=\"1\"  "
                + "error_message=\"????#ENUT?B281CP?\" match_vector=\"???10101110??000?\" srid=\"8307\">"), xml);
        assertTrue(xml.contains("house_number=\"123\" street=\"N MAIN ST\""), xml);
        assertTrue(xml.contains("<geocode id=\"8\" match_count=\"0\" />"), xml);
        // An empty result list gives error code 100 with a No match message.
        assertTrue(XMLHelper4Geocoder.reverse(new ArrayList()).contains("error_code=\"100\">\nNo match"));
    }
}
