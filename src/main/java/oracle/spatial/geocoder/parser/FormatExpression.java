package oracle.spatial.geocoder.parser;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import oracle.spatial.geocoder.server.GeocoderException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A matcher for the <format> elements of one address component. Each element in the list is one
 * alternative: a blank-separated sequence of items. An item $[XX] matches a keyword of the
 * profile table XX (the longest one first, over several words); any other item is a regular
 * expression that must match one whole word, ignoring case. Example: "\d+[a-z]?" matches 12A.
 */
public class FormatExpression
{
  // One Object[] per alternative; each item is a KeywordTable or a Pattern.
  ArrayList alternatives = new ArrayList();

  /**
   * Builds the expression from the text of each node in the list.
   * @param formats the <format> elements (or a component element holding the text itself)
   * @param af the address format that gives the keyword tables of $[XX] items
   * @throws GeocoderException if an item is not a valid regular expression
   */
  public FormatExpression(NodeList formats, AddressFormat af) throws GeocoderException
  {
    for (int i = 0; i < formats.getLength(); i++)
      {
        StringTokenizer st = new StringTokenizer(getText(formats.item(i)));
        Object[] items = new Object[st.countTokens()];
        for (int j = 0; j < items.length; j++)
          {
            String item = st.nextToken();
            if (item.startsWith("$[") && item.endsWith("]"))
                items[j] = af.getKeywords(item.substring(2, item.length() - 1));
            else
              {
                try
                  {
                    items[j] = Pattern.compile(item, Pattern.CASE_INSENSITIVE);
                  }
                catch (PatternSyntaxException e)
                  {
                    GeocoderException ge = new GeocoderException();
                    ge.description = "Invalid address format expression: " + item;
                    throw ge;
                  }
              }
          }
        if (items.length > 0)
            alternatives.add(items);
      }
  }

  /**
   * Matches the words from start on.
   * @return the index after the last matched word, or -1 when no alternative matches
   */
  public int match(String[] tokens, int start)
  {
      return match(tokens, start, new StringBuffer());
  }

  /**
   * Like match, but the matched words are replaced by their output form: tokens[start] gets the
   * whole output and the other matched slots get "".
   */
  public int matchAndReplace(String[] tokens, int start)
  {
      StringBuffer out = new StringBuffer();
      int end = match(tokens, start, out);
      if (end > start)
        {
          tokens[start] = out.toString();
          for (int i = start + 1; i < end; i++)
              tokens[i] = "";
        }
      return end;
  }

  /**
   * The output form of s (AVENUE gives AVE) when the expression matches all of s, else null.
   */
  public String getMatchedOutput(String s)
  {
      if (s == null)
          return null;
      String[] tokens = AddressTokenizer.getAddressTokens(new String[] { s }, null)[0];
      StringBuffer out = new StringBuffer();
      if (tokens.length > 0 && match(tokens, 0, out) == tokens.length)
          return out.toString();
      return null;
  }

  // Tries every alternative at start and keeps the longest match; out receives its output form.
  private int match(String[] tokens, int start, StringBuffer out)
  {
      int best = -1;
      for (int a = 0; a < alternatives.size(); a++)
        {
          StringBuffer buf = new StringBuffer();
          int end = matchItems((Object[])alternatives.get(a), tokens, start, buf);
          if (end > start && end > best)
            {
              best = end;
              out.setLength(0);
              out.append(buf);
            }
        }
      return best;
  }

  // Matches the items of one alternative in sequence; returns the end index or -1.
  private int matchItems(Object[] items, String[] tokens, int start, StringBuffer out)
  {
      int pos = start;
      for (int i = 0; i < items.length; i++)
        {
          if (pos >= tokens.length)
              return -1;
          String word = null;
          if (items[i] instanceof Pattern)
            {
              if (!((Pattern)items[i]).matcher(tokens[pos]).matches())
                  return -1;
              word = tokens[pos++];
            }
          else
            {
              KeywordTable kt = (KeywordTable)items[i];
              int n = AddressFormat.matchKeyword(kt, tokens, pos, tokens.length);
              if (n <= 0)
                  return -1;
              word = kt.getKeyword(AddressFormat.join(tokens, pos, pos + n));
              pos += n;
            }
          if (out.length() > 0)
              out.append(' ');
          out.append(word);
        }
      return pos;
  }

  // The text held directly by a node, without the text of nested elements.
  private static String getText(Node node)
  {
      StringBuffer text = new StringBuffer();
      for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
        {
          if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
              text.append(n.getNodeValue()).append(' ');
        }
      return text.toString();
  }
}
