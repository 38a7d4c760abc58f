package oracle.spatial.geocoder.server;

import java.util.Comparator;

import oracle.spatial.geocoder.common.GeocoderAddress;

/**
 * Orders GeocoderAddress objects by ascending scoreStrSim; equal values give 0. Any other type
 * throws ClassCastException.
 */
class ScoreComparator3 implements Comparator {
 public ScoreComparator3() { }

    public int compare(Object o1, Object o2) {
       if(o1 instanceof GeocoderAddress && o2 instanceof GeocoderAddress)
          return Integer.compare(((GeocoderAddress)o1).scoreStrSim, ((GeocoderAddress)o2).scoreStrSim);
        else
          throw new ClassCastException("Only GeocoderAddress Objects is supported for this kind of (scoreStrSim) sorting!");
    }
}
