/*
 * Matches a house number against a road's left and right address ranges and records the outcome on
 * the Road. setHNPercentAndSideOnRoad is the one entry point and the only method here that writes
 * Road fields. It first picks the number to place, either the caller's number or the nearest range
 * bound. It then asks getHouseNumberPercentage for that number's relative position on each side,
 * using plain integer arithmetic unless a side's range starts and ends on the same number. In that
 * case the alphanumeric forms are split by splitHouseNumber2 into digit and text pieces and
 * compared piece by piece through getCompareVector, compareHouseNumber2Array and getDiffValue.
 * Last, the address schemes E, O and M are filled in and used to choose the side, percent,
 * houseNumber and houseNumber2 left on the Road.
 */
package oracle.spatial.geocoder.server;

import java.util.ArrayList;

/**
 * Class HouseNumberHelper - provides static method to set matched housenumber and side for path
 *
 */

class HouseNumberHelper
{

    /**
     * get string part of full housenumber (passes digits)
     * 
     * @param s
     *            - full housenumber
     * @return String part of full housenumber if present (for example, for 500A
     *         return A otherwise null
     */

    private static String getHouseNumberPart2(String s)
    {
        // Scans past the leading run of digits and returns whatever follows it. For example,
        // "500A" gives "A", "A5" gives "A5" because no digit leads, and "500" gives null because
        // nothing is left after the scan.
        if (s != null)
        {
            int i = 0;

            while ((i < s.length()) && Character.isDigit(s.charAt(i)))
                i++;

            if ((i >= 0) && (i < s.length()))
                return s.substring(i);
        }

        return null;
    }

    /**
     * split housenumber into pieces: runs of digits become Integers, the text between them becomes Strings with
     * '-', '/' and blanks removed (empty text pieces are skipped)
     * 
     * @param s
     *            - full housenumber
     * @return ArrayList with string tokens and integers, or null for null input
     */

    private static ArrayList splitHouseNumber2(String s)
    {
        ArrayList<Object> list = new ArrayList<Object>(4);

        if (s == null)
            return null;

        int startOff = 0;
        boolean isDig = false;
        int i;

        // isDig tracks whether the current run is digits, and each switch between digits and
        // non-digits flushes the run that began at startOff. Trace for "12-B/3": the '-' at index
        // 2 ends the digit run and adds 12, and the '3' at index 5 ends the text run "-B/", which
        // is cleaned to "B". The final digit run is added after the loop, giving [12, "B", 3].
        for (i = 0; i < s.length(); i++)
        {
            if (Character.isDigit(s.charAt(i)))
            {
                if (!isDig)
                {
                    isDig = true;

                    if (i > startOff)
                    {
                        String str = s.substring(startOff, i);
                        // Trimming and dropping '-', '/' and blanks means separators alone never
                        // become a piece, so "12 - 3" yields [12, 3].
                        str = str.trim();
                        str = str.replaceAll("-", "");
                        str = str.replaceAll("/", "");
                        str = str.replaceAll(" ", "");

                        if (str.length() > 0)
                            list.add(str);

                        startOff = i;
                    }
                }
            } else
            {
                if (isDig)
                {
                    isDig = false;

                    if (i > startOff)
                    {
                        // A digit run too long for an int makes Integer.valueOf throw
                        // NumberFormatException, and nothing here catches it.
                        list.add(Integer.valueOf(s.substring(startOff, i)));

                        startOff = i;
                    }
                }
            }
        }

        // The last run is never closed inside the loop, so it is flushed here with the same rules
        // as above.
        if (isDig)
        {
            if (i > startOff)
            {
                list.add(Integer.valueOf(s.substring(startOff, i)));
            }
        } else
        {
            if (i > startOff)
            {
                String str = s.substring(startOff, i);
                str = str.trim();
                str = str.replaceAll("-", "");
                str = str.replaceAll("/", "");
                str = str.replaceAll(" ", "");

                if (str.length() > 0)
                    list.add(str);
            }
        }

        return list;
    }

    /**
     * Weight of a single piece: an Integer counts by its value and a String by the code of its
     * first character, so "B" gives 66. Split pieces are never empty strings, so charAt(0) always
     * has a character to read.
     */
    private static int getElementValue(Object o)
    {
        if (o instanceof Integer)
            return ((Integer) o).intValue();
        else
            return ((String) o).charAt(0);
    }

    /**
     * Signed difference of two pieces at the same position. Two strings are compared as base-256
     * digits character by character, so "AC" against "AA" gives 0*256 + 2 = 2. If only the first
     * string continues past an equal shared part, the result is its next character; if only the
     * second continues, it is minus that character, so "A" against "AB" gives -66. For mixed kinds
     * the string side is scored by getElementValue, positive when it is o1 and negative when it is
     * o2.
     */
    private static double getDiffValue(Object o1, Object o2)
    {
        if ((o1 instanceof Integer) && (o2 instanceof Integer))
            return (((Integer) o1).intValue() - ((Integer) o2).intValue());

        if ((o1 instanceof String) && (o2 instanceof String))
        {
            String s1 = (String) o1;
            String s2 = (String) o2;
            double ret = 0;

            int i;

            for (i = 0; i < s1.length(); i++)
            {
                if (i < s2.length())
                {
                    ret = 256.0 * ret + s1.charAt(i) - s2.charAt(i);
                } else
                {
                    // The extra character only breaks a tie. An earlier difference is kept and the
                    // extra length is then ignored.
                    if (ret == 0)
                        ret = s1.charAt(i);

                    break;
                }
            }

            if ((ret == 0) && (s2.length() > i))
                ret = -s2.charAt(i);

            return ret;
        }

        if (o1 instanceof String)
            return getElementValue(o1);
        else
            return -getElementValue(o2);
    }

    /**
     * Folds al1 minus al2 into one base-256 number, position by position. Positions marked TRUE in
     * cv, where the range's start and end agree, must match exactly or the result is -1; every
     * other position adds getDiffValue. If al2 runs out first, al1's next piece is added and the
     * result is returned; if al1 runs out first, al2's next piece is subtracted. Example with cv
     * [TRUE, FALSE]: [10, "A"] against [10, "C"] passes over 10 and gives 'A' - 'C' = -2.
     */
    private static double compareHouseNumber2Array(ArrayList al1,
            ArrayList al2, ArrayList cv)
    {
        int i;
        double res = 0;

        for (i = 0; i < al1.size(); i++)
        {
            // A cv shorter than al1 also ends with -1.
            if (i >= cv.size())
                return -1;

            if (((Boolean) cv.get(i)).booleanValue())
            {
                if (i >= al2.size())
                    return -1;
                // al1 and al2 houseNumber2 components must be same
                else if (!al1.get(i).equals(al2.get(i)))
                    return -1;
            } else
            {
                if (i >= al2.size())
                {
                    res = (res * 256.0) + getElementValue(al1.get(i));

                    return res;
                }

                res = (res * 256.0) + getDiffValue(al1.get(i), al2.get(i));
            }
        }

        if (i < al2.size())
        {
            res = (res * 256.0) - getElementValue(al2.get(i));
        }

        return res;
    }

    /**
     * Checks that the three split lists line up before any piecewise arithmetic. All three must
     * have equal length, found2 and start2 must hold the same kind at each index, and text pieces
     * there must have equal length. Any failure makes getHouseNumberPercentage fall back to 0.5.
     */
    private static boolean houseNumber2sAreComparable(ArrayList start2,
            ArrayList end2, ArrayList found2)
    {
        // a missing range bound is only accepted when there is no input housenumber2 either
        if (((start2 == null) || (end2 == null)) && (found2 != null))
            return false;

        if (start2.size() != end2.size())
            return false;

        if (start2.size() != found2.size())
            return false;

        for (int i = 0; i < found2.size(); i++)
        {
            if (((found2.get(i) instanceof String) && (start2.get(i) instanceof Integer))
                    || ((found2.get(i) instanceof Integer) && (start2.get(i) instanceof String)))
                return false;

            if ((found2.get(i) instanceof String) && (start2.get(i) instanceof String))
            {
                if (((String) found2.get(i)).length() != ((String) start2
                        .get(i)).length())
                    return false;
            }
        }

        return true;
    }

    /**
     * generates vector of compared elements by value of input arrayList. Both housenumber2 lists are compared element by
     * element up to the length of the shorter one; the remaining positions of the longer one are marked as different.
     * 
     * @param al1
     *            - arraylist containing first compared housenumber2
     * @param al2
     *            - arraylist containing second compared housenumber2
     * @return ArrayList of Booleans where TRUE means the elements with same index are equal
     */

    private static ArrayList getCompareVector(ArrayList al1, ArrayList al2)
    {
        ArrayList cv = new ArrayList(al1.size());

        // Swapping so that al1 is the shorter list keeps every get(i) in the first loop in bounds
        // for both lists. Example: [10, "A"] and [10, "E"] give [TRUE, FALSE].
        if (al1.size() > al2.size())
        {
            ArrayList al = al1;

            al1 = al2;
            al2 = al;
        }

        int i;

        for (i = 0; i < al1.size(); i++)
        {
            if (al1.get(i).equals(al2.get(i)))
                cv.add(Boolean.TRUE);
            else
                cv.add(Boolean.FALSE);
        }

        for (i = al1.size(); i < al2.size(); i++)
        {
            cv.add(Boolean.FALSE);
        }

        return cv;
    }

    /*
     * getHouseNumberPercentage method - returns point relative position between startHouseNumber and endHouseNumber, or -1 if the
     * house number is outside the range. If startHouseNumber and endHouseNumber are same, the method falls back to parsed string
     * housenumber (numberOffStr parm) and the housenumber2 range to calculate percent
     */
    private static double getHouseNumberPercentage(int numberOff,
            String numberOffStr, int startHouseNumber, int endHouseNumber,
            String startHouseNumber2, String endHouseNumber2)
    {
        // Two cases are accepted. The first is a purely alphanumeric number, where numberOff and
        // both bounds are not positive and a string is present. The second is a positive numberOff
        // inside the range, inclusive, whichever way the range runs. Everything else counts as
        // outside.
        if (!(((numberOff <= 0) && (startHouseNumber <= 0)
                && (endHouseNumber <= 0) && (numberOffStr != null))
                || ((numberOff > 0) && (numberOff >= Math.min(startHouseNumber,
                        endHouseNumber)) && (numberOff <= Math.max(
                        startHouseNumber, endHouseNumber)))))
        {
            return -1;
        }

        // Fraction of the way from start to end, where abs makes descending ranges work: start
        // 200, end 100 and number 120 give |(-80)/(-100)| = 0.8.
        if (startHouseNumber != endHouseNumber)
            return (Math.abs((numberOff - startHouseNumber) * 1.0 / (endHouseNumber - startHouseNumber)));

        // fall back
        if (numberOffStr == null)
            return 0.5;

        // Only reached when both bounds are equal, so the position has to come from the
        // housenumber2 strings.
        ArrayList start2 = splitHouseNumber2(startHouseNumber2);
        ArrayList end2 = splitHouseNumber2(endHouseNumber2);
        ArrayList found2 = splitHouseNumber2(numberOffStr);

        if (!houseNumber2sAreComparable(start2, end2, found2))
            return 0.5;

        // Pieces shared by start and end act as a fixed prefix that the found number must equal
        // exactly.
        ArrayList cv = getCompareVector(start2, end2); // compare vector

        // Each value is first list minus second list, so lval is start - end, fval is start -
        // found and eval is end - found. Trace for start "10A", end "10E", found "10C": lval is
        // -4, fval is -2 and eval is 2. Found lies between the bounds, so the result is -2 / -4 =
        // 0.5.
        double lval = compareHouseNumber2Array(start2, end2, cv);
        double fval = compareHouseNumber2Array(start2, found2, cv);
        double eval = compareHouseNumber2Array(end2, found2, cv);

        // Ascending range: found must be at or above start and at or below end, which keeps the
        // ratio within 0 to 1.
        if (lval < 0)
        {
            if ((fval <= 0) && (eval >= 0))
                return (fval / lval);

            return -1;
        }

        // Descending range: the signs flip, and the ratio fval / lval is still the distance from
        // start.
        if (lval > 0)
        {
            if ((fval >= 0) && (eval <= 0))
                return (fval / lval);

            return -1;
        }

        // simple case: range consists one housenumber
        if (fval == 0 && eval == 0)
            return 0.5;

        return -1;
    }

    /**
     * With a string, parity comes from its last digit character and the int is ignored, so "12B"
     * is even whatever houseNumber holds. The int decides only when the string is null or contains
     * no digit.
     */
    private static boolean isHouseNumberEven(int houseNumber, String str)
    {
        int i;

        if (str == null)
            return (houseNumber % 2 == 0);

        for (i = str.length() - 1; i >= 0; i--)
        {
            if (Character.isDigit(str.charAt(i)))
            {
                return (Character.digit(str.charAt(i), 10) % 2 == 0);
            }
        }

        return (houseNumber % 2 == 0);
    }

    /**
     * Any side other than 'L' reads the right-side bound. setHNPercentAndSideOnRoad calls this
     * only after it has chosen a side with a percentage of 0 or more.
     */
    private static String getMatchedHouseNumber2(String matchedHouseNumberStr,
            Road road)
    {
        // point not matched to a side
        if (road.percent < 0)
            return null;

        String startHouseNumber2 = null;

        if (road.side == 'L')
            startHouseNumber2 = road.leftStartHouseNumber2;
        else
            startHouseNumber2 = road.rightStartHouseNumber2;

        // With no start housenumber2 on the chosen side, the result is null even when a matched
        // string was given.
        if (startHouseNumber2 == null)
            return null;

        // returns matchedHouseNumberStr if present, otherwise the start housenumber2 of the side
        if (matchedHouseNumberStr == null)
            return startHouseNumber2;

        return matchedHouseNumberStr; // same as input
    }

    /*
     * setHNPercentAndSideOnRoad - sets matched house number element, side and percent.
     *                             useNearestHouseNumber selects the nearest range house number of the road
     *                             instead of the given house number
     */

    public static void setHNPercentAndSideOnRoad(int houseNumber,
            String matchedHouseNumberStr, Road road,
            boolean useNearestHouseNumber)
    {
        // Reset first so that every early exit leaves the road unmatched, with side blank and
        // percent -1. houseNumber and houseNumber2 are not touched on that exit.
        int hn = 0;
        road.side = ' ';
        road.percent = -1;

        // There is nothing to place when there is neither a positive number nor a string.
        if ((houseNumber <= 0) && (matchedHouseNumberStr == null))
            return;

        if (!useNearestHouseNumber) // given house number
            hn = houseNumber;

        else
        // nearest house number on route
        {
            // left side
            if (((road.leftStartHouseNumber > 0) || (road.leftEndHouseNumber > 0))
                    && (road.rightStartHouseNumber <= 0)
                    && (road.rightEndHouseNumber <= 0))
            {
                // Only the left side has ranges. A single positive bound is taken as it is; when
                // both are positive, the one nearer houseNumber wins and a tie goes to the start.
                // Example: left 100..198 with houseNumber 150 gives 198, since 48 < 50.
                if (road.leftStartHouseNumber > 0)
                {
                    if (road.leftEndHouseNumber <= 0)
                    {
                        hn = road.leftStartHouseNumber;
                    } else
                    {
                        hn = (Math.abs(road.leftStartHouseNumber - houseNumber) <= Math
                                .abs(road.leftEndHouseNumber - houseNumber)) ? road.leftStartHouseNumber
                                : road.leftEndHouseNumber;
                    }
                } else if (road.leftEndHouseNumber > 0)
                {
                    if (road.leftStartHouseNumber <= 0)
                        hn = road.leftEndHouseNumber;
                    else
                    {
                        hn = (Math.abs(road.leftStartHouseNumber - houseNumber) <= Math
                                .abs(road.leftEndHouseNumber - houseNumber)) ? road.leftStartHouseNumber
                                : road.leftEndHouseNumber;
                    }
                }
            }

            // right side
            else if (((road.rightStartHouseNumber > 0) || (road.rightEndHouseNumber > 0))
                    && (road.leftStartHouseNumber <= 0)
                    && (road.leftEndHouseNumber <= 0))
            {
                // Same choice as above, for a road whose ranges are only on the right side.
                if (road.rightStartHouseNumber > 0)
                {
                    if (road.rightEndHouseNumber <= 0)
                    {
                        hn = road.rightStartHouseNumber;
                    } else
                    {
                        hn = (Math.abs(road.rightStartHouseNumber - houseNumber) <= Math
                                .abs(road.rightEndHouseNumber - houseNumber)) ? road.rightStartHouseNumber
                                : road.rightEndHouseNumber;
                    }
                } else if (road.rightEndHouseNumber > 0)
                {
                    if (road.rightStartHouseNumber <= 0)
                        hn = road.rightEndHouseNumber;
                    else
                    {
                        hn = (Math.abs(road.rightStartHouseNumber - houseNumber) <= Math
                                .abs(road.rightEndHouseNumber - houseNumber)) ? road.rightStartHouseNumber
                                : road.rightEndHouseNumber;
                    }
                }
            } else if ((road.leftStartHouseNumber <= 0)
                    && (road.leftEndHouseNumber <= 0)
                    && (road.rightStartHouseNumber <= 0)
                    && (road.rightEndHouseNumber <= 0))
            {
                // no house number ranges on the road: keep the given house number
                hn = houseNumber;
            } else
            {
                // here for conflictive side
                int hn1 = Integer.MAX_VALUE;
                int hn2 = Integer.MAX_VALUE;
                int hn3 = Integer.MAX_VALUE;
                int hn4 = Integer.MAX_VALUE;

                // Both sides carry ranges, so each positive bound is scored by its distance to
                // houseNumber, while unset bounds keep Integer.MAX_VALUE and lose. The strict <
                // keeps the earlier bound on ties, in the order left start, left end, right start,
                // right end. Example: left 101..199, right 100..198 and houseNumber 150 give
                // distances 49, 49, 50 and 48, so hn is 198, the right end.
                if (road.leftStartHouseNumber > 0)
                    hn1 = Math.abs(road.leftStartHouseNumber - houseNumber);
                if (road.leftEndHouseNumber > 0)
                    hn2 = Math.abs(road.leftEndHouseNumber - houseNumber);
                if (road.rightStartHouseNumber > 0)
                    hn3 = Math.abs(road.rightStartHouseNumber - houseNumber);
                if (road.rightEndHouseNumber > 0)
                    hn4 = Math.abs(road.rightEndHouseNumber - houseNumber);

                int minValue = hn1;
                hn = road.leftStartHouseNumber;

                if (hn2 < minValue)
                {
                    minValue = hn2;
                    hn = road.leftEndHouseNumber;
                }

                if (hn3 < minValue)
                {
                    minValue = hn3;
                    hn = road.rightStartHouseNumber;
                }

                if (hn4 < minValue)
                {
                    minValue = hn4;
                    hn = road.rightEndHouseNumber;
                }
            }
        }

        // Both sides are tested with the same hn and string. Each result is -1 when that side does
        // not hold the number, and otherwise a position of 0 or more.
        double leftPercent = getHouseNumberPercentage(hn, matchedHouseNumberStr,
                road.leftStartHouseNumber, road.leftEndHouseNumber,
                road.leftStartHouseNumber2, road.leftEndHouseNumber2);

        double rightPercent = getHouseNumberPercentage(hn, matchedHouseNumberStr,
                road.rightStartHouseNumber, road.rightEndHouseNumber,
                road.rightStartHouseNumber2, road.rightEndHouseNumber2);

        // Fill policy of missing address scheme castling from other side

        if (rightPercent > -1)
        {
            // When the right side holds the number and the left scheme is E, an odd number turns
            // the right scheme into O; any right value other than O or M, E and null included, is
            // replaced. Parity here uses the matched string's last digit when it has one, and
            // otherwise rightStartHouseNumber.
            if (("E".equals(road.leftAddressScheme)) && !("O".equals(road.rightAddressScheme))
                    && !("M".equals(road.rightAddressScheme))
                    && !(isHouseNumberEven(road.rightStartHouseNumber,
                            matchedHouseNumberStr)))
            {
                road.rightAddressScheme = "O";
            }

            if (("O".equals(road.leftAddressScheme)) && !("E".equals(road.rightAddressScheme))
                    && !("M".equals(road.rightAddressScheme))
                    && (isHouseNumberEven(road.rightStartHouseNumber,
                            matchedHouseNumberStr)))
            {
                road.rightAddressScheme = "E";
            }

            // A mixed left scheme is copied only when the right side has no scheme at all.
            if (("M".equals(road.leftAddressScheme)) && (road.rightAddressScheme == null))
            {
                road.rightAddressScheme = "M";
            }
        }

        if (leftPercent > -1)
        {
            // Mirror of the rules above: the left scheme is filled from the right when the left
            // side holds the number, with parity falling back to leftStartHouseNumber. These
            // writes stay on the Road after the call.
            if (("E".equals(road.rightAddressScheme)) && !("O".equals(road.leftAddressScheme))
                    && !("M".equals(road.leftAddressScheme))
                    && !(isHouseNumberEven(road.leftStartHouseNumber,
                            matchedHouseNumberStr)))
            {
                road.leftAddressScheme = "O";
            }

            if (("O".equals(road.rightAddressScheme)) && !("E".equals(road.leftAddressScheme))
                    && !("M".equals(road.leftAddressScheme))
                    && (isHouseNumberEven(road.leftStartHouseNumber,
                            matchedHouseNumberStr)))
            {
                road.leftAddressScheme = "E";
            }

            if (("M".equals(road.rightAddressScheme)) && (road.leftAddressScheme == null))
            {
                road.leftAddressScheme = "M";
            }
        }

        // Select side

        // a side in range without a known address scheme is treated as mixed
        if (((leftPercent > -1) && !("M".equals(road.leftAddressScheme))
                && !("E".equals(road.leftAddressScheme)) && !("O"
                    .equals(road.leftAddressScheme))))
        {
            // Because of the else below, at most one side is set to M per call, and the right side
            // only when the left did not qualify.
            road.leftAddressScheme = "M";
        } else if (((rightPercent > -1) && !("M".equals(road.rightAddressScheme))
                && !("E".equals(road.rightAddressScheme)) && !("O"
                    .equals(road.rightAddressScheme))))
        {
            road.rightAddressScheme = "M";
        }

        // то ищу по диапазону и если нахожу, то все

        if (road.side == ' ') // if side not already selected
        {
            // Mixed-scheme sides are tried before the parity check, left before right, and a side
            // is taken only with a percentage of 0 or more.
            if ("M".equals(road.leftAddressScheme))
            {
                if (leftPercent >= 0)
                {
                    road.side = 'L';
                    road.percent = leftPercent;
                }
            }
        }

        if (road.side == ' ')
        {
            if ("M".equals(road.rightAddressScheme))
            {
                if (rightPercent >= 0)
                {
                    road.side = 'R';
                    road.percent = rightPercent;
                }
            }
        }

        // otherwise select the side whose even/odd scheme fits the house number
        boolean houseNumbEven = isHouseNumberEven(hn, matchedHouseNumberStr);

        // The parity of hn decides, or the last digit of the matched string when it has one. An
        // even number needs an E side and an odd one an O side, with left tried first.
        if (road.side == ' ')
        {
            if ((((houseNumbEven && (("E".equals(road.leftAddressScheme))))) || ((!houseNumbEven && (("O"
                    .equals(road.leftAddressScheme)))))))
            {

                if (leftPercent >= 0)
                {
                    road.side = 'L';
                    road.percent = leftPercent;
                }
            }
        }

        if (road.side == ' ')
        {
            if ((((houseNumbEven && (("E".equals(road.rightAddressScheme))))) || ((!houseNumbEven && (("O"
                    .equals(road.rightAddressScheme)))))))
            {

                if (rightPercent >= 0)
                {
                    road.side = 'R';
                    road.percent = rightPercent;
                }
            }
        }

        // houseNumber always receives hn, which in nearest mode is a range bound rather than the
        // caller's number. houseNumber2 is written only on a match and otherwise keeps its earlier
        // value.
        if (road.percent >= 0)
        {
            road.houseNumber = hn;
            road.houseNumber2 = getMatchedHouseNumber2(matchedHouseNumberStr,
                    road);
        } else
        {
            road.houseNumber = hn;
        }
    }
}
