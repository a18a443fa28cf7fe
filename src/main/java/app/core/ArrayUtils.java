/*
 * Joins two arrays of any component type, primitive arrays included, into a new array whose
 * component type comes from the first argument.
 */
package app.core;

import java.lang.reflect.Array;

public class ArrayUtils {

  public static <T> T concatArrays(T array1, T array2) {
    if (!array1.getClass().isArray() || !array2.getClass().isArray())
      throw new IllegalArgumentException();

    int len1 = Array.getLength(array1),
        len2 = Array.getLength(array2);

    @SuppressWarnings("unchecked")
    T result = (T) Array.newInstance(array1.getClass().getComponentType(), len1 + len2);
    System.arraycopy(array1, 0, result, 0, len1);
    // System.arraycopy throws ArrayStoreException if array2's components can't be stored in
    // array1's component type.
    System.arraycopy(array2, 0, result, len1, len2);

    return result;
  }
}
