/*
 * Compares two objects of the same listed geocoder type by matchScore, higher scores first. The
 * type pairs are tested in a fixed order, and a mixed or unlisted pair throws.
 */
package oracle.spatial.geocoder.server;

import java.util.Comparator;

/**
 * Orders by descending matchScore; equal scores give 0. Both arguments must be the same listed
 * type; any other pair throws ClassCastException.
 */
class ScoreComparator implements Comparator {

    public ScoreComparator() {
    }

    public int compare(Object o1, Object o2) {
        // The arguments are swapped so that the higher score sorts first: scores 300 and 250 give
        // a negative result, placing 300 ahead.
        if(o1 instanceof Road && o2 instanceof Road)
            return Integer.compare(((Road)o2).matchScore, ((Road)o1).matchScore);
        if(o1 instanceof Intersection && o2 instanceof Intersection)
            return Integer.compare(((Intersection)o2).matchScore, ((Intersection)o1).matchScore);
        if(o1 instanceof POI && o2 instanceof POI)
            return Integer.compare(((POI)o2).matchScore, ((POI)o1).matchScore);
        if(o1 instanceof CityPOI && o2 instanceof CityPOI)
            return Integer.compare(((CityPOI)o2).matchScore, ((CityPOI)o1).matchScore);
     	if(o1 instanceof RegionPOI && o2 instanceof RegionPOI)
            return Integer.compare(((RegionPOI)o2).matchScore, ((RegionPOI)o1).matchScore);
        if(o1 instanceof CountyPOI && o2 instanceof CountyPOI)
            return Integer.compare(((CountyPOI)o2).matchScore, ((CountyPOI)o1).matchScore);
        else
            throw new ClassCastException("Only Road, Intersection and POI Objects are supported for this kind of (matchScore) sorting!");
    }
}
