/*
 * Orders File objects by passing each comparison to FileSorting.compareFiles. One shared,
 * stateless instance serves every caller.
 */
package app.core;

import java.io.File;
import java.util.Comparator;

public final class FileComparator implements Comparator<File> {
  public static final FileComparator INSTANCE = new FileComparator();

  /**
   * Returns the singleton instance of this class.
   *
   * @return the singleton instance of this class.
   */
  public static Comparator<File> getInstance() {
    return INSTANCE;
  }

  @Override
  public int compare(File lhs, File rhs) {
    return FileSorting.compareFiles(lhs, rhs);
  }
}
