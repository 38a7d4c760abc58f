package oracle.spatial.geocoder.server;

public class CountryProfile {
  public GeocoderConfig getConfig() {
    throw new UnsupportedOperationException("not written yet");
  }

  public String getCountryCode2() {
    throw new UnsupportedOperationException("not written yet");
  }

  public String getPrimaryLangCode() {
    throw new UnsupportedOperationException("not written yet");
  }

  public String getLangCode2() {
    throw new UnsupportedOperationException("not written yet");
  }

  public String getLangCode3() {
    throw new UnsupportedOperationException("not written yet");
  }

  public String getLangCode4() {
    throw new UnsupportedOperationException("not written yet");
  }

  public double getLon() {
    throw new UnsupportedOperationException("not written yet");
  }

  public double getLat() {
    throw new UnsupportedOperationException("not written yet");
  }

  public String getSrid() {
    throw new UnsupportedOperationException("not written yet");
  }

  public int getSridInt() {
    throw new UnsupportedOperationException("not written yet");
  }

  public int getRegionLevel() {
    throw new UnsupportedOperationException("not written yet");
  }

  public int getMunicipalityLevel() {
    throw new UnsupportedOperationException("not written yet");
  }

  public int getSettlementLevel() {
    throw new UnsupportedOperationException("not written yet");
  }

  public boolean regionIsAllowed() {
    throw new UnsupportedOperationException("not written yet");
  }

  public boolean regionIsOptional() {
    throw new UnsupportedOperationException("not written yet");
  }

  public boolean regionIsRequired() {
    throw new UnsupportedOperationException("not written yet");
  }

  public boolean municipalityIsAllowed() {
    throw new UnsupportedOperationException("not written yet");
  }

  public boolean municipalityIsOptional() {
    throw new UnsupportedOperationException("not written yet");
  }

  public boolean municipalityIsRequired() {
    throw new UnsupportedOperationException("not written yet");
  }

  public boolean treatSettlementAsCity() {
    throw new UnsupportedOperationException("not written yet");
  }

  public boolean useContextCity() {
    throw new UnsupportedOperationException("not written yet");
  }

  public boolean useContextRoad() {
    throw new UnsupportedOperationException("not written yet");
  }

  public boolean seperatePrefix() {
    throw new UnsupportedOperationException("not written yet");
  }

  public boolean seperateStreetType() {
    throw new UnsupportedOperationException("not written yet");
  }

  public boolean seperateSuffix() {
    throw new UnsupportedOperationException("not written yet");
  }

  public boolean timeZoneAllowed() {
    throw new UnsupportedOperationException("not written yet");
  }

  public boolean municipalityIsCached() {
    throw new UnsupportedOperationException("not written yet");
  }

  public boolean settlementIsCached() {
    throw new UnsupportedOperationException("not written yet");
  }

  public boolean postalCodeIsCached() {
    throw new UnsupportedOperationException("not written yet");
  }

  public AdminAreaCache getAdminAreaCache() {
    throw new UnsupportedOperationException("not written yet");
  }

  public PostalCodeCache getPostalCodeCache() {
    throw new UnsupportedOperationException("not written yet");
  }

  public String getAreaTableName() {
    throw new UnsupportedOperationException("not written yet");
  }

  public String getRoadTableName() {
    throw new UnsupportedOperationException("not written yet");
  }

  public String getRoadSegmentTableName() {
    throw new UnsupportedOperationException("not written yet");
  }

  public String getAddressPointTableName() {
    throw new UnsupportedOperationException("not written yet");
  }

  public String getPostalCodeTableName() {
    throw new UnsupportedOperationException("not written yet");
  }

  public String getPOITableName() {
    throw new UnsupportedOperationException("not written yet");
  }

  public String getTableSuffix() {
    throw new UnsupportedOperationException("not written yet");
  }

  public String getIndexSuffix() {
    throw new UnsupportedOperationException("not written yet");
  }

  public String getPartitionKeyColumnName() {
    throw new UnsupportedOperationException("not written yet");
  }

  public String getVersion() {
    throw new UnsupportedOperationException("not written yet");
  }

  public String getGCUsername() {
    throw new UnsupportedOperationException("not written yet");
  }

  public String getDBUser() {
    throw new UnsupportedOperationException("not written yet");
  }

  public String getDBHost() {
    throw new UnsupportedOperationException("not written yet");
  }

  public String getDBSid() {
    throw new UnsupportedOperationException("not written yet");
  }
}
