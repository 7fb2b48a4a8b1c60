/*
 * Returns element counts. -1 is the empty marker for String lists, byte arrays and String arrays,
 * but a null Object array gives 0.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

import java.util.ArrayList;

public class ArrayUtilSizeSupport extends ArrayUtilSliceSupport {

	// 配列サイズ系

	public static int size(ArrayList<String> vals) {
		// Null and empty both give -1, so callers cannot tell them apart here.
		return (ArrayUtil.empty(vals)) ? -1 : vals.size();
	}

	public static int size(byte[] vals) {
		return (ArrayUtil.empty(vals)) ? -1 : vals.length;
	}

	public static int size(Object[] vals) {
		// A String[] argument picks the more specific String[] overload, not this one.
		return (vals == null) ? 0 : vals.length;
	}

	public static int size(String[] vals) {
		return (StringUtil.empty(vals)) ? -1 : vals.length;
	}

}
