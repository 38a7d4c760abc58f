package oracle.spatial.geocoder.server;

import java.util.ArrayList;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.util.Logger;

/**
 * This class represents any kind of administrative area.
 */
public class AdminArea
{
   private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.AdminArea");

  /**
   * -1 and dca -1 remain in place when the no-argument constructor is used.
   */
  long areaId = -1;
  String areaName;

  //Real name in native characters
  String realName = null;
  String languageCode;

  // transliteration type
  String transliterationType = null;
  
  int adminLevel;
  long level1AreaId;
  long level2AreaId;
  long level3AreaId;
  long level4AreaId;
  long level5AreaId;
  long level6AreaId;
  long level7AreaId;
  double centerLongitude;
  double centerLatitude;
  long roadSegmentId;   // copied to address.edgeId
  String postalCode;
  String countryCode2;
  int dca = -1;

  boolean isPostalCodeArea = false;

  int areaNameTextScore = 0;

  public AdminArea()
  {
  }

  public AdminArea(long areaId, 
                   String areaName, 
                   String realName, 
                   String languageCode, 
                   int adminLevel, 
                   long roadSegmentId, 
                   String postalCode, 
                   String countryCode2, 
                   int dca)
  {
      // Same as the full constructor, with transliterationType left null.
      this(areaId,
           areaName,
           realName,
           languageCode,
           null,
           adminLevel,
           roadSegmentId,
           postalCode,
           countryCode2,
           dca);
  }

  public AdminArea(long areaId, 
                   String areaName, 
                   String realName, 
                   String languageCode, 
                   String transliterationType, 
                   int adminLevel, 
                   long roadSegmentId, 
                   String postalCode, 
                   String countryCode2, 
                   int dca)
  {
      this.areaId = areaId;
      this.areaName = areaName;
      this.realName = realName;
      this.languageCode = languageCode;
      this.transliterationType = transliterationType;
      this.adminLevel = adminLevel;
      this.roadSegmentId = roadSegmentId;
      this.postalCode = postalCode;
      this.countryCode2 = countryCode2;
      this.dca = dca;
  }

  public void setParentAreaIds(long area1,
                               long area2,
                               long area3,
                               long area4,
                               long area5,
                               long area6,
                               long area7)
  {
      this.level1AreaId = area1;
      this.level2AreaId = area2;
      this.level3AreaId = area3;
      this.level4AreaId = area4;
      this.level5AreaId = area5;
      this.level6AreaId = area6;
      this.level7AreaId = area7;
  }

  public void setCenter(double longitude, double latitude)
  {
      this.centerLongitude = longitude;
      this.centerLatitude = latitude;
  }

  public long getAreaId()
  {
      return this.areaId;
  }

  public int getDca()
  {
      return this.dca;
  }

  public String getCountryCode2()
  {
      return this.countryCode2;
  }

  public String getLangCode()
  {
      return this.languageCode;
  }
  
  public String getTranslitType()
  {
      return this.transliterationType;
  }

  public String getName()
  {
      return this.areaName;
  }

  /**
   * Falls back to areaName so callers always get a name when one of the two fields is set.
   */
  public String getRealName()
  {
      //in the case when realName was not set return the transliterated name
      if (this.realName == null)
          return this.areaName;

      return this.realName;
  }

  public int getAdminLevel()
  {
      return this.adminLevel;
  }

  /**
   * Valid levels are 1 to 7. Any other level returns 0, not -1.
   */
  public long getParentAreaId(int level)
  {
      switch (level)
        {
      case 1:
          return this.level1AreaId;
      case 2:
          return this.level2AreaId;
      case 3:
          return this.level3AreaId;
      case 4:
          return this.level4AreaId;
      case 5:
          return this.level5AreaId;
      case 6:
          return this.level6AreaId;
      case 7:
          return this.level7AreaId;
      }
      return 0;
  }

  /**
   * Copies all fields, including the text score. isPostalCodeArea is not copied.
   */
  public void copyFromArea(AdminArea other)
  {
		this.areaId = other.areaId;
		this.areaName = other.areaName;
		this.realName = other.realName;
		this.languageCode = other.languageCode;
		this.transliterationType = other.transliterationType;
		this.adminLevel = other.adminLevel;
		this.level1AreaId = other.level1AreaId;
		this.level2AreaId = other.level2AreaId;
		this.level3AreaId = other.level3AreaId;
		this.level4AreaId = other.level4AreaId;
		this.level5AreaId = other.level5AreaId;
		this.level6AreaId = other.level6AreaId;
		this.level7AreaId = other.level7AreaId;
		this.centerLongitude = other.centerLongitude;
		this.centerLatitude = other.centerLatitude;
		this.roadSegmentId = other.roadSegmentId;
  	this.postalCode = other.postalCode;
  	this.languageCode = other.languageCode;
  	this.countryCode2 = other.countryCode2;
  	this.dca = other.dca;
  	areaNameTextScore = other.areaNameTextScore;
  }

  /**
   * The base class answers false for all three kinds.
   */
  public boolean isRegion()
  {
      return false;
  }

  public boolean isMunicipality()
  {
      return false;
  }

  public boolean isSettlement()
  {
      return false;
  }

   /**
    * Returns a new address and leaves inputAddress untouched apart from reading it. Blank means
    * null or whitespace only.
    */
   public GeocoderAddress toAddress(CountryProfile cf,
                                     GeocoderAddress inputAddress)
  {
      GeocoderAddress address = new GeocoderAddress();
      address.id = inputAddress.id;

      log.finest("Before assignment in AdminArea.toAddress method: address.order1, this.realName, this.areaName, this.languageCode, this.getName(), cf.getPrimaryLangCode(), inputAddress.getAddressLanguage() {0}{1}{2}{3}{4}{5}{6}",
                      new String[]{address.order1, realName, areaName, languageCode,getName(),cf.getPrimaryLangCode(),inputAddress.getAddressLanguage()});

      //address1 mapping
      if((cf.getPrimaryLangCode() == null)||(cf.getPrimaryLangCode().trim().length() ==0))
      {
              //ucd does not have profile specified => look to the input address language
              if((inputAddress.getAddressLanguage() == null)|| inputAddress.getAddressLanguage().trim().length()==0)
              {
                      //input address does not have language specified as well => return real name
                      address.order1 = getRealName();
              }
              else
              {
                      //input address has language specified => return area name
                      address.order1 = getName();
              }
      }
      else
      {
              //ucd has specified a language profile
              if((inputAddress.getAddressLanguage() == null)|| inputAddress.getAddressLanguage().trim().length()==0)
              {
                      //input address does not have language specified => return real name
                      address.order1 = getRealName();
              }
              else
              {
                      //input address has language specified
                      if(cf.getPrimaryLangCode().equalsIgnoreCase( inputAddress.getAddressLanguage()))
                      {
                              //primary language from the profile is equal to the input address language => return real name.
                              address.order1 = getRealName();
                      }
                      else
                      {
                              // primary language from the profile and inputAddress language are not the same => return area name
                              address.order1 = getName();
                      }

              }
      }

      log.finest("After assignment in AdminArea.toAddress method: address.order1, this.realName, this.areaName, this.languageCode, this.getName(), cf.getPrimaryLangCode(), inputAddress.getAddressLanguage() {0}{1}{2}{3}{4}{5}{6}",
                      new String[]{address.order1, realName, areaName, languageCode,getName(),cf.getPrimaryLangCode(),inputAddress.getAddressLanguage()});


      address.postalCode = this.postalCode;

      // Index 0 holds longitude and index 1 holds latitude.
      address.coordinates = new double[2];
      address.coordinates[0] = this.centerLongitude;
      address.coordinates[1] = this.centerLatitude;

      address.edgeId = this.roadSegmentId;
      address.country = this.countryCode2;
      address.luceneProcessed = inputAddress.luceneProcessed;

      //language code should be used from the address - if it was provided - o.w. to be used from the matching area
      log.finest("Before assignment in AdminArea.toAddress method: address.language, address.order1, this.languageCode, cf.getPrimaryLangCode(), inputAddress.getAddressLanguage() {0}{1}{2}{3}{4}",
                      new String[]{address.language,address.order1,languageCode,cf.getPrimaryLangCode(),inputAddress.getAddressLanguage()});

      // A non-blank input language always wins. Otherwise the profile's primary language is used,
      // and when that is blank too, the area's own languageCode.
      if((cf.getPrimaryLangCode() == null)||(cf.getPrimaryLangCode().trim().length() ==0))
      {
              //ucd does not have profile specified  => look to the input address language
              if((inputAddress.getAddressLanguage() == null)|| inputAddress.getAddressLanguage().trim().length()==0)
              {
                      //input address does not have language specified => return native code
                      address.language = this.languageCode;
              }
              else
              {
                      //input address has language specified => return input address language
                      address.language = inputAddress.getAddressLanguage();
              }
      }
      else
      {
              //ucd has specified a language profile
              if((inputAddress.getAddressLanguage() == null)|| inputAddress.getAddressLanguage().trim().length()==0)
              {
                      //input address does not have language specified => return profile code
                      address.language = cf.getPrimaryLangCode();
              }
              else
              {
                      //input address has language specified => return input language
                      address.language = inputAddress.getAddressLanguage();
              }
      }

      log.finest("After assignment in AdminArea.toAddress method: address.language, address.order1, this.languageCode, cf.getPrimaryLangCode(), inputAddress.getAddressLanguage() {0}{1}{2}{3}{4}",
                      new String[]{address.language,address.order1,languageCode,cf.getPrimaryLangCode(),inputAddress.getAddressLanguage()});

      address.matchMode = inputAddress.matchMode;
      address.dca = this.dca;
      // The side is always 'L' for an area match.
      address.side = 'L';

      // initial error message
      address.errorMessage = new StringBuffer("???????????281C??");
      // Matched
      address.errorMessage.setCharAt(10, 'B');

      // Position 15 becomes 'P' when any comparison through Road.stringsAreEqual succeeds: the
      // input code against "" or null, the area code against the input code, or the area code
      // against the input's full code.
      if (Road.stringsAreEqual(inputAddress.postalCode, "") ||
          Road.stringsAreEqual(this.postalCode, inputAddress.postalCode) || 
          Road.stringsAreEqual(inputAddress.postalCode, null) || 
          Road.stringsAreEqual(this.postalCode, inputAddress.fullPostalCode)  ) 
        {
          // indicate that the postal code matched
          address.errorMessage.setCharAt(15, 'P');
        }
      else if((this.postalCode != null) && (this.postalCode.trim().length() != 0)
               && (inputAddress.postalCode != null) && (inputAddress.postalCode.trim().length() != 0)
                      && (inputAddress.postalAddonCode != null) &&  (inputAddress.postalAddonCode.trim().length() != 0))
        {
          // in this case, check if the codes provided as input are contained in the found postal code
          // we might not cover all the cases (like no spaces, ZIP+4, etc which is good enough) - at least
          // the most standard format will be covered: XXXXX-YYYY
          if (this.postalCode.contains(inputAddress.postalCode)  &&
              this.postalCode.contains(inputAddress.postalAddonCode)  &&
                      (this.postalCode.indexOf(inputAddress.postalCode) <= this.postalCode.indexOf(inputAddress.postalAddonCode)))
          {
               // indicate that the postal code matched
               address.errorMessage.setCharAt(15, 'P');
          }
        }

      // create matchCode
      address.matchCode = Road.getMatchCode(address.errorMessage);

      address.matchVectorDetail = inputAddress.matchVectorDetail;
      // The SRID comes from the country profile, not from the area.
      address.srid = cf.getSridInt();
      log.finest("Printing address In AdminArea.toAddress method: {0}{1}",new String[]{address.toString(),address.order1});
      return address;
  }

  /**
   * The base class has nothing to resolve and returns null, so callers must handle null.
   */
  public ArrayList resolve()
  {
	 return null;
  }
   
}
