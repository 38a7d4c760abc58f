/*
 * Tests SQLParserStub.parseAddress on address lines passed as an SDO_KEYWORDARRAY and on XML
 * requests. The parser fills the first element of a one-element out array, with fields upper-cased
 * and the postal add-on split off. The SQLData round trip of SQLParserStub and SQLGeocoderStub is
 * checked through a dynamic proxy. The proxy acts as both SQLOutput and SQLInput over one shared
 * list, so values are read back in the order they were written.
 */
package oracle.spatial.geocoder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLInput;
import java.sql.SQLOutput;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.OracleDriver;
import oracle.spatial.geocoder.parser.ProfileValidatorException;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;

import org.junit.jupiter.api.Test;

/** Parsing from SQL with the parser profile that the database holds (schema GEO). */
class SQLParserStubTest {

    /**
     * Each call opens the driver's default connection to build the array descriptor. The caller
     * gets back the whole out array, whose first element the parser fills.
     */
    private static SQLParserStub[] parse(String... lines) throws Exception {
        Connection conn = new OracleDriver().defaultConnection();
        SQLParserStub[] out = { new SQLParserStub() };
        SQLParserStub.parseAddress(new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_KEYWORDARRAY", conn), conn, lines),
                "US", "geo", out);
        return out;
    }

    @Test
    void addressLinesParseIntoTheOutObject() throws Exception {
        // BOSTON goes to settlement rather than municipality, and the unit APT 5 is split off from
        // the street.
        SQLParserStub p = parse("123 N Main St Apt 5", "Boston MA 02110-1234")[0];
        assertEquals("123", p.houseNumber);
        assertEquals("N", p.streetPrefix);
        assertEquals("MAIN", p.baseName);
        assertEquals("ST", p.streetType);
        assertEquals("APT 5", p.secUnit);
        assertEquals("BOSTON", p.settlement);
        assertNull(p.municipality);
        assertEquals("MA", p.region);
        assertEquals("02110", p.postalCode);
        assertEquals("1234", p.postalAddonCode);
        assertEquals("F", p.streetTypeBeforeStr);
    }

    @Test
    void xmlRequestParsesItsFirstLocation() throws Exception {
        SQLParserStub[] out = { new SQLParserStub() };
        // Only location 7 ends up in out[0], and location 8 is not parsed into it. sub_area maps
        // to settlement, and city maps to municipality.
        SQLParserStub.parseAddress("<geocode_request><address_list>"
                + "<input_location id=\"7\"><input_address><gen_form street=\"200 Massachusetts Ave\" sub_area=\"Charlestown\""
                + " city=\"Boston\" region=\"MA\" postal_code=\"02129\"/></input_address></input_location>"
                + "<input_location id=\"8\"><input_address><gen_form street=\"1 Elm St\" city=\"Cambridge\"/></input_address></input_location>"
                + "</address_list></geocode_request>", "US", "GEO", out);
        SQLParserStub p = out[0];
        assertEquals("200", p.houseNumber);
        assertEquals("MASSACHUSETTS", p.baseName);
        assertEquals("AVE", p.streetType);
        assertEquals("CHARLESTOWN", p.settlement);
        assertEquals("BOSTON", p.municipality);
        assertEquals("02129", p.postalCode);
    }

    @Test
    void aRequestKeepsItsAccentsWhateverEncodingItDeclares() throws Exception {
        SQLParserStub[] out = { new SQLParserStub() };
        // The request is already a Java string, so the declared ISO-8859-1 encoding must not
        // change its characters. The accented letter survives upper-casing.
        SQLParserStub.parseAddress("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><geocode_request><address_list>"
                + "<input_location id=\"1\"><input_address><gen_form street=\"1 Rue Desjardins\" city=\"Montr\u00e9al\"/>"
                + "</input_address></input_location></address_list></geocode_request>", "US", "GEO", out);
        assertEquals("MONTR\u00c9AL", out[0].settlement);
    }

    @Test
    void aCountryTheSchemaHasNoProfileForIsRejected() {
        // DE has no parser profile in schema GEO, so parsing must throw ProfileValidatorException,
        // and any other exception fails the test.
        assertThrows(ProfileValidatorException.class, () -> {
            Connection conn = new OracleDriver().defaultConnection();
            SQLParserStub.parseAddress(new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_KEYWORDARRAY", conn), conn,
                    new String[] { "1 Hauptstrasse", "Berlin" }), "DE", "GEO", new SQLParserStub[] { new SQLParserStub() });
        });
    }

    /** An SQL object stream that hands back what was written, in order. */
    private static Object stream(List<Object> values) {
        // Every method whose name starts with write appends its first argument. Any other method
        // removes and returns the head of the list. A reader therefore sees values in write order,
        // and a type that does not match the read method makes the call fail.
        return Proxy.newProxyInstance(SQLParserStubTest.class.getClassLoader(), new Class<?>[] { SQLInput.class, SQLOutput.class },
                (proxy, method, args) -> method.getName().startsWith("write") ? values.add(args[0]) : values.remove(0));
    }

    @Test
    void writeAndReadKeepTheAttributeOrder() throws Exception {
        SQLParserStub p = parse("123 N Main St Apt 5", "Boston MA 02110-1234")[0];
        p.id = 42;
        p.errorMessage = "????#ENUT?B281CP?";
        p.longitude = -71.05;
        p.latitude = 42.36;
        p.srid = 8307;
        List<Object> values = new ArrayList<>();
        p.writeSQL((SQLOutput) stream(values));
        // Each field checked below only lands where it was set if readSQL consumes the 31 values
        // in the same order writeSQL produced them.
        assertEquals(31, values.size());
        SQLParserStub q = new SQLParserStub();
        q.readSQL((SQLInput) stream(values), "SDO_GEO_ADDR");
        assertEquals(42, q.id);
        assertEquals("N", q.streetPrefix);
        assertEquals("1234", q.postalAddonCode);
        assertEquals("????#ENUT?B281CP?", q.errorMessage);
        assertEquals(-71.05, q.longitude);
        assertEquals(42.36, q.latitude);
        assertEquals(8307, q.srid);
        assertEquals("SDO_GEO_ADDR", q.getSQLTypeName());

        // The list is reused for a second round trip. This works only if the first readSQL took
        // every value written before it.
        SQLGeocoderStub g = new SQLGeocoderStub();
        g.latitude = 42.36;
        g.longitude = -71.05;
        g.matchCode = 1;
        g.stringScore = 100;
        g.writeSQL((SQLOutput) stream(values));
        SQLGeocoderStub h = new SQLGeocoderStub();
        h.readSQL((SQLInput) stream(values), "T");
        assertEquals(42.36, h.latitude);
        assertEquals(-71.05, h.longitude);
        assertEquals(1, h.matchCode);
        assertEquals(100, h.stringScore);
    }
}
