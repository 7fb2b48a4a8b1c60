/*
 * Shared base offering a data key constant and an int-to-boolean helper where only 1 is true.
 */
package jp.garrator.couples.parser;

public class BaseParser {
    protected static final String DATA = "data";

    protected static boolean intToBoolean(int i) {
        return i == 1;
    }
}
