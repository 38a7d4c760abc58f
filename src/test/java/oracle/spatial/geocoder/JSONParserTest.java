/*
 * Runs JSONParser.main with standard output redirected into an autoflushing buffer, then checks
 * that the printed text holds the vendor, both streets, a name, a city and a postal code in
 * key:value form. The finally block restores System.out even if main throws.
 */
package oracle.spatial.geocoder;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class JSONParserTest {

    @Test
    void mainPrintsVendorStreetsAndWholeRequest() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            JSONParser.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        String printed = buf.toString();
        assertTrue(printed.contains("vendor:elocation"));
        assertTrue(printed.contains("street:16801 Feather Craft Ln"));
        assertTrue(printed.contains("street:1445 E I 65 SERVICE RD S"));
        assertTrue(printed.contains("name:Chevrolet Company"));
        assertTrue(printed.contains("city:Mobile"));
        assertTrue(printed.contains("postal_code:36606"));
    }
}
