package oracle.spatial.geocoder.server;

class AdminAreaCache {
  AdminArea getAreaById(int dca, long areaId, String languageCode) {
    throw new UnsupportedOperationException("not written yet");
  }

  AdminArea[] getAreaByName(String name, int adminLevel) {
    throw new UnsupportedOperationException("not written yet");
  }
}
