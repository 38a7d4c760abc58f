/*
 * Parses a free-form address with the geocoder's GenericAddressParser and carries the result to
 * and from the database as a SQL object through the SQLData interface. Two static parseAddress
 * overloads accept the address either as an XML geocode request string or as an Oracle ARRAY of
 * address lines. Each fetches or creates a parser for the country code and upper-cased profile
 * from a static pool shared by all calls, runs it, and copies the parsed fields into
 * outAddrParsed[0]. readSQL and writeSQL move those fields through the stream in one fixed
 * attribute order. Static state (the parser pool, a connection and an array descriptor) is created
 * lazily on first use and kept for later calls.
 */
package oracle.spatial.geocoder;

import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;

import oracle.jdbc.OracleDriver;
import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.common.XMLHelper4Geocoder;
import oracle.spatial.geocoder.parser.AddressFormatProfile;
import oracle.spatial.geocoder.parser.AddressParserPool;
import oracle.spatial.geocoder.parser.GenericAddressParser;
import oracle.spatial.geocoder.parser.ProfileValidatorException;
import oracle.spatial.geocoder.server.GeocoderException;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.parser.v2.XSLException;

import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class SQLParserStub implements SQLData
{
    /**
     * Request identifier carried through readSQL and writeSQL unchanged; neither parseAddress
     * overload sets it.
     */
    public int id=0;
    /** parsed address fields*/
    public String name=null;
    public String street=null;
    public String intersectStreet=null;
    public String secUnit=null;
    public String settlement=null;
    public String municipality=null;
    public String region=null;
    public String country=null;
    public String postalCode=null;
    public String postalAddonCode=null;
    public String fullPostalCode=null;
    public String poBox=null;
    public String houseNumber=null;
    public String baseName=null;
    public String streetType=null;
    /**
     * T or F mirror of streetTypeBefore; this string form, not the boolean, is what writeSQL
     * sends.
     */
    public String streetTypeBeforeStr=null;
    public String streetTypeAttachedStr=null;
    public String streetPrefix=null;
    public String streetSuffix=null;
    /**
     * String form of side; parseAddress sets it with String.valueOf, so a blank side char becomes
     * a one-space string.
     */
    public String sideStr=null;
    public double percent=0;
    public long edgeId=0;
    public String errorMessage=null;
    public int matchCode=0;
    public String matchMode="DEFAULT";
    public String[] addressLines=null;
    public double latitude=0;
    public double longitude=0;
    public int srid=0;
    public String matchVector=null;
    /**
     * Object type name passed to readSQL and returned by getSQLTypeName; it stays null for
     * instances filled only by parseAddress.
     */
    String sql_type=null;
    /**
     * Parser cache shared by every call, keyed by country code and profile; it stays null until
     * the first parseAddress call, which creates it inside a NullPointerException handler.
     */
    static AddressParserPool parsers = null;
    String[] unformattedAddressLines=null;
    String unformattedAddress = null;
    public boolean streetTypeBefore=false;
    public boolean streetTypeAttached=false;
    public char side=' ';
    /**
     * Connection shared by the ARRAY overload, readSQL and writeSQL, opened on first need; the
     * string overload uses its own local connection instead.
     */
    static Connection conn = null;
    /**
     * Descriptor for MDSYS.SDO_KEYWORDARRAY, built once and reused by readSQL and writeSQL.
     */
    static ArrayDescriptor aDescriptor =null;

    /**
     * The public no-argument constructor lets the JDBC driver instantiate the type before calling
     * readSQL.
     */
    public SQLParserStub() {}
    /**
     * Takes the address inside an XML geocode request and fills only outAddrParsed[0], so the
     * caller must pass an array of length at least one whose first element is non-null.
     */
    public static void parseAddress(String inputAddr, String unparsedAddrCntryCode,String profile, 
            SQLParserStub[] outAddrParsed)
                throws SQLException, XSLException, 
                        GeocoderException, IOException, SAXException, ProfileValidatorException
    {
        GeocoderAddress gcAddr=null;
        Connection conn = null;
        XMLDocument xmlDoc=null;
        GenericAddressParser parser=null;
        
        // Upper-casing makes the profile part of the pool key case-insensitive, so default and
        // DEFAULT share one parser; the country code is used as given.
        if(profile!=null) profile = profile.toUpperCase();
        // Encoding to UTF-8 and decoding back yields the same text for a well-formed string, which
        // is then stored as the unformatted address and parsed as XML.
        byte bytes[] = inputAddr.getBytes("UTF-8");
        outAddrParsed[0].unformattedAddress= new String(bytes, "UTF-8");
        xmlDoc = parseString(outAddrParsed[0].unformattedAddress);
        // Only the first input_location in the request is turned into an address; any further
        // locations are ignored.
        NodeList locations = xmlDoc.selectNodes("/geocode_request/address_list/input_location");
        gcAddr = XMLHelper4Geocoder.createGCAddrFromLocationNode((XMLNode)locations.item(0));
        outAddrParsed[0].unformattedAddressLines= gcAddr.getUnformattedAddressLines();
        // This local conn hides the static field, so a new default connection is requested on
        // every call and is used only to build an AddressFormatProfile.
        conn = new OracleDriver().defaultConnection();
        try
        {
            // On the first call parsers is still null, so this line throws NullPointerException
            // and the handler below creates the pool; later calls reuse a cached parser or build
            // and cache one for a new country and profile pair.
            parser = (GenericAddressParser)parsers.getParser(unparsedAddrCntryCode,profile);
            if(parser==null)
            {
                parser = new GenericAddressParser(new AddressFormatProfile(unparsedAddrCntryCode,conn,profile));
                parsers.addParser(unparsedAddrCntryCode,profile,parser);
            }
        }
        catch (NullPointerException ex)
        {
           //creating an parser pool.
           parsers = new AddressParserPool();
           // The pool is created and seeded with the parser for this call, then persists in the
           // static field for later calls.
           parser = new GenericAddressParser(new AddressFormatProfile(unparsedAddrCntryCode,conn,profile));
        parsers.addParser(unparsedAddrCntryCode,profile,parser);
        }
        gcAddr.setOriginalAddressBeforeParsing();
        parser.parse(gcAddr);
        outAddrParsed[0].name = gcAddr.name;
        outAddrParsed[0].street = gcAddr.street;
        outAddrParsed[0].intersectStreet = gcAddr.intersectStreet;
        outAddrParsed[0].secUnit = gcAddr.secUnit;
        //copy over values of the fields subArea, builtupArea, order1, country
        //check for not empty 
        if(isNull(gcAddr.subArea)){
            outAddrParsed[0].settlement= gcAddr.builtUpArea;
        } else{
            outAddrParsed[0].settlement= gcAddr.subArea;
            outAddrParsed[0].municipality = gcAddr.builtUpArea;
        }
        outAddrParsed[0].region = gcAddr.order1;
        outAddrParsed[0].country = gcAddr.country;
        
        outAddrParsed[0].postalCode = gcAddr.postalCode;
        outAddrParsed[0].postalAddonCode = gcAddr.postalAddonCode;
        outAddrParsed[0].fullPostalCode = gcAddr.fullPostalCode;
        outAddrParsed[0].poBox = gcAddr.poBox;
        outAddrParsed[0].houseNumber = gcAddr.houseNumber;
        outAddrParsed[0].baseName = gcAddr.baseName;
        outAddrParsed[0].streetType = gcAddr.streetType;
        outAddrParsed[0].streetTypeBefore = gcAddr.streetTypeBefore;
        // Boolean flags are also stored as T or F strings because writeSQL sends only the string
        // forms.
        if(outAddrParsed[0].streetTypeBefore){
            outAddrParsed[0].streetTypeBeforeStr="T";
        }else{
            outAddrParsed[0].streetTypeBeforeStr="F";
        }
        outAddrParsed[0].streetTypeAttached = gcAddr.streetTypeAttached;
        if(outAddrParsed[0].streetTypeAttached){
            outAddrParsed[0].streetTypeAttachedStr="T";
        }else{
            outAddrParsed[0].streetTypeAttachedStr="F";
        }
        outAddrParsed[0].streetPrefix = gcAddr.streetPrefix;
        outAddrParsed[0].streetSuffix = gcAddr.streetSuffix;
        outAddrParsed[0].side = gcAddr.side;
        // side is copied both as the char and as a one-character string; the string is what
        // writeSQL sends.
        outAddrParsed[0].sideStr = String.valueOf(gcAddr.side);
        outAddrParsed[0].percent = gcAddr.percent;
        outAddrParsed[0].edgeId = gcAddr.edgeId;
        try{
            // A null errorMessage makes toString throw NullPointerException, which the handler
            // turns into a null result.
            outAddrParsed[0].errorMessage= gcAddr.errorMessage.toString();
        }catch (NullPointerException ex){
            outAddrParsed[0].errorMessage = null;
        }

    }
    /**
     * Same flow as the string overload, but the address lines come straight from a SQL ARRAY and
     * no XML is parsed.
     */
    public static void parseAddress(ARRAY inputAddr, String unparsedAddrCntryCode,String profile, 
    SQLParserStub[] outAddrParsed)
                throws SQLException, XSLException, 
                        GeocoderException, IOException, SAXException, ProfileValidatorException
    {
        GeocoderAddress gcAddr=null;
        GenericAddressParser parser=null;
        if(profile!=null) profile = profile.toUpperCase();
        // The cast requires getArray to return a String array; other element types throw
        // ClassCastException.
        String[] lines =(String[]) inputAddr.getArray(); 
        gcAddr = new GeocoderAddress();
        gcAddr.unformattedAddressLines = lines;
        // The caller's country code is placed on the address before parsing, so
        // outAddrParsed[0].country receives whatever value the parser leaves there.
        gcAddr.country = unparsedAddrCntryCode;
        // Unlike the string overload, this reuses the static connection, opening it only on the
        // first call that needs it.
        if(conn== null)
            conn = new OracleDriver().defaultConnection();
        try
        {
            // Same pool lookup and lazy pool creation as in the string overload.
            parser = (GenericAddressParser)parsers.getParser(unparsedAddrCntryCode,profile);
            if(parser==null)
            {
                parser = new GenericAddressParser(new AddressFormatProfile(unparsedAddrCntryCode,conn,profile));
                parsers.addParser(unparsedAddrCntryCode,profile,parser);
            }
        }
        catch (NullPointerException ex)
        {
           //creating an parser pool.
           parsers = new AddressParserPool();
           parser = new GenericAddressParser(new AddressFormatProfile(unparsedAddrCntryCode,conn,profile));
        parsers.addParser(unparsedAddrCntryCode,profile,parser);
        }
        gcAddr.setOriginalAddressBeforeParsing();
        parser.parse(gcAddr);
        outAddrParsed[0].name = gcAddr.name;
        outAddrParsed[0].street = gcAddr.street;
        outAddrParsed[0].intersectStreet = gcAddr.intersectStreet;
        outAddrParsed[0].secUnit = gcAddr.secUnit;
        //copy over values of the fields subArea, builtupArea, order1, country
        //check for not empty 
        if(isNull(gcAddr.subArea)){
            outAddrParsed[0].settlement= gcAddr.builtUpArea;
        } else{
            outAddrParsed[0].settlement= gcAddr.subArea;
            outAddrParsed[0].municipality = gcAddr.builtUpArea;
        }
        outAddrParsed[0].region = gcAddr.order1;
        outAddrParsed[0].country = gcAddr.country;
        
        outAddrParsed[0].postalCode = gcAddr.postalCode;
        outAddrParsed[0].postalAddonCode = gcAddr.postalAddonCode;
        outAddrParsed[0].fullPostalCode = gcAddr.fullPostalCode;
        outAddrParsed[0].poBox = gcAddr.poBox;
        outAddrParsed[0].houseNumber = gcAddr.houseNumber;
        outAddrParsed[0].baseName = gcAddr.baseName;
        outAddrParsed[0].streetType = gcAddr.streetType;
        outAddrParsed[0].streetTypeBefore = gcAddr.streetTypeBefore;
        if(outAddrParsed[0].streetTypeBefore){
            outAddrParsed[0].streetTypeBeforeStr="T";
        }else{
            outAddrParsed[0].streetTypeBeforeStr="F";
        }
        outAddrParsed[0].streetTypeAttached = gcAddr.streetTypeAttached;
        if(outAddrParsed[0].streetTypeAttached){
            outAddrParsed[0].streetTypeAttachedStr="T";
        }else{
            outAddrParsed[0].streetTypeAttachedStr="F";
        }
        outAddrParsed[0].streetPrefix = gcAddr.streetPrefix;
        outAddrParsed[0].streetSuffix = gcAddr.streetSuffix;
        outAddrParsed[0].side = gcAddr.side;
        outAddrParsed[0].sideStr = String.valueOf(gcAddr.side);
        outAddrParsed[0].percent = gcAddr.percent;
        outAddrParsed[0].edgeId = gcAddr.edgeId;
        try{
            outAddrParsed[0].errorMessage= gcAddr.errorMessage.toString();
        }catch (NullPointerException ex){
            outAddrParsed[0].errorMessage = null;
        }
    }
    /**
     * Parses an XML string into a DOM document with entity references left unexpanded and entity
     * expansion depth limited to one.
     */
    public static XMLDocument parseString(String xmlRequest) throws IOException, SAXException {
        DOMParser domParser = null;
        domParser = new DOMParser();
        domParser.setAttribute("oracle.xml.parser.XMLParser.ExpandEntityRef", false);
        domParser.setAttribute("oracle.xdkjava.security.entityExpansionDepth", 1); 
        // The request is read as the characters it already is, whatever charset the platform or
        // its XML declaration names.
        StringReader xmlRequestReader = new StringReader(xmlRequest);
        // non-validating
        domParser.setValidationMode(0);
        try {
            domParser.parse(xmlRequestReader);
            return domParser.getDocument();
        } catch (SAXParseException se) {
            System.out.println(xmlError(se));
            throw se;
        }
    }

    /**
     * Return readable string for XML error messages
     * @param s SAX exception
     */
    private static String xmlError(SAXParseException s) {
        int line = s.getLineNumber();
        int col = s.getColumnNumber();
        String entity = s.getSystemId();
        
        String msg = s.getMessage();
        
        return "XML parse error in file " + entity + "\n" +
        "at line " + line + ", character " + col + "\n" + msg;
    }
    public String getSQLTypeName() throws SQLException
    {
        return sql_type;
    }

    /**
     * Treats null and whitespace-only strings alike; for example, null and "  " return true, while
     * " A " returns false.
     */
    public static boolean isNull(String str) {
        if(str == null || str.trim().length()==0)
            return true;
        return false;
    }

    /**
     * Reads attributes in exactly the order writeSQL writes them, which must match the attribute
     * order of the SQL object type; reordering either method alone shifts every later value into
     * the wrong field.
     */
    public void readSQL(SQLInput stream, String sql_type) throws SQLException
    {
        if(conn == null)
            conn = new OracleDriver().defaultConnection();
        if(aDescriptor ==null)
            aDescriptor = new ArrayDescriptor("MDSYS.SDO_KEYWORDARRAY", conn);
        this.sql_type = sql_type;
        this.id= stream.readInt();
        // the address lines array is read and skipped
        stream.readArray();
        name = stream.readString();
        street = stream.readString();
        intersectStreet = stream.readString();
        secUnit= stream.readString();
        settlement= stream.readString();
        municipality= stream.readString();
        region= stream.readString();
    
        country = stream.readString();
        postalCode = stream.readString();
        postalAddonCode= stream.readString();
        fullPostalCode= stream.readString();
    
        poBox= stream.readString();
        houseNumber= stream.readString();
        baseName= stream.readString();
        streetType= stream.readString();

        // Only the T or F strings are read back; the boolean fields streetTypeBefore and
        // streetTypeAttached and the side char keep their current values.
        streetTypeBeforeStr= stream.readString();
        streetTypeAttachedStr= stream.readString();
        streetPrefix= stream.readString();
        streetSuffix= stream.readString();
        sideStr= stream.readString();
        
        percent= stream.readDouble();
        edgeId= stream.readLong();
        errorMessage= stream.readString();
        matchCode= stream.readInt();
        matchMode = stream.readString();
        // Longitude precedes latitude, the same order writeSQL uses.
        longitude = stream.readDouble();
        latitude = stream.readDouble();
        matchVector = stream.readString();
        srid= stream.readInt();

    }
    /**
     * Writes the same attribute sequence readSQL reads; the address lines slot is always written
     * as a null keyword array, so the lines never travel back.
     */
    public void writeSQL(SQLOutput stream) throws SQLException
    {
        if(conn == null)
            conn = new OracleDriver().defaultConnection();
        // The descriptor is needed to build the typed null array below and is cached in the static
        // field after the first call.
        if(aDescriptor ==null)
            aDescriptor = new ArrayDescriptor("MDSYS.SDO_KEYWORDARRAY", conn);
          
        stream.writeInt(this.id);
        stream.writeArray(new ARRAY(aDescriptor,conn, (Object) null));
        stream.writeString(name);
        stream.writeString(street);
        stream.writeString(intersectStreet);
        stream.writeString(secUnit);
        stream.writeString(settlement);
        stream.writeString(municipality);
        stream.writeString(region);

        stream.writeString(country);
        stream.writeString(postalCode);
        stream.writeString(postalAddonCode);
        stream.writeString(fullPostalCode);

        stream.writeString(poBox);
        stream.writeString(houseNumber);
        stream.writeString(baseName);
        stream.writeString(streetType);
        // The string forms are written, so callers that set only the boolean or char fields must
        // also set these strings.
        stream.writeString(streetTypeBeforeStr);
        stream.writeString(streetTypeAttachedStr);
        stream.writeString(streetPrefix);
        stream.writeString(streetSuffix);
        stream.writeString(sideStr);
        stream.writeDouble(percent);
        stream.writeLong(edgeId);
        stream.writeString(errorMessage);
        stream.writeInt(this.matchCode);
        stream.writeString(this.matchMode);
        stream.writeDouble(this.longitude);
        stream.writeDouble(this.latitude);
        stream.writeString(this.matchVector);
        stream.writeInt(this.srid);
    }

}
