package app.core;

/**
 * Checks the cells against a PatternSpec decoded from their own values. The left flag selects the
 * top or bottom box edges and shifts the phase of each position.
 */
public final class PatternSolver extends BaseSolver {
    public final boolean left;

    public PatternSolver(BoundingBox boundingBox, boolean left) {
        super(boundingBox);
        this.left = left;
    }

    /**
     * Returns null when no spec can be built. Otherwise it counts cells per position and ignores
     * positions at or past the spec length.
     */
    public int[] getCounts() {
        PatternSpec buildPattern = buildPattern();
        if (buildPattern == null) {
            return null;
        }
        prune(buildPattern);
        int length = buildPattern.getLength();
        int[] counts = new int[length];
        for (Cell cell : getCells()) {
            if (cell != null) {
                int position = cell.getPosition();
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
     * Takes each value mod 30 and sets phase to position mod 3, adding 2 first when not left.
     * Phase 0 needs D = 3v+1, phase 1 needs B = v/3 and C = v%3, phase 2 needs A = v+1. For
     * example, v = 17 in phase 1 needs B = 5 and C = 2.
     */
    public final void filter(Cell[] cells, PatternSpec patternSpec) {
        for (int i = 0; i < cells.length; i++) {
            Cell cell = cells[i];
            if (cells[i] != null) {
                int value = cell.getValue() % 30;
                int position = cell.getPosition();
                // A position equal to the length is kept here; only larger positions are removed.
                if (position > patternSpec.getLength()) {
                    cells[i] = null;
                } else {
                    if (!this.left) {
                        position += 2;
                    }
                    int phase = position % 3;
                    if (phase == 0) {
                        if ((value * 3) + 1 != patternSpec.getD()) {
                            cells[i] = null;
                        }
                    } else if (phase == 1) {
                        if (value / 3 != patternSpec.getB() || value % 3 != patternSpec.getC()) {
                            cells[i] = null;
                        }
                    } else if (phase == 2 && value + 1 != patternSpec.getA()) {
                        cells[i] = null;
                    }
                }
            }
        }
    }

    public final void refreshAll() {
        for (Cell cell : getCells()) {
            if (cell != null) {
                cell.update();
            }
        }
    }

    /**
     * Refreshes and filters every cell, then walks from one edge to the other and removes cells
     * whose position jump breaks the sequence.
     */
    public void solve(PatternSpec patternSpec) {
        Cell[] cells = getCells();
        refreshAll();
        filter(cells, patternSpec);
        BoundingBox box = getBox();
        Listener topLeft = this.left ? box.getTopLeft() : box.getBottomLeft();
        Listener topRight = this.left ? box.getTopRight() : box.getBottomRight();
        int index = toIndex((int) topLeft.getValue());
        int endIndex = toIndex((int) topRight.getValue());
        int lastPosition = -1;
        int runLength = 0;
        int maxRunLength = 1;
        for (; index < endIndex; index++) {
            if (cells[index] != null) {
                Cell cell = cells[index];
                int position = cell.getPosition() - lastPosition;
                // The same position as the last kept cell extends the current run.
                if (position == 0) {
                    runLength++;
                } else {
                    if (position == 1) {
                        maxRunLength = Math.max(maxRunLength, runLength);
                    } else if (position < 0 || cell.getPosition() >= patternSpec.getLength() || position > index) {
                        cells[index] = null;
                        continue;
                    } else {
                        // Scales the gap by the longest run minus 2. For example, a gap of 2 with
                        // a longest run of 4 needs 4 empty slots before index.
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
                    lastPosition = cell.getPosition();
                    runLength = 1;
                }
            }
        }
    }

    /**
     * Updates each cell, then removes only cells that jump by more than one to a position at or
     * past the spec length. Repeats and single steps are kept even past the length.
     */
    public final void prune(PatternSpec patternSpec) {
        BoundingBox box = getBox();
        Listener topLeft = this.left ? box.getTopLeft() : box.getBottomLeft();
        Listener topRight = this.left ? box.getTopRight() : box.getBottomRight();
        int index = toIndex((int) topLeft.getValue());
        int endIndex = toIndex((int) topRight.getValue());
        Cell[] cells = getCells();
        int lastPosition = -1;
        int runLength = 0;
        int maxRunLength = 1;
        for (; index < endIndex; index++) {
            if (cells[index] != null) {
                Cell cell = cells[index];
                cell.update();
                int position = cell.getPosition() - lastPosition;
                if (position == 0) {
                    runLength++;
                } else {
                    if (position == 1) {
                        maxRunLength = Math.max(maxRunLength, runLength);
                    } else if (cell.getPosition() >= patternSpec.getLength()) {
                        cells[index] = null;
                        continue;
                    }
                    lastPosition = cell.getPosition();
                    runLength = 1;
                }
            }
        }
    }

    /**
     * Sorts each cell's decoded value into A, D, C or B by phase and uses the first value of each.
     * Returns null if a phase has no cells, if A is not positive, or if D + C falls outside 3 to
     * 90. For example, D = 4 and C = 2 gives 6, which is accepted.
     */
    public PatternSpec buildPattern() {
        Cell[] cells = getCells();
        IntList intList = new IntList();
        IntList intList2 = new IntList();
        IntList intList3 = new IntList();
        IntList intList4 = new IntList();
        for (Cell cell : cells) {
            if (cell != null) {
                cell.update();
                int value = cell.getValue() % 30;
                int position = cell.getPosition();
                if (!this.left) {
                    position += 2;
                }
                int phase = position % 3;
                if (phase == 0) {
                    intList2.add((value * 3) + 1);
                } else if (phase == 1) {
                    intList4.add(value / 3);
                    intList3.add(value % 3);
                } else if (phase == 2) {
                    intList.add(value + 1);
                }
            }
        }
        if (!(intList.toArray().length == 0 || intList2.toArray().length == 0 || intList3.toArray().length == 0 || intList4.toArray().length == 0 || intList.toArray()[0] <= 0 || intList2.toArray()[0] + intList3.toArray()[0] < 3 || intList2.toArray()[0] + intList3.toArray()[0] > 90)) {
            PatternSpec patternSpec = new PatternSpec(intList.toArray()[0], intList2.toArray()[0], intList3.toArray()[0], intList4.toArray()[0]);
            // Removes cells that disagree with the chosen spec before returning it.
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
