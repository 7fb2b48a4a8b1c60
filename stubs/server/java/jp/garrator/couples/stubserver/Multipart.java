package jp.garrator.couples.stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * multipart/form-data reader of the stand-in server. Lenient as the app's writers need: empty parts (the app ends a
 * form without a file with an empty part) are skipped, and a part with a filename is a file whatever its type.
 */
final class Multipart {

    private Multipart() {
    }

    static void parse(String contentType, byte[] body, Map<String, String> params, Map<String, byte[]> files) {
        int b = contentType.indexOf("boundary=");
        if (b < 0) {
            return;
        }
        String boundary = contentType.substring(b + 9).replace("\"", "").trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delimiter, start);
            int end = next < 0 ? body.length : next;
            // a part runs from after the delimiter's CRLF to before the next delimiter's CRLF
            if (start + 1 < end && body[start] == '\r' && body[start + 1] == '\n') {
                start += 2;
            }
            if (end - 2 >= start && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            }
            part(body, start, end, params, files);
            pos = next;
        }
    }

    private static void part(byte[] body, int start, int end, Map<String, String> params, Map<String, byte[]> files) {
        int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        if (headerEnd < 0 || headerEnd > end) {
            return;
        }
        String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
        String name = attribute(headers, "name");
        if (name == null) {
            return;
        }
        byte[] content = new byte[end - headerEnd - 4];
        System.arraycopy(body, headerEnd + 4, content, 0, content.length);
        // A repeated field name keeps only its last part here, though multipart/form-data lets
        // several parts share one name.
        if (attribute(headers, "filename") != null) {
            files.put(name, content);
        } else {
            // Text values are always decoded as UTF-8, whatever charset the part's Content-Type
            // header names.
            params.put(name, new String(content, StandardCharsets.UTF_8));
        }
    }

    private static String attribute(String headers, String key) {
        String k = " " + key + "=\"";
        int i = headers.indexOf(k);
        if (i < 0) {
            k = ";" + key + "=\"";
            i = headers.indexOf(k);
        }
        if (i < 0) {
            return null;
        }
        int s = i + k.length();
        int e = headers.indexOf('"', s);
        return e < 0 ? null : headers.substring(s, e);
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
