/*
 * Tests GCUtil's JSON writers on one matched address and one unmatched address with id 8. It
 * covers quoted-key JSON, unquoted-key JSON, a JavaScript callback wrapper and the grouped JRS
 * form, whose input may be flat or nested by input.
 */
package oracle.spatial.geocoder.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.XMLHelper4GeocoderTest;

import org.junit.jupiter.api.Test;

class GCUtilTest {

    /** A match as the geocoder returns it, and an unmatched address without coordinates. */
    static ArrayList results() {
        GeocoderAddress a = XMLHelper4GeocoderTest.matched();
        // Turns on the matchVectorDetail object asserted in the JRS response.
        a.matchVectorDetail = true;
        GeocoderAddress none = new GeocoderAddress();
        none.id = "8";
        // Unmatched, so the writers emit only its id.
        none.setUnmatched();
        // A new mutable list on each call, so no test sees another's objects.
        return new ArrayList(List.of(a, none));
    }

    static final String MATCH = "\"id\":\"7\",\"x\":-71.0589,\"y\":42.3601,\"houseNumber\":\"123\",\"street\":\"N MAIN ST\","
            + "\"settlement\":\"BOSTON\",\"municipality\":\"\",\"region\":\"MA\",\"postalCode\":\"02110\",\"country\":\"US\","
            + "\"language\":\"\",\"name\":\"\",\"edgeId\":0,\"percent\":0.0,\"side\":\" \",\"matchVector\":\"???10101110??000?\","
            + "\"accuracy\":1,\"matchCode\":1";

    @Test
    void jsonResponsesWriteMatchedAndUnmatchedAddresses() {
        assertEquals("[{" + MATCH + "},{\"id\":\"8\"}]", GCUtil.getJSON2Response(results()));
        // The regex drops the quotes around keys only, so "id": becomes id: while string values
        // keep their quotes.
        assertEquals("[{" + MATCH.replaceAll("\"(\\w+)\":", "$1:") + "},{id:\"8\"}]", GCUtil.getJSONResponse(results()));
        String js = GCUtil.getJSResponse(results(), "r-1");
        assertTrue(js.startsWith("var _CBVarr1='[{id:\"7\",x:-71.0589"), js);
        // The callback id r-1 appears as r1, with the hyphen dropped, both in the variable name
        // and in the callBack call.
        assertTrue(js.endsWith("'\nMVXMLHttpRequest.callBack('r1',_CBVarr1);\n".substring(1)), js);
    }

    @Test
    void jrsResponseGroupsMatchesWithTheirVectorDetail() {
        String jrs = GCUtil.getJSON2Response4JRS(results());
        // Matches are grouped under the input's id with a matchCount, and each match is numbered
        // by sequence from 0.
        assertTrue(jrs.startsWith("[{\"id\":\"7\",\"matchCount\":\"1\",\"matches\":[{\"sequence\":\"0\",\"x\":-71.0589"), jrs);
        assertTrue(jrs.contains("\"matchCode\":1,\"matchVector\":\"???10101110??000?\",\"matchVectorDetail\":{"
                + "\"AddressPoint\":\"NotEvaluated\",\"POIName\":\"MatchedEmpty\",\"HouseOrBuildingNumber\":\"MatchedValue\""), jrs);
        assertTrue(jrs.endsWith("},{\"sequence\":\"1\"}]}]"), jrs);

        ArrayList perInput = new ArrayList(List.of(results()));
        // A list of lists makes both addresses matches of one input, so matchCount is 2.
        assertTrue(GCUtil.getJSON2Response4JRS(perInput).startsWith("[{\"id\":\"7\",\"matchCount\":\"2\",\"matches\":[{\"sequence\":\"0\""));
        // No input gives an empty JSON array.
        assertEquals("[]", GCUtil.getJSON2Response4JRS(new ArrayList()));
    }
}
