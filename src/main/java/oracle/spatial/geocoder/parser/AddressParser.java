/*
 * Abstract base of address parsers: subclasses implement parse and parseStreet, which update a
 * GeocoderAddress and may throw GeocoderException.
 */
package oracle.spatial.geocoder.parser;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.server.GeocoderException;

public abstract class AddressParser {
  public abstract void parse(GeocoderAddress addr) throws GeocoderException;

  public abstract void parseStreet(GeocoderAddress addr) throws GeocoderException;
}
