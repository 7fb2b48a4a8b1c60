/*
 * Converts a raw value, such as an HTTP body stream, into a typed result.
 */
package jp.co.dorvalio.ma.sdk.sdk;

interface Parser<T, V> {

    T parse(V value);
}
