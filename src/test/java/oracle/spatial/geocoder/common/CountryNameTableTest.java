package oracle.spatial.geocoder.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;

class CountryNameTableTest {

    @Test
    void addedNamesJoinTheRowOfTheirCode() throws Exception {
        // A copy of the class of its own, so its table is as at the start of a run: not yet initialized
        Class<?> table = new URLClassLoader(new URL[] {
                CountryNameTable.class.getProtectionDomain().getCodeSource().getLocation() }, null)
                .loadClass(CountryNameTable.class.getName());
        Method add = table.getMethod("addCountryEntry", String[].class);
        Method name = table.getMethod("getCountryName", String.class);
        add.invoke(null, (Object) new String[] { "DE", null, null, "DEUTSCHLAND" });
        add.invoke(null, (Object) new String[] { " fr ", null, null, "LA FRANCE" });
        assertEquals("GERMANY", name.invoke(null, "DE"));
        assertEquals("GERMANY", name.invoke(null, "DEUTSCHLAND"));
        assertEquals("FRANCE", name.invoke(null, "FR"));
        assertEquals("FRANCE", name.invoke(null, "LA FRANCE"));

        // a new country whose 3-letter code is null outlives a new initialization
        add.invoke(null, (Object) new String[] { "XK", null, "KOSOVO" });
        table.getConstructor().newInstance();
        assertEquals("KOSOVO", name.invoke(null, "XK"));
    }
}
