package oracle.spatial.geocoder.parser;

import java.io.IOException;
import java.util.ArrayList;

import org.xml.sax.SAXException;

import oracle.spatial.geocoder.common.GeocoderAddress;
import oracle.spatial.geocoder.server.GeocoderException;
import oracle.xml.parser.v2.XSLException;

/**
 * An address parser driven by a country's parser profile. Unformatted lines are cut at commas
 * into segments and read from the end: the parts after the city (country, postal code, region,
 * in reverse AFS order) from the right, then the city, then the street segment, a PO box and the
 * place name. A formatted address gets its street split and its last line, postal add-on and
 * region completed. All text comes out in upper case, as the geocoder looks names up exactly.
 * The parser keeps no state of a call, so one instance serves all threads.
 */
public class GenericAddressParser extends AddressParser {
  AddressFormat format;

  public GenericAddressParser(AddressFormatProfile profile) throws GeocoderException, IOException, SAXException, XSLException {
    format = new AddressFormat(profile);
  }

  public AddressFormat getAddressFormat() {
    return format;
  }

  /**
   * Every '-' becomes a blank, so "-B" gives " B". Null stays null.
   */
  public static String replaceHyphenWithSpace(String s) {
    return (s == null) ? null : s.replace('-', ' ');
  }

  /**
   * Parses the address in place: its unformatted lines when there are any, else its formatted
   * fields.
   */
  public void parse(GeocoderAddress addr) throws GeocoderException {
    if (addr.unformattedAddressLines != null && addr.unformattedAddressLines.length > 0)
      parseUnformatted(addr);
    else
      parseFormatted(addr);
  }

  /**
   * Splits addr.street, with or without a house number in front, into prefix, base name, street
   * type and suffix. A blank street is left as it is.
   */
  public void parseStreet(GeocoderAddress addr) throws GeocoderException {
    if (isNull(addr.street))
      return;
    String[] t = tokens(addr.street);
    parseStreetTokens(addr, t, 0, t.length);
  }

  // Unformatted lines: locality from the end, then PO box, street and place name.
  private void parseUnformatted(GeocoderAddress addr) {
    ArrayList rest = parseLocality(addr, addr.unformattedAddressLines);
    if (rest == null)
      return;
    addr.unformatted = true;

    // A segment that starts with a PO box keyword gives the box number.
    for (int i = rest.size() - 1; i >= 0 && format.poBoxFormat != null; i--) {
      String[] t = (String[])rest.get(i);
      int m = format.poBoxFormat.match(t, 0);
      if (m > 0 && m < t.length) {
        addr.poBox = AddressFormat.join(t, m, t.length);
        rest.remove(i);
        break;
      }
    }

    // The last segment left is the street unless it looks like no street or, without a house
    // number, holds a place name keyword. A cross street after &, AND, @ or / goes to intersectStreet.
    String name = null;
    if (rest.size() > 0) {
      String[] t = (String[])rest.remove(rest.size() - 1);
      int end = t.length;
      for (int i = 1; i < t.length - 1; i++) {
        if (t[i].equals("&") || t[i].equals("AND") || t[i].equals("@") || t[i].equals("/")) {
          addr.intersectStreet = AddressFormat.join(t, i + 1, t.length);
          end = i;
          break;
        }
      }
      boolean hasNumber = end > 1 && format.houseNumberFormat != null && format.houseNumberFormat.match(t, 0) > 0;
      if (addr.intersectStreet == null && (!looksLikeStreet(t, end) || (!hasNumber && hasPlaceName(t))))
        name = AddressFormat.join(t, 0, end);
      else
        parseStreetTokens(addr, t, 0, end);
    }
    // Segments above the street make up the place name.
    for (int i = rest.size() - 1; i >= 0; i--) {
      String[] t = (String[])rest.get(i);
      name = AddressFormat.join(t, 0, t.length) + ((name == null) ? "" : " " + name);
    }
    if (name != null)
      addr.name = name;
  }

  // Formatted fields: street parts, last line, postal add-on and region flags.
  private void parseFormatted(GeocoderAddress addr) {
    addr.unformatted = false;
    if (!isNull(addr.street)) {
      String[] t = tokens(addr.street);
      parseStreetTokens(addr, t, 0, t.length);
    }
    if (!isNull(addr.fullHouseNumber) && isNull(addr.houseNumber))
      addr.houseNumber = AddressFormat.leadingDigits(addr.fullHouseNumber.trim());
    if (isNull(addr.builtUpArea) && isNull(addr.order1) && isNull(addr.postalCode) && !isNull(addr.lastline))
      parseLocality(addr, new String[] { addr.lastline });
    else if (!isNull(addr.postalCode))
      setPostalCode(addr, addr.postalCode.trim().toUpperCase());
    if (addr.subArea != null)
      addr.subArea = addr.subArea.toUpperCase();
    if (!isNull(addr.order1)) {
      String abbr = format.getRegionAbbr(addr.order1.trim());
      if (abbr != null)
        addr.altRegionName = AddressFormat.getFullKeyword(format.regionKeywords, addr.order1.trim().toUpperCase());
      else
        addr.order1Unknown = true;
    }
  }

  /**
   * Reads the parts of the locality lines from the end of the address: first those after the
   * city in reverse AFS order (for the US, country, postal code and region) from the right, then
   * the city from what is left of that segment or from the segment before it. A segment that
   * also holds the street is split after its street type. Returns the segments left above the
   * city, with the street part of a split segment last; null when the lines hold no words.
   */
  private ArrayList parseLocality(GeocoderAddress addr, String[] lines) {
    ArrayList pieces = new ArrayList();
    for (int i = 0; i < lines.length; i++) {
      if (lines[i] == null)
        continue;
      String[] p = lines[i].split(",");
      for (int j = 0; j < p.length; j++)
        pieces.add(p[j]);
    }
    String[][] rows = AddressTokenizer.getAddressTokens((String[])pieces.toArray(new String[pieces.size()]), format);
    ArrayList segs = new ArrayList();
    for (int i = 0; i < rows.length; i++) {
      if (rows[i].length > 0)
        segs.add(rows[i]);
    }
    if (segs.size() == 0)
      return null;

    ArrayList parts = format.otherComponents;
    String coreName = (parts.indexOf("city") >= 0) ? "city" : "sub_area";
    int core = parts.indexOf(coreName);
    int seg = segs.size() - 1;
    String[] t = (String[])segs.get(seg);
    int end = t.length;
    for (int i = parts.size() - 1; i > core; i--) {
      if (end == 0 && seg > 0) {
        t = (String[])segs.get(--seg);
        end = t.length;
      }
      end = matchLocalityPart(addr, (String)parts.get(i), t, 0, end, true);
    }
    if (end == 0 && seg > 0) {
      t = (String[])segs.get(--seg);
      end = t.length;
    }

    // Street and city on one segment: the street ends after its type.
    int split = looksLikeStreet(t, end) ? streetEnd(t, end) : 0;
    int start = split;
    int cityLine = format.getLineOrder(coreName);
    for (int i = 0; i < core; i++) {
      if (format.getLineOrder((String)parts.get(i)) == cityLine)
        start = matchLocalityPart(addr, (String)parts.get(i), t, start, end, false);
    }
    if (core >= 0 && start < end) {
      if (coreName.equals("city"))
        addr.builtUpArea = AddressFormat.join(t, start, end);
      else
        addr.subArea = AddressFormat.join(t, start, end);
    }

    ArrayList rest = new ArrayList(segs.subList(0, seg));
    if (split > 0) {
      String[] street = new String[split];
      System.arraycopy(t, 0, street, 0, split);
      rest.add(street);
    }
    // A sub area in front of the city: the segment before it, if that is no street.
    if (coreName.equals("city") && format.subAreaIsAllowed() && rest.size() > 0 && addr.builtUpArea != null) {
      String[] prev = (String[])rest.get(rest.size() - 1);
      if (!looksLikeStreet(prev, prev.length)) {
        addr.subArea = AddressFormat.join(prev, 0, prev.length);
        rest.remove(rest.size() - 1);
      }
    }
    return rest;
  }

  // Matches one locality part at the right end (fromRight) or at the left end of t[start..end)
  // and stores it; returns the new end or start.
  private int matchLocalityPart(GeocoderAddress addr, String part, String[] t, int start, int end, boolean fromRight) {
    if (start >= end)
      return fromRight ? end : start;
    KeywordTable kt = null;
    if (part.equals("country"))
      kt = format.countryKeywords;
    else if (part.equals("region"))
      kt = format.regionKeywords;
    int from = start, to = end;
    if (kt != null) {
      int n = fromRight ? AddressFormat.matchKeywordBackward(kt, t, start, end) : AddressFormat.matchKeyword(kt, t, start, end);
      if (n == 0)
        return fromRight ? end : start;
      from = fromRight ? end - n : start;
      to = from + n;
    }
    else if (part.equals("postal_code") && format.postalCodeFormat != null) {
      if (fromRight)
        from = matchBackward(format.postalCodeFormat, t, start, end);
      else
        to = format.postalCodeFormat.match(t, start);
      if (from < 0 || to < 0 || to > end)
        return fromRight ? end : start;
    }
    else {
      return fromRight ? end : start;
    }

    String text = AddressFormat.join(t, from, to);
    if (part.equals("country")) {
      if (isNull(addr.country))
        addr.country = text;
    }
    else if (part.equals("region")) {
      addr.order1 = text;
      addr.altRegionName = AddressFormat.getFullKeyword(kt, text);
    }
    else {
      setPostalCode(addr, text);
    }
    return fromRight ? from : to;
  }

  /**
   * Splits the street words t[s..e) into their parts, in the order the AFS street line gives:
   * the house number first, then the parts after the base name from the right (for the US second
   * unit, suffix and type), then those before it from the left (prefix). Every part leaves at
   * least one word for the base name, so "123 NORTH ST" has the base name NORTH.
   */
  private void parseStreetTokens(GeocoderAddress addr, String[] t, int s, int e) {
    ArrayList parts = format.streetComponents;
    int base = parts.indexOf("base_name");
    String fullHN = null, prefix = null, suffix = null, type = null, typeOut = null, secUnit = null;
    boolean before = false, attached = false;

    int hn = parts.indexOf("house_number");
    if (hn >= 0 && format.houseNumberFormat != null && e - s > 1) {
      if (hn < base) {
        int m = format.houseNumberFormat.match(t, s);
        if (m > s && m < e) {
          fullHN = AddressFormat.join(t, s, m);
          s = m;
          // A letter or a fraction after the number belongs to it: 12 B MAIN ST.
          if (e - s > 1 && t[s].matches("[A-Z]|\\d+/\\d+") && format.prefixKeywords.getKeyword(t[s]) == null)
            fullHN += " " + t[s++];
        }
      }
      else {
        int k = matchBackward(format.houseNumberFormat, t, s + 1, e);
        if (k > 0) {
          fullHN = AddressFormat.join(t, k, e);
          e = k;
        }
      }
    }

    for (int i = parts.size() - 1; i > base; i--) {
      String part = (String)parts.get(i);
      if (part.equals("second_unit") && e - s > 2) {
        // the keyword and the unit after it: APT 5, # 5
        int n = AddressFormat.matchKeywordBackward(format.secondUnitKeywords, t, s + 1, e - 1);
        if (n > 0) {
          secUnit = format.secondUnitKeywords.getKeyword(AddressFormat.join(t, e - 1 - n, e - 1)) + " " + t[e - 1];
          e = e - 1 - n;
        }
      }
      else if (part.equals("street_suffix")) {
        int n = AddressFormat.matchKeywordBackward(format.suffixKeywords, t, s + 1, e);
        if (n > 0) {
          suffix = AddressFormat.join(t, e - n, e);
          e -= n;
        }
      }
      else if (part.equals("street_type") && type == null) {
        int k = matchBackward(format.streetTypeFormat, t, s + 1, e);
        if (k > 0) {
          type = AddressFormat.join(t, k, e);
          e = k;
        }
      }
    }
    for (int i = 0; i < base; i++) {
      String part = (String)parts.get(i);
      if (part.equals("street_prefix")) {
        int n = AddressFormat.matchKeyword(format.prefixKeywords, t, s, e - 1);
        if (n > 0) {
          prefix = AddressFormat.join(t, s, s + n);
          s += n;
        }
      }
      else if (part.equals("street_type") && type == null) {
        int m = format.streetTypeFormat.match(t, s);
        if (m > s && m < e) {
          type = AddressFormat.join(t, s, m);
          before = true;
          s = m;
        }
      }
    }
    if (type != null) {
      typeOut = format.streetTypeFormat.getMatchedOutput(type);
      attached = !format.streetTypeFormat.seperateFromBaseName(type);
    }
    else if (e > s) {
      // a type written inside the word: HAUPTSTRASSE gives HAUPT and STRASSE
      String[][] rows = format.inLineStreetTypeKeywords.getTable();
      int w = e - 1;
      for (int r = 0; r < rows.length; r++) {
        for (int c = 0; c < rows[r].length; c++) {
          String kw = rows[r][c];
          boolean front = "BEFORE".equals(format.inLinePositions.get(rows[r][0]));
          String word = t[front ? s : e - 1];
          if (kw.length() > 0 && word.length() > kw.length() && (type == null || kw.length() > type.length()) &&
              (front ? word.startsWith(kw) : word.endsWith(kw))) {
            type = kw;
            typeOut = rows[r][0];
            before = front;
            w = front ? s : e - 1;
          }
        }
      }
      if (type != null) {
        t[w] = before ? t[w].substring(type.length()) : t[w].substring(0, t[w].length() - type.length());
        attached = true;
      }
    }

    // The base name, with each word put in its STREET (or COMMON) dictionary form.
    String typedBase = AddressFormat.join(t, s, e);
    StringBuffer dictionaryBase = new StringBuffer();
    for (int i = s; i < e; i++) {
      String d = format.streetDictionary.getKeyword(t[i]);
      if (d == null)
        d = format.commonDictionary.getKeyword(t[i]);
      dictionaryBase.append((i > s) ? " " : "").append((d == null) ? t[i] : d);
    }
    addr.baseName = (dictionaryBase.length() == 0) ? null : dictionaryBase.toString();
    addr.origBaseName = (typedBase.length() == 0) ? null : typedBase;
    addr.candidateStreetType = (type == null) ? format.streetTypeFormat.getMatchedOutput(typedBase) : null;
    addr.baseNameIsStreetType = addr.candidateStreetType != null;

    addr.streetPrefix = format.prefixKeywords.getKeyword(prefix);
    addr.fullStreetPrefix = (prefix == null) ? null : AddressFormat.getFullKeyword(format.prefixKeywords, prefix);
    addr.streetSuffix = format.suffixKeywords.getKeyword(suffix);
    addr.fullStreetSuffix = (suffix == null) ? null : AddressFormat.getFullKeyword(format.suffixKeywords, suffix);
    addr.streetType = typeOut;
    addr.fullStreetType = null;
    if (type != null) {
      KeywordTable kt = attached ? format.inLineStreetTypeKeywords : format.streetTypeKeywords;
      addr.fullStreetType = (kt.getKeyword(type) == null) ? type : AddressFormat.getFullKeyword(kt, type);
    }
    addr.streetTypeBefore = before;
    addr.streetTypeAttached = attached;
    addr.useStreetAsBaseName = prefix != null || suffix != null;

    // The street as the geocoder compares it: [prefix] [type] base [type] [suffix], output forms.
    StringBuffer street = new StringBuffer();
    append(street, addr.streetPrefix, " ");
    if (before)
      append(street, typeOut, " ");
    append(street, addr.baseName, attached && before ? "" : " ");
    if (!before)
      append(street, typeOut, attached ? "" : " ");
    append(street, addr.streetSuffix, " ");
    addr.street = (street.length() == 0) ? null : street.toString();

    if (fullHN != null && isNull(addr.fullHouseNumber))
      addr.fullHouseNumber = fullHN;
    if (!isNull(addr.fullHouseNumber) && isNull(addr.houseNumber))
      addr.houseNumber = AddressFormat.leadingDigits(addr.fullHouseNumber.trim());
    if (secUnit != null)
      addr.secUnit = secUnit;
  }

  // Cuts a postal code into base and add-on at its '-' (02110-1234).
  private static void setPostalCode(GeocoderAddress addr, String code) {
    int dash = code.indexOf('-');
    if (dash > 0 && isNull(addr.postalAddonCode)) {
      addr.postalCode = code.substring(0, dash);
      addr.postalAddonCode = code.substring(dash + 1);
    }
    else {
      addr.postalCode = code;
    }
    addr.fullPostalCode = isNull(addr.postalAddonCode) ? addr.postalCode : addr.postalCode + "-" + addr.postalAddonCode;
  }

  // Where the street ends in a segment that also holds the city: before a CITY_LIST name at the
  // end, or else after the last street type, with a suffix and a second unit behind it. Without
  // a type the whole segment is street.
  private int streetEnd(String[] t, int end) {
    int n = AddressFormat.matchKeywordBackward(format.cityKeywords, t, 1, end);
    if (n > 0)
      return end - n;
    for (int k = end - 1; k >= 1; k--) {
      int split = format.streetTypeFormat.match(t, k);
      if (split > k && split <= end) {
        if (split < end - 1 && format.suffixKeywords.getKeyword(t[split]) != null)
          split++;
        int m = AddressFormat.matchKeyword(format.secondUnitKeywords, t, split, end);
        if (m > 0 && split + m < end)
          split += m + 1;
        return split;
      }
    }
    return end;
  }

  // True when t[0..end) has a house number or a street type where the AFS puts them.
  private boolean looksLikeStreet(String[] t, int end) {
    if (end > 1 && format.houseNumberFormat != null) {
      if (format.getInLineOrder("house_number") < format.getInLineOrder("base_name") ?
          format.houseNumberFormat.match(t, 0) > 0 : matchBackward(format.houseNumberFormat, t, 1, end) > 0)
        return true;
    }
    int first = (format.getInLineOrder("street_type") < format.getInLineOrder("base_name")) ? 0 : 1;
    for (int i = first; i < end; i++) {
      int m = format.streetTypeFormat.match(t, i);
      if (m > i && m <= end && end > 1)
        return true;
    }
    return false;
  }

  // True when some words of t are a PLACE_NAME keyword.
  private boolean hasPlaceName(String[] t) {
    for (int i = 0; i < t.length; i++) {
      if (AddressFormat.matchKeyword(format.placeNameKeywords, t, i, t.length) > 0)
        return true;
    }
    return false;
  }

  // The first index k (from min on) from which the matcher matches exactly up to end, or -1.
  private static int matchBackward(Object matcher, String[] t, int min, int end) {
    for (int k = Math.max(min, 0); k < end; k++) {
      int m = (matcher instanceof StreetTypeFormat) ? ((StreetTypeFormat)matcher).match(t, k)
                                                    : ((FormatExpression)matcher).match(t, k);
      if (m == end)
        return k;
    }
    return -1;
  }

  private String[] tokens(String s) {
    return AddressTokenizer.getAddressTokens(new String[] { s }, format)[0];
  }

  private static void append(StringBuffer buf, String word, String separator) {
    if (isNull(word))
      return;
    if (buf.length() > 0)
      buf.append(separator);
    buf.append(word);
  }

  private static boolean isNull(String s) {
    return s == null || s.trim().length() == 0;
  }
}
