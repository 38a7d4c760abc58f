package oracle.spatial.geocoder.server;

import java.util.ArrayList;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.MatchMode;

public class Intersection {
  AdminArea area;
  long settlementId = -1;
  long municipalityId = -1;
  int matchScore;
  int matchCode;

  public Intersection(CountryProfile cf, GeocoderAddress loc, GeocoderAddress refLoc) {
    throw new UnsupportedOperationException("not written yet");
  }

  public ArrayList resolve(GeocoderConfig config, ArrayList areas, MatchMode matchMode, int nMultiMatch) throws GeocoderException {
    throw new UnsupportedOperationException("not written yet");
  }

  public GeocoderAddress toAddress(CountryProfile cf, GeocoderAddress loc) {
    throw new UnsupportedOperationException("not written yet");
  }
}
