package oracle.spatial.geocoder.server;

import java.util.ArrayList;
import java.util.Hashtable;

public class CountryProfileList {
  public static Hashtable addressTableHash = new Hashtable();
  public static Hashtable roadSegmentTableHash = new Hashtable();

  public CountryProfileList(GeocoderConfig config) throws GeocoderException {
    throw new UnsupportedOperationException("not written yet");
  }

  public CountryProfileList(GeocoderConfig config, String username) throws GeocoderException {
    throw new UnsupportedOperationException("not written yet");
  }

  public CountryProfileList(GeocoderConfig config, String username, String country) throws GeocoderException {
    throw new UnsupportedOperationException("not written yet");
  }

  public CountryProfile getCountryProfile(String countryCode2) {
    throw new UnsupportedOperationException("not written yet");
  }

  public CountryProfile[] getCountryProfile(double lon, double lat) {
    throw new UnsupportedOperationException("not written yet");
  }

  public CountryProfile[] getCountryProfile(double lon, double lat, int srid) {
    throw new UnsupportedOperationException("not written yet");
  }

  public ArrayList getCountryList() {
    throw new UnsupportedOperationException("not written yet");
  }
}
