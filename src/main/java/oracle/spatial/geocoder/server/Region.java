package oracle.spatial.geocoder.server;

import java.util.ArrayList;

public class Region extends AdminArea {
  public Region(CountryProfile cf, String regionName) {
    throw new UnsupportedOperationException("not written yet");
  }

  public Region(CountryProfile cf, long areaId, int dca, String languageCode) {
    throw new UnsupportedOperationException("not written yet");
  }

  public long getRegionId() {
    throw new UnsupportedOperationException("not written yet");
  }

  public boolean isRegion() {
    throw new UnsupportedOperationException("not written yet");
  }

  public ArrayList resolve() {
    throw new UnsupportedOperationException("not written yet");
  }
}
