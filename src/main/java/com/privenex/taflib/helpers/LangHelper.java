package com.privenex.taflib.helpers;

/**
 * Small conversions between booleans, ints and strings.
 */
public class LangHelper {

    public static int boolToInt(boolean value) {
        return value ? 1 : 0;
    }

    public static boolean intToBool(int value) {
        return value != 0;
    }

    /**
     * Parses a decimal int; null or unparsable text gives 0.
     */
    public static int toInt(String str) {
        try {
            return Integer.parseInt(str.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * True for an optionally signed run of digits.
     */
    public static boolean isNumeric(String str) {
        return str != null && str.matches("-?\\d+");
    }
}
