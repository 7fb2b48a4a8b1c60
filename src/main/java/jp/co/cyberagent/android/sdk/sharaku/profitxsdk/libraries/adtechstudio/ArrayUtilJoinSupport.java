/*
 * Joins string pieces into one string, with or without a separator. The list and queue overloads
 * convert to a String array and delegate to the array versions. A null collection gives null, and
 * an empty one gives the empty string.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

import java.util.ArrayList;
import java.util.Queue;

public class ArrayUtilJoinSupport extends ArrayUtilSizeSupport {

	// 配列要素結合系

	public static String join(ArrayList<String> pieces) {
		// An empty list reaches join(String[]), which also returns "".
		return (pieces == null) ? null : ArrayUtil.join(pieces.toArray(new String[0]));
	}

	public static String join(String glue, ArrayList<String> pieces) {
		return (pieces == null) ? null : (pieces.size() == 0) ? "" : ArrayUtil.join(glue, pieces.toArray(new String[0]));
	}

	public static String join(String glue, int[] pieces) {
		return ArrayUtil.join(glue, StringUtil.toString(pieces));
	}

	public static String join(String glue, Queue<String> pieces) {
		return (pieces == null) ? null : (pieces.size() == 0) ? "" : ArrayUtil.join(glue, pieces.toArray(new String[0]));
	}

	public static String join(String glue, String[] pieces) {
		// A null glue means the pieces are joined with nothing between them.
		if (glue == null) glue = "";
		if (pieces == null) {
			return null;
		} else if (pieces.length == 0) {
			return "";
		} else {
			StringBuilder join = new StringBuilder();
			// Appends the glue after every piece but the last, so [a, b, c] with "," gives
			// "a,b,c", and a single piece gets no glue. A null piece is appended as the text null.
			for (int i = 0; i < pieces.length - 1; i++) {
				join.append(pieces[i]);
				join.append(glue);
			}
			join.append(pieces[pieces.length - 1]);
			return join.toString();
		}
	}

	public static String join(String[] pieces) {
		if (pieces == null) {
			return null;
		} else if (pieces.length == 0) {
			return "";
		} else {
			// Plain concatenation with no separator: [a, b] gives "ab".
			String join = "";
			for (int i = 0; i < pieces.length - 1; i++) {
				join = join.concat(pieces[i]);
			}
			join = join.concat(pieces[pieces.length - 1]);
			return join;
		}
	}

}
