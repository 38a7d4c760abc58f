package oracle.spatial.geocoder.server;

import java.util.ArrayList;

class PostalCodeCache {
  ArrayList getPostalCode(String postalCode, String addonCode, String languageCode) {
    throw new UnsupportedOperationException("not written yet");
  }
}
