/*
 * Single-method interface that supplies a string each time provide() is called.
 */
package jp.co.dorvalio.ma.sdk.sdk;

interface AdIdProvider {
    String provide();
}
