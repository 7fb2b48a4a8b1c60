/*
 * Joins two or three sequences into one, with the first argument's elements before the second's.
 * When one side is null, the other is returned as is, so the result can be the very array passed
 * in rather than a copy.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class ArrayUtilConcatSupport extends ArrayUtilEmptySupport {

	// 配列結合

	public static ArrayList<File> concat(ArrayList<File> array1, File[] array2) {
		// With array1 null, the result is a new list built from array2, or null when both are
		// null.
		if (array1 == null) return ArrayUtil.toFileArrayList(array2);
		// Copies array1 so the caller's list is not changed by the append.
		ArrayList<File> array = new ArrayList<>(array1);
		if (array2 != null && !array.addAll(ArrayUtil.toFileArrayList(array2))) { }
		return array;
	}

	public static byte[] concat(byte[] byte1, byte[] byte2) {
		// A null side returns the other argument itself, not a copy.
		if (byte1 == null) return byte2;
		if (byte2 == null) return byte1;
		// For inputs of lengths 2 and 3, the result has 5 bytes: byte1 at 0..1 and byte2 at 2..4.
		byte[] data = new byte[byte1.length + byte2.length];
		System.arraycopy(byte1, 0, data, 0, byte1.length);
		System.arraycopy(byte2, 0, data, byte1.length, byte2.length);
		return data;
	}

	public static byte[] concat(byte[] byte1, byte[] byte2, byte[] byte3) {
		// Concatenates left to right. The two-argument null rules mean any null argument is
		// skipped, and three nulls give null.
		return ArrayUtil.concat(ArrayUtil.concat(byte1, byte2), byte3);
	}

	public static Calendar[] concat(Calendar[] calendars1, Calendar[] calendars2) {
		if (calendars1 == null) return calendars2;
		if (calendars2 == null) return calendars1;

		ArrayList<Calendar> concat = new ArrayList<>();
		for (Calendar cal : calendars1) {
			concat.add(cal);
		}
		for (Calendar cal : calendars2) {
			concat.add(cal);
		}
		return concat.toArray(new Calendar[0]);
	}

	public static HashMapEX[] concat(HashMapEX[] array1, HashMapEX[] array2) {
		if (array1 == null) return array2;
		if (array2 == null) return array1;
		// The merged array holds array1 at 0..len1-1 and array2 starting at len1.
		HashMapEX[] merged = new HashMapEX[array1.length + array2.length];
		for (int i = 0; i < array1.length; i++) merged[i] = array1[i];
		for (int i = 0; i < array2.length; i++) merged[array1.length + i] = array2[i];
		return merged;
	}
}
