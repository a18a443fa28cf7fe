/*
 * Finds PDF417 barcodes in a binarized image and returns the corner points of each, located from
 * the start and stop guard patterns. detect searches the image and, if nothing turns up, a copy
 * rotated by 180 degrees. findRows walks the matrix and calls findVertices at each position.
 * findVertices runs findVerticalPatterns for the start pattern, then for the stop pattern from
 * where the start pattern ended. findVerticalPatterns tracks a pattern down the rows with
 * findGuardPattern, which scans one row and scores each run of bars with patternMatchVariance.
 */
package app.core;

import com.google.zxing.NotFoundException;
import com.google.zxing.pdf417.detector.PDF417DetectorResult;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class Pdf417Detector {
	/**
	 * Bar and space widths in modules, starting with a bar; the start pattern totals 17 modules
	 * and the stop pattern 18.
	 */
	public static final int[] START_PATTERN = new int[]{8, 1, 1, 1, 1, 1, 1, 3};
	public static final int[] STOP_PATTERN = new int[]{7, 1, 1, 3, 1, 1, 1, 2, 1};
	/**
	 * copyPatterns puts the four points (top first, top last, bottom first, bottom last) into
	 * vertex slots 0, 4, 1, 5 for the start pattern and 6, 2, 7, 3 for the stop pattern. Slot 0 is
	 * the start pattern's top-left and slot 3 the stop pattern's bottom-right.
	 */
	public static final int[] LEFT_ROW_MAP = new int[]{0, 4, 1, 5};
	public static final int[] RIGHT_ROW_MAP = new int[]{6, 2, 7, 3};

	public static PDF417DetectorResult detect(BinaryBitmap image, Map<DecodeHintType, ?> hints, boolean multiple) throws NotFoundException {
		BitMatrix bitMatrix = image.getBlackMatrix();
		List barcodeCoordinates = findRows(multiple, bitMatrix);

		if (barcodeCoordinates.isEmpty()) {
			// The rotation is done on a copy, and the result then carries the rotated matrix that
			// the returned points refer to.
			bitMatrix = bitMatrix.clone();
			bitMatrix.rotate180();
			barcodeCoordinates = findRows(multiple, bitMatrix);
		}

		return new PDF417DetectorResult(bitMatrix, barcodeCoordinates);
	}

	public static List<ResultPoint[]> findRows(boolean oneD, BitMatrix matrix) {
		List result = new ArrayList<>();
		// rowStep holds the column where the next search in the current row band starts.
		int rowStep = 0;
		int row = 0;

		while (true) {
			boolean foundBarcodeInRow = false;
			while (true) {
				if (row >= matrix.getHeight()) {
					return result;
				}

				ResultPoint[] vertices = findVertices(matrix, row, rowStep);
				// Neither corner was found. Stop if this band held no barcode; otherwise jump 5
				// rows below the lowest bottom edge found so far and scan again from column 0.
				if (vertices[0] == null && vertices[3] == null) {
					if (!foundBarcodeInRow) {
						return result;
					}

					for (ResultPoint[] r : (List<ResultPoint[]>) result) {
						if (r[1] != null) {
							row = (int) Math.max((float) row, r[1].getY());
						}

						if (r[3] != null) {
							row = Math.max(row, (int) r[3].getY());
						}
					}

					row += 5;
					rowStep = 0;
					break;
				}

				result.add(vertices);
				// When multiple is false, only the first barcode is returned.
				if (!oneD) {
					return result;
				}

				// Continue to the right of this barcode, from the stop pattern's top end, or from
				// the start pattern's top end when no stop pattern was found.
				if (vertices[2] == null) {
					rowStep = (int) vertices[4].getX();
					row = (int) vertices[4].getY();
				} else {
					rowStep = (int) vertices[2].getX();
					row = (int) vertices[2].getY();
				}

				foundBarcodeInRow = true;
			}
		}
	}

	public static ResultPoint[] findVertices(BitMatrix matrix, int startRow, int startColumn) {
		int height = matrix.getHeight();
		int width = matrix.getWidth();
		ResultPoint[] result = new ResultPoint[8];
		copyPatterns(result, findVerticalPatterns(matrix, height, width, startRow, startColumn, START_PATTERN), LEFT_ROW_MAP);
		int startCol;
		int stopRow;
		// The stop pattern is sought from where the start pattern's top row ended, or from the
		// original position when no start pattern was found.
		if (result[4] != null) {
			startCol = (int) result[4].getX();
			stopRow = (int) result[4].getY();
		} else {
			startCol = startColumn;
			stopRow = startRow;
		}

		copyPatterns(result, findVerticalPatterns(matrix, height, width, stopRow, startCol, STOP_PATTERN), RIGHT_ROW_MAP);
		return result;
	}

	public static void copyPatterns(ResultPoint[] target, ResultPoint[] source, int[] pattern) {
		for (int i = 0; i < pattern.length; ++i) {
			target[pattern[i]] = source[i];
		}

	}

	public static int[] findGuardPattern(BitMatrix matrix, int column, int row, int width, boolean whiteFirst, int[] pattern, int[] counters) {
		Arrays.fill(counters, 0, counters.length, 0);
		boolean isWhite = whiteFirst;
		int pixelDrift = 0;

		// Step left over up to 3 black pixels, so a search that begins inside a bar still sees
		// where the bar starts.
		while (matrix.get(column, row) && column > 0) {
			if (pixelDrift++ >= 3) {
				break;
			}

			--column;
		}

		int patternStart = column;
		int patternIndex = 0;
		int x = column;

		for (; x < width; ++x) {
			// The pixel has the colour expected for the current run, so that run grows. Every
			// caller passes whiteFirst false, so counting begins on black.
			if (matrix.get(x, row) ^ isWhite) {
				++counters[patternIndex];
			} else {
				// All runs are filled. Accept if the mean variance is under 0.42 and no run is off
				// by more than 0.8 module; otherwise drop the first bar and space so the window
				// still starts on a bar, and keep scanning.
				if (patternIndex == pattern.length - 1) {
					if (patternMatchVariance(counters, pattern, 0.8F) < 0.42F) {
						int[] coordinates = new int[]{patternStart, x};
						return coordinates;
					}

					patternStart += counters[0] + counters[1];
					System.arraycopy(counters, 2, counters, 0, patternIndex - 1);
					counters[patternIndex - 1] = 0;
					counters[patternIndex] = 0;
					--patternIndex;
				} else {
					++patternIndex;
				}

				counters[patternIndex] = 1;
				isWhite ^= true;
			}
		}

		// A pattern that ends at the right edge is still accepted, with its end at the last
		// column.
		if (patternIndex == pattern.length - 1 && patternMatchVariance(counters, pattern, 0.8F) < 0.42F) {
			return new int[]{patternStart, x - 1};
		} else {
			return null;
		}
	}

	/**
	 * Example: counters summing to 34 against the 17-module start pattern give 2 pixels per
	 * module, so each run may be off by at most 1.6 pixels; an 8-module bar measured at 17 pixels
	 * is off by 1. The result is the total difference per pixel, or infinity if any run is too far
	 * off or there are fewer pixels than modules.
	 */
	public static float patternMatchVariance(int[] counters, int[] pattern, float maxIndividualVariance) {
		int numCounters = counters.length;
		int total = 0;
		int patternLength = 0;

		for (int i = 0; i < numCounters; ++i) {
			total += counters[i];
			patternLength += pattern[i];
		}

		if (total < patternLength) {
			return Float.POSITIVE_INFINITY;
		} else {
			float unitBarWidth = (float) total / (float) patternLength;
			maxIndividualVariance *= unitBarWidth;
			float totalVariance = 0.0F;

			for (int x = 0; x < numCounters; ++x) {
				int counter = counters[x];
				float scaledPattern = (float) pattern[x] * unitBarWidth;
				float variance = (float) counter > scaledPattern ? (float) counter - scaledPattern : scaledPattern - (float) counter;
				if (variance > maxIndividualVariance) {
					return Float.POSITIVE_INFINITY;
				}

				totalVariance += variance;
			}

			return totalVariance / (float) total;
		}
	}

	public static ResultPoint[] findVerticalPatterns(BitMatrix matrix, int height, int width, int startRow, int startColumn, int[] pattern) {
		ResultPoint[] result = new ResultPoint[4];
		int[] counters = new int[pattern.length];
		boolean found = false;

		// Probe every 5th row until the pattern appears at startColumn.
		while (startRow < height) {
			int[] loc = findGuardPattern(matrix, startColumn, startRow, width, false, pattern, counters);
			if (loc != null) {
				// Walk upwards to the first row that still shows the pattern.
				while (startRow > 0) {
					int[] previousLoc = findGuardPattern(matrix, startColumn, --startRow, width, false, pattern, counters);
					if (previousLoc == null) {
						++startRow;
						break;
					}

					loc = previousLoc;
				}

				result[0] = new ResultPoint((float) loc[0], (float) startRow);
				result[1] = new ResultPoint((float) loc[1], (float) startRow);
				found = true;
				break;
			}

			startRow += 5;
		}

		// Track the pattern downwards. Each row is searched from the last match's start and
		// accepted only if both ends stay within 5 pixels; more than 25 misses in a row end the
		// tracking.
		int nextRow = startRow + 1;
		if (found) {
			int[] skippedRowCount = new int[]{(int) result[0].getX(), (int) result[1].getX()};
			int skippedRow = 0;

			for (; nextRow < height; ++nextRow) {
				int[] loc = findGuardPattern(matrix, skippedRowCount[0], nextRow, width, false, pattern, counters);
				if (loc != null && Math.abs(skippedRowCount[0] - loc[0]) < 5 && Math.abs(skippedRowCount[1] - loc[1]) < 5) {
					skippedRowCount = loc;
					skippedRow = 0;
				} else {
					if (skippedRow > 25) {
						break;
					}

					++skippedRow;
				}
			}

			// Step back to the last matching row. With a last match at row 100 and misses on rows
			// 101 to 126, the loop stops at 127 with skippedRow 26, giving 100.
			nextRow -= skippedRow + 1;
			result[2] = new ResultPoint((float) skippedRowCount[0], (float) nextRow);
			result[3] = new ResultPoint((float) skippedRowCount[1], (float) nextRow);
		}

		// Patterns spanning fewer than 10 rows are discarded; when nothing was found, the
		// difference is 1, so the result stays all null.
		if (nextRow - startRow < 10) {
			Arrays.fill(result, null);
		}

		return result;
	}
}
