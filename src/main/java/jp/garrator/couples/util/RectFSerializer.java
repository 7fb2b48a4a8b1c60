/*
 * TypeSerializer that stores a RectF in a String column as "left,top,right,bottom" and rebuilds it
 * from that text. serialize and deserialize must keep the same field order.
 */
package jp.garrator.couples.util;

import android.graphics.RectF;

import com.garrator.activeandroid.serializer.TypeSerializer;

public class RectFSerializer extends TypeSerializer {

    final static String DELIMITER = ",";

    @Override
    public Class<?> getDeserializedType() {
        return RectF.class;
    }

    @Override
    public Class<?> getSerializedType() {
        return String.class;
    }

    @Override
    public String serialize(Object data) {
        RectF r = (RectF) data;
        // For example, RectF(0, 0, 10.5, 20) becomes "0.0,0.0,10.5,20.0".
        return Float.toString(r.left) + DELIMITER
                + Float.toString(r.top) + DELIMITER
                + Float.toString(r.right) + DELIMITER
                + Float.toString(r.bottom);
    }

    @Override
    public RectF deserialize(Object data) {
        // Needs at least four comma-separated parts. Fewer parts throw
        // ArrayIndexOutOfBoundsException, and non-numeric text throws NumberFormatException.
        String[] args = ((String)data).split(DELIMITER);
        return new RectF(Float.valueOf(args[0]), Float.valueOf(args[1]), Float.valueOf(args[2]), Float.valueOf(args[3]));
    }
}
