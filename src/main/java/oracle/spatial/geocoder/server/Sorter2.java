package oracle.spatial.geocoder.server;

import java.util.ArrayList;

/**
 * Hands out GeocoderAddress results by ascending matchCode (1 is best), as ScoreComparator2
 * orders them; results with the same code keep their order in the list.
 */
class Sorter2 extends Sorter {
  Sorter2(ArrayList list) {
    super(list, new ScoreComparator2());
  }
}
