package oracle.spatial.geocoder.parser;

import java.io.IOException;

import org.xml.sax.SAXException;

import oracle.spatial.geocoder.server.GeocoderException;
import oracle.xml.parser.v2.XMLDocument;

public class AddressFormat {
  public static XMLDocument parseString(String s) throws IOException, SAXException {
    throw new UnsupportedOperationException("not written yet");
  }

  public String getRegionAbbr(String regionName) {
    throw new UnsupportedOperationException("not written yet");
  }

  public KeywordTable getStreetTypeKeywords() {
    throw new UnsupportedOperationException("not written yet");
  }

  public KeywordTable getPrefixKeywords() {
    throw new UnsupportedOperationException("not written yet");
  }

  public KeywordTable getSuffixKeywords() {
    throw new UnsupportedOperationException("not written yet");
  }

  public String getHouseNumber(String token) {
    throw new UnsupportedOperationException("not written yet");
  }

  public String getStreetType(String type) {
    throw new UnsupportedOperationException("not written yet");
  }

  public boolean subAreaIsAllowed() {
    throw new UnsupportedOperationException("not written yet");
  }

  public boolean isRegionOptional() {
    throw new UnsupportedOperationException("not written yet");
  }

  public String getCountry(String country) throws GeocoderException {
    throw new UnsupportedOperationException("not written yet");
  }

  public int getPoBoxLineOrder() {
    throw new UnsupportedOperationException("not written yet");
  }

  public int getPlaceNameLineOrder() {
    throw new UnsupportedOperationException("not written yet");
  }

  public int getStreetAddressLineOrder() {
    throw new UnsupportedOperationException("not written yet");
  }

  public int getCityLineOrder() {
    throw new UnsupportedOperationException("not written yet");
  }

  public int getRegionLineOrder() {
    throw new UnsupportedOperationException("not written yet");
  }

  public int getPostalCodeLineOrder() {
    throw new UnsupportedOperationException("not written yet");
  }

  public int getCountryLineOrder() {
    throw new UnsupportedOperationException("not written yet");
  }

  public int getHouseNumberInLineOrder() {
    throw new UnsupportedOperationException("not written yet");
  }

  public int getSecondUnitInLineOrder() {
    throw new UnsupportedOperationException("not written yet");
  }

  public int getStreetPrefixInLineOrder() {
    throw new UnsupportedOperationException("not written yet");
  }

  public int getStreetBaseNameInLineOrder() {
    throw new UnsupportedOperationException("not written yet");
  }

  public int getStreetSuffixInLineOrder() {
    throw new UnsupportedOperationException("not written yet");
  }

  public int getStreetTypeInLineOrder() {
    throw new UnsupportedOperationException("not written yet");
  }

  public int getCityInLineOrder() {
    throw new UnsupportedOperationException("not written yet");
  }

  public int getRegionInLineOrder() {
    throw new UnsupportedOperationException("not written yet");
  }

  public int getPostalCodeInLineOrder() {
    throw new UnsupportedOperationException("not written yet");
  }

  public int getCountryInLineOrder() {
    throw new UnsupportedOperationException("not written yet");
  }

  public int getRegionOrder() {
    throw new UnsupportedOperationException("not written yet");
  }
}
