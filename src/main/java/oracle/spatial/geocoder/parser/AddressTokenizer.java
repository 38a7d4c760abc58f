package oracle.spatial.geocoder.parser;

import java.util.ArrayList;

/**
 * Splits address lines into upper-case words. Whitespace and ',' separate words, dots are
 * dropped (P.O. becomes PO, ST. becomes ST), and '&amp;', '@' and '#' are words of their own, so
 * "#5" gives "#" and "5". '-' and '/' stay inside a word (02110-1234, 1/2).
 */
public class AddressTokenizer {
  /**
   * Tokenizes each line.
   * @param lines the address lines; a null line gives an empty row
   * @param af the address format of the country (not needed by these rules)
   * @return one row of words per line, never null
   */
  public static String[][] getAddressTokens(String[] lines, AddressFormat af) {
    String[][] tokens = new String[lines.length][];
    for (int i = 0; i < lines.length; i++) {
      ArrayList words = new ArrayList();
      StringBuffer word = new StringBuffer();
      String line = (lines[i] == null) ? "" : lines[i].toUpperCase();
      for (int j = 0; j < line.length(); j++) {
        char c = line.charAt(j);
        if (Character.isWhitespace(c) || c == ',' || c == '&' || c == '@' || c == '#') {
          addWord(words, word);
          if (c == '&' || c == '@' || c == '#')
            words.add(String.valueOf(c));
        }
        else if (c != '.') {
          word.append(c);
        }
      }
      addWord(words, word);
      tokens[i] = (String[])words.toArray(new String[words.size()]);
    }
    return tokens;
  }

  // Moves a finished word into the list and empties the buffer.
  private static void addWord(ArrayList words, StringBuffer word) {
    if (word.length() > 0) {
      words.add(word.toString());
      word.setLength(0);
    }
  }
}
