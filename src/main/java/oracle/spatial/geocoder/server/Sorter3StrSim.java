package oracle.spatial.geocoder.server;

import java.util.ArrayList;

/**
 * Hands out GeocoderAddress results by ascending scoreStrSim, the edit distance to the requested
 * name, as ScoreComparator3 orders them; equal distances keep their order in the list.
 */
class Sorter3StrSim extends Sorter {
  Sorter3StrSim(ArrayList list) {
    super(list, new ScoreComparator3());
  }
}
