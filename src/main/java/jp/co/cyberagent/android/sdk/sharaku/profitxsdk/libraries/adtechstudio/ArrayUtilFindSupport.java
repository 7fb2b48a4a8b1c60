/*
 * Looks up values and positions in lists and arrays. The find methods return the first matching
 * index or ArrayUtil.NOT_FOUND. The objectAt family returns null for any index outside the bounds,
 * and the first and last lookups rely on that.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ArrayUtilFindSupport extends ArrayUtilInArraySupport {

	// 配列探索系

	public static int find(View view, ArrayList<View> views) {
		// Matches by reference identity, not equals, so an equal but distinct View is not found.
		if (view == null) return ArrayUtil.NOT_FOUND;
		if (views == null) return ArrayUtil.NOT_FOUND;
		for (int i = 0; i < views.size(); i++) {
			if (view == views.get(i)) return i;
		}
		return ArrayUtil.NOT_FOUND;
	}

	public static int find(Context value, List<Context> values) {
		if (value == null) return ArrayUtil.NOT_FOUND;
		if (values == null) return ArrayUtil.NOT_FOUND;
		for (int i = 0; i < values.size(); i++) {
			// Contexts are compared with equals, unlike the identity match in the View lookup
			// above.
			if (value.equals(values.get(i))) return i;
		}
		return ArrayUtil.NOT_FOUND;
	}

    public static int find(String value, String[] values) {
        if (value == null) return ArrayUtil.NOT_FOUND;
        if (values == null) return ArrayUtil.NOT_FOUND;
        for (int i = 0; i < values.length; i++) {
            // equals is called on the non-null value, so null elements in the array simply don't
            // match.
            if (value.equals(values[i])) return i;
        }
        return ArrayUtil.NOT_FOUND;
    }

    public static String firstObject(ArrayList<String> values) {
        return (values == null) ? null : ArrayUtil.objectAt(values, 0);
    }

    public static String firstObject(String[] values) {
        return ArrayUtil.objectAt(values, 0);
    }

    public static String objectAt(ArrayList<String> values, int index) {
        // The index must be in 0..size-1. A null list or any other index returns null instead of
        // throwing.
        if (values != null && index >= 0 && index <= values.size() - 1) {
            return values.get(index);
        } else {
            return null;
        }
    }

    public static HashMapEX objectAt(HashMapEX[] values, int index) {
        if (values != null && index >= 0 && index <= values.length - 1) {
            return values[index];
        } else {
            return null;
        }
    }

    public static String objectAt(String[] values, int index) {
	    if (values != null && index >= 0 && index <= values.length - 1) {
	        return values[index];
        } else {
	        return null;
	    }
    }

    public static String lastObject(ArrayList<String> values) {
        // size returns -1 for a null or empty list, so the index becomes -2 and objectAt returns
        // null; for three items the index is 2.
        return ArrayUtil.objectAt(values, ArrayUtil.size(values) - 1);
    }

	public static String lastObject(String[] values) {
		// Resolves to the String[] size overload, which returns -1 when StringUtil.empty reports
		// the array empty; the index is then -2 and the result is null.
		return ArrayUtil.objectAt(values, ArrayUtil.size(values) - 1);
	}

}
