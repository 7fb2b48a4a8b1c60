/*
 * Null-or-zero-length tests for lists and for byte and String arrays, plus both-empty and
 * either-empty checks over two byte buffers.
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

import java.util.ArrayList;

public class ArrayUtilEmptySupport extends ArrayUtilFindSupport {

	// 空要素チェック系

    public static boolean empty(ArrayList values) {
		// A null list counts as empty, so callers need no separate null check.
		return (values == null || values.size() == 0);
    }

    public static boolean empty(byte[] vals) {
        return (vals == null || vals.length == 0);
    }

    public static boolean empty(String[] values) {
		return (values == null || values.length == 0);
    }

	public static boolean emptyAND(byte[] buf1, byte[] buf2) {
		return ArrayUtil.empty(buf1) && ArrayUtil.empty(buf2);
	}

	/**
	 * True as soon as either buffer is null or has no bytes.
	 */
	public static boolean emptyOR(byte[] buf1, byte[] buf2) {
		return ArrayUtil.empty(buf1) || ArrayUtil.empty(buf2);
	}

}
