package com.sonyericsson.photomate;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Utility class for handling string operations needed by the PhotoMate UI.
 */
public final class StringUtils {

    /**
     * Wraps text into lines no wider than width in the given font. Chinese locales break between
     * any characters; others break only at single spaces, so two spaces in a row give an empty
     * word.
     */
    public static final String[] wrapText(String input, int width, Font font) {
        Vector rawStrings = new Vector();
        Vector returnV = new Vector();
        String delim = " ";
        String careTaker = "";

        boolean spaceCheck = true;
        boolean wasSpace = false;
        boolean chineseLang = false;

        int i = 0;
        int stringWidth = 0;
        int pos = 0;
        int step = 0;

        if (PhotoMate.getInstance().locale.startsWith("zh")) {
            for (int k = 0; k < input.length(); k++) {
                rawStrings.addElement(input.substring(k, k + 1));
            }
            chineseLang = true;
        } else {
            // Chop up input into raw strings
            while (pos != -1) {
                pos = input.indexOf(delim, step);
                if (pos != -1) {
                    rawStrings.addElement(input.substring(step, pos));
                    step = pos + 1;
                } else {
                    rawStrings.addElement(input.substring(step, input.length()));
                }
            }
        }

        // Assemble the strings
        for (i = 0; i < rawStrings.size(); i++) {
            // The trial width includes the space appended after each earlier word.
            stringWidth = font.stringWidth(careTaker + rawStrings.elementAt(i));

            if (stringWidth <= width) {
                if (chineseLang){
                    careTaker += rawStrings.elementAt(i);
                } else {
                    careTaker += rawStrings.elementAt(i) + " ";
                }
                wasSpace = false;
            } else {
                // spaceCheck is true at the start and right after a full line is emitted. The word
                // is then cut to the widest prefix that fits and emitted as a line, and the cut-off
                // characters start the next one, which the following words are added to. Example:
                // if only "abcd" of "abcdef" fits, the line is "abcd" and "ef " is carried.
                if (spaceCheck) {
                    int dec = 1;
                    String tempString = (String) rawStrings.elementAt(i);
                    while (font.stringWidth(tempString) > width) {
                        tempString = tempString.substring(0, tempString.length() - 1);
                        dec++;
                    }
                    returnV.addElement(tempString);

                    tempString = (String) rawStrings.elementAt(i);
                    careTaker = tempString.substring(tempString.length() - (dec - 1), tempString.length());
                    careTaker += " ";
                    tempString = null;
                    wasSpace = false;
                } else {
                    // The line is full: emit it and retry the same word on a fresh line.
                    returnV.addElement(careTaker);
                    careTaker = "";
                    i--;
                    wasSpace = true;
                }
            }

            spaceCheck = wasSpace;

            // Once the last word has been placed, the line being built is flushed.
            if (i == rawStrings.size() - 1) {
                returnV.addElement(careTaker);
            }
        }

        // Create array of lines
        String[] returnString = new String[returnV.size()];

        for (i = 0; i < returnV.size(); i++) {
            // Trimming drops the trailing space each word carries.
            returnString[i] = ((String) returnV.elementAt(i)).trim();
        }

        input = null;
        delim = null;
        careTaker = null;

        rawStrings = null;
        returnV = null;

        return returnString;
    }

    /**
     * Split function for breaking up a string into an array with a specified delimiter string.
     * @param original the string to split
     * @param delimiter the delimiter string
     * @return the parts of the string
     */
    public static final String[] split(String original, String delimiter) {
        
        String text = original;
        String[] result = null;
        int arraySize = countOccurences(original, delimiter);
        int pos;
        // One more part than delimiters, and empty parts are kept: split("a,,b", ",") gives "a",
        // "", "b"; split("a,", ",") gives "a", "".
        result = new String[arraySize + 1];
        for (int i = 0; i < result.length; i++) {
            pos = text.indexOf(delimiter);
            if (pos != -1) {
                result[i] = text.substring(0, pos);
                text = text.substring(pos + delimiter.length(), text.length());
            } else {
                result[i] = text;
            }
        }
        text = null;
        return result;
    }

    private static int countOccurences(String text, String pattern) {

        int count = 0;
        for (int i = 0; i < text.length(); i++) {

            // Each match is skipped as split skips it, so a match overlapping the last is not counted.
            if (text.startsWith(pattern, i)) {
                count++;
                i += pattern.length() - 1;
            }
        }        
        return count;
    }

    /**
     * Helper function for formatting bytes into string of appropriate size category.
     * @param sumOfBytesLong Value in bytes to be converted
     * 
     */
    public static final String formatSize(long sumOfBytesLong) {

    	final long kByte = 1024;
    	final long mByte = kByte * kByte;
    	final long gByte = mByte * kByte;
    	
        double sumOfBytes = (double)sumOfBytesLong;
        
        String ending = "B";

        // Thresholds are strict, so exactly 1024 stays "1024.0 B". One decimal is kept by
        // truncation: 1536 gives 15360/1024 = 15, shown as "1.5 kB"; 1100 gives "1.0 kB".
        if (sumOfBytesLong > gByte) {
            ending = "GB";
            sumOfBytes = ((double) (sumOfBytesLong * 10 / gByte)) / 10.0;
        } else if (sumOfBytesLong > mByte) {
            ending = "MB";
            sumOfBytes = ((double) (sumOfBytesLong * 10 / mByte)) / 10.0;
        } else if (sumOfBytesLong > kByte) {
            ending = "kB";
            sumOfBytes = ((double) (sumOfBytesLong * 10 / kByte)) / 10.0;
        }
        
        return "" + sumOfBytes + " " + ending;
    }

    /**
     * Extracts the data between start tags and end tags.
     * @param tag The tag to look for, without the < > characters.
     * @param source The source string to parse.
     * @param startPos Position to start at in the string.
     * @return The data between the tags.
     */
    public static final String extractBetweenTags(String tag, String source, int startPos) {
        String startTag = "<" + tag + ">";
        String endTag = "</" + tag + ">";
        String returnString = "";

        // The end tag is searched from startPos, not after the start tag, so tags of the same name
        // must not nest. Example: tag "a" in "x<a>1</a>" gives "1".
        int pos1 = source.indexOf(startTag, startPos) + startTag.length();
        int pos2 = source.indexOf(endTag, startPos);

        returnString = source.substring(pos1, pos2);
        startTag = null;
        endTag = null;
        source = null;
        return returnString;
    }

    /**
     * Replaces a line in a source string.
     * @param lineMark the text to search for to locate the start index.
     * @param newText What to replace the existing line with
     * @param source the source string
     * @param startPos Position to start at.     
     * @return the modified source string
     */
    public static final String replaceLine(String lineMark, String newText, String source, int startPos) {
        String returnString = "";

        // Replaces the line after the one holding lineMark and keeps its "\r\n". Example:
        // "K\r\nold\r\nrest" with lineMark "K" becomes "K\r\n" + newText + "\r\nrest".
        int pos1 = source.indexOf("\n", source.indexOf(lineMark, startPos)) - 1;
        int pos2 = source.indexOf("\n", pos1 + 2) - 1;

        String temp1 = source.substring(0, pos1 + 2);
        String temp2 = source.substring(pos2, source.length());

        returnString = temp1 + newText + temp2;
        temp1 = null;
        temp2 = null;
        source = null;

        return returnString;
    }

    /**
     * Returns -1 for an empty vector; on equal widths the first widest entry wins.
     */
    public static final int widestIndex(Font font, Vector v) {
        int index = -1;
        String widest = "";

        for (int i = 0; i < v.size(); i++) {
            String value = (String) v.elementAt(i);

            if (font.stringWidth(widest) < font.stringWidth(value)) {
                widest = value;
                index = i;
            }
        }
        return index;
    }

    /**
     * Same rule as the Vector version.
     */
    public static final int widestIndex(Font font, String[] arr) {
        int index = -1;
        String widest = "";

        for (int i = 0; i < arr.length; i++) {
            String value = arr[i];

            if (font.stringWidth(widest) < font.stringWidth(value)) {
                widest = value;
                index = i;
            }
        }
        return index;
    }

    /**
     * Replaces the first {$KEY} with its Config.shortcutValues entry, then recurses while "{$"
     * remains. Unknown keys expand to "". HANDSET becomes characters 12-16 of
     * microedition.platform when that property has at least 17 characters.
     */
    public static final String expandPlaceholders(String text) {
        String startTag = "{$";
        String endTag = "}";

        int pos = 0;

        pos = text.indexOf(startTag);

        if (pos != -1) {
            String temp1 = text.substring(0, pos);
            String temp2 = text.substring(pos, text.length());
            pos = temp2.indexOf(endTag);
            String key = temp2.substring(startTag.length(), pos);
            String value = "";

            for (int i = 0; i < ScreenLayout.shortcutKeys.length; i++) {
                if (key.equals(ScreenLayout.shortcutKeys[i])) {
                    value = Config.shortcutValues[i];
                    if (i == 0) {
                        String platformString = System.getProperty("microedition.platform");
                        if (platformString.length() >= 17) {
                            value = platformString.substring(12, 17);
                        }
                    }
                }
            }
            temp1 += value;
            temp1 += temp2.substring(pos + 1, temp2.length());
            pos = temp1.indexOf("{$");
            if (pos != -1) {
                text = expandPlaceholders(temp1);
            } else {
                text = temp1;
            }
        }
        return text;
    }

    /**
     * Parses a text of Hashtables on the form {groupname1={a=value1,b=value2},groupname2={a=value3,b=value4}}.
     * @param text the text to parse
     * @return the parsed table, or null for empty text
     */
    public static final Hashtable parseMap(String text) {
        // Example: "{g={a=1,b=2}}" gives key "g" holding a table of "a" to "1" and "b" to "2".
        // Values are strings or nested tables.
        Hashtable groups = null;

        if (text == null) {
            return null;
        }

        text = text.trim();

        if (text.length() == 0) {
            return null;
        }

        String key = null;

        String currentChar = null;

        int startPos = -1;
        int endPos = -1;

        int i = 0;

        for (i = 0; i < text.length(); i++) {
            currentChar = "" + text.charAt(i);

            if (currentChar.equals("{")) {
                if (groups == null) {
                    groups = new Hashtable();
                }
            } else if (currentChar.equals("=")) {
                String nextChar = "" + text.charAt(i + 1);

                // A nested group runs to its matching brace and is parsed on its own; i then moves
                // past the character after that brace.
                if (nextChar.equals("{")) {
                    endPos = findMatchingBrace(text, "{", "}", i + 1);
                    groups.put(key, parseMap(text.substring(i + 1, endPos + 1)));
                    i = endPos + 1;
                } else {
                    // A plain value runs to the next comma or the end. Closing braces in it become
                    // spaces and are trimmed, so values cannot hold commas.
                    startPos = i;
                    endPos = text.indexOf(",", startPos);

                    if (endPos == -1) {
                        endPos = text.length();
                    }

                    String plain = text.substring(startPos + 1, endPos);
                    i = endPos;

                    String firstPlainChar = "" + plain.charAt(0);

                    Object data;

                    if (firstPlainChar.equals("{")) {
                        data = parseMap(plain);
                    } else {
                        data = plain.replace('}', ' ').trim();
                    }

                    key = key.trim();
                    groups.put(key, data);

                    nextChar = null;
                    data = null;
                }
            } else if (currentChar.equals(",")) {
                key = null;
                do {
                    i++;
                    currentChar = "" + text.charAt(i);
                } while (currentChar.equals(" "));
            } else {
                // Anything else starts a key, read up to the next '='.
                endPos = text.indexOf("=", i);
                key = text.substring(i, endPos).trim();
                i = endPos - 1;
            } // end else
        } // end for

        text = null;
        key = null;
        currentChar = null;
        return groups;
    }

    /**
     * startPos must point at openChar. Returns the index of the brace that closes it, or -1 if it
     * is never closed.
     */
    private static final int findMatchingBrace(String text, String openChar, String closeChar, int startPos) {
        String currentChar = null;

        int level = 0;
        int i = startPos;

        for (i = startPos; i < text.length(); i++) {
            currentChar = "" + text.charAt(i);

            if (currentChar.equals(openChar)) {
                level++;
            } else if (currentChar.equals(closeChar)) {
                level--;
            }

            if (level == 0) {
                return i;
            }
        }
        return -1;
    }
}
