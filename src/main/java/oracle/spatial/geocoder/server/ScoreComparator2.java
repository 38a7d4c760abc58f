/*
 * Compares two objects of the same listed type by matchCode, lower codes first, so an address with
 * code 1 sorts ahead of one with code 4. A mixed or unlisted pair throws.
 */
package oracle.spatial.geocoder.server;

import java.util.Comparator;

import oracle.spatial.geocoder.common.GeocoderAddress;

/**
 * Orders by ascending matchCode, testing GeocoderAddress first; equal codes give 0. Mixed or
 * unlisted types throw ClassCastException.
 */
class ScoreComparator2 implements Comparator {
    public ScoreComparator2() { }

    public int compare(Object o1, Object o2) {
        // A positive result means o1 has the larger code; for example, codes 10 and 2 return a
        // positive value, so 2 comes first.
        if(o1 instanceof GeocoderAddress && o2 instanceof GeocoderAddress)
            return Integer.compare(((GeocoderAddress)o1).matchCode, ((GeocoderAddress)o2).matchCode);
        else if(o1 instanceof Road && o2 instanceof Road)
            return Integer.compare(((Road)o1).matchCode, ((Road)o2).matchCode);
        else if(o1 instanceof Intersection && o2 instanceof Intersection)
            return Integer.compare(((Intersection)o1).matchCode, ((Intersection)o2).matchCode);
        else if(o1 instanceof POI && o2 instanceof POI)
            return Integer.compare(((POI)o1).matchCode, ((POI)o2).matchCode);
            else
            throw new ClassCastException("Only GeocoderAddress, Road, Intersection and POI Objects are supported for this kind of (matchCode) sorting!");
 }


}
