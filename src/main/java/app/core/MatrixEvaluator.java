package app.core;

import android.animation.TypeEvaluator;
import android.graphics.Matrix;

/**
 * Evaluator that interpolates between {@link Matrix} objects. For performance reasons, the values
 * will be mutated between frames. It is highly advised not to keep the values for more than one frame
 * as it will lead to unexpected results.
 */
public class MatrixEvaluator implements TypeEvaluator<Matrix> {
  public final float[] startValues = new float[9];
  public final float[] endValues = new float[9];
  public final Matrix result = new Matrix();

  @Override
  public Matrix evaluate(float fraction, Matrix startValue, Matrix endValue) {
    startValue.getValues(startValues);
    endValue.getValues(endValues);

    for (int i = 0; i < startValues.length; i++) {
      // Each of the nine entries is interpolated linearly and written back into endValues. For
      // example, start 0, end 8 and fraction 0.25 give 2.
      endValues[i] = startValues[i] + (endValues[i] - startValues[i]) * fraction;
    }

    result.setValues(endValues);

    // The same Matrix is returned on every call and overwritten by the next one, as are both
    // arrays, so one instance serves one evaluation at a time.
    return result;
  }
}
