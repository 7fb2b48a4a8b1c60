/*
 * Reports whether a value occurs in a list or array. The list overloads turn the list into an
 * array with the cast helpers, then delegate to the array version. A null haystack always gives
 * false, as does a null needle in the reference-type overloads.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

public class ArrayUtilInArraySupport extends ArrayUtilJoinSupport {

	// 値存在チェック系

	public static boolean inArray(View needle, ArrayList<View> haystack) {
		if (needle == null) return false;
		if (haystack == null) return false;
		// The list is copied into a fresh array before the search, so the search costs an extra
		// pass over the list.
		return inArray(needle, ArrayUtil.toViewArray(haystack));
	}

	public static boolean inArray(View needle, View[] haystack) {
		if (needle == null) return false;
		if (haystack == null) return false;
		for (int i = 0; i < haystack.length; i++) {
			// View matching uses equals, whereas the Context version compares references.
			if (needle.equals(haystack[i])) return true;
		}
		return false;
	}

	public static boolean inArray(Context needle, ArrayList<Context> haystack) {
		if (needle == null) return false;
		if (haystack == null) return false;
		return inArray(needle, ArrayUtil.toContextArray(haystack));
	}
	public static boolean inArray(Context needle, Context[] haystack) {
		if (needle == null) return false;
		if (haystack == null) return false;
		for (int i = 0; i < haystack.length; i++) {
			// Identity comparison: only the same Context instance matches.
			if (haystack[i] == needle) return true;
		}
		return false;
	}

	public static boolean inArray(String needle, ArrayList<String> haystack) {
		if (needle == null) return false;
		if (haystack == null) return false;
		return inArray(needle, ArrayUtil.toStringArray(haystack));
	}
    public static boolean inArray(String needle, String[] haystack) {
        if (needle == null) return false;
        if (haystack == null) return false;
        for (int i = 0; i < haystack.length; i++) {
            // equals is called on the non-null needle, so null elements in the haystack simply
            // don't match.
            if (needle.equals(haystack[i])) return true;
        }
        return false;
    }

	public static boolean inArray(int needle, int[] haystack) {
		if (haystack == null) return false;
		for (int i = 0; i < haystack.length; i++) {
			// Primitive comparison; the needle cannot be null, so only the haystack is checked.
			if (needle == haystack[i]) return true;
		}
		return false;
	}

}
