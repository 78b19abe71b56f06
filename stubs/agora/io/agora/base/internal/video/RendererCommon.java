/* Stand-in for Agora RTC SDK's io.agora.base.internal.video.RendererCommon (engine is native, cannot load here): 4×4 GL texture matrix ↔ android.graphics.Matrix. */
package io.agora.base.internal.video;

import android.graphics.Matrix;

final class RendererCommon {
    private RendererCommon() {}

    /** A column-major 4×4 matrix acting on (u, v) as a 3×3 Matrix. */
    static Matrix convertMatrixToAndroidGraphicsMatrix(float[] m) {
        float[] v = {m[0], m[4], m[12], m[1], m[5], m[13], m[3], m[7], m[15]};
        Matrix out = new Matrix();
        out.setValues(v);
        return out;
    }

    static float[] convertMatrixFromAndroidGraphicsMatrix(Matrix matrix) {
        float[] v = new float[9];
        matrix.getValues(v);
        return new float[]{v[0], v[3], 0, v[6], v[1], v[4], 0, v[7], 0, 0, 1, 0, v[2], v[5], 0, v[8]};
    }
}
