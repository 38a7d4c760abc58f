package oracle.spatial.geocoder.common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import oracle.spatial.geocoder.util.GCUtil;
import oracle.spatial.geocoder.util.Logger;
import oracle.xml.parser.v2.DOMParser;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLElement;
import oracle.xml.parser.v2.XMLNode;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XMLHelper utility for Geocoder XML processing
 *
 */
public class XMLHelper4Geocoder {

   /*================================================================*
    |                         class variables                        |
    *================================================================*/

    private static Logger log = Logger.getLogger("oracle.spatial.geocoder.common.XMLHelper4Geocoder");
    
   /*================================================================*
    |                          class methods                         |
    *================================================================*/

    /**
     * Converts XML (from DOM) to an ArrayList of GeocoderAddresses
     *
     * @param doc XML DOM used to build GeocoderAddresses
     * @return ArrayList of GeocoderAddresses built from XML DOM
     */
    public static ArrayList convert(Document doc) throws LBSException { 
        ArrayList addrList = new ArrayList();
        boolean timeZoneRequested = false;
        NodeList nodes;

        try {
            // Any failure below, including a null document when parsing failed or a document not
            // built by the XDK parser, surfaces as LBSException code 1.
            nodes = ((XMLDocument)doc).selectNodes("/geocode_request");
            // A document without a geocode_request root yields an empty list rather than an error.
            if(nodes.getLength() < 1)
            {return addrList;}
            
            // The root's get_timezone applies to every address in the request, on top of any
            // per-location setting.
            String getTimeZoneAttr = ((XMLElement)nodes.item(0)).getAttribute("get_timezone");
            if(getTimeZoneAttr != null && getTimeZoneAttr.equalsIgnoreCase("true"))
            {timeZoneRequested = true;}
  
            // Addresses are returned in document order, so list index i matches the i-th
            // input_location.
            nodes = ((XMLDocument)doc).selectNodes("/geocode_request/address_list/input_location");
            for (int i=0; i < nodes.getLength(); i++)  //get each <input_location> element
            {
                GeocoderAddress gc_address = createGCAddrFromLocationNode((XMLNode)nodes.item(i));
                if(timeZoneRequested)
                {gc_address.requireTimeZone();}
                addrList.add(gc_address);
            }
        }
        catch(Exception e)
        {
            // The original exception is replaced, so callers see only this fixed message.
            throw new LBSException(1, "error parsing geocode request.");
        }

        return addrList;
    }

    /**
     * Converts an XML string to an ArrayList of GeocoderAddresses
     *
     * @param xml XML string used to build GeocoderAddresses
     * @return ArrayList of GeocoderAddresses built from the XML
     */
    public static ArrayList convert(String xml) throws LBSException {
        Document doc = null;
        DOMParser parser = new DOMParser();

        // Protect against entity expansion attacks
        parser.setAttribute("oracle.xml.parser.XMLParser.ExpandEntityRef", false /* external entities */);
        parser.setAttribute("oracle.xdkjava.security.entityExpansionDepth", /* internal entities */ 1);

        StringReader xmlReader = null;

        try {
            // Parse errors are printed to System.err; the caller only learns of them through the
            // exception raised by convert(doc).
            parser.setErrorStream(System.err);
            parser.setValidationMode(0);
            xmlReader = new StringReader(xml);
            parser.parse(xmlReader);
            doc = parser.getDocument();
        }
        catch (Exception e) {
            // A null document is passed on, and convert(Document) turns it into LBSException code
            // 1; a null xml string takes the same path.
            doc = null;
        }
        finally {
            if (xmlReader != null) {
                try {
                    xmlReader.close();
                }
                catch (Exception  e) {}
            }
        }
        return convert(doc);
    }

    /**
     * Fills a GeocoderAddress with the specified parts of the XML element
     *
     * @param gc_addr GeocoderAddress to be filled from XML
     * @param id id of the address
     * @param nMultiMatch index(number) of multimatch for an address
     * @param addressElement xml address element
     */
    public static void fillGCAddrFromAddrElement(GeocoderAddress gc_addr, String id, int nMultiMatch, XMLElement addressElement)
    {
        NodeList subNodes = null;

        // Id and multimatch number are set before any form is read, so they hold even if no
        // address parts are found.
        gc_addr.setId(id);
        gc_addr.setNMultiMatch(nMultiMatch);

        // An absent match_mode attribute arrives as an empty string, as DOM getAttribute returns
        // "" for missing attributes.
        gc_addr.setMatchMode(addressElement.getAttribute("match_mode"));

        String getTimeZoneAttr = addressElement.getAttribute("get_timezone");
        if(getTimeZoneAttr != null && getTimeZoneAttr.equalsIgnoreCase("true"))
        {gc_addr.requireTimeZone();}
        
        String altCoord = addressElement.getAttribute("use_alt_coordinates");
        if(altCoord != null && altCoord.equalsIgnoreCase("true"))
        {gc_addr.useAltCoordinatesTrue();}

        // Only one form is used, checked in this order: us_form1, us_form2, gdf_form,
        // us_unformatted, unformatted, gen_form, then attributes on input_address itself. Within a
        // form only its first element is read.
        subNodes = addressElement.getChildrenByTagName("us_form1");
        if ( (subNodes != null) && (subNodes.getLength() > 0) )
        {
            XMLElement formElement = (XMLElement)subNodes.item(0);
            // The US forms always force the country, replacing any country attribute given on
            // input_location.
            gc_addr.setCountry("UNITED STATES");
            gc_addr.setName(formElement.getAttribute("name"));
            gc_addr.setStreet(formElement.getAttribute("street"));
            gc_addr.setIntersectStreet(formElement.getAttribute("intersecting_street"));
            // Lastline is stored as given in a field; this form sets no city, state or postal
            // code.
            gc_addr.lastline = formElement.getAttribute("lastline");
            log.finest("This following us_form1 log#1 in XMLHelper4Geocoder.fillGCAddrFromAddrElement method will help to see if need to set road.languageCode in Road.init method:");
            log.finest("gc.language and gc.getAddressLanguage() in us_form1 XMLHelper.fillGCAddrFromAddrElement method: >> {0}{1}", new String[]{gc_addr.language, gc_addr.getAddressLanguage()});
            // The language from input_location is set first, so a form's language attribute only
            // fills in when that one is null or blank. Every branch below keeps this rule.
            if(gc_addr.getAddressLanguage() == null || gc_addr.getAddressLanguage().trim().length() == 0)
                gc_addr.setAddressLanguage(formElement.getAttribute("language"));
            log.finest("gc.language and gc.getAddressLanguage() in us_form1 XMLHelper.fillGCAddrFromAddrElement method: >> {0}{1}", new String[]{gc_addr.language, gc_addr.getAddressLanguage()});
        }
        else if ( (subNodes = addressElement.getChildrenByTagName("us_form2")) != null
                    && (subNodes.getLength() > 0) )
        {
            XMLElement formElement = (XMLElement)subNodes.item(0);
            gc_addr.setCountry("UNITED STATES");
            gc_addr.setName(formElement.getAttribute("name"));
            gc_addr.setStreet(formElement.getAttribute("street"));
            gc_addr.setIntersectStreet(formElement.getAttribute("intersecting_street"));
            gc_addr.setBuiltUpArea(formElement.getAttribute("city"));
            gc_addr.setOrder1(formElement.getAttribute("state"));
            gc_addr.setPostalCode(formElement.getAttribute("zip_code"));
            log.finest("This following us_form2 log#2 in XMLHelper4Geocoder.fillGCAddrFromAddrElement method will help to see if need to set road.languageCode in Road.init method:");
            log.finest("gc.language and gc.getAddressLanguage() in us_form2 XMLHelper.fillGCAddrFromAddrElement method: >> {0}{1}", new String[]{gc_addr.language, gc_addr.getAddressLanguage()});
            if(gc_addr.getAddressLanguage() == null || gc_addr.getAddressLanguage().trim().length() == 0)
                gc_addr.setAddressLanguage(formElement.getAttribute("language"));
            log.finest("gc.language and gc.getAddressLanguage() in us_form2 XMLHelper.fillGCAddrFromAddrElement method: >> {0}{1}", new String[]{gc_addr.language, gc_addr.getAddressLanguage()});
        }
        else if ( (subNodes = addressElement.getChildrenByTagName("gdf_form")) != null
                    && (subNodes.getLength() > 0) )
        {
            XMLElement formElement = (XMLElement)subNodes.item(0);
            gc_addr.setName(formElement.getAttribute("name"));
            gc_addr.setStreet(formElement.getAttribute("street"));
            gc_addr.setIntersectStreet(formElement.getAttribute("intersecting_street"));
            gc_addr.setBuiltUpArea(formElement.getAttribute("builtup_area"));
            gc_addr.setOrder8(formElement.getAttribute("order8_area"));
            gc_addr.setOrder2(formElement.getAttribute("order2_area"));
            gc_addr.setOrder1(formElement.getAttribute("order1_area"));
            gc_addr.setPostalCode(formElement.getAttribute("postal_code"));
            gc_addr.setPostalAddonCode(formElement.getAttribute("postal_addon_code"));
            gc_addr.setCountry(formElement.getAttribute("country"));
            log.finest("This following gdf_form log#3 in XMLHelper4Geocoder.fillGCAddrFromAddrElement method will help to see if need to set road.languageCode in Road.init method:");
            log.finest("gc.language and gc.getAddressLanguage() in gdf_form XMLHelper.fillGCAddrFromAddrElement method: >> {0}{1}", new String[]{gc_addr.language, gc_addr.getAddressLanguage()});
            if(gc_addr.getAddressLanguage() == null || gc_addr.getAddressLanguage().trim().length() == 0)
                gc_addr.setAddressLanguage(formElement.getAttribute("language"));
            log.finest("gc.language and gc.getAddressLanguage() in gdf_form XMLHelper.fillGCAddrFromAddrElement method: >> {0}{1}", new String[]{gc_addr.language, gc_addr.getAddressLanguage()});
        }
        else if ( (subNodes = addressElement.getChildrenByTagName("us_unformatted")) != null &&
                (subNodes.getLength() > 0) )
        {
            XMLElement formElement = (XMLElement)subNodes.item(0);
            log.finest("This following us_unformatted log#4 in XMLHelper4Geocoder.fillGCAddrFromAddrElement method will help to see if need to set road.languageCode in Road.init method:");
            log.finest("gc.language and gc.getAddressLanguage() in us_unformatted XMLHelper.fillGCAddrFromAddrElement method: >> {0}{1}", new String[]{gc_addr.language, gc_addr.getAddressLanguage()});
            if(gc_addr.getAddressLanguage() == null || gc_addr.getAddressLanguage().trim().length() == 0)
                gc_addr.setAddressLanguage(formElement.getAttribute("language"));
            log.finest("gc.language and gc.getAddressLanguage() in us_unformatted XMLHelper.fillGCAddrFromAddrElement method: >> {0}{1}", new String[]{gc_addr.language, gc_addr.getAddressLanguage()});
            // Lines keep document order; an address_line with no value attribute contributes "".
            NodeList subSubNodes = formElement.getChildrenByTagName("address_line");
            String[] unformattedAddressLines = new String[subSubNodes.getLength()];
            for (int j=0; j < subSubNodes.getLength(); j++)  //get each <address_line> element
            {
                XMLElement addressLineElement = (XMLElement)subSubNodes.item(j);
                unformattedAddressLines[j] = addressLineElement.getAttribute("value");
            }
            gc_addr.setUnformattedAddressLines(unformattedAddressLines);
            // Set after the lines, this overrides the country read from input_location.
            gc_addr.country = "UNITED STATES";
        }
        else if ( (subNodes = addressElement.getChildrenByTagName("unformatted")) != null &&
                (subNodes.getLength() > 0) )
        {
            XMLElement formElement = (XMLElement)subNodes.item(0);
            // Unlike us_unformatted, the country comes from the form and is "" when the attribute
            // is absent.
            gc_addr.country = formElement.getAttribute("country");
            gc_addr.setIntersectStreet(formElement.getAttribute("intersecting_street"));
            log.finest("This following unformatted log#5 in XMLHelper4Geocoder.fillGCAddrFromAddrElement method will help to see if need to set road.languageCode in Road.init method:");
            log.finest("gc.language and gc.getAddressLanguage() in unformatted XMLHelper.fillGCAddrFromAddrElement method: >> {0}{1}", new String[]{gc_addr.language, gc_addr.getAddressLanguage()});
            if(gc_addr.getAddressLanguage() == null || gc_addr.getAddressLanguage().trim().length() == 0)
                gc_addr.setAddressLanguage(formElement.getAttribute("language"));
            log.finest("gc.language and gc.getAddressLanguage() in unformatted XMLHelper.fillGCAddrFromAddrElement method: >> {0}{1}", new String[]{gc_addr.language, gc_addr.getAddressLanguage()});
            NodeList subSubNodes = formElement.getChildrenByTagName("address_line");
            String[] unformattedAddressLines = new String[subSubNodes.getLength()];
            for (int j=0; j < subSubNodes.getLength(); j++)  //get each <address_line> element
            {
                XMLElement addressLineElement = (XMLElement)subSubNodes.item(j);
                unformattedAddressLines[j] = addressLineElement.getAttribute("value");
            }
            gc_addr.setUnformattedAddressLines(unformattedAddressLines);
        }
        else if ( (subNodes = addressElement.getChildrenByTagName("gen_form")) != null &&
                (subNodes.getLength() > 0) )
        {
            XMLElement formElement = (XMLElement)subNodes.item(0);
            // The flag is set only when the attribute is present and GCUtil.isNull rejects its
            // value.
            if(formElement.hasAttribute("house_number") &&
                   !GCUtil.isNull(formElement.getAttribute("house_number")))
            {gc_addr.setHouseNumberElemExists(true);}
            // All whitespace is removed from the house number, so "12 A" becomes "12A"; an absent
            // attribute gives "".
            gc_addr.setFullHouseNumber((formElement.getAttribute("house_number")).replaceAll("\\s+",""));
            gc_addr.setName(formElement.getAttribute("name"));
            gc_addr.setStreet(formElement.getAttribute("street"));
            gc_addr.setIntersectStreet(formElement.getAttribute("intersecting_street"));
            gc_addr.setSubArea(formElement.getAttribute("sub_area"));
            gc_addr.setBuiltUpArea(formElement.getAttribute("city"));
            gc_addr.setCounty(formElement.getAttribute("county"));
            gc_addr.setOrder1(formElement.getAttribute("region"));
            gc_addr.setPostalCode(formElement.getAttribute("postal_code"));
            gc_addr.setPostalAddonCode(formElement.getAttribute("postal_addon_code"));
            gc_addr.setCountry(formElement.getAttribute("country"));
            log.finest("This following gen_form log#6 in XMLHelper4Geocoder.fillGCAddrFromAddrElement method will help to see if need to set road.languageCode in Road.init method:");
            log.finest("gc.language and gc.getAddressLanguage() in gen_form XMLHelper.fillGCAddrFromAddrElement method: >> {0}{1}", new String[]{gc_addr.language, gc_addr.getAddressLanguage()});
            if(gc_addr.getAddressLanguage() == null || gc_addr.getAddressLanguage().trim().length() == 0)
                gc_addr.setAddressLanguage(formElement.getAttribute("language"));
            log.finest("gc.language and gc.getAddressLanguage() in gen_form XMLHelper.fillGCAddrFromAddrElement method: >> {0}{1}", new String[]{gc_addr.language, gc_addr.getAddressLanguage()});
        }
        else  //old style of xml input: address parts are attributes of the address element
        {
            // This branch always sets country from this element, so a country given only on
            // input_location is replaced, with "" if absent here.
            gc_addr.setName(addressElement.getAttribute("name"));
            gc_addr.setStreet(addressElement.getAttribute("street"));
            gc_addr.setIntersectStreet(addressElement.getAttribute("intersecting_street"));
            gc_addr.setBuiltUpArea(addressElement.getAttribute("builtup_area"));
            gc_addr.setOrder8(addressElement.getAttribute("order8_area"));
            gc_addr.setOrder2(addressElement.getAttribute("order2_area"));
            gc_addr.setOrder1(addressElement.getAttribute("order1_area"));
            gc_addr.setPostalCode(addressElement.getAttribute("postal_code"));
            gc_addr.setPostalAddonCode(addressElement.getAttribute("postal_addon_code"));
            gc_addr.setCountry(addressElement.getAttribute("country"));
            log.finest("This following oldstyle log#7 in XMLHelper4Geocoder.fillGCAddrFromAddrElement method will help to see if need to set road.languageCode in Road.init method:");
            log.finest("gc.language and gc.getAddressLanguage() in oldstyle form XMLHelper.fillGCAddrFromAddrElement method: >> {0}{1}", new String[]{gc_addr.language, gc_addr.getAddressLanguage()});
            if(gc_addr.getAddressLanguage() == null || gc_addr.getAddressLanguage().trim().length() == 0)                
                gc_addr.setAddressLanguage(addressElement.getAttribute("language"));
            log.finest("gc.language and gc.getAddressLanguage() in oldstyle form XMLHelper.fillGCAddrFromAddrElement method: >> {0}{1}", new String[]{gc_addr.language, gc_addr.getAddressLanguage()});
        }
    }

    /**
     * Fills a GeocoderAddress with the coordinates of the XML point element
     *
     * @param gc_addr GeocoderAddress to be filled from XML
     * @param id id of the address
     * @param nMultiMatch index(number) of multimatch for an address
     * @param pointElement xml point element
     */
    public static void fillGCAddrFromPointElement(GeocoderAddress gc_addr, String id, int nMultiMatch, XMLElement pointElement)
    {
        try
        {
            double[] ordinates = getOrdinatesFromNode(pointElement);
            // Only the first two ordinates are used. If the point has no coordinates or coord
            // child, or fewer than two numbers, the coordinates are left unchanged.
            gc_addr.setCoordinates(ordinates[0], ordinates[1]);
        }
        catch(Exception e)
        {
        }

        // Id and multimatch number are set whether or not the ordinates could be read.
        gc_addr.setId(id);
        gc_addr.setNMultiMatch(nMultiMatch);
    }

    /**
     * Creates a new GeocoderAddress from the <input_location> element
     *
     * @param locationNode the input_location element
     */
    public static GeocoderAddress createGCAddrFromLocationNode(XMLNode locationNode)
    {
        GeocoderAddress gc_addr = new GeocoderAddress();
        // "99999" is the id used whenever the location has no usable id attribute.
        String id = "99999";
        String countryAttrValue;
        String lat, lon, srid , x, y, snapToNamedRoad;
        NodeList childNodes;

        try
        {
            id = ((Element)locationNode).getAttribute("id");
        }
        catch(Exception e)
        {
            id = "99999";
        }

        // An id of only spaces counts as missing.
        if (id == null || id.trim().length() == 0)
        {
            id = "99999";
        }

        // When input_address is present, every form branch overwrites this country; it survives
        // only for Point input.
        countryAttrValue = ((Element)locationNode).getAttribute("country");
        gc_addr.country = countryAttrValue;
        
        gc_addr.id = id;
        gc_addr.typeOfRequest = "XML";

        String lang = ((Element)locationNode).getAttribute("language");
        log.finest("Before assignment lang, gc.language, gc.getAddressLanguage() in XMLHelper.createGCAddrFromLocationNode method: >> {0}{1}{2}", new String[]{lang, gc_addr.language, gc_addr.getAddressLanguage()});        
        // Set before the forms are read so that it takes priority over a form's language
        // attribute.
        gc_addr.setAddressLanguage(lang);//Address language can also be given as an attribute of the location element
        log.finest("This following log#0 in XMLHelper4Geocoder.createGCAddrFromLocationNode will help to see if need to set road.languageCode in Road.init method:");
        log.finest("After assignment lang, gc.language, gc.getAddressLanguage() in XMLHelper.createGCAddrFromLocationNode method: >> {0}{1}{2}", new String[]{lang, gc_addr.language, gc_addr.getAddressLanguage()});

        lat = ((Element)locationNode).getAttribute("latitude");
        lon = ((Element)locationNode).getAttribute("longitude");
        x = ((Element)locationNode).getAttribute("x");
        y = ((Element)locationNode).getAttribute("y");
        srid = ((Element)locationNode).getAttribute("srid");        
        String getTimeZoneAttr = ((Element)locationNode).getAttribute("get_timezone");
        snapToNamedRoad = ((Element)locationNode).getAttribute("snap_to_named_road"); 
       
        // DOM getAttribute gives "" for a missing attribute, so no null check is needed here.
        if(snapToNamedRoad.equalsIgnoreCase("true"))
          gc_addr.setSnapToNamedRoad(); 
               
        if(getTimeZoneAttr != null && getTimeZoneAttr.equalsIgnoreCase("true"))
        {
            gc_addr.requireTimeZone();
        }
               
        double lat_double = 0.0;
        double lon_double = 0.0;        
        int srid_int = -1;

        // x and y win over longitude and latitude only when both are non-empty.
        if(x != null && x.length() != 0 && y != null && y.length() != 0)
        {
            lon = x;
            lat = y;
        }      
        // With no coordinate attributes the values are "", parseDouble throws, and control falls
        // through to the address path below.
        if((lon != null) && (lat != null))
        {
            try
            {
                lon_double = Double.parseDouble(lon);
                lat_double = Double.parseDouble(lat);
                // An srid makes a three-slot array, for example x="-71.5" y="42.3" srid="100"
                // gives {-71.5, 42.3, 100.0}; without it the array is {lon, lat}.
                if(srid != null && srid.length() > 0)
                {
                    srid_int = Integer.parseInt(srid);
                    gc_addr.coordinates = new double[3];
                    gc_addr.coordinates[2] = srid_int;
                }
                else
                {
                  gc_addr.coordinates = new double[2];
                }
                gc_addr.coordinates[0] = lon_double;
                gc_addr.coordinates[1] = lat_double;
                // Valid coordinates end the method here: multimatch_number and any input_address
                // or Point child are not read.
                return gc_addr;
            }
            catch (Exception e)
            {
                //ignore & set coordinates to null:
                //this is success only if they are entered
                //otherwise they are null the 1st place anyway
                //but incorrectly entered coordinates are wrong, should be null
                gc_addr.coordinates = null;
            }
        }

        // -1 stays when multimatch_number is absent ("") or not an integer.
        int multimatch_int = -1;

        try
        {
            multimatch_int = Integer.parseInt(((Element)locationNode).getAttribute("multimatch_number"));
        }
        catch(NumberFormatException e) {}

        // input_address takes precedence over Point; with neither, only id, country, language and
        // flags are set.
        if ( (childNodes = ((XMLElement)locationNode).getChildrenByTagName("input_address")) != null &&
                childNodes.getLength() > 0)
        {
            fillGCAddrFromAddrElement(gc_addr, id, multimatch_int, (XMLElement)childNodes.item(0));
        }
        else if ( (childNodes = ((XMLElement)locationNode).getChildrenByTagName("Point")) != null &&
                childNodes.getLength() > 0)
        {
            fillGCAddrFromPointElement(gc_addr, id, multimatch_int, (XMLElement)childNodes.item(0));
        }
        return gc_addr;
    }
/**
     * Convert an ArrayList of GeocoderAddresses to a geocode response XML string
     *
     * @param gcAddressArray either GeocoderAddresses or ArrayLists of GeocoderAddresses
     * @return the geocode response XML string
     * Needs to support multimatches - as geocode tag can be repeated.
     */
    public static String reverse(ArrayList gcAddressArray)
    {
        // The header and closing tag are always written, even for the error results.
        String xml_header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<geocode_response>\n";
        StringBuffer buffer = new StringBuffer(512);
        buffer.append(xml_header);

        // Single address supplied and single/no address returned
        if(gcAddressArray == null)
        {
            // A null list means an empty request (error code 500); an empty list means no match
            // (code 100).
            buffer.append("  <WMTException version=\"1.0.0\" error_code=\"500\">\nEmpty request\n  </WMTException>\n");
        }
        else if (gcAddressArray.size() == 0)
        {
            buffer.append("  <WMTException version=\"1.0.0\" error_code=\"100\">\nNo match\n  </WMTException>\n");
        }
        else if(gcAddressArray.get(0) instanceof GeocoderAddress)
        {
            // The type of the first element decides the shape: GeocoderAddress means the whole
            // list holds the matches of one input, ArrayList means one inner list per input. All
            // elements must then be of that type. Any other type yields only the empty
            // geocode_response.
            buffer.append(outputSingleInputAddressResult(gcAddressArray));
        }
        else if(gcAddressArray.get(0) instanceof ArrayList)
        {
            for(int i = 0; i < gcAddressArray.size(); i++)
            {
                buffer.append(outputSingleInputAddressResult((ArrayList)gcAddressArray.get(i)));
            }
        }
        buffer.append("</geocode_response>\n");

        return buffer.toString();
    }

    /**
     * Replaces every '&' that does not already start "&#38;" with "&#38;"
     *
     * @param address_line the string to process
     * @return the processed string, or null if address_line is null
     */
    public static String replaceANDSign(String  address_line)
    {
        // Example: "A&B&#38;C" becomes "A&#38;B&#38;C"; an ampersand already starting "&#38;" is
        // left alone.
        if(address_line == null)
        {
            return null;
        }
        // Each pass replaces one bare '&' and rescans from the start. The inserted "&#38;" is
        // skipped on later passes, so the loop ends once no bare '&' remains.
        while(true)
        {
            String left_part;
            String right_part;
            int stop_index = -1;
            int previous_index;
            // indexOf("&#38;") from just past the previous '&' equals stop_index only when this
            // '&' begins "&#38;".
            do
            {
                previous_index = stop_index;
                stop_index = address_line.indexOf("&", stop_index + 1);
            }
            while(address_line.indexOf("&#38;", previous_index + 1) == stop_index && stop_index >= 0);  //skip '&' already starting "&#38;"
            // A negative index means no bare '&' is left.
            if(stop_index < 0)
            {
                return address_line;
            }
            left_part = address_line.substring(0,stop_index);
            right_part = address_line.substring(stop_index + 1);
            address_line = left_part + "&#38;" + right_part;
        }
    }

    /**
     * Output XML for the matches of a single input address
     *
     * @param gcAddressArray the GeocoderAddresses to be output
     */
    private static String outputSingleInputAddressResult(ArrayList gcAddressArray)
    {
        // The list must be non-empty and hold only GeocoderAddress objects.
        StringBuffer buffer = new StringBuffer(512);
        int i = 0;
        GeocoderAddress address = (GeocoderAddress)gcAddressArray.get(i);
        // Match code 100 on the first element reports the whole input as unmatched; any further
        // elements are not written.
        if(address.matchCode == 100)
        {
            buffer.append("<geocode id=\"" + XMLEscape(address.id) + "\" match_count=\"0\" />\n");
        }
        else
        {
            /**
             * <geocode> for every input address, even if it is multimatched
             * <match> for every match
             */
            buffer.append("<geocode id=\"" + XMLEscape(address.id) + "\" match_count=\"" + gcAddressArray.size() + "\">\n");
            while(i < gcAddressArray.size())
            {
                address = (GeocoderAddress)gcAddressArray.get(i);
                /*
                 * If not geocoded, don't output any coordinates.
                 */
                if(address.coordinates == null)
                {
                    // Sequence numbers are 0-based list indexes, so a three-match result has
                    // sequences 0, 1 and 2.
                    buffer.append("<match sequence=\"" + i + "\" match_code=\"" + address.matchCode + "\"  error_message=\"not geocoded\" match_vector=\"" + address.getMatchVector() + "\">\n");
                }
                else   //when normal, no problem
                {
                    // errorMessage must be non-null here, since toString is called on it for
                    // geocoded matches.
                    buffer.append("<match sequence=\"" + i + "\" longitude=\"" + address.coordinates[0] + "\" latitude=\"" + address.coordinates[1] + "\" match_code=\"" + address.matchCode + "\"  error_message=\"" + address.errorMessage.toString() + "\" match_vector=\"" + address.getMatchVector() + "\" srid=\"" + address.srid + "\">\n");
                }
                
                // Null fields are written as empty attributes. builtup_area prefers settlement
                // over builtUpArea when settlement is set. timezone and GMT_offset are written
                // only for a non-empty timeZone.
                buffer.append("<output_address name=\"" + XMLEscape(address.name == null?"":address.name)).append("\" house_number=\"" + XMLEscape(address.houseNumber == null?"":address.houseNumber) + "\"").append(" street=\"" + XMLEscape(address.street == null?"":address.street) + "\"").append(" settlement=\"" + XMLEscape(address.settlement == null ? "":address.settlement) + "\"").append(" builtup_area=\"" + XMLEscape(address.settlement == null ? (address.builtUpArea == null ? "": address.builtUpArea):address.settlement) + "\"").append(" municipality=\"" + XMLEscape(address.municipality == null?"":address.municipality) + "\"").append(" order1_area=\"" + XMLEscape(address.order1 == null?"":address.order1) + "\"").append(" order8_area=\"" + XMLEscape(address.order8 == null?"":address.order8) + "\" country=\"" + XMLEscape(address.country == null?"":address.country) + "\"").append(" language=\"" + XMLEscape(address.language == null?"":address.language) + "\"").append(" postal_code=\"" + XMLEscape(address.postalCode == null?"":address.postalCode)).append("\" postal_addon_code=\"" + XMLEscape(address.postalAddonCode == null?"":address.postalAddonCode) + "\"").append(" side=\"" + address.side + "\" percent=\"" + address.percent + "\"").append(" edge_id=\"" + address.edgeId + "\"").append(address.timeZone == null || address.timeZone.length() <= 0?"":" timezone=\"" + address.timeZone + "\"" + " GMT_offset=\"" + address.gmtOffset + "\"").append(" />\n").append("</match>\n");

                i++;
            }

            buffer.append("</geocode>\n");
        }
        
        return buffer.toString();
    }

    /**
     * Escapes a Non-UTF string into a String that can be placed in an XML
     *
     * @param text the String to be escaped
     */
    public static String UTFEncode(String text)
    {
        // Only characters between double quotes are escaped; quotes toggle the state and are
        // copied unchanged. For example, a="x<y" becomes a="x&#60;y".
        if(text == null)
        {
            return text;
        }
        StringBuffer buffer = new StringBuffer(text.length());
        boolean quotes_on = false;
        for(int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if(c == '"')               //track whether we are inside double quotes
            {
                buffer.append(c);
                if(quotes_on)
                {
                    quotes_on = false;
                }
                else
                {
                    quotes_on = true;
                }
            }
            else if(quotes_on && (!isSafe(c) || c == '&' && !andSignIsPartOfUTFCode(text, i)))
            {
                buffer.append("&#" + (int)c + ";");
            }
            else
            {
                buffer.append(c);
            }
        }
        return new String(buffer);
    }

    public static String XMLEscape(String text)
    {
        if(text == null)
        {
            return text;
        }
        // Six chars per input char is the longest numeric reference an ASCII char can need,
        // "&#127;".
        StringBuffer buffer = new StringBuffer(text.length() * 6);
        for(int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            // A bare ampersand becomes the word "and", so "A & B" becomes "A and B"; an existing
            // reference like "&#38;" is kept.
            if(c == '&' && !andSignIsPartOfUTFCode(text, i))
            {
                buffer.append("and");
            }
            else if(c == '"')               //escape double quotes (geocoder specific)
            {
              buffer.append(GCUtil.GC_SPATIAL_DOUBLE_QUOTES_XML);
            }
            else if(isSafe(c) || c >= '\200')
            {
                buffer.append(c);
            }
            else
            {
                // Unsafe ASCII becomes a decimal reference, for example '<' becomes "&#60;".
                buffer.append("&#" + (int)c + ";");
            }
        }
        return new String(buffer);
    }

    /**
     * Checks whether the '&' at the given position starts a numeric
     * character reference such as "&#38;"
     *
     */
    private static boolean andSignIsPartOfUTFCode(String text, int position)
    {
        boolean and_is_part_of_UTF_code = false;
        int length = text.length();
        // The shortest reference "&#d;" needs three chars after the '&'.
        if(length > position + 3)  //can be part of code
        {
            if(text.charAt(position + 1) == '#')  //this & is part of a UTF code, proceed with testing the whole code
            {
                int first_non_digit_position;
                // Only decimal digits are accepted, so a hex form such as "&#x26;" is not
                // recognised.
                for(first_non_digit_position = position + 2; first_non_digit_position < length && text.charAt(first_non_digit_position) <= '9' && text.charAt(first_non_digit_position) >= '0'; first_non_digit_position++) ;
                // Example: "&#38;" at position 0 stops at index 4, which holds ';', so the result
                // is true; "&#;" and "&#38" give false.
                if(first_non_digit_position != position + 2  //there has to be at least some digit in between, otherwise it's &#;, not UTF code
                 && first_non_digit_position != length        //if it ends just like this, it will not be UTF
                 && text.charAt(first_non_digit_position) == ';')     //it's a UTF code
                {
                    and_is_part_of_UTF_code = true;
                }
            }
        }
        return and_is_part_of_UTF_code;
    }

    /**
     * Tells whether a character can be output without escaping
     *
     * @param c char to test
     */
    private static boolean isSafe(char c)
    {
        // This is a whitelist: '<', '>', '"', '/', ':' and every character from 128 up count as
        // unsafe. '&' is listed as safe, so callers test it separately.
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '&' || c == '-' || c == '_' || c == '.' || c == '*' || c == '#' || c == ' ' || c == '\t' || c == ';' || c == '$' || c == ',' || c == ']' || c == '[' || c == '\'';
    }
    
    /** Utility method to extract the coordinates of a point node.
     */
    private static double [] getPointCoordinates(Node pointNode)
    {
        // A point with no children yields null rather than an empty array.
        if( pointNode.getFirstChild() == null)
            return null;

        getSRIDFromNode(pointNode);

        return getOrdinatesFromNode(pointNode);
    }

    /**
     * Utility method to extract the SRID from the srsName attribute
     * of a point node.
     */
    private static final int getSRIDFromNode(Node pointNode)
    {
        try
        {
            int srid = 0;
            String code = null;

            // normalize keeps what follows the first colon, for example "EPSG:100" gives "100".
            code = ((XMLElement)pointNode).getAttribute("srsName");
            code = normalize(code);

            String srsName = ((XMLElement)pointNode).getAttribute("srsName");
            String type = null;
            try {
              // No colon in srsName makes indexOf return -1, so substring throws and type stays
              // null, giving srid 0.
              type = srsName.substring(0, srsName.indexOf(":"));
            }catch(Exception e){srid = 0;}

            if(type == null){
              return srid;
            }
            else if ( type.equalsIgnoreCase("SDO") ||
                      type.equalsIgnoreCase("EPSG") ) {
                      // Only SDO and EPSG prefixes, in any case, are parsed; other prefixes or a
                      // non-numeric code give 0.
                      try{srid = Integer.parseInt(code);}catch(Exception e){srid = 0;}
            }
            return srid;

        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /*
     * Returns a name without a prefix. Analogous to javax.xml.namespace.
     * QName.getLocalPart().
     *
     * @param name The name to process.
     * @return The same name, without prefix, if one is present.
     */
    protected static String normalize(String name)
    {
        if (name == null)
            return null;

        // Strip the namespace prefix, if any, from a name.
        if (name.indexOf(":") >= 0) {
            // Only the first colon counts, so "a:b:c" becomes "b:c".
            int index = name.indexOf(":");
            name = name.substring(index +1);
        }
        return name;
    }

    /**
     * Get the ordinates for a node
     */
    private static final double[] getOrdinatesFromNode(Node xd)
    {
        // Only direct children are searched; coordinates is preferred over coord. With neither, n
        // is null and the next line throws, which callers must handle.
        Node n = getFirst(xd, new String[] { "coordinates" });
        if (n == null)
            n = getFirst(xd, new String[] { "coord" });

        String elementName = n.getNodeName();

        // coordinates text such as "-71.5,42.3" gives {-71.5, 42.3}; a non-numeric token throws
        // NumberFormatException.
        if ( normalize(elementName).equalsIgnoreCase("coordinates") )
            return parseCoordinates( n.getFirstChild().getNodeValue(), ", \n\t\r\f");
        else if ( normalize(elementName).equalsIgnoreCase("coord") )
            return parseCoordinates(xd.getChildNodes() );
        else
            return new double[0];
    }

    /**
     * Returns the first of the "path" of elements within an XML Document.
     *
     * @param xd The root of the Document to search.
     * @param names An array of strings representing the sequence of nodes to
     *              match within the hierarchy of nodes. For example, "State"
     *              might be the first element in a path to look for a "County"
     *              with a "place" node nested within it.
     * @return The first node in the given path, or null if the sequence does
     *         not exist anywhere in the hierarchy.
     */
    protected static Node getFirst(Node xd, String[] names)
    {
        return getFirst(xd, names, 0);
    }

    /**
     * Recursive helper method which searches for the first element in the
     * supplied list.
     */
    protected static Node getFirst(Node xd, String[] names, int nameNumber)
    {
        // Names match without prefix and in any case. The search is depth-first in sibling order
        // and descends only into nodes matching the current name. For example,
        // {"State","County","place"} returns the first place under a County under a State child.
        Node n = xd.getFirstChild();
        while (n != null) {
            if (normalize(n.getNodeName()).equalsIgnoreCase(names[nameNumber])) {
                if (nameNumber+1 == names.length)
                    return n;

                // If this branch has no full match, later siblings with the same name are still
                // tried.
                Node found = getFirst(n, names, (nameNumber +1));
                if (found != null)
                    return found;
            }
            n = n.getNextSibling();
        }
        return null;
    }

    /**
     * Helper method to parse category 1 ordinates.
     */
    private static final double [] parseCoordinates(String groups, String delim)
    {
        // Tokens are collected as strings first so the array can be sized exactly.
        Vector v = new Vector();

        // Build a list of coordinates
        addCoords(v, groups);

        // Construct the coords array
        double coords[] = new double[ v.size() ];
        for (int j=0; j<coords.length; ++j)
            coords[j] = Double.parseDouble( (String) v.get(j));

        return coords;
    }


    /** Helper method to extract coordinates from a String of doubles.
     *  Note that this method treats embedded commas as whitespace.
     *
     * @param v A vector to add coordinates to. This vector is modified.
     * @param coords A String of decoded coordinates. Cannot be null.
     */
    protected static void addCoords(Vector v, String coords)
    {
        // Add all of the coordinates from the input string
        StringTokenizer st = new StringTokenizer( coords.replace(',', ' ') );
        // Commas become spaces before tokenising on whitespace, so "1,2 3" yields three tokens.
        while (st.hasMoreElements())
            v.add(st.nextElement());
    }

    /**
     * Helper method to parse category 2 ordinates.
     */
    private static final double [] parseCoordinates(NodeList coordinates)
    {
        // The grid size comes from the first node: s1 nodes times the child count of the first.
        // Each node must be an element whose children are elements holding numeric text.
        int s1 = coordinates.getLength();
        int s2 = ((XMLElement)coordinates.item(0)).getChildNodes().getLength();
        double[] ords = new double[s1*s2];
        try {
            for (int i=0; i < coordinates.getLength(); i++) {
                NodeList nodes = ((XMLElement)coordinates.item(i)).getChildNodes();
                for (int j=0; j < nodes.getLength(); j++) {
                    // Ordinates are stored row by row: two coord nodes with X and Y children give
                    // {X1, Y1, X2, Y2}, with i*s2+j as the index.
                    ords[i*s2+j] = Double.parseDouble( (((XMLElement)nodes.item(j)).getFirstChild() ).getNodeValue().trim());
                }
            }
            return ords;
        }
        catch (Exception e) {
            // Bad number text or a node with more children than the first yields an empty array. A
            // non-element node fails earlier, before this try, so its exception reaches the
            // caller.
            return new double[0];
        }
    }

}
