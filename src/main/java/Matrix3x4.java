/**
 * Holds a 3-by-4 integer matrix as twelve fields, filled row by row by load from a nested array
 * that has at least three rows of four.
 */
public class Matrix3x4 {

    int m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23;

    public void load(int[][] values) {
        m00 = values[0][0];
        m01 = values[0][1];
        m02 = values[0][2];
        m03 = values[0][3];
        m10 = values[1][0];
        m11 = values[1][1];
        m12 = values[1][2];
        m13 = values[1][3];
        m20 = values[2][0];
        m21 = values[2][1];
        m22 = values[2][2];
        m23 = values[2][3];
    }
}
