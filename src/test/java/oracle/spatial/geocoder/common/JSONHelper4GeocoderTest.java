/*
 * Builds geocoder addresses from the input locations of a JSON geocode request. An address that
 * carries fields should parse with the US profile, and one that carries only x, y and srid should
 * yield coordinates. The helper locations reads the JSON with Jackson into plain maps and wraps
 * each input_location entry for createGCAddrFromLocationNode, whose second argument is the number
 * of matches wanted.
 */
package oracle.spatial.geocoder.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.spatial.geocoder.JSONParser;
import oracle.spatial.geocoder.parser.AddressFormatProfile;
import oracle.spatial.geocoder.parser.GenericAddressParser;

import org.junit.jupiter.api.Test;

class JSONHelper4GeocoderTest {

    /** The input locations of a JSON geocode request, each in JSONParser's wrapper. */
    static JSONParser.InputLocation[] locations(String json) throws Exception {
        // Walks geocode_request, then address_list, then the input_location array; if any key is
        // missing, Map.get gives null and the next cast or get throws a NullPointerException.
        Map request = (Map) ((Map) new ObjectMapper().readValue(json, HashMap.class)).get("geocode_request");
        List list = (List) ((Map) request.get("address_list")).get("input_location");
        JSONParser.InputLocation[] locations = new JSONParser.InputLocation[list.size()];
        for (int i = 0; i < locations.length; i++) {
            // Each array element stays a raw map; the wrapper is what createGCAddrFromLocationNode
            // reads.
            locations[i] = new JSONParser.InputLocation((Map) list.get(i));
        }
        return locations;
    }

    @Test
    void requestLocationBecomesAnAddressThatParses() throws Exception {
        JSONParser.InputLocation[] in = locations("{\"geocode_request\":{\"address_list\":{\"input_location\":["
                + "{\"id\":\"5\",\"country\":\"US\",\"input_address\":{\"match_mode\":\"DEFAULT\",\"houseNumber\":\"12 A\","
                + "\"street\":\"Elm Street\",\"city\":\"Cambridge\",\"region\":\"Massachusetts\",\"postal_code\":\"02139-4307\"}},"
                + "{\"id\":\"6\",\"x\":\"-71.1\",\"y\":\"42.37\",\"srid\":\"8307\",\"input_address\":{}}]}}}");
        // The second argument, 3, comes back as nMultiMatch, and the request type is marked as
        // JSON.
        GeocoderAddress a = JSONHelper4Geocoder.createGCAddrFromLocationNode(in[0], 3);
        assertEquals("5", a.id);
        assertEquals("JSON", a.typeOfRequest);
        assertEquals(3, a.nMultiMatch);
        // The input house number 12 A is stored without its space as fullHouseNumber, and the
        // element is flagged as present; the city is upper-cased.
        assertEquals("12A", a.fullHouseNumber);
        assertTrue(a.houseNumberElemExists);
        assertEquals("CAMBRIDGE", a.builtUpArea);
        assertEquals("US", a.country);
        // The request has no address lines, so the lines array is empty but not null, which lets
        // the parser treat the address as fields.
        assertEquals(0, a.unformattedAddressLines.length);

        GenericAddressParser parser = new GenericAddressParser(new AddressFormatProfile(
                getClass().getResource("/parser_profile_us.txt").getPath()));
        // The original address is recorded before parsing, in the same order the SQL entry points
        // use.
        a.setOriginalAddressBeforeParsing();
        parser.parse(a);
        assertEquals("12", a.houseNumber);
        assertEquals("ELM ST", a.street);
        assertEquals("02139", a.postalCode);
        assertEquals("4307", a.postalAddonCode);
        // The region is checked through the format's abbreviation lookup, which gives MA for both
        // a name and an abbreviation, so the test does not depend on which form order1 holds.
        assertEquals("MA", parser.getAddressFormat().getRegionAbbr(a.order1));

        GeocoderAddress point = JSONHelper4Geocoder.createGCAddrFromLocationNode(in[1], 3);
        // A location with x, y and srid and an empty input_address yields the coordinates in that
        // order, with the srid as the third value, and no street.
        assertArrayEquals(new double[] { -71.1, 42.37, 8307 }, point.coordinates);
        assertNull(point.street);
    }
}
