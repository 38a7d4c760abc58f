package oracle.spatial.geocoder.server;

import oracle.spatial.geocoder.common.LBSException;

/**
 * A geocoding error. The thrower fills in the public fields after construction: the message, the
 * part of the geocoder it comes from, and its severity (50 for configuration, 60 for run-time errors).
 */
public class GeocoderException extends LBSException {
  public String description;
  public String subComponent;
  public int severityLevel;

  public GeocoderException() {
  }

  public String getMessage() {
    return description;
  }

  public String toString() {
    return "GeocoderException [" + subComponent + ", severity " + severityLevel + "]: " + description;
  }
}
