package app.core;

import com.google.zxing.oned.OneDReader;
import com.google.zxing.NotFoundException;

/**
 * Reader base that keeps reusable count and weight buffers and offers helpers
 * for adjusting counts and matching them against width patterns.
 */
public abstract class ScoreTracker extends OneDReader {

	public final int[] bucketCounts;

	public final int[] windowCounts;

	public final float[] bucketWeights;

	public final float[] bucketScores;

	public final int[] lowerCounts;

	public final int[] upperCounts;

	public ScoreTracker() {
		// Buffers are allocated once, and the getters return these same arrays, so every user of
		// one instance reads and overwrites shared data.
		bucketCounts = new int[4];
		windowCounts = new int[8];
		bucketWeights = new float[4];
		bucketScores = new float[4];
		// Each half buffer holds windowCounts.length / 2 = 4 entries.
		lowerCounts = new int[windowCounts.length / 2];
		upperCounts = new int[windowCounts.length / 2];
	}

	/**
	 * Decrements the count whose score is lowest.
	 * 
	 * @param counts
	 *            the counts
	 * @param scores
	 *            the scores
	 */
	public static void decrementAtMin(int[] counts, float[] scores) {
		// Only the first counts.length scores are read; on ties the lowest index wins because the
		// test is strict.
		int min = 0;
		float minValue = scores[0];
		for (int i = 1; i < counts.length; i++) {
			if (scores[i] < minValue) {
				minValue = scores[i];
				min = i;
			}
		}
		counts[min]--;
	}

	/**
	 * Increments the count whose score is highest.
	 * 
	 * @param counts
	 *            the counts
	 * @param scores
	 *            the scores
	 */
	public static void incrementAtMax(int[] counts, float[] scores) {
		// Ties go to the lowest index; scores must be at least as long as counts.
		int max = 0;
		float maxValue = scores[0];
		for (int i = 1; i < counts.length; i++) {
			if (scores[i] > maxValue) {
				maxValue = scores[i];
				max = i;
			}
		}
		counts[max]++;
	}

	/**
	 * Checks that the first two counts make up the expected share of the four
	 * and that the largest count is less than ten times the smallest.
	 */
	public static boolean isRatioInRange(int[] counts) {
		int modulesA = counts[0] + counts[1];
		int modulesB = counts[2] + modulesA + counts[3];
		// Share of the first two counts in the total, e.g. {5,6,1,1} gives 11/13 = 0.846, which
		// passes; all-zero counts give NaN and fail.
		float ratio = (float) modulesA / modulesB;
		if (!(ratio >= 0.7916667f && ratio <= 0.89285713f)) {
			return false;
		}

		int minCount = Integer.MAX_VALUE;
		int maxCount = Integer.MIN_VALUE;
		for (int count : counts) {
			if (count > maxCount) {
				maxCount = count;
			}
			if (count < minCount) {
				minCount = count;
			}
		}
		// A zero count makes 10 * min = 0, so it always fails; {9,1,1,1} passes since 9 < 10.
		return maxCount < 10 * minCount;
	}

	/**
	 * Returns the index of the first pattern whose variance against the counts
	 * is below 0.2.
	 */
	public static int findBestMatch(int[] counts, int[][] correctWidths) throws NotFoundException {
		// Returns the first pattern under 0.2, not the lowest variance, so pattern order decides
		// ties; 0.45 is the per-element limit passed to the variance check.
		for (int i = 0; i < correctWidths.length; i++) {
			float tolerance = OneDReader.patternMatchVariance(counts, correctWidths[i], 0.45f);
			if (tolerance < 0.2f) {
				return i;
			}
		}
		throw NotFoundException.getNotFoundInstance();
	}

	public final int[] getBucketCounts() {
		return bucketCounts;
	}

	public final int[] getUpperCounts() {
		return upperCounts;
	}

	public final float[] getBucketScores() {
		return bucketScores;
	}

	public final int[] getLowerCounts() {
		return lowerCounts;
	}

	public final float[] getBucketWeights() {
		return bucketWeights;
	}

	public final int[] getWindowCounts() {
		return windowCounts;
	}

}
