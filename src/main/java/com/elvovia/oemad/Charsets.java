/*
 * Holds one shared UTF-8 Charset for encoding and decoding text.
 */
package com.elvovia.oemad;

import java.nio.charset.Charset;

final class Charsets {
    public static final Charset UTF8 = Charset.forName("UTF-8");
}
