/*
 * Groups three Photo references: one big, one small top, one small bottom.
 */
package jp.garrator.couples.model;

public class TilePhoto extends Base {
    public Photo bigPhoto;

    public Photo smallTopPhoto;

    public Photo smallBottomPhoto;
}
