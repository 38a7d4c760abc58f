/*
 * Looks up the settlements for a postal code in the JPKRCNPcodes table and turns each hit into a
 * geocoder address. An instance built from an input address acts as the query: resolve calls
 * fetchPoi, which binds poiName (the input's postal code), reads at most ten rows and builds one
 * new instance per row. Each row instance holds a settlement, language, region, coordinates and
 * country. It then gets a match vector and match code from setMatchCode, measured against the
 * query instance, and toAddress later copies its fields into a GeocoderAddress. A row shares only
 * the country profile and the postal code with the query; its matchVector and matchCode are its
 * own.
 */
package oracle.spatial.geocoder.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.MatchMode;
import oracle.spatial.geocoder.parser.AddressParser;
import oracle.spatial.geocoder.util.Logger;

public class JPKRCNPcodes
{
    private static Logger log = Logger
            .getLogger("oracle.spatial.geocoder.server.JPKRCNPcodes");
    
    CountryProfile countryProfile = null;

    String poiName = null;
    long poiId = -1;
    String languageCode = null;
    String feutureCode = null;
    String houseNumber = null;
    String streetName = null;
    String settlementName = null;
    String municipalityName = null;
    String realSettlementName = null;
    String regionName = null;
    String postalCode = null;
    long roadSegmentId = -1;
    String side = null;

    /**
     * 1000 lies outside the degree ranges of both longitude and latitude, so an instance whose
     * position was never read from a row cannot be mistaken for a real point.
     */
    double longitude = 1000;
    double latitude = 1000;
    double percent = 0;
    String countryCode = null;
    int dca;

    final static int MAX_MATCH_SCORE = 300;

    int matchScore = 0;

    int matchCode = 0;
    /**
     * Built by setMatchCode, then handed on as the address's errorMessage in toAddress.
     */
    StringBuffer matchVector = null;
    AdminArea area = null;
    GeocoderAddress inputAddress = null;
    AddressParser addressParser = null;

    /**
     * poiName only is needed
     * 
     * @param poiName
     */
    public JPKRCNPcodes(CountryProfile cf, String poiName)
    {
        // fetchPoi uses this constructor for every result row, passing the query's postal code as
        // poiName.
        this.countryProfile = cf;
        this.poiName = poiName;
    }

    public JPKRCNPcodes(CountryProfile cf, GeocoderAddress address,
            AddressParser parser)
    {
        // poiName receives the input's postal code, which fetchPoi binds into its query.
        // inputAddress is kept for getMatchCode, which reads its street.
        this.countryProfile = cf;
        this.streetName = null;
        this.poiName = address.postalCode;
        this.addressParser = parser;
        this.inputAddress = address;
    }

    /**
     * Builds a fresh address from this row. The id, match mode, match detail and input vector come
     * from the inputAddress argument, and the SRID comes from cf.
     */
    public GeocoderAddress toAddress(CountryProfile cf,
            GeocoderAddress inputAddress)
    {
        GeocoderAddress address = new GeocoderAddress();

        address.id = inputAddress.id;

        address.country = countryCode;

        address.luceneProcessed = inputAddress.luceneProcessed;

        log.finest(
                "Before assignment in JPKRCNPcodes.toAddress method: address.language + address.order1 + this.languageCode + cf.getPrimaryLangCode() + inputAddress.getAddressLanguage() {0}{1}{2}{3}{4}",
                new String[]
                { address.language, address.order1, this.languageCode,
                        cf.getPrimaryLangCode(), inputAddress.getAddressLanguage() });
       // Language precedence is this row's language code when it is not blank, then the input
       // address language when it is not blank, then the profile's primary language. When every
       // source is blank, the row's own blank or null code is used.
       if ((this.languageCode == null)
                || (this.languageCode.trim().length() == 0))
        {
            if (cf.getPrimaryLangCode() == null
                    || cf.getPrimaryLangCode().trim().length() == 0)
            {
                if ((inputAddress.getAddressLanguage() != null)
                        && (inputAddress.getAddressLanguage().trim().length() != 0))
                    address.language = inputAddress.getAddressLanguage();
                else
                    address.language = this.languageCode;
            } else
            {
                if ((inputAddress.getAddressLanguage() == null)
                        || (inputAddress.getAddressLanguage().trim().length() == 0))
                    address.language = cf.getPrimaryLangCode();
                else
                    address.language = inputAddress.getAddressLanguage();
            }
        } else
            address.language = this.languageCode;

        log.finest(
                "After assignment in JPKRCNPcodes.toAddress method: address.language + address.order1 + this.languageCode + cf.getPrimaryLangCode() + inputAddress.getAddressLanguage() {0}{1}{2}{3}{4}",
                new String[]
                { address.language, address.order1, this.languageCode,
                        cf.getPrimaryLangCode(), inputAddress.getAddressLanguage() });
        address.dca = dca;
        // An absent house number becomes an empty string rather than null.
        if (houseNumber != null)
            address.houseNumber = houseNumber;
        else
            address.houseNumber = "";
        address.edgeId = this.roadSegmentId;
        double[] coordinates = new double[2];
        coordinates[0] = longitude;
        coordinates[1] = latitude;
        address.coordinates = coordinates;
        address.matchCode = matchCode;
        address.matchVectorDetail = inputAddress.matchVectorDetail;
        address.matchMode = inputAddress.matchMode;
        address.errorMessage = matchVector;
        address.postalCode = this.postalCode;
        address.percent = percent;
        // Only the first character of side is copied; with no side, the address keeps its default
        // value.
        if (side != null && side.length() > 0)
            address.side = side.charAt(0);
        // The same postal code fills both postal code fields, and the settlement fills both
        // settlement and builtUpArea.
        address.fullPostalCode = this.postalCode;
        address.settlement = this.settlementName;
        address.builtUpArea = this.settlementName;
        address.order1 = this.regionName;
        address.setInputVector(inputAddress.getInputVector());
        address.srid = cf.getSridInt();

        log.finest("Printing address in JPKRCNPcodes.toAddress method:{0}",
                new String[]
                { address.toString() });

        return address;
    }

    /**
     * fetch the settlements for the postal code held in poiName
     */
    public ArrayList resolve(GeocoderConfig gc, MatchMode matchPolicy,
            int numberOfString) throws GeocoderException
    {

        try
        {
            // Returns fetchPoi's list unchanged, including null. A GeocoderException passes
            // through unchanged.
            return fetchPoi(gc, matchPolicy);

        } catch (GeocoderException ge)
        {
            throw ge;
        }
    }

    private ArrayList fetchPoi(GeocoderConfig gc, MatchMode matchPolicy)
            throws GeocoderException
    {
        // Returns null, not an empty list, when the configuration is not eLocation, so callers
        // have to handle both results.
        if (!gc.iseLocation())
            return null;

        // The inner query removes duplicate rows across all six columns and sorts by settlement,
        // and the outer rownum < 11 keeps the first ten. A settlement that appears with several
        // languages or positions can therefore show up more than once.
        String sql = "select  *  from ( select  distinct SETTLEMENT, LANG_CODE, REGION, "
                + " LONGITUDE, LATITUDE,  CC2  from JPKRCNPcodes "
                + " where POSTAL_CODE =  ? order by SETTLEMENT )  where rownum < 11";

        PreparedStatement pstmt = null;
        ResultSet rset = null;

        ArrayList list = new ArrayList();

        Connection conn = null;
        GeocoderException dpge = null;
        try
        {
            conn = this.countryProfile.getConfig().getConnection();

            pstmt = null;
            pstmt = conn.prepareStatement(sql);

            pstmt.setString(1, poiName);

            log.finest(
                    "Printing first bind var poiName for sql query in JPKRCNPcodes.fetchPoi method:{0}",
                    new String[]
                    { poiName });
            rset = pstmt.executeQuery();
            while (rset.next())
            {
                JPKRCNPcodes row = new JPKRCNPcodes(countryProfile, poiName);
                // k walks the select list in order from 1 to 6, so reordering the columns in sql
                // means reordering the reads below as well.
                int k = 0;

                row.settlementName = rset.getString(++k);

                log.finest(
                        "Before assignment in JPKRCNPcodes.fetchPoi method: tmpPoi.languageCode and rset.getString(2): {0}{1}",
                        new String[]
                        { row.languageCode, rset.getString(2) });
                row.languageCode = rset.getString(++k);
                log.finest(
                        "After assignment in JPKRCNPcodes.fetchPoi method: tmpPoi.languageCode and rset.getString(2): {0}{1}",
                        new String[]
                        { row.languageCode, rset.getString(2) });
                row.regionName = rset.getString(++k);
                row.postalCode = poiName;
                row.longitude = rset.getDouble(++k);
                row.latitude = rset.getDouble(++k);
                row.countryCode = rset.getString(++k);

                k++;

                // this is the query object, holding the input address and postal code compared
                // against; row has none of its own.
                row.setMatchCode(gc, this);

                list.add(row);
            }
            if (rset != null)
            {
                try
                {
                    // Closed and set to null here so that the finally block skips it on the normal
                    // path.
                    rset.close();
                    rset = null;
                } catch (Exception ee)
                {
                    log.error(ee);
                }
            }

        } catch (SQLException sqle)
        {
            // SQL errors, null pointers and any other exception all become a GeocoderException
            // with severity 60 and the cause's message. It is thrown only from the finally block,
            // after cleanup.
            dpge = new GeocoderException();
            dpge.subComponent = "JPKRCNPcodes.fetchPoi";
            dpge.severityLevel = 60;
            dpge.description = sqle.getMessage();
        } catch (NullPointerException npe)
        {
            dpge = new GeocoderException();
            dpge.subComponent = "JPKRCNPcodes.fetchPoi";
            dpge.severityLevel = 60;
            dpge.description = npe.getMessage();
        } catch (Exception pe)
        {
            dpge = new GeocoderException();
            dpge.subComponent = "JPKRCNPcodes.fetchPoi";
            dpge.severityLevel = 60;
            dpge.description = pe.getMessage();
        } finally
        {
            if (rset != null)
            {
                try
                {
                    rset.close();
                    rset = null;
                } catch (Exception ee)
                {
                    log.error(ee);
                }
            }
            if (pstmt != null)
            {
                try
                {
                    pstmt.close();
                } catch (Exception ee)
                {
                    log.error(ee);
                }
            }
            pstmt = null;
            // For J2EE we must return connection back to pool
            if ((conn != null) && this.countryProfile.getConfig().connIsJ2EE)
            {
                try
                {
                    this.countryProfile.getConfig().release(conn);
                    conn = null;
                } catch (Exception ee)
                {
                    log.error(ee);
                }

            }
            // Throwing here, after the result set and statement are closed, means a failure does
            // not leave them open.
            if (dpge != null)
                throw dpge;
        }

        return list;

    }

    /**
     * calculate the match vector and match code for the JPOI. This method is
     * used by fetchPoi
     * 
     * @param gc
     * @param query
     */
    private void setMatchCode(final GeocoderConfig gc, final JPKRCNPcodes query)
    {
        // Template of 17 characters. Only indexes 4 to 8, 10 and 15 are set below, and
        // getMatchCode reads indexes 3 to 8, 10 and 15.
        matchVector = new StringBuffer("???????????281C??");

        matchVector.setCharAt(10, 'B');

        // compare the two strings
        if (Road.stringsAreEqual(query.postalCode, "")
                || this.postalCode.startsWith(query.postalCode))
        {
            // Set when the query's postal code passes Road.stringsAreEqual against "" or is a
            // prefix of this row's code, so query "12" marks row "1234".
            matchVector.setCharAt(15, 'P');
        }

        // Init the rest of the components
        // #
        matchVector.setCharAt(4, '#');
        // E
        matchVector.setCharAt(5, 'E');
        // N
        matchVector.setCharAt(6, 'N');
        // U
        matchVector.setCharAt(7, 'U');
        // T
        matchVector.setCharAt(8, 'T');

        // Called only after the vector is complete, since getMatchCode reads it.
        this.matchCode = getMatchCode(query);
    }

    /**
     * Starts at 11 and narrows as vector checks pass: B at index 10 gives 10, P at index 15 gives
     * 4, and an O at index 3 leads on to 3, 2 or 1 through the N, # and E/U/T marks. In the vector
     * that setMatchCode builds, index 3 is still '?', so the result is 4 when the postal code
     * matched and 10 otherwise.
     */
    private int getMatchCode(final JPKRCNPcodes query)
    {
        int code = 11;

        // check the type
        if (matchVector.charAt(10) == 'B')
        {
            code = 10; // close match

            // Check the postal code
            if (matchVector.charAt(15) == 'P')
            {
                code = 4; // missing information
                if (matchVector.charAt(3) == 'O')
                {
                    // An O at index 3 with no input street returns 1 straight away; this path
                    // needs query.inputAddress to be set.
                    if (Road.stringsAreEqual(query.inputAddress.street, null))
                        return 1;

                    if (matchVector.charAt(6) == 'N')
                    {
                        // Check number
                        code = 3;

                        // # has matched?
                        if (matchVector.charAt(4) == '#')
                        {
                            code = 2;

                            if ((matchVector.charAt(5) == 'E')
                                    && (matchVector.charAt(7) == 'U')
                                    && (matchVector.charAt(8) == 'T'))
                                code = 1;
                        }
                    }
                } else
                {
                    code = 4;
                }
            }
        }

        return code;
    }

}
