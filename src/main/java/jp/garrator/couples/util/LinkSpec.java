/*
 * Plain holder of a url string with start and end int positions.
 */
package jp.garrator.couples.util;

class LinkSpec {
    String url;
    int start;
    int end;
}
