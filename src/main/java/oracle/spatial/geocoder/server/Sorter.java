package oracle.spatial.geocoder.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Hands out the candidates of a list (Road, Intersection, POI, CityPOI, RegionPOI or CountyPOI)
 * by descending matchScore, as ScoreComparator orders them. Candidates that score the same keep
 * their order in the list. The list itself is left as it is.
 */
class Sorter {
  private ArrayList sorted;
  private int next = 0;

  Sorter(ArrayList list) {
    this(list, new ScoreComparator());
  }

  Sorter(ArrayList list, Comparator scoreOrder) {
    sorted = new ArrayList(list);
    Collections.sort(sorted, scoreOrder);
  }

  boolean hasNext() {
    return next < sorted.size();
  }

  /**
   * The next candidate, or null after the last.
   */
  Object getNext() {
    return hasNext() ? sorted.get(next++) : null;
  }
}
