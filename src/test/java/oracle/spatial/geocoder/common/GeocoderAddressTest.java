/*
 * Checks that toPostalAddress lays out a parsed address line by line following the US profile's
 * format. Removing the region after parsing takes it off its line. When unformatted lines are set,
 * the output is those lines as given, each followed by a newline.
 */
package oracle.spatial.geocoder.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import oracle.spatial.geocoder.parser.AddressFormatProfile;
import oracle.spatial.geocoder.parser.GenericAddressParser;

import org.junit.jupiter.api.Test;

class GeocoderAddressTest {

    @Test
    void toPostalAddressLaysTheParsedAddressOutByTheProfileLines() throws Exception {
        GenericAddressParser parser = new GenericAddressParser(new AddressFormatProfile(
                getClass().getResource("/parser_profile_us.txt").getPath()));
        GeocoderAddress a = new GeocoderAddress();
        a.setName("Old State House");
        a.setStreet("123 North Main Street Apt 5");
        a.setBuiltUpArea("Boston");
        a.setOrder1("MA");
        a.setPostalCode("02110");
        a.setCountry("US");
        // Parsing upper-cases and abbreviates the fields before they are laid out, so North Main
        // Street comes out as N MAIN ST.
        parser.parse(a);
        // the empty PO box line and the empty lines below the country stay as one blank line each
        assertEquals("OLD STATE HOUSE \n\n123 N MAIN ST APT 5 \nBOSTON MA 02110 \nUS \n\n\nUNITED STATES",
                a.toPostalAddress(parser.getAddressFormat()));

        // Clearing order1 after parsing takes MA off the city line, while the city and postal code
        // stay on it.
        a.order1 = null;
        assertEquals("OLD STATE HOUSE \n\n123 N MAIN ST APT 5 \nBOSTON 02110 \nUS \n\n\nUNITED STATES",
                a.toPostalAddress(parser.getAddressFormat()));

        // With unformatted lines set, the output is those lines joined by newlines, keeping their
        // case and unparsed, with no blank lines and no country.
        a.unformattedAddressLines = new String[] { "Old State House", "Boston" };
        assertEquals("Old State House\nBoston\n", a.toPostalAddress(parser.getAddressFormat()));
    }
}
