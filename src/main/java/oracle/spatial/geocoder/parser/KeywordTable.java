package oracle.spatial.geocoder.parser;

import java.util.Hashtable;

import oracle.spatial.geocoder.util.Logger;

/**
 * The KeywordTable is a matching table.  It constructs matching keywords via a two dimensional
 * array.  Keywords from the same row belong to hierachly the same level and a match in
 * a keyword can be stepped up to its first parent/columnd.
 */
public class KeywordTable
{
   /**
    * Keyword entries are uppercased when stored in hash, so lookups through getKeyword are
    * case-insensitive.
    */
   private static Logger log = Logger.getLogger("oracle.spatial.geocoder.parser.KeywordTable");

  /**
   * Stays null when a constructor receives a null array; every lookup method except
   * getKeyword(String, int) then needs a non-null table.
   */
  String[][] table;
  //  keyword hash. upper case as key, while the value is the row number.
  Hashtable  hash = new Hashtable();
  // the maximum number of words of the keywords.
  int keywordMaxLength = 0;

  /**
   * Construct keyword table
   * @param in the two dimensional array of keywords.
   * @param defaultColumn the default column that will be matched
   * @see FormatExpression
   */
  public KeywordTable(String[][] in, int defaultColumn)
  {
      if (in == null)
          return;
      table = in;
      for (int i = 0; i < table.length; i++)
        {
          for (int j = defaultColumn; j < table[i].length; j++)
            {
              // A null cell throws here, because toUpperCase is called on every indexed entry.
              hash.put(table[i][j].toUpperCase(), i);
              int no = getNumberOfWords(table[i][j]);
              if (no > keywordMaxLength)
                  keywordMaxLength = no;
            }
        }
  }

  /**
   * Construct a keyword table with just one row.
   * @param in the one dimensional array of keywords that belong to the same hierachy level..
   */
  public KeywordTable(String[] in)
  {
      if (in == null)
          return;
      // The single row makes every keyword map to row 0.
      table = new String[1][];
      table[0] = in;
      for (int i = 0; i < table.length; i++)
        {
          for (int j = 0; j < table[i].length; j++)
            {
              hash.put(table[i][j].toUpperCase(), i);
              int no = getNumberOfWords(table[i][j]);
              if (no > keywordMaxLength)
                  keywordMaxLength = no;
            }
        }
  }

  /**
   * Construct keyword table
   * @param in the two dimensional array
   */
  public KeywordTable(String[][] in)
  {
      if (in == null)
          return;
      table = in;
      for (int i = 0; i < table.length; i++)
        {
          for (int j = 0; j < table[i].length; j++)
            {
              hash.put(table[i][j].toUpperCase(), i);
              int no = getNumberOfWords(table[i][j]);
              if (no > keywordMaxLength)
                  keywordMaxLength = no;
            }
        }
  }

  /**
   * Get the first keyword of the column.
   * @param word the word to be searched
   * @param column return the first keyword of the column you want.
   * @return the keyword matched. null if not found
   */
  public String getKeyword(String word, int column)
  {
      if (table == null || word == null)
          return null;
      Integer r = (Integer)hash.get(word.toUpperCase());
      if (r == null)
          return null;
      // The word's row is found first, then the entry in the given column of that row is returned.
      // Any synonym in a row therefore yields that row's keyword in the chosen column. Column must
      // be within that row's length.
      return table[r.intValue()][column].toUpperCase();
  }

  /**
   * Get the first keyword of the column.
   * @param word the word to be searched
   * @return the keyword matched. null if not found
   */
  public String getKeyword(String word)
  {
      return getKeyword(word, 0);
  }

  /**
   * Get the word at the specific row and column.
   * @param row row
   * @param column the column
   * @return the word
   */
  public String getKeyword(int row, int column)
  {
      return table[row][column].toUpperCase();
  }

  /**
   * Get the word at the first row/
   * @param column the column
   * @return the word
   */
  public String getKeyword(int column)
  {
      return table[0][column].toUpperCase();
  }

  /**
   * get the undelying array of keywords tbale.
   */
  public String[][] getTable()
  {
      return table;
  }

  /**
   *  True if no keyword table and hash is empty.
   */
  public boolean isEmpty()
  {
      // Also true when every row is shorter than defaultColumn, because then nothing was indexed.
      return table == null || hash.size() == 0;
  }

  /**
   * Get the maximum number of words the keywords have.
   * @return get the maximun number of words.
   */
  public int getMaxLengthOfKeyword()
  {
      return keywordMaxLength;
  }

  // Get number of words in a keyword.
  private int getNumberOfWords(String keyword)
  {
      // Counts single spaces plus one. "SAINT LOUIS" gives 2. Two adjacent spaces count as an
      // extra word, and "" gives 1.
      int nb = 1;
      for (int i = 0; i < keyword.length(); i++)
        {
          if (keyword.charAt(i) == ' ')
              nb++;
        }
      return nb;
  }
}
