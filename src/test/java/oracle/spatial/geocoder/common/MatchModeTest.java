/*
 * Checks how MatchMode turns a mode name into per-component flags. A blank or unknown name falls
 * back to DEFAULT, and EXACT requires every component. Each RELAX mode clears its own component
 * and some before it, and a RELAX_MASK clears only the components its letters name.
 */
package oracle.spatial.geocoder.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MatchModeTest {

    @Test
    void nullEmptyAndUnknownNamesMeanDefault() {
        // Null, empty, blank and unknown names all end up as DEFAULT, which requires the built-up
        // area but not the base name or the postal code.
        for (String name : new String[] { null, "", "  ", "NO_SUCH_MODE" }) {
            MatchMode m = new MatchMode(name);
            assertEquals("DEFAULT", m.matchModeStr);
            assertFalse(m.matchBaseName);
            assertFalse(m.matchPostalCode);
            assertTrue(m.matchBuiltupArea);
        }
    }

    @Test
    void exactIsStrictOnEveryComponent() {
        // The name is upper-cased, so a lower-case exact gives EXACT.
        MatchMode m = new MatchMode("exact");
        assertEquals("EXACT", m.matchModeStr);
        // All seven match flags must be true under EXACT, while fuzzy area matching stays off.
        assertTrue(m.matchStreetType && m.matchStreetSuffixPrefix && m.matchHouseNumber && m.matchBaseName
                && m.matchPostalCode && m.matchBuiltupArea && m.matchPoiName);
        assertFalse(m.matchBuiltupAreaFuzzy);
    }

    @Test
    void relaxModesFreeTheirComponentAndThoseBeforeIt() {
        // Relaxing the street type leaves the house number and base name still required.
        MatchMode type = new MatchMode("RELAX_STREET_TYPE");
        assertFalse(type.matchStreetType);
        assertTrue(type.matchHouseNumber && type.matchBaseName);

        MatchMode area = new MatchMode("RELAX_BUILTUP_AREA");
        // RELAX_BUILTUP_AREA also clears the postal code and base name, yet fuzzy area matching is
        // on only in the _FUZZY variant.
        assertFalse(area.matchBuiltupArea || area.matchPostalCode || area.matchBaseName);
        assertFalse(area.matchBuiltupAreaFuzzy);
        assertTrue(new MatchMode("RELAX_BUILTUP_AREA_FUZZY").matchBuiltupAreaFuzzy);

        MatchMode all = new MatchMode("RELAX_ALL");
        // RELAX_ALL clears the POI name, the built-up area and the street type alike; ADMIN_BOUND
        // is kept under its own name.
        assertFalse(all.matchPoiName || all.matchBuiltupArea || all.matchStreetType);
        assertFalse(new MatchMode("RELAX_POI_NAME").matchPoiName);
        assertEquals("ADMIN_BOUND", new MatchMode("ADMIN_BOUND").matchModeStr);
    }

    @Test
    void relaxMaskFreesTheNamedComponentsOnly() {
        // The mask keeps its full text as the mode name; HP frees the house number and the postal
        // code, and the other components tested stay required.
        MatchMode m = new MatchMode("RELAX_MASK=HP");
        assertEquals("RELAX_MASK=HP", m.matchModeStr);
        assertFalse(m.matchHouseNumber || m.matchPostalCode);
        assertTrue(m.matchBaseName && m.matchStreetType && m.matchBuiltupArea);
    }
}
