/*
 * Property adapter, usable by animators, that reads and writes an ImageView's image matrix.
 */
package app.core;

import android.graphics.Matrix;
import android.util.Property;
import android.widget.ImageView;

/**
 * A {@link Property} to set/get the {@link android.widget.ImageView#getImageMatrix()}.
 */
public class ImageMatrixProperty extends Property<ImageView, Matrix> {

  public final Matrix matrix = new Matrix();

  public ImageMatrixProperty() {
    super(Matrix.class, "imageMatrixProperty");
  }

  @Override
  public Matrix get(ImageView object) {
    // Copies into one reused Matrix, so every get returns the same object and a kept reference
    // changes on the next call.
    matrix.set(object.getImageMatrix());
    return matrix;
  }

  @Override
  public void set(ImageView object, Matrix imageMatrix) {
    object.setImageMatrix(imageMatrix);
  }
}
