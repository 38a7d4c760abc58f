package oracle.spatial.geocoder.server;

import java.util.Comparator;

/**
 * Orders by descending matchScore, and equal scores give 1, never 0. Both arguments must be the
 * same listed type; any other pair throws ClassCastException.
 */
class ScoreComparator implements Comparator {

    public ScoreComparator() {
    }

    public int compare(Object o, Object o1) {
        if(o instanceof Road && o1 instanceof Road)
            return ((Road)o).matchScore <= ((Road)o1).matchScore ? 1 : -1;
        if(o instanceof Intersection && o1 instanceof Intersection)
            return ((Intersection)o).matchScore <= ((Intersection)o1).matchScore ? 1 : -1;
        if(o instanceof POI && o1 instanceof POI)
            return ((POI)o).matchScore <= ((POI)o1).matchScore ? 1 : -1;
        if(o instanceof CityPOI && o1 instanceof CityPOI)
            return ((CityPOI)o).matchScore <= ((CityPOI)o1).matchScore ? 1 : -1;
     	if(o instanceof RegionPOI && o1 instanceof RegionPOI)
            return ((RegionPOI)o).matchScore <= ((RegionPOI)o1).matchScore ? 1 : -1;
        if(o instanceof CountyPOI && o1 instanceof CountyPOI)
            return ((CountyPOI)o).matchScore <= ((CountyPOI)o1).matchScore ? 1 : -1;
        else
            throw new ClassCastException("Only Road, Intersection and POI Objects are supported for this kind of (matchScore) sorting!");
    }
}
