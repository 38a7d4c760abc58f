package oracle.spatial.geocoder.server;

import java.util.ArrayList;

class Sorter {
  Sorter(ArrayList list) {
    throw new UnsupportedOperationException("not written yet");
  }

  boolean hasNext() {
    throw new UnsupportedOperationException("not written yet");
  }

  Object getNext() {
    throw new UnsupportedOperationException("not written yet");
  }
}
