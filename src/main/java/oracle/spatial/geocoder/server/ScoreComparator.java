package oracle.spatial.geocoder.server;

import java.util.Comparator;

/**
 * Orders by descending matchScore; equal scores give 0. Both arguments must be the same listed
 * type; any other pair throws ClassCastException.
 */
class ScoreComparator implements Comparator {

    public ScoreComparator() {
    }

    public int compare(Object o, Object o1) {
        if(o instanceof Road && o1 instanceof Road)
            return Integer.compare(((Road)o1).matchScore, ((Road)o).matchScore);
        if(o instanceof Intersection && o1 instanceof Intersection)
            return Integer.compare(((Intersection)o1).matchScore, ((Intersection)o).matchScore);
        if(o instanceof POI && o1 instanceof POI)
            return Integer.compare(((POI)o1).matchScore, ((POI)o).matchScore);
        if(o instanceof CityPOI && o1 instanceof CityPOI)
            return Integer.compare(((CityPOI)o1).matchScore, ((CityPOI)o).matchScore);
     	if(o instanceof RegionPOI && o1 instanceof RegionPOI)
            return Integer.compare(((RegionPOI)o1).matchScore, ((RegionPOI)o).matchScore);
        if(o instanceof CountyPOI && o1 instanceof CountyPOI)
            return Integer.compare(((CountyPOI)o1).matchScore, ((CountyPOI)o).matchScore);
        else
            throw new ClassCastException("Only Road, Intersection and POI Objects are supported for this kind of (matchScore) sorting!");
    }
}
