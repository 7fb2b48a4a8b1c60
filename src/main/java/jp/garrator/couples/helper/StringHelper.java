/*
 * Small string utilities: joining items with commas, dropping a trailing character, marking
 * half-width characters by code point, and replacing ASCII ampersands with full-width ones. The
 * join methods append each item followed by a comma and then strip the final comma with
 * deleteLastChar.
 */
package jp.garrator.couples.helper;

import java.util.BitSet;
import java.util.List;

public class StringHelper {

    /**
     * Delete last character of string
     */
    public static String deleteLastChar(String text) {
        // An empty string is returned unchanged; a null argument throws NullPointerException.
        if (text.length() != 0) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    /**
     * Append selected string into a line
     */
    public static String appendSelectedStrings(List<Integer> selectedIndexes, String[] texts) {
        String result;

        // Null inputs give an empty string, and an empty index list also ends up empty because
        // deleteLastChar leaves empty text alone. For indexes [0, 2] and texts {a, b, c} the
        // result is "a,c"; an index outside texts throws ArrayIndexOutOfBoundsException.
        if (selectedIndexes == null || texts == null) {
            result = "";
        } else if (selectedIndexes.size() == 1) {
            int selectedIndex = selectedIndexes.get(0);
            result = texts[selectedIndex];
        } else {
            StringBuilder builder = new StringBuilder();
            for (int selectedIndex : selectedIndexes) {
                builder.append(texts[selectedIndex]);
                builder.append(",");
            }
            result = StringHelper.deleteLastChar(builder.toString());
        }

        return result;
    }

    /**
     * Append all string into a line
     */
    public static String appendAll(List<String> texts) {
        String result;

        // Null gives an empty string, an empty list also gives one, and a null element is appended
        // as the text null.
        if (texts == null) {
            result = "";
        } else {
            StringBuilder builder = new StringBuilder();
            for (String text : texts) {
                builder.append(text);
                builder.append(",");
            }
            result = StringHelper.deleteLastChar(builder.toString());
        }

        return result;
    }

    /**
     * Append all long into a line
     */
    public static String appendAllForLong(List<Long> identities) {
        String result;

        if (identities == null) {
            result = "";
        } else {
            StringBuilder builder = new StringBuilder();
            // For [3, 7] the builder holds "3,7," and deleteLastChar removes the trailing comma.
            for (int i = 0; i < identities.size(); i++) {
                builder.append(String.valueOf(identities.get(i)));
                builder.append(",");
            }
            result = StringHelper.deleteLastChar(builder.toString());
        }
        return result;
    }

    /**
     * Bit i is set when the i-th code point, not char, falls in one of the listed ranges and is
     * clear otherwise, so for "aあ" bit 0 is set and bit 1 is clear. Clear bits after the last set
     * one do not count toward BitSet.length().
     */
    public static BitSet isHalfWidthCharacter(String input) {
        int[] codePointArry = StringHelper.toCodePointArray(input);
        BitSet bitSet = new BitSet();
        // check if the charactor is half scale.
        for (int i = 0; i < codePointArry.length; i++) {
            int c = codePointArry[i];
            if ((c <= 0x007e) || // ASCII
                    (c == 0x00a5) || // Yen sign
                    (c == 0x203e) || // Overline
                    (c >= 0xff61 && c <= 0xff9f) // Kana half width
                    ) {
                bitSet.set(i, true);
            } else {
                bitSet.set(i, false);
            }
        }
        return bitSet;
    }

    /**
     * Convert String to int array.
     */
    public static int[] toCodePointArray(String str) {
        int len = str.length();
        int cpLength = str.codePointCount(0, len);
        int[] result = new int[cpLength];
        // i walks chars and j walks code points; a surrogate pair advances i by two but fills one
        // slot, so the array length equals codePointCount.
        for (int i = 0, j = 0; i < len; j++) {
            int cp = str.codePointAt(i);
            result[j] = cp;
            i += Character.charCount(cp);
        }
        return result;
    }

    /**
     * Replace & to ＆ in text.
     */
    public static String replaceHalfAmpToFullAmp(String str) {
        // replaceAll takes a regex, but & has no special meaning in the pattern or the
        // replacement, so every & is replaced literally.
        return str.replaceAll("&", "＆");
    }
}
