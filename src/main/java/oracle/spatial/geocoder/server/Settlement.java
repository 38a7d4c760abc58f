/*
 * Represents a settlement-level administrative area, either as a set of search criteria (a name
 * plus optional municipality and region names) or as a row resolved from the area table. resolve()
 * picks one of two search paths: the country profile's in-memory AdminAreaCache, or SQL against
 * the area table, which may repeat a fuzzy Oracle Text search with trailing words dropped and
 * falls back to a Municipality search when nothing matches. Both paths link candidates to
 * municipality and region candidates by comparing parent area ids at the levels the CountryProfile
 * gives. Settlements whose real name and language equal those of their parent municipality are
 * replaced by that Municipality. toAddress turns a resolved object into a GeocoderAddress carrying
 * match flags. The areaName field is rewritten during the fuzzy loop and restored afterwards, and
 * foundSettlement records whether the municipality fallback was taken.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.util.Logger;
import oracle.spatial.util.Util;

/**
 * An instance of <code>Settlement</code> represents a city or a town.
 * <p>
 * <code>Settlement</code> objects can refer to actual database spatial objects
 * or can be used to symbolize a search condition. For instance, "find Settlement
 * named San Francisco" can be described by initializing a Settlement object
 * with name "San Francisco" and using the <code>resolve()</code> method.
 * 
 */

public class Settlement extends AdminArea
{
   private static Logger log = Logger.getLogger("oracle.spatial.geocoder.server.Settlement");

   CountryProfile countryProfile = null; // Profile object of the country the settlement's In;
                                         // used for specifying geographical entity hierarchy
   String municipalityName = null; // name of corresponding City/town
   /**
    * Filled from a constructor argument or from a Region lookup by parent id. When set and regions
    * are allowed, resolveInMemory and resolveInDB keep only settlements under a region with this
    * name.
    */
   String regionName = null; // name of corresponding state/province
   long regionId = -1; // Oracle DB ID of corresp. state/province
   private boolean foundSettlement = true; // false when resolve fell back to
                                           // a municipality search

   /**
    * Construct an incompletely specified Settlement from a country designator,
    * settlement name, associated City/town name, and associated state/province
    * name. Useful mainly for searching for all settlements with a given name.
    * 
    * @param countryProfile
    * @param settlementName
    * @param municipalityName
    * @param regionName
    */
   public Settlement( CountryProfile countryProfile, String settlementName, String municipalityName, String regionName )
   {
      this.countryProfile = countryProfile;

      areaName = settlementName;

      // Any argument that Road.stringsAreEqual counts as equal to null is stored as a real null.
      // Later tests such as municipalityName != null in resolveInDB and toAddress then treat it as
      // absent.
      if( Road.stringsAreEqual( municipalityName, null ) )
      {
         this.municipalityName = null;
      }
      else
         this.municipalityName = municipalityName;
      if( Road.stringsAreEqual( regionName, null ) )
      {
         this.regionName = null;
      }
      else
         this.regionName = regionName;
   }

   public Settlement( CountryProfile countryProfile, String settlementName, String municipalityName )
   {
      // regionName keeps its null default here, so resolving this object limits settlements by
      // municipality only and never by region.
      this.countryProfile = countryProfile;
      areaName = settlementName;
      this.municipalityName = municipalityName;

      if( Road.stringsAreEqual( municipalityName, null ) )
      {
         this.municipalityName = null;
      }
      else
         this.municipalityName = municipalityName;
   }

   /**
    * Construct an incompletely specified Settlement from a country designator
    * and settlement name. Useful (only) for searching for all settlements with
    * a given name.
    * 
    * @param countryProfile
    * @param settlementName
    */
   public Settlement( CountryProfile countryProfile, String settlementName )
   {
      this.countryProfile = countryProfile;
      areaName = settlementName;
   }

   /**
    * Construct from an actual area in the database. This constructor will find and
    * include the name of the region (state/province) associated with this Area.
    * 
    * @param countryProfile
    * @param area Admin Area class
    */
   public Settlement( CountryProfile countryProfile, AdminArea area )
   {
      // copyFromArea runs first so that dca and languageCode, which the Region lookup below reads,
      // already come from the given area. The countryProfile field is set only at the end, so the
      // lookup uses the parameter instead.
      copyFromArea( area );

      // Get region if possible
      if( countryProfile.getRegionLevel() > 0 )
      {
         // This local shadows the regionId field. It holds the area's parent id at the region
         // level, and the real name of the first Region that resolves becomes regionName. An empty
         // or null lookup gives null, and a region level of zero or less skips the lookup
         // entirely.
         long regionId = area.getParentAreaId( countryProfile.getRegionLevel() );

         ArrayList resultList = new Region( countryProfile, regionId, dca, languageCode ).resolve();

         if( resultList != null && resultList.size() > 0 )
            regionName = ((Region) resultList.get( 0 )).getRealName();
         else
            regionName = null;
      }

      this.countryProfile = countryProfile;
   }

   /**
    * Construct a Settlement that refers to a database record by its identifier.
    * 
    * @param countryProfile
    * @param areaId database AREA_ID of the record
    * @param dca dca number
    * @param languageCode language code
    */
   public Settlement( CountryProfile countryProfile, long areaId, int dca, String languageCode )
   {
      // areaName stays null, so resolve() goes by id: a positive areaId reaches the cache lookup
      // by id or resolveByIdInDB. A negative id with no name makes resolve() return null.
      this.countryProfile = countryProfile;
      this.areaId = areaId;
      this.dca = dca;
      this.languageCode = languageCode;

   }

   /**
    * Convert from an actual area in the database. If no region name is given,
    * the name of the region (state/province) associated with this Area is looked up.
    * 
    * @param countryProfile
    * @param area Admin Area class
    * @param municipalityName
    * @param regionName
    */
   public Settlement( CountryProfile countryProfile, AdminArea area, String municipalityName, String regionName )
   {
      copyFromArea( area );

      if( Road.stringsAreEqual( municipalityName, null ) )
      {
         this.municipalityName = null;
      }
      else
         this.municipalityName = municipalityName;
      if( Road.stringsAreEqual( regionName, null ) )
      {
         if( countryProfile.getRegionLevel() > 0 )
         {
            // The parent id comes from this object after copyFromArea. If the Region lookup comes
            // back empty, regionName keeps its null default; with a region level of zero or less
            // it is set to null explicitly.
            long regionId = getParentAreaId( countryProfile.getRegionLevel() );

            ArrayList resultList = new Region( countryProfile, regionId, dca, languageCode ).resolve();

            if( resultList != null && resultList.size() > 0 )
               this.regionName = ((Region) resultList.get( 0 )).getRealName();

         }
         else
            this.regionName = null;
      }
      else
         this.regionName = regionName;
      this.countryProfile = countryProfile;
   }

   /**
    * Overrides isSettlement() method in AdminArea class.
    * 
    * @return true
    */
   @Override
   public boolean isSettlement()
   {
      return true;
   }

   /**
    * Convert this object into a GeocoderAddress object.
    */
   @Override
   public GeocoderAddress toAddress( CountryProfile countryProfile, GeocoderAddress inputAddress )
   {
      // Location fields come from this resolved area: coordinates are stored as longitude then
      // latitude from the centre point, and edgeId is the road segment id. Only id, the lucene
      // flag, the match vectors and match mode are copied from the input address.
      GeocoderAddress address = new GeocoderAddress();

      address.id = inputAddress.id;
      address.postalCode = postalCode;
      address.coordinates = new double[2];
      address.coordinates[ 0 ] = centerLongitude;
      address.coordinates[ 1 ] = centerLatitude;
      address.edgeId = roadSegmentId;
      address.country = countryCode2;
      address.luceneProcessed = inputAddress.luceneProcessed;
      log.finest( "Settlemnt toAddress: " + this.areaId );
      log.finest(
            "Before assignment address.language, inputAddress.getAddressLanguage(), this.languageCode in Settlement.toAddress method: {0}{1}{2}",
            new String[] { address.language, inputAddress.getAddressLanguage(), languageCode } );
      // Language comes from the first source that is set: this area's own code; then, if the
      // profile has a primary language, the input's language or else that primary code; then the
      // input's language alone. For example, a blank own code, primary "en" and input "fr" give
      // "fr", while a blank input gives "en".
      if( languageCode != null && languageCode.trim().length() != 0 )
      {
         address.language = languageCode;
      }
      else if( countryProfile.getPrimaryLangCode() != null && countryProfile.getPrimaryLangCode().trim().length() != 0 )
      {
         if( inputAddress.getAddressLanguage() != null && inputAddress.getAddressLanguage().trim().length() != 0 )
         {
            address.language = inputAddress.getAddressLanguage();
         }
         else
         {
            address.language = countryProfile.getPrimaryLangCode();
         }
      }
      else if( inputAddress.getAddressLanguage() != null && inputAddress.getAddressLanguage().trim().length() != 0 )
      {
         address.language = inputAddress.getAddressLanguage();
      }
      else
      {
         // At this point every candidate source is null or blank, so the address receives this
         // area's own null or blank code.
         address.language = languageCode;
      }
      log.finest(
            "After assignment address.language, inputAddress.getAddressLanguage(), this.languageCode in Settlement.toAddress method: {0}{1}{2}",
            new String[] { address.language, inputAddress.getAddressLanguage(), languageCode } );
      address.dca = dca;
      address.side = 'L';
      address.settlement = realName;
      // The municipality name is copied only when the profile allows municipalities and treats
      // settlements as cities. In every other case, the county lookup further down fills the
      // municipality.
      if( this.countryProfile.municipalityIsAllowed() && this.countryProfile.treatSettlementAsCity() )
      {
         address.municipality = municipalityName;
      }

      // If the input named a sub-area and this settlement has a municipality that the profile
      // allows, the municipality becomes the built-up area and the settlement becomes the
      // sub-area. Otherwise the settlement's real name is the built-up area.
      if( municipalityName != null && this.countryProfile.municipalityIsAllowed()
            && !Road.stringsAreEqual( inputAddress.subArea, null ) )
      {
         address.builtUpArea = municipalityName;
         address.subArea = realName;
      }
      else
      {
         address.builtUpArea = realName;
      }

      // Road.getCounty runs with the language chosen above, so the county name follows the same
      // language choice as the rest of the address.
      if( address.municipality == null )
         address.municipality = Road.getCounty( this.countryProfile.getConfig(), areaId, address.language );
      address.order1 = regionName;
      // errorMessage starts from a fixed template. The checks below overwrite only positions 10
      // and 15, and getMatchCode later reads the finished buffer.
      address.errorMessage = new StringBuffer( "???????????281C??" );
      log.finest(
            "Before assignment this.areaNameTextScore, inputAddress.getSettlement(), this.areaName, this.realName, this.regionName, this.municipalityName, address.errorMessage in Settlement.toAddress method:{0}{1}{2}{3}{4}{5}{6}",
            new String[] { (String.valueOf( areaNameTextScore )), (inputAddress.getSettlement()), areaName, realName,
                  regionName, municipalityName, address.errorMessage.toString() } );
      // Position 10 is set when the input had no settlement, when its settlement equals this
      // stored area name ignoring case, or when a fuzzy text score of exactly 100 was recorded in
      // resolveInDB.
      if( Road.stringsAreEqual( null, inputAddress.getSettlement() )
            || areaName.equalsIgnoreCase( inputAddress.getSettlement() ) || this.areaNameTextScore == 100 )
      {
         address.errorMessage.setCharAt( 10, 'B' );
         log.finest( "After assignment address.errorMessage in Settlement.toAddress method:{0}",
               new String[] { address.errorMessage.toString() } );
      }

      // postal code matches exactly, is missing, or contains both the input code and its add-on
      if( Road.stringsAreEqual( inputAddress.postalCode, "" )
            || Road.stringsAreEqual( postalCode, inputAddress.postalCode )
            || Road.stringsAreEqual( inputAddress.postalCode, null )
            || Road.stringsAreEqual( postalCode, inputAddress.fullPostalCode )
            || (this.postalCode != null && this.postalCode.trim().length() != 0 && inputAddress.postalCode != null
                  && inputAddress.postalCode.trim().length() != 0 && inputAddress.postalAddonCode != null
                  && inputAddress.postalAddonCode.trim().length() != 0
                  && this.postalCode.contains( inputAddress.postalCode )
                  && this.postalCode.contains( inputAddress.postalAddonCode )
                  && this.postalCode.indexOf( inputAddress.postalCode ) <= this.postalCode
                        .indexOf( inputAddress.postalAddonCode )) )
      {
         // The postal condition also holds through containment. For example, a stored code
         // "12345-6789" with input code "12345" and add-on "6789" contains both, and the code
         // appears before the add-on (index 0 against 6), so position 15 is set.
         address.errorMessage.setCharAt( 15, 'P' );
      }

      // This must run after both flag positions are written, because the match code is derived
      // from the final buffer.
      address.matchCode = Road.getMatchCode( address.errorMessage );
      address.matchVectorDetail = inputAddress.matchVectorDetail;
      address.matchMode = inputAddress.matchMode;
      address.setInputVector( inputAddress.getInputVector() );

      log.finest( "Printing inputAddress.getInputVector(), address.getInputVector() in Settlement.toAddress method:{0}{1}",
            new String[] { inputAddress.getInputVector(), address.getInputVector() } );
      // The SRID comes from the profile passed as an argument, not from this object's
      // countryProfile field, which the municipality checks above read.
      address.srid = countryProfile.getSridInt();
      log.finest( "Printing address, address.getMatchVector(), address.getInputVector() in Settlement.toAddress method:{0}{1}{2}",
            new String[] { address.toString(), address.getMatchVector(), address.getInputVector() } );
      return address;
   }

   /**
    * Resolve the object, with the object identifier name, to a set of
    * results. This version calls the other version with "false" for
    * fuzzyMatchSettlement and nullBaseName.
    * 
    * @return An ArrayList containing 0 or more AdminArea objects
    */
   @Override
   public ArrayList resolve()
   {
      // Neither fuzzy matching nor keeping settlements that duplicate a municipality is requested,
      // so the DB path runs a single exact-name query.
      return resolve( false, false );
   }

   /**
    * Resolve the object, with the object identifier name, to a set of
    * results.
    * 
    * @param fuzzyMatchSettlement If turned on (and context city is used), the
    *        settlement name is fuzzy matched, dropping trailing words until a match is found
    * @param nullBaseName If turned on, settlements duplicating a matched
    *        municipality are kept in the result
    * @return An ArrayList containing 0 or more AdminArea objects
    */
   public ArrayList resolve( boolean fuzzyMatchSettlement, boolean nullBaseName )
   {
      // If no name info at all, can't do a search! Clean up and exit
      if( areaName == null && areaId < 0 )
      {
         // The search needs either a name or a non-negative id; with neither, there is nothing to
         // match and the caller gets null rather than an empty list.
         log.finest(
               "In Settlement.resolve method: returning null result due to null areaName and negative areaId and fuzzyMatchSettlement: {0} nullBaseName: {1}",
               new String[] { (String.valueOf( fuzzyMatchSettlement )), (String.valueOf( nullBaseName )) } );
         return null;
      }

      ArrayList result = null;
      // The cached path ignores both flags, never drops words from the name and never falls back
      // to a municipality search, so foundSettlement stays unchanged there.
      if( countryProfile.settlementIsCached() )
      {
         log.finest(
               "In Settlement.resolve method: in if part that will run resolveInMemory: countryProfile.settlementIsCached(): {0} countryProfile.useContextCity(): {1} and fuzzyMatchSettlement:{2} nullBaseName: {3}",
               new String[] { (String.valueOf( countryProfile.settlementIsCached() )),
                     (String.valueOf( countryProfile.useContextCity() )),
                     (String.valueOf( fuzzyMatchSettlement )), (String.valueOf( nullBaseName )) } );
         result = resolveInMemory();
      }
      else
      {
         log.finest(
               "In Settlement.resolve method: in else part that will run resolveInDB: countryProfile.useContextCity(): {0} and fuzzyMatchSettlement:{1} nullBaseName: {2}",
               new String[] { (String.valueOf( countryProfile.useContextCity() )),
                     (String.valueOf( fuzzyMatchSettlement )), (String.valueOf( nullBaseName )) } );
         if( countryProfile.useContextCity() && fuzzyMatchSettlement )
         {
            // This pattern has one last piece removed at a time.
            log.finest(
                  "In Settlement.resolve method: in else part that will run resolveInDB: Now testing one last piece removing at a time" );
            // Example: "San Francisco Bay" gives three tokens. The loop queries the full name,
            // then "San Francisco", then "San", and stops at the first try that returns rows, or
            // after three tries.
            String areaNameTokens[] = areaName.split( " +" );
            log.finest( "In Settlement.resolve method: in else part areaNameTokens.length: {0}",
                  new String[] { (String.valueOf( areaNameTokens.length )) } );
            String origAreaName = areaName;
            // At most one query is made per token. The result of the last query stays in result
            // even when it is empty.
            for( int iters = 1; (result == null || result.size() == 0) && iters <= areaNameTokens.length; iters++ )
            {
               log.finest(
                     "In Settlement.resolve method: in else part inside while loop iters: {0} and areaName used: {1}",
                     new String[] { (String.valueOf( iters )), areaName } );
               result = resolveInDB( fuzzyMatchSettlement, nullBaseName );
               // resolveInDB reads the areaName field, so the field itself is rewritten to the
               // shortened name for the next try. Only the first length minus iters tokens are
               // kept, joined by single spaces.
               this.areaName = "";
               for( int i = 0; i < areaNameTokens.length - iters; i++ )
               {
                  this.areaName += areaNameTokens[ i ] + " ";
               }
               this.areaName = this.areaName.trim();
               log.finest(
                     "In Settlement.resolve method: in else part inside while loop areaName will be used: {0}",
                     new String[] { areaName } );
            }
            // The original name is put back so that later calls and toAddress see the caller's
            // name, not the last shortened one.
            areaName = origAreaName;
         }
         else
         {
            log.finest( "In Settlement.resolve method: old way" );
            result = resolveInDB( fuzzyMatchSettlement, nullBaseName );
         }
         if( (result == null || result.size() == 0) && areaName != null && municipalityName != null )
         {
            // The returned list holds Municipality results and skips the duplicate removal below.
            // Callers can use foundSettlementArea() to tell this case apart.
            foundSettlement = false;
            // look for municipality if settlement not found
            return ((new Municipality( countryProfile, municipalityName, regionName )).resolve());
         }
      }

      // A null here means the cache found nothing, or an early return or SQL name check failed in
      // the DB path.
      if( result == null )
      {
         log.finest( "In Settlement.resolve method: returning null result" );
         return null;
      }

      // remove duplicates with the same area id, dca and language
      for( int i = 0; i < result.size(); i++ )
      {
         for( int j = i + 1; j < result.size(); j++ )
         {
            // Entries with equal areaId, dca and language code (ignoring case) count as
            // duplicates, and the earlier one is kept. After a removal, j is decremented so the
            // element that moved into slot j is checked too; ids [7, 9, 7] with equal dca and
            // language become [7, 9].
            if( ((AdminArea) result.get( i ))
                  .areaId == ((AdminArea) result.get( j )).areaId && ((AdminArea) result.get( i )).dca == ((AdminArea) result
                        .get( j )).dca
                  && ((AdminArea) result.get( i )).languageCode
                        .equalsIgnoreCase( ((AdminArea) result.get( j )).languageCode ) )
            {
               result.remove( j );
               j--;
            }
         }
      }
      // The list may be empty but is never null at this point.
      log.finest( "In Settlement.resolve method: result.size(): {0}", new String[] { (String.valueOf( result.size() )) } );
      return (result);
   }

   private ArrayList resolveInMemory()
   {
      // Holds the matches found. Entries are Settlement objects and, in the name path, also
      // Municipality objects.
      ArrayList list = new ArrayList( 2 );
      AdminAreaCache cache = countryProfile.getAdminAreaCache();

      // Retrieve areas by areaId
      if( areaId > 0 )
      {
         // Lookup by id returns a single-element list without any name, municipality or region
         // filtering.
         list.add( cache.getAreaById( dca, areaId, languageCode ) );
         return list;
      }

      // Retrieve list of areas by adminareaname
      int regionLevel = countryProfile.getRegionLevel();
      int municipalityLevel = countryProfile.getMunicipalityLevel();
      AdminArea resList[] = null;
      AdminArea municipalityList[] = null;
      AdminArea settlementList[] = null;
      boolean settlementIsMunicipality = false;

      // Look for any regions that meet the name
      if( regionName != null && countryProfile.regionIsAllowed() )
      {
         // When a region name is given and allowed, at least one region with that name must exist,
         // or no settlement can match.
         resList = cache.getAreaByName( regionName, countryProfile.getRegionLevel() );

         if( (resList == null || resList.length == 0) )
            return null; // city/town and region must exist in tables
      }

      // Look for any municipalities that meet the name
      if( municipalityName != null )
      {
         // The same rule applies to a named municipality: no municipality with that name means no
         // match.
         municipalityList = cache.getAreaByName( municipalityName, countryProfile.getMunicipalityLevel() );
         if( (municipalityList == null || municipalityList.length == 0) )
            return null; // city/town and region must exist in tables
      }

      // Look for municipality with query built up from settlement name
      if( municipalityName == null && countryProfile.treatSettlementAsCity() )
      {
         // With no municipality named and settlements treated as cities, the settlement name
         // itself is also tried at municipality level. A hit sets settlementIsMunicipality so that
         // duplicates are merged at the end.
         municipalityList = cache.getAreaByName( areaName, countryProfile.getMunicipalityLevel() );
         // An empty array is normalised to null so that the later null checks decide the branches
         // alone.
         if( municipalityList != null && municipalityList.length == 0 )
            municipalityList = null;
         if( municipalityList != null )
            settlementIsMunicipality = true;
      }

      // Look for any settlements match the name
      settlementList = cache.getAreaByName( areaName, countryProfile.getSettlementLevel() );
      // Matching fails only when both the municipality candidates and the settlement candidates
      // are missing or empty.
      if( (municipalityList == null && (settlementList == null || settlementList.length == 0)) )
         return null; // no match at all

      // No settlement matching; return list of matching municipalities
      if( settlementList == null )
      {
         // A null settlement array returns the municipality candidates directly. An empty,
         // non-null array skips this step; the loop below then adds nothing, and municipalities
         // enter only through the settlementIsMunicipality merge.
         for( int m = 0; m < municipalityList.length; m++ )
         {
            Municipality municipality = new Municipality( countryProfile, municipalityList[ m ], regionName );
            list.add( municipality );
         }
         return list;
      }

      // Match settlements with municipalities and regions
      for( int s = 0; s < settlementList.length; s++ )
      {
         // With neither municipality nor region candidates, every settlement with the name is
         // accepted.
         if( municipalityList == null && resList == null )
         { // look through only for settlements
            Settlement settlement = new Settlement( countryProfile, settlementList[ s ] );
            list.add( settlement );
         }
         else if( municipalityList != null ) // municipalityList!=null
         {
            // A settlement is kept for a municipality only when its parent id at the municipality
            // level equals that municipality's id. The municipality's real name is stored on the
            // new Settlement.
            for( int m = 0; m < municipalityList.length; m++ )
            {
               // Is this municipality the parent of the settlement?
               if( municipalityList[ m ]
                     .getAreaId() == settlementList[ s ].getParentAreaId( municipalityLevel ) )
               {
                  if( resList != null ) // resList != null
                  {
                     for( int r = 0; r < resList.length; r++ )
                     {
                        // When region candidates exist as well, the settlement also needs a parent
                        // at the region level among them. One entry is added for each matching
                        // municipality and region pair.
                        if( resList[ r ]
                              .getAreaId() == settlementList[ s ].getParentAreaId( regionLevel ) )
                        {
                           // Yes! found
                           Settlement settlement = new Settlement( countryProfile, settlementList[ s ],
                                 municipalityList[ m ].getRealName(), regionName );
                           list.add( settlement );
                        } // yes found
                     } // end for
                  } // if resList != null
                  else
                  {
                     // Yes! found
                     Settlement settlement = new Settlement( countryProfile, settlementList[ s ],
                           municipalityList[ m ].getRealName(), null );
                     list.add( settlement );
                  }

               }
            }
         } // end if municipalityList!=null
         else
         {
            // Only region candidates exist here, so settlements are filtered by their region-level
            // parent alone.
            for( int r = 0; r < resList.length; r++ )
            {
               if( resList[ r ].getAreaId() == settlementList[ s ].getParentAreaId( regionLevel ) )
               {
                  // Yes! found
                  Settlement settlement = new Settlement( countryProfile, settlementList[ s ], null, regionName );
                  list.add( settlement );
               }
            }
         }
      }

      // Settlements whose real name and language equal those of their parent municipality are
      // replaced by a Municipality. Municipalities with no settlement in the list are added as
      // they are.
      if( settlementIsMunicipality )
      {
         // Delete duplicates -- only those that have same LANGUAGE CODE!!!
         ArrayList municipalities = new ArrayList();

         // Check if municipality added already as a settlement
         Hashtable settlements = new Hashtable();
         for( int m = 0; m < municipalityList.length; m++ )
         {
            boolean found = false;
            for( int l = 0; l < list.size(); l++ )
            {
               Settlement settlement = ((Settlement) list.get( l ));

               // found marks a municipality with at least one child settlement in the list, even
               // when that child is not a duplicate, so it is not appended a second time at the
               // end.
               if( settlement.getParentAreaId( municipalityLevel ) == municipalityList[ m ].getAreaId() )
               {
                  found = true;
                  // Duplicate test: same real name (case-sensitive) and same language code
                  // (ignoring case). Removing the entry and decrementing l keeps the scan aligned
                  // with the shortened list.
                  if( settlement.getRealName().equals( municipalityList[ m ].getRealName() )
                        && settlement.languageCode.equalsIgnoreCase( municipalityList[ m ].getLangCode() ) )
                  {
                     list.remove( l );
                     l--;

                     // The areaId:dca key ensures each municipality is queued only once, even when
                     // several of its settlements were removed.
                     if( settlements.get( municipalityList[ m ].getAreaId() + ":" + municipalityList[ m ].getDca() ) == null )
                     {
                        municipalities.add( new Municipality( countryProfile, municipalityList[ m ], regionName ) );
                        settlements.put( municipalityList[ m ].getAreaId() + ":" + municipalityList[ m ].getDca(), "" );
                     }
                  }
               }
            }
            if( !found )
            {
               // A municipality with no child settlement in the list is added right away, before
               // the queued replacements.
               list.add( new Municipality( countryProfile, municipalityList[ m ], regionName ) );
            }
         }
         // Replacements go at the end, after the settlements that remain.
         list.addAll( municipalities );
      }

      return list;
   }

   /**
    * Loads the row whose AREA_ID equals areaId, preferring this object's language. It returns a
    * list with one Settlement carrying municipality and region names, or null when nothing was
    * read.
    */
   private ArrayList resolveByIdInDB()
   {
      Connection conn = null;
      PreparedStatement pstmt = null;
      ResultSet rs = null;
      String sql = null;
      int regionLevel;
      int municipalityLevel;
      String pkName = null;
      String tblName = null;
      String sqlV2 = null;

      regionLevel = countryProfile.getRegionLevel();
      municipalityLevel = countryProfile.getMunicipalityLevel();
      ArrayList resultArray = new ArrayList( 1 );
      AdminArea area = null;

      Municipality municipality = null;
      Region region = null;
      Settlement settlement = null;
      try
      {
         // validate partition key column and table names
         try
         {
            // Both names are inserted into the SQL text directly, so they first pass
            // Util.checkSQLName with a limit of 32. An exception or a null result ends the lookup
            // with null.
            pkName = Util.checkSQLName( countryProfile.getPartitionKeyColumnName().toUpperCase(), 32 );
            tblName = Util.checkSQLName( countryProfile.getAreaTableName().toUpperCase(), 32 );
         }
         catch( Exception e )
         {
            // invalid sql name
            log.error( e );
            return null;
         }
         if( tblName == null || pkName == null )
         {
            return null;
         }

         // Selects 18 columns; the partition key column is 17th and REAL_NAME is 18th. Only the
         // area id is a bind variable.
         sqlV2 = "select /*1*/ AREA_ID,AREA_NAME,LANG_CODE,ADMIN_LEVEL,LEVEL1_AREA_ID,LEVEL2_AREA_ID,LEVEL3_AREA_ID,LEVEL4_AREA_ID,LEVEL5_AREA_ID,LEVEL6_AREA_ID,LEVEL7_AREA_ID,CENTER_LONG,CENTER_LAT,ROAD_SEGMENT_ID,POSTAL_CODE,COUNTRY_CODE_2," + pkName
               + ",REAL_NAME from " + tblName + " WHERE area_id= ?";
         // Rows come sorted by language. The loop stops at the requested language; otherwise area
         // keeps the last row read, or stays null when there is no row.
         sql = sqlV2 + " order by lang_code";
         conn = countryProfile.getConfig().getConnection();
         pstmt = conn.prepareStatement( sql );
         pstmt.setLong( 1, areaId );
         rs = pstmt.executeQuery();

         while( rs.next() )
         {
            // Columns are passed to AdminArea in the order 1, 2, 18, 3, 4, 14, 15, 16, 17: area
            // id, area name, real name, language, admin level, road segment id, postal code,
            // two-letter country code, partition key.
            area = new AdminArea( rs.getLong( 1 ), rs.getString( 2 ), rs.getString( 18 ), rs.getString( 3 ),
                  rs.getInt( 4 ), rs.getLong( 14 ), rs.getString( 15 ), rs.getString( 16 ), rs.getInt( 17 ) );
            area.setCenter( rs.getDouble( 12 ), rs.getDouble( 13 ) );
            // Columns 5 to 11 are the parent area ids for levels 1 to 7, which getParentAreaId
            // reads later.
            area.setParentAreaIds( rs.getLong( 5 ), rs.getLong( 6 ), rs.getLong( 7 ), rs.getLong( 8 ), rs.getLong( 9 ),
                  rs.getLong( 10 ), rs.getLong( 11 ) );
            // Example: rows in language order "de", "en", "fr". A request for "en" stops at the
            // second row; a request for "it" keeps the last row, "fr".
            if( area.getLangCode().equals( this.languageCode ) ) // should find the
                                                                 // requested language
               break;
         }
         try
         {
            // Closing here and nulling the references means the finally block finds nothing left
            // to close on the normal path.
            if( rs != null )
            {
               rs.close();
               rs = null;
            }
         }
         catch( Exception e )
         {
            log.error( e );
         }
         try
         {
            if( pstmt != null )
            {
               pstmt.close();
               pstmt = null;
            }
         }
         catch( Exception e )
         {
            log.error( e );
         }

      }
      catch( Exception E )
      {
         // Failures are only logged. area keeps the last row built before the failure, or null,
         // and the method goes on to build its result from it.
         log.error( E );
      }
      finally
      {
         try
         {
            if( rs != null )
            {
               rs.close();
               rs = null;
            }
         }
         catch( Exception e )
         {
            log.error( e );
         }
         try
         {
            if( pstmt != null )
            {
               pstmt.close();
               pstmt = null;
            }
         }
         catch( Exception e )
         {
            log.error( e );
         }
         try
         {
            // The connection is handed back to the config only when connIsJ2EE is set; otherwise
            // it is not released here.
            if( conn != null && (countryProfile.getConfig().connIsJ2EE) )
            {
               countryProfile.getConfig().release( conn );
               conn = null;
            }
         }
         catch( Exception e )
         {
            log.error( e );
         }

      }
      // No row read (or a failed query): nothing to build a settlement from.
      if( area == null )
         return null;
      // The single result takes its municipality and region names from the parent area ids of the
      // row read. Municipality ids are preferred when municipalities are allowed; the names are
      // read from the municipality that resolve() returns.
      if( countryProfile.municipalityIsAllowed() )
      {
         // When municipalities are allowed, names come from the municipality that is the area's
         // parent. If that Municipality resolves to nothing, the id-only object's own areaName and
         // regionName fields are passed on as they stand.
         long municipalityId = area.getParentAreaId( municipalityLevel );
         municipality = new Municipality( countryProfile, municipalityId, dca, this.languageCode );
         ArrayList municipalities = municipality.resolve();
         if( municipalities != null && municipalities.size() > 0 )
            municipality = (Municipality) municipalities.get( 0 );
         settlement = new Settlement( countryProfile, area, municipality.areaName, municipality.regionName );
      }
      else if( countryProfile.regionIsAllowed() )
      {
         // The Region is built from the parent id and its areaName is passed as it stands, with no
         // resolve call.
         region = new Region( countryProfile, area.getParentAreaId( regionLevel ), dca, this.languageCode );
         settlement = new Settlement( countryProfile, area, null, region.areaName );
      }
      else
      {
         settlement = new Settlement( countryProfile, area, null, null );
      }

      // Only one settlement is returned, so the list never holds more than one element.
      resultArray.add( settlement );
      return resultArray;

   }

   /**
    * Returns an ArrayList of results matchings a settlement object.
    * 
    * @param fuzzyMatchSettlement use a fuzzy Oracle Text match on the area name
    * @param nullBaseName keep settlements that duplicate a matched municipality
    * @return ArrayList of results
    */
   private ArrayList resolveInDB( boolean fuzzyMatchSettlement, boolean nullBaseName )
   {
      // A positive id bypasses all name-based matching.
      if( areaId > 0 )
         return resolveByIdInDB();

      Connection conn = null;
      PreparedStatement pstmt = null;
      ResultSet rs = null;
      String sql = null;
      String adminLevels = null;
      int stmtType = 0;
      int regionLevel;
      int municipalityLevel;
      int settlementLevel;
      String countryCode2;
      String pkName = null;
      String tblName = null;
      String sqlV3 = null;
      String sqlV2 = null;

      regionLevel = countryProfile.getRegionLevel();
      municipalityLevel = countryProfile.getMunicipalityLevel();
      settlementLevel = countryProfile.getSettlementLevel();
      countryCode2 = countryProfile.getCountryCode2();
      // validate partition key column and table names
      try
      {
         // The table and partition key names are concatenated into every statement below, so they
         // are checked first; a failed check returns null.
         pkName = Util.checkSQLName( countryProfile.getPartitionKeyColumnName().toUpperCase(), 32 );
         tblName = Util.checkSQLName( countryProfile.getAreaTableName().toUpperCase(), 32 );
      }
      catch( Exception e )
      {
         // invalid sql name
         log.error( e );
         return null;
      }
      if( tblName == null || pkName == null )
      {
         return null;
      }
      // Shared column list for all name queries: the same 18 columns as the id query, with
      // REAL_NAME last. Fuzzy variants append the text score as a 19th column.
      sqlV3 = "AREA_ID,AREA_NAME,LANG_CODE,ADMIN_LEVEL,LEVEL1_AREA_ID,LEVEL2_AREA_ID,LEVEL3_AREA_ID,LEVEL4_AREA_ID,LEVEL5_AREA_ID,LEVEL6_AREA_ID,LEVEL7_AREA_ID,CENTER_LONG,CENTER_LAT,ROAD_SEGMENT_ID,POSTAL_CODE,COUNTRY_CODE_2,"
            + pkName + ",REAL_NAME FROM " + tblName;
      String hint = " /*+ domain_index_filter(" + tblName + " CTXIDX" + countryProfile.getIndexSuffix()
            + "_AREA_NAME) */ ";
      String hintA = " /*+ domain_index_filter(a CTXIDX" + countryProfile.getIndexSuffix()
            + "_AREA_NAME) */ ";
      sqlV2 = "SELECT " + sqlV3;
      ArrayList resultList = new ArrayList();
      ArrayList resultListMunicipality = new ArrayList();
      // Example: with settlement level 8 and municipality level 4, treating settlements as cities
      // gives "(4,8)", so municipality rows can also match the name.
      adminLevels = "(" + settlementLevel + ")";
      if( municipalityName == null && countryProfile.treatSettlementAsCity() )
         adminLevels = "(" + municipalityLevel + "," + settlementLevel + ")";
      // Case 2: neither a usable region nor a municipality was given, so only the country and the
      // name restrict the search.
      if( (regionName == null || (!countryProfile.regionIsAllowed())) && (municipalityName == null) )
      {
         // If cached municipalities already match the name, the query goes back to settlement
         // level only, and those cached municipalities are merged at the end instead of being
         // re-read.
         if( countryProfile.treatSettlementAsCity() && countryProfile.municipalityIsCached() )
         {
            resultListMunicipality = new Municipality( countryProfile, areaName ).resolve();
            if( resultListMunicipality != null && resultListMunicipality.size() > 0 )
            {
               adminLevels = "(" + settlementLevel + ")";
            }
         }
         // stmtType records which bind layout the statement uses; the binding code after the SQL
         // is built reads it.
         stmtType = 2;
         if( countryProfile.useContextCity() && fuzzyMatchSettlement )
         {
            // Fuzzy form: an Oracle Text FUZZY query on area_name, ordered by score(1). Only rows
            // scoring above the configured fuzzyStrDist are kept, and rownum < 11 keeps at most
            // ten of them.
            sqlV2 = sqlV3.replace( "REAL_NAME FROM", "REAL_NAME, score(1) v_score FROM" );
            sql = "SELECT * FROM (SELECT " + hint + sqlV2
                  + " WHERE country_code_2= :1 AND admin_level IN " + adminLevels
                  + " AND CONTAINS(area_name, 'FUZZY('||:2||', 70, 10, weight) ',1)>0"
                  + " ORDER BY score(1) DESC) WHERE v_score > "
                  + countryProfile.getConfig().fuzzyStrDist + " and rownum < 11 ";
         }
         else
         {
            // Exact form: the name must equal area_name, and the country code and name are bound
            // as :1 and :2.
            sql = sqlV2 + " WHERE country_code_2= :1 AND admin_level IN " + adminLevels + " AND area_name= :2";
         }
      }
      else if( (regionName != null && countryProfile.regionIsAllowed()) || (municipalityName != null) )
      {
         // Case 3: both names were given. Settlements must fall under one of the municipalities
         // that resolve with that municipality and region.
         if( regionName != null && countryProfile.regionIsAllowed() && municipalityName != null )
         {
            // both municipality and region given: restrict to the matching municipalities
            ArrayList resList = null;
            Municipality municipality = new Municipality( countryProfile, municipalityName, regionName );
            resList = municipality.resolve();
            if( resList == null || resList.size() == 0 )
               return (null);
            // Municipality ids are joined into an SQL IN list, for example "(101,102)". They are
            // numeric values written straight into the text, not bind variables.
            String municipalityList = "(";
            if( resList == null || resList.size() == 0 )
               return null;
            for( int i = 0; i < resList.size(); i++ )
            {
               municipality = (Municipality) resList.get( i );
               if( i == 0 )
                  municipalityList += municipality.getMunicipalityId();
               else
                  municipalityList += "," + municipality.getMunicipalityId();
            }
            municipalityList += ")";
            // admin_level is bound to the settlement level in this case, so every row read becomes
            // a Settlement.
            stmtType = 3;
            if( countryProfile.useContextCity() && fuzzyMatchSettlement )
            {
               sqlV2 = sqlV3.replace( "REAL_NAME FROM", "REAL_NAME, score(1) v_score FROM" );
               sql = "SELECT * FROM (SELECT " + hint + sqlV2 + " WHERE " + "country_code_2= :1 AND "
                     + "admin_level= :2 AND "
                     + "CONTAINS(area_name, 'FUZZY('||:3||', 70, 10, weight) ',1)>0 "
                     + "AND level" + municipalityLevel + "_area_id IN " + municipalityList
                     + " ORDER BY score(1) DESC) WHERE v_score > "
                     + countryProfile.getConfig().fuzzyStrDist + " and rownum < 11 ";
            }
            else
            {
               sql = sqlV2 + " WHERE country_code_2= :1 AND " + "admin_level= :2 AND "
                     + "area_name= :3 AND level" + municipalityLevel + "_area_id IN "
                     + municipalityList;
            }
            // A null municipality list means the merge step at the end is skipped for this case.
            resultListMunicipality = null;
         }
         else if( regionName != null && countryProfile.regionIsAllowed() )
         {
            // Case 5: only a region is given. Settlements must have a parent at the region level
            // among the ids of regions with that name.
            ArrayList resList = null;
            Region region = new Region( countryProfile, regionName );
            resList = region.resolve();
            String regionList = "(";
            if( resList == null || resList.size() == 0 )
               return null;
            for( int i = 0; i < resList.size(); i++ )
            {
               region = (Region) resList.get( i );
               if( i == 0 )
                  regionList += region.getRegionId();
               else
                  regionList += "," + region.getRegionId();
            }
            regionList += ")";
            // As in case 2, cached municipalities with the settlement name, now limited to this
            // region, narrow the query to settlement level.
            if( countryProfile.treatSettlementAsCity() && countryProfile.municipalityIsCached() )
            {
               resultListMunicipality = new Municipality( countryProfile, areaName, regionName ).resolve();
               if( resultListMunicipality != null && resultListMunicipality.size() > 0 )
               {
                  adminLevels = "(" + settlementLevel + ")";
               }
            }
            // Binds only the country code and the name, because adminLevels and the region id list
            // are already written into the SQL text.
            stmtType = 5;
            if( countryProfile.useContextCity() && fuzzyMatchSettlement )
            {
               sqlV2 = sqlV3.replace( "REAL_NAME FROM", "REAL_NAME, score(1) v_score FROM" );
               sql = "SELECT * FROM (SELECT " + hint + sqlV2 + " WHERE " + "country_code_2= :1 AND "
                     + "admin_level IN " + adminLevels
                     + " AND CONTAINS(area_name, 'FUZZY('||:2||', 70, 10, weight) ',1)>0 "
                     + "AND level" + regionLevel + "_area_id IN " + regionList
                     + " ORDER BY score(1) DESC) WHERE v_score > "
                     + countryProfile.getConfig().fuzzyStrDist + " and rownum < 11 ";
            }
            else
            {
               sql = sqlV2 + " WHERE country_code_2= :1 AND " + "admin_level IN " + adminLevels + " AND "
                     + "area_name= :2 AND level" + regionLevel + "_area_id IN " + regionList;
            }
         }
         else
         {
            // Case 7: only a municipality is given. This mirrors case 3 but resolves
            // municipalities by name alone, with no region.
            ArrayList resList = null;
            Municipality municipality = new Municipality( countryProfile, municipalityName );
            resList = municipality.resolve();
            if( resList == null || resList.size() == 0 )
               return null;
            String municipalityList = "(";
            if( resList == null || resList.size() == 0 )
               return null;
            for( int i = 0; i < resList.size(); i++ )
            {
               municipality = (Municipality) resList.get( i );
               if( i == 0 )
                  municipalityList += municipality.getMunicipalityId();
               else
                  municipalityList += "," + municipality.getMunicipalityId();
            }
            municipalityList += ")";
            stmtType = 7;
            if( countryProfile.useContextCity() && fuzzyMatchSettlement )
            {
               sqlV2 = sqlV3.replace( "REAL_NAME FROM", "REAL_NAME, score(1) v_score FROM" );
               sql = "SELECT * FROM (SELECT " + hint + sqlV2 + " WHERE " + "country_code_2= :1 AND "
                     + "admin_level= :2 AND "
                     + "CONTAINS(area_name, 'FUZZY('||:3||', 70, 10, weight) ',1)>0 "
                     + "AND level" + municipalityLevel + "_area_id IN " + municipalityList
                     + " ORDER BY score(1) DESC) WHERE v_score > "
                     + countryProfile.getConfig().fuzzyStrDist + " and rownum < 11 ";
            }
            else
            {
               sql = sqlV2 + " WHERE country_code_2= :1 AND " + "admin_level= :2 AND "
                     + "area_name= :3 AND level" + municipalityLevel + "_area_id IN "
                     + municipalityList;
            }
            // Rows are limited to the settlement level by the bound admin_level, so there are no
            // municipality rows to merge.
            resultListMunicipality = null;
         }
      }
      try
      {
         log.finest(
               "In Settlement.resolveInDB method: with countryProfile.useContextCity(): {0} and fuzzyMatchSettlement: {1} and areaName: {2} and for case: {3} having sql: {4}",
               new String[] { (String.valueOf( countryProfile.useContextCity() )),
                     (String.valueOf( fuzzyMatchSettlement )), areaName, (String.valueOf( stmtType )), sql } );
         // The exact queries bind the name as given; only fuzzy searches clean it up first.
         String areaNameParsed = areaName;
         if( countryProfile.useContextCity() && fuzzyMatchSettlement )
         {
            log.finest(
                  "Before assignment areaNameParsed, areaName in Settlement.resolveInDB method:{0}{1}",
                  new String[] { areaNameParsed, areaName } );
            // Every character that is not a letter, digit, '/', '|' or '^' becomes a space. For
            // example, "St. Paul" becomes "St  Paul", and the step below turns that into
            // "St+Paul".
            areaNameParsed = areaName.replaceAll( "[^\\/\\|^\\p{IsAlphabetic}^\\p{IsDigit}]", " " );
            log.finest(
                  "After assignment areaNameParsed, areaName in Settlement.resolveInDB method:{0}{1}",
                  new String[] { areaNameParsed, areaName } );
         }

         // Rows are ordered by language so that results come out in a stable order.
         sql = (sql.indexOf( "a." ) >= 0) ? sql + " order by a.lang_code" : sql + " order by lang_code";

         conn = countryProfile.getConfig().getConnection();
         pstmt = conn.prepareStatement( sql );
         // The check looks at the final SQL text rather than the flags, so the '+' joining applies
         // exactly when the FUZZY query form was built.
         if( sql != null && sql.trim().length() != 0 && sql.toLowerCase().indexOf( "contains" ) >= 0
               && sql.toLowerCase().indexOf( "fuzzy" ) >= 0 )
         {
            // fuzzy match expects the tokens joined with '+'
            areaNameParsed = areaNameParsed.replaceAll( "\\s+", "+" );
         }
         // Bind order follows the placeholders of each case: cases 2 and 5 bind country and name,
         // while cases 3 and 7 bind country, settlement level and name.
         if( stmtType == 2 || stmtType == 5 )
         {
            pstmt.setString( 1, countryCode2 );
            pstmt.setString( 2, areaNameParsed );
         }
         else if( stmtType == 3 || stmtType == 7 )
         {
            pstmt.setString( 1, countryCode2 );
            pstmt.setInt( 2, settlementLevel );
            pstmt.setString( 3, areaNameParsed );
         }
         else if( stmtType == 4 )
         {
            pstmt.setString( 1, countryCode2 );
            pstmt.setInt( 2, settlementLevel );
            pstmt.setString( 3, areaNameParsed );
            pstmt.setString( 4, countryCode2 );
            pstmt.setInt( 5, municipalityLevel );
            pstmt.setString( 6, municipalityName );
            pstmt.setString( 7, countryCode2 );
            pstmt.setInt( 8, regionLevel );
            pstmt.setString( 9, regionName );
         }
         else if( stmtType == 6 )
         {
            pstmt.setString( 1, countryCode2 );
            pstmt.setString( 2, areaNameParsed );
            pstmt.setString( 3, countryCode2 );
            pstmt.setInt( 4, regionLevel );
            pstmt.setString( 5, regionName );
         }
         else if( stmtType == 8 )
         {
            pstmt.setString( 1, countryCode2 );
            pstmt.setInt( 2, settlementLevel );
            pstmt.setString( 3, areaNameParsed );
            pstmt.setString( 4, countryCode2 );
            pstmt.setInt( 5, municipalityLevel );
            pstmt.setString( 6, municipalityName );
         }
         rs = pstmt.executeQuery();

         while( rs.next() )
         {
            // Uses the same column mapping as resolveByIdInDB, so both paths build AdminArea
            // objects the same way.
            AdminArea area = new AdminArea( rs.getLong( 1 ), rs.getString( 2 ), rs.getString( 18 ),
                  rs.getString( 3 ), rs.getInt( 4 ), rs.getLong( 14 ), rs.getString( 15 ), rs.getString( 16 ),
                  rs.getInt( 17 ) );
            area.setCenter( rs.getDouble( 12 ), rs.getDouble( 13 ) );
            area.setParentAreaIds( rs.getLong( 5 ), rs.getLong( 6 ), rs.getLong( 7 ), rs.getLong( 8 ),
                  rs.getLong( 9 ), rs.getLong( 10 ), rs.getLong( 11 ) );
            log.finest(
                  "Printing countryProfile.useContextCity(), fuzzyMatchSettlement in Settlement.resolveInDB method:{0}{1}",
                  new String[] { (String.valueOf( countryProfile.useContextCity() )),
                        (String.valueOf( fuzzyMatchSettlement )) } );
            if( countryProfile.useContextCity() && fuzzyMatchSettlement )
            {
               log.finest(
                     "Before assignment area.areaNameTextScore in Settlement.resolveInDB method:{0}",
                     new String[] { (String.valueOf( area.areaNameTextScore )) } );
               // Column 19 exists only in the fuzzy queries, where v_score follows REAL_NAME.
               // toAddress treats a score of exactly 100 as a name match.
               area.areaNameTextScore = rs.getInt( 19 );
               log.finest(
                     "After assignment area.areaNameTextScore in Settlement.resolveInDB method:{0}",
                     new String[] { (String.valueOf( area.areaNameTextScore )) } );
            }
            // With adminLevels spanning two levels, rows at the municipality level arrive here and are
            // collected separately as Municipality objects.
            if( area.getAdminLevel() == settlementLevel )
            {
               // Each settlement keeps the caller's municipality and region names instead of names
               // looked up for its own parents.
               Settlement set = new Settlement( countryProfile, area, municipalityName, regionName );
               resultList.add( set );
            }
            else
            {
               Municipality municipality = new Municipality( countryProfile, area, regionName );
               resultListMunicipality.add( municipality );
            }
         } // while
         // As in resolveByIdInDB, closing and nulling here leaves only the connection release to
         // the finally block on the normal path.
         try
         {
            if( rs != null )
            {
               rs.close();
               rs = null;
            }
         }
         catch( Exception e )
         {
            log.error( e );
         }
         try
         {
            if( pstmt != null )
            {
               pstmt.close();
               pstmt = null;
            }
         }
         catch( Exception e )
         {
            log.error( e );
         }

      } // try
      catch( SQLException sqlE )
      {
         // Error code 29902 is logged under an Oracle Text message and any other code under a
         // generic one. In both cases the rows collected so far are still returned.
         if( sqlE.getErrorCode() == 29902 )
            log.error(
                  "Oracle Text error in resolving Settlement with error code: {0} and error message: {1}",
                  new String[] { (String.valueOf( sqlE.getErrorCode() )), sqlE.getMessage() } );
         else
            log.error(
                  "SQLException in resolving Settlement with error code: {0} and error message: {1}",
                  new String[] { (String.valueOf( sqlE.getErrorCode() )), sqlE.getMessage() } );
      }
      catch( Exception e )
      {
         log.error( e );
      }

      finally
      {
         try
         {
            if( rs != null )
            {
               rs.close();
               rs = null;
            }
         }
         catch( Exception e )
         {
            log.error( e );
         }
         try
         {
            if( pstmt != null )
            {
               pstmt.close();
               pstmt = null;
            }
         }
         catch( Exception e )
         {
            log.error( e );
         }
         try
         {
            if( conn != null && (countryProfile.getConfig().connIsJ2EE) )
            {
               countryProfile.getConfig().release( conn );
               conn = null;
            }
         }
         catch( Exception e )
         {
            log.error( e );
         }
      }

      // Municipalities that replace a same-named settlement are collected here and appended after
      // the scan, so they do not change indexes during the loop.
      ArrayList replacements = new ArrayList();
      // Merge matched municipalities into the result, replacing settlements
      // that have the same name and language as their municipality
      Hashtable municipalities = new Hashtable();
      if( resultList != null && resultListMunicipality != null
            && resultListMunicipality.size() > 0 )
      {

         for( int m = 0; m < resultListMunicipality.size(); m++ )
         {
            Municipality municipality = (Municipality) resultListMunicipality.get( m );
            boolean found = false;
            for( int l = 0; l < resultList.size(); l++ )
            {
               Object ob = resultList.get( l );
               if( ob instanceof Settlement )
               {
                  Settlement settlement = (Settlement) ob;
                  // A settlement is linked to a municipality when its municipality-level parent id
                  // equals that municipality's id.
                  if( settlement.getMunicipalityId() == municipality.getMunicipalityId() )
                  {
                     found = true;
                     if( settlement.getRealName().equals( municipality.getRealName() )
                           && settlement.languageCode.equalsIgnoreCase( municipality.languageCode ) )
                     {
                        // With nullBaseName set, the duplicate settlement stays in the list next
                        // to its municipality; otherwise it is removed and l is stepped back.
                        if( nullBaseName == false )
                        {
                           resultList.remove( l );
                           l--;
                        }
                        // The areaId:dca:language key stops the same municipality from being
                        // queued twice when it duplicates several settlements.
                        if( municipalities
                              .get( municipality.getAreaId() + ":" + municipality.getDca() + ":"
                                    + municipality.languageCode ) == null )
                        {
                           replacements.add( municipality );
                           municipalities.put( municipality.getAreaId() + ":" + municipality.getDca() + ":"
                                 + municipality.languageCode, "" );
                        }
                     }
                  }
                  // else keep the settlement ...we dont have duplication
               }
               else
               {
                  // Municipality objects can already be in the list, either read from the
                  // municipality level or appended below for an earlier candidate. A match on id,
                  // dca and language counts as already present.
                  Municipality mun = (Municipality) ob;
                  if( mun.areaId == municipality.areaId && mun.dca == municipality.dca
                        && mun.languageCode.equalsIgnoreCase( municipality.languageCode ) )
                  {
                     found = true;
                     break;
                  }
               }
            }
            // A municipality with no related entry is appended right away, ahead of the queued
            // replacements.
            if( !found )
            {
               resultList.add( municipality );
            }
         }
         resultList.addAll( replacements );

      }
      // After a caught SQL failure, this returns the rows read so far merged with the cached
      // municipalities, so it can be empty but is not null.
      return (resultList);
   }

   public long getMunicipalityId()
   {
      // Returns the parent id at the municipality level given by this object's country profile;
      // resolveInDB compares it with municipality ids.
      return getParentAreaId( countryProfile.getMunicipalityLevel() );
   }

   public long getSettlementId()
   {
      // The settlement's own id is its area id, since this object represents the settlement level
      // itself.
      return areaId;
   }

   /**
    * Returns string with any single quotes in the input escaped
    * 
    * @param desc String
    * @return The escaped string
    */
   public static String escapeSingleQuote( String desc )
   {
      // Null input is returned as null, and a string with no quote is returned unchanged.
      if( desc == null )
         return desc;
      int firstSingleQuote = desc.indexOf( "'" );
      if( firstSingleQuote < 0 )
         return desc;
      // The ten extra characters are only the starting capacity; the buffer grows as needed.
      StringBuffer buf = new StringBuffer( desc.length() + 10 );
      int fromIdx = 0;
      while( firstSingleQuote >= 0 )
      {
         buf.append( desc.substring( fromIdx, firstSingleQuote ) );
         buf.append( "''" );
         fromIdx = firstSingleQuote + 1;
         // Each quote is doubled: "O'Brien's" becomes "O''Brien''s", with the text between quotes
         // copied as it stands.
         firstSingleQuote = desc.indexOf( "'", fromIdx );
      }
      buf.append( desc.substring( fromIdx ) );
      return (new String( buf ));
   }

   public boolean foundSettlementArea()
   {
      // Starts true and becomes false only when the DB path of resolve fell back to a municipality
      // search. Nothing in this class sets it back to true.
      return foundSettlement;
   }

}
