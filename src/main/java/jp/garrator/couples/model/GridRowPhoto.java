/*
 * Plain holder for one grid row: three photo slots, a header flag and a date string.
 */
package jp.garrator.couples.model;

public class GridRowPhoto {
    public Photo leftPhoto;
    public Photo centerPhoto;
    public Photo rightPhoto;
    public boolean isHeader;
    public String photoDate;
}
