package oracle.spatial.geocoder.parser;

import oracle.spatial.geocoder.server.GeocoderException;
import oracle.spatial.geocoder.util.Logger;
import oracle.xml.parser.v2.XMLElement;

import org.w3c.dom.NodeList;

/** A class to deal with street type <format> elements for
 * identifying street type elements such as "avenue" or "drive".
*/
public class StreetTypeFormat
{
   private static Logger log = Logger.getLogger("oracle.spatial.geocoder.parser.StreetTypeFormat");

  /**
   * formats, seperate and followsBaseName are parallel arrays: index f in each one describes the
   * same <format> node.
   */
  FormatExpression[] formats = null;   // FormatExpressions
  boolean[] seperate = null;           // seperate values for each FormatExpression
  boolean[] followsBaseName = null;    // is this format used as a follows base name?

  /** Creates a new StreetTypeFormat from an array of <format> DOM elements
  *   @param formatNodes  a test with <format> elements
  *   @param addrFormat   An AddressFormat to get keywords tables from
  *   @throws             GeocoderException
  */
  public StreetTypeFormat(NodeList formatNodes, AddressFormat addrFormat)
      throws GeocoderException
  {
      // An empty list is rejected, so after construction formats always holds at least one
      // expression.
      if (formatNodes.getLength() == 0)
        {
          GeocoderException ge = new GeocoderException();
          ge.description = "No street type format defined!";
          throw ge;
        }

      formats = new FormatExpression[formatNodes.getLength()];
      seperate = new boolean[formatNodes.getLength()];
      followsBaseName = new boolean[formatNodes.getLength()];

      for (int i = 0; i < formatNodes.getLength(); i++)
        {
          XMLElement fmtNode = (XMLElement)formatNodes.item(i);

          // if current node has the "seperate" attribute, set it to true
          if ("yes".equals(fmtNode.getAttribute("seperate")))
              seperate[i] = true;
          else
              seperate[i] = false;

          // if current node has the "follows_base_name" attribute, set it to true
          if ("yes".equals(fmtNode.getAttribute("follows_base_name")))
              followsBaseName[i] = true;
          else
              followsBaseName[i] = false;

          // Each expression is built from the child <format> elements of this node, not from the
          // node itself.
          formats[i] = new FormatExpression(fmtNode.getChildrenByTagName("format"), addrFormat);
        }
  }

  /**
  * test each format expression against a list of tokens
  * for a match. Return the first positive match,
  * -1 for no match
  */
  public int match(String[] tokens, int start)
  {
      if (formats == null)
          return -1;

      for (int f = 0; f < formats.length; f++)
        {
          int m = formats[f].match(tokens, start);
          if (m > 0)
              return m;
        }
      return -1;
  }

  /**
   Determine if there is a format in this element which can match
  * the input string and, if so, return whether that element follows
  * the base name.
  */
  public boolean followsBaseName(String street)
  {
      if (formats == null)
          return false;

      for (int f = 0; f < formats.length; f++)
        {
          // We need to match the input word against the formats first and then
          // decide if that word was seperate from base name or follows base name
          // so the search is split in two 
          String s = formats[f].getMatchedOutput(street);
          if (s != null)
              return followsBaseName[f];
        }
      return false;
  }

  /**
  Determine if there is a format in this element which can match
  * the input string and, if so, return whether that element
  * should be seperated from the base name when formatting
  * an output street string.
  */
  public boolean seperateFromBaseName(String street)
  {
      if (formats == null)
          return false;

      for (int f = 0; f < formats.length; f++)
        {
          // We need to match the input word against the formats first and then
          // decide if that word was seperate from base name or follows base name
          // so the search is split in two calls
          String s = formats[f].getMatchedOutput(street);
          if (s != null)
              return seperate[f];
        }
      return false;
  }

  /** match a list of tokes and repalce them with the matching
   * word form (as defined by wordmap)
   * @parm tokens   a list of tokens to match
   * @parm start    the start index to begin matching at
   * @return        the index of the last matched token
   */
  public int matchAndReplace(String[] tokens, int start)
  {
      if (formats == null)
          return -1;

      for (int f = 0; f < formats.length; f++)
        {
          int m = formats[f].matchAndReplace(tokens, start);
          if (m > 0)
              return m;
        }
      return -1;
  }

  /**
   * See if one of the expressions in the array
   * can lead to string of street. If so, return the output,
   * if not return null
   */
  public String getMatchedOutput(String street)
  {
      if (formats == null)
          return null;

      String s = null;
      for (int f = 0; f < formats.length; f++)
        {
          s = formats[f].getMatchedOutput(street);
          if (s != null)
              return s;
        }
      return null;
  }

}
