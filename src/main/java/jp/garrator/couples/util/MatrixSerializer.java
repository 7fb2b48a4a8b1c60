package jp.garrator.couples.util;

import android.graphics.Matrix;

import com.garrator.activeandroid.serializer.TypeSerializer;

/**
 * Lets the persistence layer store an android Matrix as one comma-separated String column.
 * serialize writes the matrix's values and deserialize splits the string back into floats for
 * setValues.
 */
public class MatrixSerializer extends TypeSerializer {
    static final String DELIMITER = ",";

    @Override
    public Class<?> getDeserializedType() {
        return Matrix.class;
    }

    @Override
    public Class<?> getSerializedType() {
        return String.class;
    }

    @Override
    public String serialize(Object data) {
        Matrix matrix = (Matrix) data;
        // Matrix.getValues fills the first nine slots, and the rest stay 0. The loop joins slots 0
        // through 198, so the string holds 199 values.
        float[] value = new float[200];
        matrix.getValues(value);
        String ret = Float.toString(value[0]);
        for (int i = 1; i < value.length - 1; i++) {
            ret += DELIMITER + value[i];
        }
        return ret;
    }

    @Override
    public Matrix deserialize(Object data) {
        String[] str = ((String) data).split(DELIMITER);
        float[] value = new float[str.length];
        for (int i = 0; i < value.length; i++) {
            value[i] = Float.valueOf(str[i]);
        }
        Matrix matrix = new Matrix();
        // setValues reads the first nine parsed values into the new matrix.
        matrix.setValues(value);
        return matrix;
    }
}
