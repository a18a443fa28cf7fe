/*
 * Binary search over the first size entries of an ascending int array, returning the found index
 * or the complement of the insertion point.
 */
package app.core;

public final class ArrayIntIndex {
    private ArrayIntIndex() {
    }

    public static int indexOf(int[] array, int size, int value) {
        int low = 0;
        int high = size - 1;
        while (low <= high) {
            // The unsigned shift keeps the midpoint correct even if low plus high overflows int.
            int mid = (low + high) >>> 1;
            int midValue = array[mid];
            if (midValue < value) {
                low = mid + 1;
            } else if (midValue > value) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        // For example, [2, 5, 9] with value 6 ends at low 2 and returns -3, and ~(-3) gives back
        // 2. Size 0 returns -1.
        return ~low;
    }
}
