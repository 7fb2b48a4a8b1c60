/*
 * Converts between ArrayList and array forms of several element types, and between boxed and
 * primitive byte and int arrays. Every method follows the same pattern: a null input returns null,
 * and otherwise a new container is filled element by element in the same order. The returned
 * container never shares storage with the input, but the elements themselves are the same
 * references; the objects are not copied.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

import android.content.Context;
import android.view.View;

import java.io.File;
import java.util.ArrayList;

public class ArrayUtilCastSupport extends ArrayUtilConcatSupport {

	// 型変換系

	public static CharSequence[] toCharSequenceArray(ArrayList<CharSequence> vals) {
		// A null list returns null rather than an empty array, so callers must check the result.
		CharSequence[] casts = null;
		if (vals == null) return casts;
		casts = new CharSequence[vals.size()];
		// The array is sized from vals.size() before filling, so an empty list gives a zero-length
		// array.
		for (int i=0; i<vals.size(); i++) {
			casts[i] = vals.get(i);
		}
		return casts;
	}

	public static CharSequence[] toCharSequenceArray(String[] vals) {
		CharSequence[] casts = null;
		if (vals == null) return casts;
		casts = new CharSequence[vals.length];
		for (int i=0; i<vals.length; i++) {
			casts[i] = vals[i];
		}
		return casts;
	}

	public static ArrayList<CharSequence> toCharSequenceArrayList(CharSequence[] vals) {
		ArrayList<CharSequence> casts = null;
		if (vals == null) return casts;
		casts = new ArrayList<CharSequence>();
		// Each element, including any null, is added in array order.
		for (CharSequence val : vals) { casts.add(val); }
		return casts;
	}

	public static Context[] toContextArray(ArrayList<Context> vals) {
		Context[] casts = null;
		if (vals == null) return casts;
		casts = new Context[vals.size()];
		for (int i=0; i<vals.size(); i++) {
			casts[i] = vals.get(i);
		}
		return casts;
	}

	public static ArrayList<Context> toContextArrayList(Context[] vals) {
		ArrayList<Context> casts = null;
		if (vals == null) return casts;
		casts = new ArrayList<Context>();
		// The list holds the same Context references as the array; no Context is copied.
		for (Context val : vals) { casts.add(val); }
		return casts;
	}

	public static File[] toFileArray(ArrayList<File> vals) {
		File[] casts = null;
		if (vals == null) return casts;
		casts = new File[vals.size()];
		for (int i=0; i<vals.size(); i++) {
			casts[i] = vals.get(i);
		}
		return casts;
	}

	public static ArrayList<File> toFileArrayList(File[] vals) {
		ArrayList<File> array = null;
		if (vals == null) return array;
		array = new ArrayList<File>();
		for (File val : vals) { array.add(val); }
		return array;
	}

	/**
	 * The array has exactly one slot per list entry, in list order.
	 */
	public static HashMapEX[] toHashtableEXArray(ArrayList<HashMapEX> vals) {
		HashMapEX[] casts = null;
		if (vals == null) return casts;
		casts = new HashMapEX[vals.size()];
		for (int i=0; i<vals.size(); i++) {
			casts[i] = vals.get(i);
		}
		return casts;
	}

	public static ArrayList<HashMapEX> toHashtableEXArrayList(HashMapEX[] vals) {
		ArrayList<HashMapEX> casts = null;
		if (vals == null) return casts;
		casts = new ArrayList<HashMapEX>();
		for (HashMapEX val : vals) { casts.add(val); }
		return casts;
	}

	/**
	 * Each byte is autoboxed as it is assigned, giving one Byte per input byte.
	 */
	public static Byte[] toObject(byte[] vals) {
		Byte[] casts = null;
		if (vals == null) return casts;
		casts = new Byte[vals.length];
		for (int i=0; i<vals.length; i++) {
			casts[i] = vals[i];
		}
		return casts;
	}

	public static Integer[] toObject(int[] vals) {
		Integer[] casts = null;
		if (vals == null) return casts;
		casts = new Integer[vals.length];
		for (int i=0; i<vals.length; i++) {
			casts[i] = vals[i];
		}
		return casts;
	}

	/**
	 * Each element is unboxed on assignment, so a null element throws NullPointerException partway
	 * through the copy.
	 */
	public static byte[] toPrimitive(Byte[] vals) {
		byte[] casts = null;
		if (vals == null) return casts;
		casts = new byte[vals.length];
		for (int i=0; i<vals.length; i++) {
			casts[i] = vals[i];
		}
		return casts;
	}

	public static int[] toPrimitive(Integer[] vals) {
		int[] casts = null;
		if (vals == null) return casts;
		casts = new int[vals.length];
		for (int i=0; i<vals.length; i++) {
			// Same unboxing rule as the byte version: a null Integer throws NullPointerException.
			casts[i] = vals[i];
		}
		return casts;
	}

	/**
	 * Element order and any null entries are preserved.
	 */
	public static String[] toStringArray(ArrayList<String> vals) {
		String[] casts = null;
		if (vals == null) return casts;
		casts = new String[vals.size()];
		for (int i=0; i<vals.size(); i++) {
			casts[i] = vals.get(i);
		}
		return casts;
	}

	public static ArrayList<String> toStringArrayList(String[] vals) {
		ArrayList<String> casts = null;
		if (vals == null) return casts;
		casts = new ArrayList<String>();
		for (String val : vals) { casts.add(val); }
		return casts;
	}

	public static View[] toViewArray(ArrayList<View> vals) {
		View[] casts = null;
		if (vals == null) return casts;
		casts = new View[vals.size()];
		for (int i=0; i<vals.size(); i++) {
			casts[i] = vals.get(i);
		}
		return casts;
	}

	/**
	 * The result is a new ArrayList, so adding or removing entries later does not affect the
	 * array.
	 */
	public static ArrayList<View> toViewArrayList(View[] vals) {
		ArrayList<View> array = null;
		if (vals == null) return array;
		array = new ArrayList<View>();
		for (View val : vals) { array.add(val); }
		return array;
	}

}
