package app.core;

import com.google.zxing.common.detector.MathUtils;
import com.google.zxing.ResultPoint;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;

/**
 * Finds the corners of a dark region in a bit matrix by growing a rectangle
 * outward from a center point until all of its borders are white.
 */
public final class CornerLocator {

	/** The bit matrix representation of the image being processed. */
	public final BitMatrix image;

	/** The width of the image. */
	public final int width;

	/** The height of the image. */
	public final int height;

	/** The initial x-coordinate of the left edge to scan. */
	public final int left;

	/** The initial x-coordinate of the right edge to scan. */
	public final int right;

	/** The initial y-coordinate of the top edge to scan. */
	public final int top;

	/** The initial y-coordinate of the bottom edge to scan. */
	public final int bottom;

	/**
	 * Creates a new CornerLocator for the given image, starting at its center.
	 * 
	 * @param image
	 *            the BitMatrix to search for corners
	 * @throws NotFoundFactory
	 *             if the initial scan area exceeds the image boundaries
	 */
	public CornerLocator(BitMatrix image) throws NotFoundException {
		// Starts a 10-pixel box at the image center, e.g. x 45..55 and y 35..45 for a 100x80
		// image.
		this(image, 10, image.getWidth() / 2, image.getHeight() / 2);
	}

	/**
	 * Creates a new CornerLocator with specific scanning parameters.
	 * 
	 * @param image
	 *            the BitMatrix to search for corners
	 * @param initSize
	 *            initial scan area dimension
	 * @param x
	 *            center x-coordinate to start scanning from
	 * @param y
	 *            center y-coordinate to start scanning from
	 * @throws NotFoundFactory
	 *             if the scanning area exceeds image boundaries
	 */
	public CornerLocator(BitMatrix image, int initSize, int x, int y)
			throws NotFoundException {
		this.image = image;
		height = image.getHeight();
		width = image.getWidth();

		// Integer division, so an odd initSize of 11 gives halfsize 5 and a box 10 pixels wide.
		int halfsize = initSize / 2;
		left = x - halfsize;
		right = x + halfsize;
		top = y - halfsize;
		bottom = y + halfsize;

		// The whole start box must lie inside the image; bottom and right must be strictly below
		// height and width.
		if (top < 0 || left < 0 || bottom >= height || right >= width) {
			throw NotFoundException.getNotFoundInstance();
		}
	}

	/**
	 * Detects and returns the four corners of the region.
	 * 
	 * @return an array containing the four corner points
	 * @throws NotFoundFactory
	 *             if the region reaches the image border or any corner cannot
	 *             be located
	 */
	public ResultPoint[] detect() throws NotFoundException {
		// Works on copies so the start box in the fields stays unchanged and detect can run again
		// from it.
		int left = this.left;
		int right = this.right;
		int top = this.top;
		int bottom = this.bottom;

		boolean outOfBounds = false;
		boolean grew = true;
		boolean rightFound = false;
		boolean bottomFound = false;
		boolean leftFound = false;
		boolean topFound = false;

		// keep pushing the four borders outward while any of them still
		// touches a black pixel
		while (grew) {
			// Growing one side lengthens the lines the other sides scan, so passes repeat until a
			// full pass moves no side.
			grew = false;

			boolean rightHasBlack = true;
			// Before a side first meets black it steps outward even over white lines; once found,
			// it steps only while its line still holds black.
			while ((rightHasBlack || !rightFound) && right < width) {
				rightHasBlack = hasBlackPixel(top, bottom, right, false);
				if (rightHasBlack) {
					right++;
					grew = true;
					rightFound = true;
				} else if (!rightFound) {
					right++;
				}
			}
			// Reaching the image edge fails the search instead of clipping the box.
			if (right >= width) {
				outOfBounds = true;
				break;
			}

			boolean bottomHasBlack = true;
			while ((bottomHasBlack || !bottomFound) && bottom < height) {
				bottomHasBlack = hasBlackPixel(left, right, bottom, true);
				if (bottomHasBlack) {
					bottom++;
					grew = true;
					bottomFound = true;
				} else if (!bottomFound) {
					bottom++;
				}
			}
			if (bottom >= height) {
				outOfBounds = true;
				break;
			}

			boolean leftHasBlack = true;
			while ((leftHasBlack || !leftFound) && left >= 0) {
				leftHasBlack = hasBlackPixel(top, bottom, left, false);
				if (leftHasBlack) {
					left--;
					grew = true;
					leftFound = true;
				} else if (!leftFound) {
					left--;
				}
			}
			if (left < 0) {
				outOfBounds = true;
				break;
			}

			boolean topHasBlack = true;
			while ((topHasBlack || !topFound) && top >= 0) {
				topHasBlack = hasBlackPixel(left, right, top, true);
				if (topHasBlack) {
					top--;
					grew = true;
					topFound = true;
				} else if (!topFound) {
					top--;
				}
			}
			if (top < 0) {
				outOfBounds = true;
				break;
			}
		}

		if (outOfBounds) {
			throw NotFoundException.getNotFoundInstance();
		}

		// Find corners using rotating scan lines
		int maxSize = right - left;

		// z is searched from the bottom-left corner, t from top-left, x from top-right and y from
		// bottom-right.
		ResultPoint z = null;
		// Each step moves a diagonal one pixel further in from the corner, so the first hit is the
		// black pixel nearest that corner; none within maxSize steps fails.
		for (int i = 1; i < maxSize; i++) {
			z = findBlackPointOnSegment(left, bottom - i, left + i, bottom);
			if (z != null) {
				break;
			}
		}
		if (z == null) {
			throw NotFoundException.getNotFoundInstance();
		}

		ResultPoint t = null;
		// go down right
		for (int i = 1; i < maxSize; i++) {
			t = findBlackPointOnSegment(left, top + i, left + i, top);
			if (t != null) {
				break;
			}
		}
		if (t == null) {
			throw NotFoundException.getNotFoundInstance();
		}

		ResultPoint x = null;
		// go down left
		for (int i = 1; i < maxSize; i++) {
			x = findBlackPointOnSegment(right, top + i, right - i, top);
			if (x != null) {
				break;
			}
		}
		if (x == null) {
			throw NotFoundException.getNotFoundInstance();
		}

		ResultPoint y = null;
		// go up left
		for (int i = 1; i < maxSize; i++) {
			y = findBlackPointOnSegment(right, bottom - i, right - i, bottom);
			if (y != null) {
				break;
			}
		}
		if (y == null) {
			throw NotFoundException.getNotFoundInstance();
		}

		// Return corners in expected order
		return expandCorners(y, z, x, t);
	}

	/**
	 * Checks if there are any black pixels along a horizontal or vertical line.
	 * 
	 * @param a
	 *            starting coordinate
	 * @param b
	 *            ending coordinate
	 * @param fixed
	 *            fixed coordinate
	 * @param horizontal
	 *            true to scan horizontally, false for vertical scan
	 * @return true if any black pixels are found
	 */
	public final boolean hasBlackPixel(int a, int b, int fixed, boolean horizontal) {
		// Both ends a and b are inclusive; in the vertical scan fixed is the column, in the
		// horizontal scan the row.
		if (horizontal) {
			for (int x = a; x <= b; x++) {
				if (image.get(x, fixed)) {
					return true;
				}
			}
		} else {
			for (int y = a; y <= b; y++) {
				if (image.get(fixed, y)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Finds the first black pixel along a line segment.
	 * 
	 * @param aX
	 *            starting x-coordinate
	 * @param aY
	 *            starting y-coordinate
	 * @param bX
	 *            ending x-coordinate
	 * @param bY
	 *            ending y-coordinate
	 * @return the first black pixel found as an ImagePoint, or null if none
	 *         found
	 */
	public final ResultPoint findBlackPointOnSegment(float aX, float aY, float bX,
			float bY) {
		// For the i >= 1 segments detect passes dist is at least 1, e.g. i = 3 gives round(4.24) =
		// 4 samples.
		int dist = MathUtils.round(MathUtils.distance(aX, aY, bX, bY));
		float xStep = (bX - aX) / dist;
		float yStep = (bY - aY) / dist;

		// Samples run from the start point and stop one step short of the end point.
		for (int i = 0; i < dist; i++) {
			int x = MathUtils.round(aX + i * xStep);
			int y = MathUtils.round(aY + i * yStep);
			// A set bit in a zxing BitMatrix is a black pixel.
			if (image.get(x, y)) {
				return new ResultPoint(x, y);
			}
		}
		return null;
	}

	/**
	 * Shifts each corner point by one pixel; the directions depend on which
	 * half of the image the first point lies in.
	 *
	 * @return array of adjusted corner points
	 */
	public final ResultPoint[] expandCorners(ResultPoint z, ResultPoint t, ResultPoint x,
			ResultPoint y) {
		// first point lies in the left half of the image
		if (z.getX() < width / 2.0f) {
			// With detect's argument order the result is top-left, bottom-left, top-right,
			// bottom-right, and the half-image test reads the bottom-right point.
			return new ResultPoint[] { new ResultPoint(y.getX() - 1f,
					y.getY() + 1f), new ResultPoint(t.getX() + 1f,
							t.getY() + 1f), new ResultPoint(
									x.getX() - 1f, x.getY() - 1f),
					new ResultPoint(z.getX() + 1f, z.getY() - 1f) };
		}
		return new ResultPoint[] { new ResultPoint(y.getX() + 1f,
				y.getY() + 1f), new ResultPoint(t.getX() + 1f,
						t.getY() - 1f), new ResultPoint(x.getX() - 1f,
								x.getY() + 1f), new ResultPoint(z.getX() - 1f,
										z.getY() - 1f) };
	}
}
