package jp.garrator.couples.stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** One API call to the stand-in server: what the app sent, and who sent it. */
final class Call {

    final String path;
    final Map<String, String> params;
    final Map<String, byte[]> files;
    String sid;
    Store.User me;
    Store.Pair pair;

    Call(String path, Map<String, String> params, Map<String, byte[]> files) {
        this.path = path;
        this.params = params;
        this.files = files;
    }

    /** An error reply in the app's envelope. */
    static final class Fail extends RuntimeException {
        final int code;
        final String title;
        final String jumpUrl;

        Fail(int code, String title, String message) {
            this(code, title, message, "");
        }

        Fail(int code, String title, String message, String jumpUrl) {
            super(message);
            this.code = code;
            this.title = title;
            this.jumpUrl = jumpUrl;
        }
    }

    boolean has(String key) {
        String v = params.get(key);
        return v != null && !v.isEmpty() && !"null".equals(v);
    }

    String s(String key) {
        return has(key) ? params.get(key) : null;
    }

    String s(String key, String def) {
        return has(key) ? params.get(key) : def;
    }

    double d(String key, double def) {
        try {
            return has(key) ? Double.parseDouble(params.get(key)) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    long l(String key, long def) {
        return has(key) ? (long) d(key, def) : def;
    }

    int i(String key, int def) {
        return has(key) ? (int) d(key, def) : def;
    }

    /** "1" and "true" are true. */
    boolean b(String key) {
        return "1".equals(params.get(key)) || "true".equals(params.get(key));
    }

    long need(String key) {
        if (!has(key)) {
            throw new Fail(4, "Error", "Missing parameter: " + key);
        }
        return l(key, 0);
    }

    /** A time in unix seconds; the app sends some in milliseconds, which are told apart by size. */
    long secs(String key, long def) {
        if (!has(key)) {
            return def;
        }
        double v = d(key, def);
        return (long) (v > 1e11 ? v / 1000 : v);
    }

    /** A chat display_at (seconds with a fraction) in milliseconds. */
    long ms(String key, long def) {
        return has(key) ? Math.round(d(key, 0) * 1000) : def;
    }

    /** Ids sent as "1,2,3", or as key[0], key[1], ... */
    List<Long> ids(String key) {
        List<Long> ids = new ArrayList<>();
        if (has(key)) {
            for (String s : params.get(key).split(",")) {
                if (!s.trim().isEmpty()) {
                    ids.add((long) Double.parseDouble(s.trim()));
                }
            }
        }
        for (int i = 0; params.containsKey(key + "[" + i + "]"); i++) {
            ids.add((long) Double.parseDouble(params.get(key + "[" + i + "]")));
        }
        return ids;
    }

    /** Values sent as "a,b" or as key[0], key[1], ... */
    List<String> list(String key) {
        List<String> values = new ArrayList<>();
        if (has(key)) {
            for (String s : params.get(key).split(",")) {
                if (!s.isEmpty()) {
                    values.add(s);
                }
            }
        }
        for (int i = 0; params.containsKey(key + "[" + i + "]"); i++) {
            values.add(params.get(key + "[" + i + "]"));
        }
        return values;
    }
}
