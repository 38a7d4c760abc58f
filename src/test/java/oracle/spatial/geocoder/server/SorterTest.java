/*
 * Tests the orders that Sorter gives Roads by matchScore, and that Sorter2 and Sorter3StrSim give
 * GeocoderAddresses by matchCode and scoreStrSim. Each sorter is drained through hasNext and
 * getNext, so the assertions see its hand-out order. They also check the three comparators
 * directly on equal and unequal pairs, and the empty case.
 */
package oracle.spatial.geocoder.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Comparator;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.parser.AddressFormat;

import org.junit.jupiter.api.Test;

class SorterTest {

    /**
     * A road with no profile or format that carries only the score under test.
     */
    private static Road road(int matchScore) {
        Road r = new Road((CountryProfile) null, (AddressFormat) null);
        r.matchScore = matchScore;
        return r;
    }

    private static GeocoderAddress address(int matchCode, int scoreStrSim) {
        GeocoderAddress a = new GeocoderAddress();
        a.matchCode = matchCode;
        a.scoreStrSim = scoreStrSim;
        return a;
    }

    private static ArrayList drain(Sorter sorter) {
        ArrayList out = new ArrayList();
        while (sorter.hasNext())
            out.add(sorter.getNext());
        return out;
    }

    @Test
    void roadsComeByDescendingScoreAndTiesKeepTheirOrder() {
        // 40 roads in 4 score groups: enough for the merge sort, which rejects comparators that
        // never answer 0
        ArrayList roads = new ArrayList();
        for (int i = 0; i < 40; i++)
            roads.add(road((i % 4) * 100));
        ArrayList input = new ArrayList(roads);

        ArrayList sorted = drain(new Sorter(roads));

        // Sorting leaves the caller's list in its input order.
        assertEquals(input, roads);
        assertEquals(40, sorted.size());
        for (int i = 0; i < 40; i++) {
            int group = i / 10;
            // Worked example: i = 0 is group 0, input 3 (score 300); i = 10 is group 1, input 2
            // (score 200); i = 13 is input 14, the fourth road scoring 200.
            assertEquals(input.get(4 * (i % 10) + 3 - group), sorted.get(i));
        }
    }

    @Test
    void addressesComeByAscendingMatchCodeOrNameDistanceAndTiesKeepTheirOrder() {
        // Pairs are (matchCode, scoreStrSim). By code the order is b, d, a, c; by distance it is
        // b, c, a, d, with ties in input order each time.
        GeocoderAddress a = address(2, 5), b = address(1, 3), c = address(2, 3), d = address(1, 5);
        ArrayList list = new ArrayList();
        list.add(a);
        list.add(b);
        list.add(c);
        list.add(d);

        ArrayList byCode = drain(new Sorter2(list));
        assertEquals(b, byCode.get(0));
        assertEquals(d, byCode.get(1));
        assertEquals(a, byCode.get(2));
        assertEquals(c, byCode.get(3));

        ArrayList byDistance = drain(new Sorter3StrSim(list));
        assertEquals(b, byDistance.get(0));
        assertEquals(c, byDistance.get(1));
        assertEquals(a, byDistance.get(2));
        assertEquals(d, byDistance.get(3));
    }

    @Test
    void theScoreComparatorsAnswerZeroForEqualScoresAndOppositeSignsOtherwise() {
        // Each row holds a comparator, two items that compare equal, and a third item that sorts
        // ahead of them.
        Object[][] cases = { { new ScoreComparator(), road(100), road(100), road(200) },
                { new ScoreComparator2(), address(2, 5), address(2, 5), address(1, 3) },
                { new ScoreComparator3(), address(2, 5), address(1, 5), address(1, 3) } };
        for (Object[] c : cases) {
            Comparator order = (Comparator) c[0];
            assertEquals(0, order.compare(c[1], c[2]));
            assertEquals(0, order.compare(c[2], c[1]));
            assertEquals(1, order.compare(c[1], c[3]));
            assertEquals(-1, order.compare(c[3], c[1]));
        }
    }

    @Test
    void anEmptyListHasNothingToHandOut() {
        Sorter sorter = new Sorter(new ArrayList());
        assertFalse(sorter.hasNext());
        // An empty sorter gives null rather than throwing.
        assertNull(sorter.getNext());
    }
}
