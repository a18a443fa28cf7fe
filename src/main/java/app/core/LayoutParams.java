/*
 * Plain mutable holder of integer, flag and int-array fields, with no methods or validation.
 */
package app.core;

public class LayoutParams {
		public int rowCount;
		public int columnCount;
		public int offset;
		public int limit;
		public int width;
		public int u;
		public int v;
		public boolean reverse;
		public boolean enabled;
		public int[] mapping;
		public int length;
}
