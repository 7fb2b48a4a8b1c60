/*
 * Sits at the bottom of a chain of static helper classes, so every method declared in the support
 * classes can also be called as ArrayUtil.name. This class adds shuffling for map arrays and for
 * int and String arrays, duplicate removal, and index-range checks. The map-array shuffles build
 * an index array 0..n-1, shuffle it with the int version, then read the input through the shuffled
 * indexes. Each input element therefore appears exactly once in the result.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class ArrayUtil extends ArrayUtilCastSupport {
    /**
     * Returned by the find methods when a value is absent or an argument is null; it is never a
     * valid index.
     */
    public static final int NOT_FOUND = -1;

    public static class Keys {
    }

    /**
     * Returns a new array; the input array keeps its original order.
     */
    public static HashMapEX[] shuffle(HashMapEX[] array) {
        int[] indexes = new int[array.length];
        for (int i = 0; i < array.length; i++) {
            indexes[i] = i;
        }
        indexes = ArrayUtil.shuffle(indexes);

        // The list is typed by the HashMap parent, so HashMapEX elements must be HashMap<String,
        // String> values for these adds to compile.
        List<HashMap<String, String>> random = new ArrayList<>();
        for (int i = 0; i < array.length; i++) {
            random.add(array[indexes[i]]);
        }

        return random.toArray(new HashMapEX[0]);
    }

    public static Hashtable<String, String>[] shuffle(Hashtable<String, String>[] array) {
        int[] indexes = new int[array.length];
        for (int i = 0; i < array.length; i++) {
            indexes[i] = i;
        }
        indexes = ArrayUtil.shuffle(indexes);

        List<Hashtable<String, String>> random = new ArrayList<>();
        for (int i = 0; i < array.length; i++) {
            random.add(array[indexes[i]]);
        }

        // A raw Hashtable[0] is used because Java cannot create a generic array; the result still
        // holds only the input's tables.
        return random.toArray(new Hashtable[0]);
    }

    public static int[] shuffle(int[] in) {
        int[] out = null;
        // A null input gives null rather than an empty array.
        if (in == null) return out;
        // 複製
        out = new int[in.length];
        // Works on a fresh copy so the caller's array is not reordered.
        for (int i = 0; i < in.length; i++) {
            out[i] = in[i];
        }
        // 入れ替え
        for (int i = 0; i < out.length; i++) {
            // Each position in turn is swapped with one chosen as MathUtil.rand() modulo the
            // length; for length 3 and a draw of 7, position i swaps with index 1. Because every
            // step is a swap, the result holds the same values as the input.
            int rand = MathUtil.rand() % out.length;
            int tmp = out[rand];
            out[rand] = out[i];
            out[i] = tmp;
        }
        return out;
    }
    public static String[] shuffle(String[] in) {
        String[] out = null;
        if (in == null) return out;
        // 複製
        out = new String[in.length];
        for (int i = 0; i < in.length; i++) {
            out[i] = in[i];
        }
        // 入れ替え
        for (int i = 0; i < out.length; i++) {
            int rand = MathUtil.rand() % out.length;
            String tmp = out[rand];
            out[rand] = out[i];
            out[i] = tmp;
        }
        return out;
    }

    /**
     * Keeps the first occurrence of each value, in input order; contains compares with equals, and
     * a null element is kept once.
     */
    public static String[] uniq(String[] arrays) {
        List<String> uniq = new ArrayList<>();
        for (String val : arrays) {
            if (!uniq.contains(val)) uniq.add(val);
        }
        return uniq.toArray(new String[0]);
    }
    public static List<String> uniq(List<String> arrays) {
        // A null list gives null; otherwise the result is a new list and the argument is not
        // changed.
        if (arrays == null) return null;
        List<String> uniq = new ArrayList<>();
        for (String val : arrays) {
            if (!uniq.contains(val)) uniq.add(val);
        }
        return uniq;
    }

    public static boolean has(String[] values, int index) {
        // True only when the index lies in 0..length-1 and StringUtil.empty does not report the
        // array empty.
        return !StringUtil.empty(values) && index >= 0 && index <= values.length - 1;
    }

    public static boolean has(HashMapEX[] values, int index) {
        return !HashMapEX.empty(values) && index >= 0 && index <= values.length - 1;
    }


}
