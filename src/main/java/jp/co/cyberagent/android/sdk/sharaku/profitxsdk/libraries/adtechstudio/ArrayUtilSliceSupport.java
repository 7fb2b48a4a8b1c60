/*
 * Copies a run of elements out of byte, File, HashMapEX, String and Rect arrays. Each two-argument
 * form passes length -1, which means "through the end". A positive length that runs past the end
 * is cut back to what remains, and a negative computed length becomes 0, so an offset past the end
 * yields an empty result. Every result is a new array holding the same element references.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

import android.graphics.Rect;

import java.io.File;

public class ArrayUtilSliceSupport {

	// 部分抽出

	public static byte[] slice(byte[] array, int offset) { return slice(array, offset, -1); }
	public static byte[] slice(byte[] array, int offset, int length) {
		byte[] result;
		// The byte version returns null for a null array or a zero length, while the other
		// versions return an empty array.
		if (array == null || length == 0) {
			result = null;
		} else {
			if (length < 0) {
				// A negative length takes everything from offset on: a 5-element array with offset
				// 2 gives 3 elements.
				length = array.length - offset;
			} else {
				// Clamps an overlong request: in a 5-element array, offset 2 with length 10
				// becomes 3, copying indexes 2 to 4.
				if (array.length < offset + length) length = array.length - offset;
			}
			// An offset beyond the end, such as 7 in a 5-element array, leaves length at -2 here,
			// which becomes 0 and gives an empty array.
			if (length < 0) length = 0;
			result = new byte[length];
			for (int i = offset; i < offset + length; i++) {
				result[i - offset] = array[i];
			}
		}
		return result;
	}

	public static File[] slice(File[] array, int offset) { return slice(array, offset, -1); }
	public static File[] slice(File[] array, int offset, int length) {
		File[] result;
		if (array == null || length == 0) {
			// Null input or a zero length gives an empty array, so this version never returns
			// null.
			result = new File[0];
		} else {
			if (length < 0) {
				length = array.length - offset;
			} else {
				if (array.length < offset + length) length = array.length - offset;
			}
			if (length < 0) length = 0;
			result = new File[length];
			for (int i = offset; i < offset + length; i++) {
				result[i - offset] = array[i];
			}
		}
		return result;
	}

	public static HashMapEX[] slice(HashMapEX[] array, int offset) { return slice(array, offset, -1); }
	public static HashMapEX[] slice(HashMapEX[] array, int offset, int length) {
		HashMapEX[] result;
		if (array == null || length == 0) {
			// Same clamping rules as the File version; HashMapEX references are copied, not the
			// maps.
			result = new HashMapEX[0];
		} else {
			if (length < 0) {
				length = array.length - offset;
			} else {
				if (array.length < offset + length) length = array.length - offset;
			}
			if (length < 0) length = 0;
			result = new HashMapEX[length];
			for (int i = offset; i < offset + length; i++) {
				result[i - offset] = array[i];
			}
		}
		return result;
	}

	public static String[] slice(String[] array, int offset) { return slice(array, offset, -1); }
	public static String[] slice(String[] array, int offset, int length) {
		String[] result;
		if (array == null || length == 0) {
			// A null array gives an empty String array rather than null.
			result = new String[0];
		} else {
			if (length < 0) {
				length = array.length - offset;
			} else {
				if (array.length < offset + length) {
					length = array.length - offset;
				}
			}
			if (length < 0) length = 0;
			result = new String[length];
			for (int i = offset; i < offset + length; i++) {
				result[i - offset] = array[i];
			}
		}
		return result;
	}

	public static Rect[] slice(Rect[] array, int offset) { return slice(array, offset, -1); }
	public static Rect[] slice(Rect[] array, int offset, int length) {
		Rect[] result;
		if (array == null || length == 0) {
			// Rect objects are shared with the source array, so changing a Rect in the result also
			// changes it in the original.
			result = new Rect[0];
		} else {
			if (length < 0) {
				length = array.length - offset;
			} else {
				if (array.length < offset + length) {
					length = array.length - offset;
				}
			}
			if (length < 0) length = 0;
			result = new Rect[length];
			for (int i = offset; i < offset + length; i++) {
				result[i - offset] = array[i];
			}
		}
		return result;
	}

}
