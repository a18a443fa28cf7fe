/*
 * Works on one PDF417 detection column, whose codewords carry row numbers and, in their values mod
 * 30, pieces of the barcode's shape. buildPattern reads column count, row count parts and error
 * correction level from those codewords and, when they pass its range checks, filters out cells
 * that disagree. prune and solve scan the column between two box corners and drop codewords whose
 * row numbers break the expected order. getCounts tallies how many codewords claim each row. All
 * of these remove cells from the shared codeword array by setting them to null.
 */
package com.google.zxing.pdf417.decoder;

import com.google.zxing.ResultPoint;

/**
 * Checks the cells against a BarcodeMetadata decoded from their own values. The left flag selects the
 * top or bottom box edges and shifts the phase of each position.
 */
public final class PatternSolver extends DetectionResultColumn {
    public final boolean left;

    public PatternSolver(BoundingBox boundingBox, boolean left) {
        super(boundingBox);
        this.left = left;
    }

    /**
     * Returns null when no metadata can be built. Otherwise the index is a row number and the
     * entry counts surviving codewords on that row, ignoring rows at or beyond getRowCount.
     * Example: cells on rows 0, 0 and 1 give counts[0] = 2 and counts[1] = 1.
     */
    public int[] getCounts() {
        BarcodeMetadata buildPattern = buildPattern();
        if (buildPattern == null) {
            return null;
        }
        prune(buildPattern);
        int length = buildPattern.getRowCount();
        int[] counts = new int[length];
        for (Codeword cell : getCodewords()) {
            if (cell != null) {
                int position = cell.getRowNumber();
                if (position < length) {
                    counts[position] = counts[position] + 1;
                }
            }
        }
        return counts;
    }

    public boolean isLeft() {
        return this.left;
    }

    /**
     * Checks only value mod 30, against the field its phase selects. Example: on the left column,
     * a cell on row 4 has phase 1, so a value of 37 survives only if the level is 2 and the lower
     * part is 1.
     */
    public final void filter(Codeword[] cells, BarcodeMetadata patternSpec) {
        for (int i = 0; i < cells.length; i++) {
            Codeword cell = cells[i];
            if (cells[i] != null) {
                int value = cell.getValue() % 30;
                int position = cell.getRowNumber();
                if (position > patternSpec.getRowCount()) {
                    cells[i] = null;
                } else {
                    if (!this.left) {
                        position += 2;
                    }
                    int phase = position % 3;
                    if (phase == 0) {
                        if ((value * 3) + 1 != patternSpec.getRowCountUpperPart()) {
                            cells[i] = null;
                        }
                    } else if (phase == 1) {
                        if (value / 3 != patternSpec.getErrorCorrectionLevel() || value % 3 != patternSpec.getRowCountLowerPart()) {
                            cells[i] = null;
                        }
                    } else if (phase == 2 && value + 1 != patternSpec.getColumnCount()) {
                        cells[i] = null;
                    }
                }
            }
        }
    }

    public final void refreshAll() {
        for (Codeword cell : getCodewords()) {
            if (cell != null) {
                cell.setRowNumberAsRowIndicatorColumn();
            }
        }
    }

    /**
     * lastPosition is the last accepted row number, and runLength counts consecutive accepted
     * cells on it. Moving to the next row folds runLength into maxRunLength, so rows 0, 0, 0 then
     * 1 raise it to 3.
     */
    public void solve(BarcodeMetadata patternSpec) {
        Codeword[] cells = getCodewords();
        refreshAll();
        filter(cells, patternSpec);
        BoundingBox box = getBoundingBox();
        ResultPoint topLeft = this.left ? box.getTopLeft() : box.getBottomLeft();
        ResultPoint topRight = this.left ? box.getTopRight() : box.getBottomRight();
        int index = imageRowToCodewordIndex((int) topLeft.getY());
        int endIndex = imageRowToCodewordIndex((int) topRight.getY());
        int lastPosition = -1;
        int runLength = 0;
        int maxRunLength = 1;
        for (; index < endIndex; index++) {
            if (cells[index] != null) {
                Codeword cell = cells[index];
                int position = cell.getRowNumber() - lastPosition;
                if (position == 0) {
                    runLength++;
                } else {
                    if (position == 1) {
                        maxRunLength = Math.max(maxRunLength, runLength);
                    } else if (position < 0 || cell.getRowNumber() >= patternSpec.getRowCount() || position > index) {
                        cells[index] = null;
                        continue;
                    } else {
                        // Widens the jump by the expected cells per row. With last row 3, a cell
                        // on row 5 and maxRunLength 4, position becomes 4, so cells index-1 to
                        // index-4 are checked. position >= index means too few earlier slots
                        // exist.
                        if (maxRunLength > 2) {
                            position *= maxRunLength - 2;
                        }
                        // a jump is only accepted when none of the preceding slots is taken
                        boolean occupied = position >= index;
                        for (int offset = 1; offset <= position && !occupied; offset++) {
                            if (cells[index - offset] != null) {
                                occupied = true;
                            }
                        }
                        if (occupied) {
                            cells[index] = null;
                            continue;
                        }
                    }
                    lastPosition = cell.getRowNumber();
                    runLength = 1;
                }
            }
        }
    }

    /**
     * Unlike solve, it does not filter first. It drops only cells that jump to a row at or beyond
     * getRowCount; backward moves are kept and become lastPosition.
     */
    public final void prune(BarcodeMetadata patternSpec) {
        BoundingBox box = getBoundingBox();
        ResultPoint topLeft = this.left ? box.getTopLeft() : box.getBottomLeft();
        ResultPoint topRight = this.left ? box.getTopRight() : box.getBottomRight();
        int index = imageRowToCodewordIndex((int) topLeft.getY());
        int endIndex = imageRowToCodewordIndex((int) topRight.getY());
        Codeword[] cells = getCodewords();
        int lastPosition = -1;
        int runLength = 0;
        int maxRunLength = 1;
        for (; index < endIndex; index++) {
            if (cells[index] != null) {
                Codeword cell = cells[index];
                cell.setRowNumberAsRowIndicatorColumn();
                int position = cell.getRowNumber() - lastPosition;
                if (position == 0) {
                    runLength++;
                } else {
                    if (position == 1) {
                        maxRunLength = Math.max(maxRunLength, runLength);
                    } else if (cell.getRowNumber() >= patternSpec.getRowCount()) {
                        cells[index] = null;
                        continue;
                    }
                    lastPosition = cell.getRowNumber();
                    runLength = 1;
                }
            }
        }
    }

    /**
     * Each cell feeds one BarcodeValue by phase: phase 0 gives upper part value*3+1, phase 1 gives
     * level value/3 and lower part value%3, and phase 2 gives columns value+1. Example:
     * left-column rows 0, 1 and 2 with values 10, 7 and 4 give 31, level 2, lower part 1 and 5
     * columns.
     */
    public BarcodeMetadata buildPattern() {
        Codeword[] cells = getCodewords();
        BarcodeValue intList = new BarcodeValue();
        BarcodeValue intList2 = new BarcodeValue();
        BarcodeValue intList3 = new BarcodeValue();
        BarcodeValue intList4 = new BarcodeValue();
        for (Codeword cell : cells) {
            if (cell != null) {
                cell.setRowNumberAsRowIndicatorColumn();
                int value = cell.getValue() % 30;
                int position = cell.getRowNumber();
                if (!this.left) {
                    position += 2;
                }
                int phase = position % 3;
                if (phase == 0) {
                    intList2.setValue((value * 3) + 1);
                } else if (phase == 1) {
                    intList4.setValue(value / 3);
                    intList3.setValue(value % 3);
                } else if (phase == 2) {
                    intList.setValue(value + 1);
                }
            }
        }
        // Rejects the metadata when any part has no candidate, the column count is not positive,
        // or upper plus lower lies outside 3 to 90. The example above sums to 32 and passes.
        if (!(intList.getValue().length == 0 || intList2.getValue().length == 0 || intList3.getValue().length == 0 || intList4.getValue().length == 0 || intList.getValue()[0] <= 0 || intList2.getValue()[0] + intList3.getValue()[0] < 3 || intList2.getValue()[0] + intList3.getValue()[0] > 90)) {
            BarcodeMetadata patternSpec = new BarcodeMetadata(intList.getValue()[0], intList2.getValue()[0], intList3.getValue()[0], intList4.getValue()[0]);
            filter(cells, patternSpec);
            return patternSpec;
        }
        return null;
    }

    @Override
    public String toString() {
        return "IsLeft: " + this.left + "\n" + super.toString();
    }
}
