/*
 * Checks that SQLGeocoderStub.load reads a 30-attribute STRUCT by position: index 1 becomes the
 * street, index 28 (a BigDecimal) becomes the numeric edge id, and index 29 becomes the error
 * message. All other attributes are left null.
 */
package oracle.spatial.geocoder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.sql.STRUCT;

import org.junit.jupiter.api.Test;

class SQLGeocoderStubLoadTest {

    @Test
    void theLastTwoAttributesAreTheEdgeIdAndTheErrorMessage() throws Exception {
        Object[] attributes = new Object[30];
        attributes[1] = "12 MAIN ST";
        attributes[28] = new BigDecimal(4711);
        attributes[29] = "????????????????";
        GeocoderAddress ga = SQLGeocoderStub.load(new STRUCT(attributes));
        assertEquals("12 MAIN ST", ga.street);
        assertEquals(4711, ga.edgeId);
        assertEquals("????????????????", ga.errorMessage.toString());
    }
}
