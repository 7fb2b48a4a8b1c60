/*
 * Converts bytes, char sequences, files, int arrays, JSON arrays, handler messages and arbitrary
 * objects into strings or string arrays. Null handling differs by overload: byte, CharSequence and
 * File inputs map null to null, while Message and Object inputs map it to "".
 */
package jp.co.cyberagent.android.sdk.sharaku.profitxsdk.libraries.adtechstudio;

import android.os.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class StringUtilToStringSupport extends StringUtilRegexpSupport {
    /**
     * Decodes with the platform default charset.
     */
    public static String toString(byte[] text) {
        return text == null ? null : new String(text, 0, text.length);
    }

    public static String toString(CharSequence cs) {
        if (cs == null) return null;
        return cs.toString();
    }

    public static String toString(File file) {
        return file == null ? null : file.getAbsolutePath();
    }

    public static String[] toString(File[] files) {
        String[] path = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            path[i] = files[i].getAbsolutePath();
        }
        return path;
    }

    public static String[] toString(int[] vars) {
        List<String> objs = new ArrayList<String>();
        for (int v : vars) {
            objs.add(String.format("%d", v));
        }
        return objs.toArray(new String[0]);
    }

    /**
     * Each element is typed Object, so it goes through toString(Object), which keeps strings as
     * they are and calls toString on other values. Elements whose get throws are dropped, so the
     * result can be shorter than params.
     */
    public static String[] toString(JSONArray params) {
        if(params == null) return null;

        List<String> objs = new ArrayList<String>();
        for(int i = 0; i < params.length(); i++) {
            try {
                objs.add(toString(params.get(i)));
            } catch (Exception e) {
            }
        }
        return objs.toArray(new String[0]);
    }

    /**
     * Only a String payload in obj is returned; any other or missing payload yields "".
     */
    public static String toString(Message msg) {
        if (msg == null) return "";
        return (msg.obj instanceof String) ? (String) msg.obj : "";
    }

    public static String toString(Object obj) {
        if (obj == null) return "";
        return (obj instanceof String) ? (String) obj : obj.toString();
    }
}
