/*
 * Factors a square basis, built from columns of a SparseMatrix or from implicit slack columns,
 * into row- and column-permuted L and U factors, then solves with them forward (ftran) and
 * transposed (btran). factorize must run first: it sets m, the permutations and the factors, and
 * clears the eta list. After each basis change, update appends one eta transform, which ftran
 * applies after the LU solve and btran applies before it. needsRefactor reports when the eta list
 * has grown enough that factorize should run again. The scratch arrays denseWork and inNz are
 * shared by all methods and must be all-zero and all-false again when each method returns.
 */
package org.ixmerex.pl.milp2;

import java.util.Arrays;

/**
 * Sparse LU factorization of a basis matrix with Markowitz pivoting and
 * product-form (eta) updates between refactorizations.
 */
public final class SparseLU {

    /**
     * Pivots smaller than this in magnitude are rejected, both in the singleton queue and in the
     * Markowitz search; a column whose largest entry is below it is skipped.
     */
    private static final double PIVOT_TOL = 1e-12;

    /**
     * Threshold factors: a candidate must be at least tau times the largest magnitude in its
     * active column. For a column maximum of 5, pass 0 needs at least 0.5 and pass 1 needs at
     * least 5e-4.
     */
    private static final double MARKOWITZ_TAU = 0.1;
    private static final double FALLBACK_TAU = 1.0e-4;
    /**
     * Entries of magnitude at or below this are dropped from the active matrix and from L and U;
     * the negated comparisons used with it also drop NaN.
     */
    private static final double DROP_TOL = 1e-14;

    /**
     * Dimension from the last factorize; update, ftran and btran loop over it.
     */
    private int m;

    /**
     * rowPerm[step] is the row pivoted at that step and colPerm[step] is the basis position;
     * rowPos and colPos are the inverses.
     */
    private int[] rowPerm;
    private int[] colPerm;
    private int[] rowPos;
    private int[] colPos;

    /**
     * L is stored by pivot step: the rows eliminated at step k and their multipliers. The row
     * indices are turned into step positions once factorization ends.
     */
    private int[][] lRowPos;
    private double[][] lVal;
    private int[] lLen;

    /**
     * U is stored by pivot step as the pivot row's off-diagonal entries, with column indices later
     * turned into step positions; the diagonal is kept apart. baseNnz counts the nonzeros of the
     * diagonal, U and L.
     */
    private double[] uDiag;
    private int[][] uColPos;
    private double[][] uVal;
    private int[] uLen;
    private int baseNnz;

    /**
     * Eta file indexed by update order. The arrays double in update once etaCount reaches maxEtas.
     */
    private int maxEtas = 80;
    private int etaCount;
    private int etaTotalNnz;
    private int[] etaPivotRow = new int[maxEtas];
    private double[] etaPivotVal = new double[maxEtas];
    private int[][] etaIdx = new int[maxEtas][];
    private double[][] etaVal = new double[maxEtas][];

    /**
     * Set when factorize finds no acceptable pivot; singularPositions then holds the basis
     * positions left unpivoted.
     */
    private boolean singular;
    private int[] singularPositions;
    private int singularCount;

    /**
     * Scratch shared by factorize, ftran and btran. Entries must be zero or false between uses,
     * because the sparse scatter relies on it.
     */
    private double[] denseWork = new double[0];
    private int[] nzList = new int[0];
    private boolean[] inNz = new boolean[0];

    public boolean isSingular() {
        return singular;
    }

    public int[] getSingularPositions() {
        // Returns only the first singularCount entries, so the result is empty after a successful
        // factorize.
        return Arrays.copyOf(singularPositions, singularCount);
    }

    public int getEtaCount() {
        return etaCount;
    }

    public int getRefactorFrequency() {
        // Clamps m/3 into the range 35 to 80: m=90 gives 35, m=150 gives 50, and m=300 gives 80.
        return Math.max(35, Math.min(80, Math.max(35, m / 3)));
    }

    public boolean needsRefactor() {
        if (etaCount >= getRefactorFrequency())
            return true;
        // Also refactor early once at least 16 etas hold more than twice max(m, baseNnz) nonzeros;
        // with m=100 and baseNnz=400 the limit is 800.
        if (etaCount >= 16 && etaTotalNnz > 2 * Math.max(m, baseNnz))
            return true;
        return false;
    }

    private void ensureWorkCapacity(int dim) {
        // Grows only. Newly allocated arrays are zeroed and false, which keeps the scratch
        // invariant.
        if (denseWork.length < dim) {
            denseWork = new double[dim];
            nzList = new int[dim];
            inNz = new boolean[dim];
        }
    }

    /**
     * basis[j] below mat.baseN is a column of mat; any other value is a slack column for row
     * basis[j]-baseN. Returns true when all dim steps find a pivot. Returns false when singular,
     * after pairing the leftover rows and columns onto unit-diagonal steps.
     */
    public boolean factorize(SparseMatrix mat, int[] basis, int dim) {
        this.m = dim;
        this.etaCount = 0;
        this.etaTotalNnz = 0;
        this.singular = false;
        this.singularCount = 0;
        this.baseNnz = 0;

        ensureWorkCapacity(dim);

        // Reallocates only to grow; every step below overwrites its own L, U and diagonal slots.
        if (rowPerm == null || rowPerm.length < dim) {
            rowPerm = new int[dim];
            colPerm = new int[dim];
            rowPos = new int[dim];
            colPos = new int[dim];
            lRowPos = new int[dim][];
            lVal = new double[dim][];
            lLen = new int[dim];
            uDiag = new double[dim];
            uColPos = new int[dim][];
            uVal = new double[dim][];
            uLen = new int[dim];
            singularPositions = new int[dim];
        }

        final int baseN = mat.baseN;

        // The first pass counts entries per row so the active row arrays start large enough; rows
        // at or beyond dim are outside the basis and are ignored.
        final int[] rowCap = new int[dim];
        final int[][] actRowCols = new int[dim][];
        final double[][] actRowVals = new double[dim][];
        final int[] actRowLen = new int[dim];

        final int[] colCap = new int[dim];
        final int[][] actColRows = new int[dim][];
        final int[] actColLen = new int[dim];

        for (int j = 0; j < dim; j++) {
            final int colIdx = basis[j];
            if (colIdx < baseN) {
                final int len = mat.getColLen(colIdx);
                colCap[j] = Math.max(4, len);
                final int[] cRows = mat.getColRows(colIdx);
                for (int t = 0; t < len; t++) {
                    final int r = cRows[t];
                    if (r < dim)
                        rowCap[r]++;
                }
            } else {
                final int r = colIdx - baseN;
                colCap[j] = 4;
                if (r >= 0 && r < dim)
                    rowCap[r]++;
            }
        }

        // Adds 2 slots of slack (minimum 4) so that fill-in during elimination rarely forces a
        // copy.
        for (int i = 0; i < dim; i++) {
            final int rc = Math.max(4, rowCap[i] + 2);
            actRowCols[i] = new int[rc];
            actRowVals[i] = new double[rc];
            actColRows[i] = new int[Math.max(4, colCap[i] + 2)];
        }

        // Builds the active matrix twice: rows hold column indices with values, and columns hold
        // only row indices. Any value lookup by column therefore goes through findValInRow.
        for (int j = 0; j < dim; j++) {
            final int colIdx = basis[j];
            if (colIdx < baseN) {
                final int len = mat.getColLen(colIdx);
                final int[] cRows = mat.getColRows(colIdx);
                final double[] cVals = mat.getColVals(colIdx);
                for (int t = 0; t < len; t++) {
                    final int r = cRows[t];
                    final double v = cVals[t];
                    if (r >= dim || !(Math.abs(v) > DROP_TOL))
                        continue;

                    int rp = actRowLen[r];
                    // Capacity doubles when full, in the same way for every append below.
                    if (rp >= actRowCols[r].length) {
                        actRowCols[r] = Arrays.copyOf(actRowCols[r], actRowCols[r].length * 2);
                        actRowVals[r] = Arrays.copyOf(actRowVals[r], actRowVals[r].length * 2);
                    }
                    actRowCols[r][rp] = j;
                    actRowVals[r][rp] = v;
                    actRowLen[r] = rp + 1;

                    int cp = actColLen[j];
                    if (cp >= actColRows[j].length)
                        actColRows[j] = Arrays.copyOf(actColRows[j], actColRows[j].length * 2);
                    actColRows[j][cp] = r;
                    actColLen[j] = cp + 1;
                }
            } else {
                // slack column: a single -1 entry in row (colIdx - baseN)
                final int r = colIdx - baseN;
                if (r >= 0 && r < dim) {
                    int rp = actRowLen[r];
                    if (rp >= actRowCols[r].length) {
                        actRowCols[r] = Arrays.copyOf(actRowCols[r], actRowCols[r].length * 2);
                        actRowVals[r] = Arrays.copyOf(actRowVals[r], actRowVals[r].length * 2);
                    }
                    actRowCols[r][rp] = j;
                    actRowVals[r][rp] = -1.0;
                    actRowLen[r] = rp + 1;

                    int cp = actColLen[j];
                    if (cp >= actColRows[j].length)
                        actColRows[j] = Arrays.copyOf(actColRows[j], actColRows[j].length * 2);
                    actColRows[j][cp] = r;
                    actColLen[j] = cp + 1;
                }
            }
        }

        final boolean[] rowDone = new boolean[dim];
        final boolean[] colDone = new boolean[dim];
        // -1 marks a row or column not yet assigned a pivot step.
        Arrays.fill(rowPos, 0, dim, -1);
        Arrays.fill(colPos, 0, dim, -1);

        // Singleton queue: column j is stored as j, row i as -(i + 1)
        final int[] singQueue = new int[dim * 2];
        // The queue holds 2*dim codes and never wraps. Every later push checks sqTail, so once the
        // queue is full, further singletons are found only by the Markowitz search, where they
        // cost zero.
        int sqHead = 0, sqTail = 0;

        // Seeds the queue with every column and row that starts with exactly one entry.
        for (int i = 0; i < dim; i++) {
            if (actColLen[i] == 1)
                singQueue[sqTail++] = i;
            if (actRowLen[i] == 1)
                singQueue[sqTail++] = -(i + 1);
        }

        for (int step = 0; step < dim; step++) {
            int pivRow = -1;
            int pivCol = -1;
            double pivVal = 0.0;

            boolean isSingleton = false;

            // Entries can be stale because counts change after they are queued, so each is checked
            // again when popped. The head only advances, so a candidate rejected for a tiny value
            // is consumed.
            while (sqHead < sqTail) {
                int code = singQueue[sqHead++];
                if (code >= 0) {
                    int j = code;
                    // A column singleton has one remaining row; its value is looked up in that
                    // row, because columns store no values.
                    if (colDone[j] || actColLen[j] != 1)
                        continue;
                    int r = actColRows[j][0];
                    if (rowDone[r])
                        continue;
                    double v = findValInRow(actRowCols[r], actRowVals[r], actRowLen[r], j);
                    if (Math.abs(v) >= PIVOT_TOL) {
                        pivRow = r;
                        pivCol = j;
                        pivVal = v;
                        isSingleton = true;
                        break;
                    }
                } else {
                    int r = -(code + 1);
                    if (rowDone[r] || actRowLen[r] != 1)
                        continue;
                    int j = actRowCols[r][0];
                    double v = actRowVals[r][0];
                    if (!colDone[j] && Math.abs(v) >= PIVOT_TOL) {
                        pivRow = r;
                        pivCol = j;
                        pivVal = v;
                        isSingleton = true;
                        break;
                    }
                }
            }

            // Markowitz search with threshold pivoting; the second pass relaxes the threshold
            if (!isSingleton) {
                // Picks the smallest Markowitz cost (column count - 1) * (row count - 1) and
                // breaks ties by larger magnitude. A 3-entry column meeting a 2-entry row costs
                // 2*1=2.
                long bestMarkowitz = Long.MAX_VALUE;
                double bestScoreVal = 0.0;

                // The relaxed pass runs only when the strict pass found no pivot at all.
                for (int pass = 0; pass < 2 && pivRow < 0; pass++) {
                    double tau = (pass == 0) ? MARKOWITZ_TAU : FALLBACK_TAU;

                    for (int j = 0; j < dim; j++) {
                        if (colDone[j] || actColLen[j] == 0)
                            continue;

                        double cMax = 0.0;
                        final int[] cRows = actColRows[j];
                        final int cLen = actColLen[j];
                        for (int t = 0; t < cLen; t++) {
                            int r = cRows[t];
                            double v = Math.abs(findValInRow(actRowCols[r], actRowVals[r], actRowLen[r], j));
                            if (v > cMax)
                                cMax = v;
                        }

                        if (cMax < PIVOT_TOL)
                            continue;
                        double thresh = Math.max(PIVOT_TOL, tau * cMax);

                        long cDeg = cLen - 1L;
                        for (int t = 0; t < cLen; t++) {
                            int r = cRows[t];
                            double v = findValInRow(actRowCols[r], actRowVals[r], actRowLen[r], j);
                            double av = Math.abs(v);
                            if (av >= thresh) {
                                long mk = cDeg * (actRowLen[r] - 1L);
                                if (mk < bestMarkowitz || (mk == bestMarkowitz && av > bestScoreVal)) {
                                    bestMarkowitz = mk;
                                    bestScoreVal = av;
                                    pivRow = r;
                                    pivCol = j;
                                    pivVal = v;
                                }
                            }
                        }
                        // A zero-cost pivot cannot be beaten on cost, so the scan of later columns
                        // stops, even though one of them might offer a larger magnitude.
                        if (bestMarkowitz == 0L)
                            break;
                    }
                }
            }

            // With no acceptable pivot, every unpivoted basis position is reported. The remaining
            // rows and columns are assigned to the remaining steps in index order, with diagonal 1
            // and empty L and U.
            if (pivRow < 0) {
                singular = true;
                for (int j = 0; j < dim; j++) {
                    if (!colDone[j])
                        singularPositions[singularCount++] = j;
                }
                int remStep = step;
                for (int i = 0; i < dim; i++) {
                    if (!rowDone[i]) {
                        rowPerm[remStep] = i;
                        rowPos[i] = remStep;
                        remStep++;
                    }
                }
                remStep = step;
                for (int j = 0; j < dim; j++) {
                    if (!colDone[j]) {
                        colPerm[remStep] = j;
                        colPos[j] = remStep;
                        uDiag[remStep] = 1.0;
                        lLen[remStep] = 0;
                        uLen[remStep] = 0;
                        remStep++;
                    }
                }
                break;
            }

            rowPerm[step] = pivRow;
            colPerm[step] = pivCol;
            rowPos[pivRow] = step;
            colPos[pivCol] = step;
            rowDone[pivRow] = true;
            colDone[pivCol] = true;
            uDiag[step] = pivVal;

            int pRowLen = actRowLen[pivRow];
            int[] pCols = actRowCols[pivRow];
            double[] pVals = actRowVals[pivRow];

            // The U row is the pivot row's other entries, still indexed by basis position at this
            // point.
            int uCount = 0;
            int[] uTmpCols = new int[pRowLen];
            double[] uTmpVals = new double[pRowLen];

            for (int k = 0; k < pRowLen; k++) {
                int c = pCols[k];
                double v = pVals[k];
                if (c == pivCol || !(Math.abs(v) > DROP_TOL))
                    continue;
                uTmpCols[uCount] = c;
                uTmpVals[uCount] = v;
                uCount++;
            }
            // Removes the pivot row from every column it touches, including columns whose tiny
            // entries were left out of U. A column left with one row becomes a singleton
            // candidate.
            for (int k = 0; k < pRowLen; k++) {
                int c = pCols[k];
                if (c == pivCol)
                    continue;
                removeRowFromCol(actColRows[c], actColLen, c, pivRow);
                if (!colDone[c] && actColLen[c] == 1 && sqTail < singQueue.length) {
                    singQueue[sqTail++] = c;
                }
            }

            uLen[step] = uCount;
            uColPos[step] = uCount > 0 ? Arrays.copyOf(uTmpCols, uCount) : null;
            uVal[step] = uCount > 0 ? Arrays.copyOf(uTmpVals, uCount) : null;
            baseNnz += 1 + uCount;

            // Every remaining row of the pivot column is eliminated with multiplier a[r][pivCol] /
            // pivVal.
            int cLen = actColLen[pivCol];
            int[] cRows = actColRows[pivCol];
            int lCount = 0;
            int[] lTmpRows = new int[cLen];
            double[] lTmpVals = new double[cLen];

            for (int t = 0; t < cLen; t++) {
                int r = cRows[t];
                if (r == pivRow || rowDone[r])
                    continue;

                // Takes the pivot-column entry out of row r and returns its value, or 0 if the row
                // has none.
                double aRP = removeColFromRow(actRowCols[r], actRowVals[r], actRowLen, r, pivCol);
                double mult = aRP / pivVal;
                // A negligible multiplier leaves the row unchanged apart from losing that entry,
                // which may leave it a singleton.
                if (Math.abs(mult) <= DROP_TOL) {
                    if (actRowLen[r] == 1 && sqTail < singQueue.length)
                        singQueue[sqTail++] = -(r + 1);
                    continue;
                }
                lTmpRows[lCount] = r;
                lTmpVals[lCount] = mult;
                lCount++;

                // An empty U row creates no fill-in, so only the multiplier is recorded.
                if (uCount == 0) {
                    if (actRowLen[r] == 1 && sqTail < singQueue.length)
                        singQueue[sqTail++] = -(r + 1);
                    continue;
                }

                // Scatter row r into the dense work array, apply the update, then gather it back
                int rLen = actRowLen[r];
                int[] rCols = actRowCols[r];
                double[] rVals = actRowVals[r];
                int nzCnt = 0;
                for (int k = 0; k < rLen; k++) {
                    int c = rCols[k];
                    denseWork[c] = rVals[k];
                    nzList[nzCnt++] = c;
                    inNz[c] = true;
                }

                // Computes row r minus mult times the U row. A column not yet in row r is fill-in,
                // so r is appended to that column's row list.
                for (int k = 0; k < uCount; k++) {
                    int c = uTmpCols[k];
                    double upd = -mult * uTmpVals[k];
                    if (!inNz[c]) {
                        denseWork[c] = upd;
                        nzList[nzCnt++] = c;
                        inNz[c] = true;
                        int cp = actColLen[c];
                        if (cp >= actColRows[c].length)
                            actColRows[c] = Arrays.copyOf(actColRows[c], actColRows[c].length * 2);
                        actColRows[c][cp] = r;
                        actColLen[c] = cp + 1;
                    } else {
                        denseWork[c] += upd;
                    }
                }

                // Allocating without copying is enough, because the row's contents now live in
                // denseWork and nzList.
                if (nzCnt > actRowCols[r].length) {
                    int newCap = Math.max(nzCnt + 4, actRowCols[r].length * 2);
                    actRowCols[r] = new int[newCap];
                    actRowVals[r] = new double[newCap];
                }

                // The gather also zeroes denseWork and clears inNz. Entries that cancel to within
                // DROP_TOL are removed from their column lists and may create new singleton
                // columns.
                int newLen = 0;
                for (int k = 0; k < nzCnt; k++) {
                    int c = nzList[k];
                    double v = denseWork[c];
                    denseWork[c] = 0.0;
                    inNz[c] = false;
                    if (Math.abs(v) > DROP_TOL) {
                        actRowCols[r][newLen] = c;
                        actRowVals[r][newLen] = v;
                        newLen++;
                    } else {
                        removeRowFromCol(actColRows[c], actColLen, c, r);
                        if (!colDone[c] && actColLen[c] == 1 && sqTail < singQueue.length)
                            singQueue[sqTail++] = c;
                    }
                }
                actRowLen[r] = newLen;
                if (actRowLen[r] == 1 && sqTail < singQueue.length)
                    singQueue[sqTail++] = -(r + 1);
            }

            lLen[step] = lCount;
            lRowPos[step] = lCount > 0 ? Arrays.copyOf(lTmpRows, lCount) : null;
            lVal[step] = lCount > 0 ? Arrays.copyOf(lTmpVals, lCount) : null;
            baseNnz += lCount;

            // Pivot row and column storage is no longer read and is released.
            actRowCols[pivRow] = null;
            actRowVals[pivRow] = null;
            actColRows[pivCol] = null;
        }

        // Convert stored row/column indices into pivot-step positions
        for (int k = 0; k < dim; k++) {
            // After this, L and U refer only to step positions, so ftran and btran work wholly in
            // permuted space between the two permutation steps.
            int ll = lLen[k];
            if (ll > 0) {
                int[] lr = lRowPos[k];
                for (int t = 0; t < ll; t++)
                    lr[t] = rowPos[lr[t]];
            }
            int ul = uLen[k];
            if (ul > 0) {
                int[] uc = uColPos[k];
                for (int t = 0; t < ul; t++)
                    uc[t] = colPos[uc[t]];
            }
        }
        return !singular;
    }

    /**
     * Linear scan of the row; returns 0.0 when the column is absent.
     */
    private static double findValInRow(int[] cols, double[] vals, int len, int targetCol) {
        for (int k = 0; k < len; k++)
            if (cols[k] == targetCol)
                return vals[k];
        return 0.0;
    }

    /**
     * Removes the first match by moving the last entry into its slot, so entry order is not kept.
     * Returns 0.0 and changes nothing when the column is absent.
     */
    private static double removeColFromRow(int[] cols, double[] vals, int[] rowLen, int r, int targetCol) {
        int len = rowLen[r];
        for (int k = 0; k < len; k++) {
            if (cols[k] == targetCol) {
                double v = vals[k];
                int last = len - 1;
                cols[k] = cols[last];
                vals[k] = vals[last];
                rowLen[r] = last;
                return v;
            }
        }
        return 0.0;
    }

    /**
     * Same swap-with-last removal on a column's row list; does nothing when the row is absent.
     */
    private static void removeRowFromCol(int[] rows, int[] colLen, int c, int targetRow) {
        int len = colLen[c];
        for (int k = 0; k < len; k++) {
            if (rows[k] == targetRow) {
                rows[k] = rows[len - 1];
                colLen[c] = len - 1;
                return;
            }
        }
    }

    /**
     * Records an eta transform from column d with pivot entry pivotVal at pivotRow. The entry at
     * pivotRow and entries of magnitude 1e-15 or less are left out. With m=3, pivotRow=1 and
     * d={2,5,0}, idx is {0} and val is {2}.
     */
    public void update(int pivotRow, double[] d, double pivotVal) {
        // Doubles capacity, so 80 becomes 160; the existing etas are kept.
        if (etaCount >= maxEtas) {
            int newMax = maxEtas * 2;
            etaPivotRow = Arrays.copyOf(etaPivotRow, newMax);
            etaPivotVal = Arrays.copyOf(etaPivotVal, newMax);
            etaIdx = Arrays.copyOf(etaIdx, newMax);
            etaVal = Arrays.copyOf(etaVal, newMax);
            maxEtas = newMax;
        }

        // A counting pass first, so idx and val are sized exactly.
        int cnt = 0;
        for (int i = 0; i < m; i++)
            if (i != pivotRow && Math.abs(d[i]) > 1e-15)
                cnt++;
        int[] idx = new int[cnt];
        double[] val = new double[cnt];
        int p = 0;
        for (int i = 0; i < m; i++) {
            if (i != pivotRow && Math.abs(d[i]) > 1e-15) {
                idx[p] = i;
                val[p] = d[i];
                p++;
            }
        }

        etaPivotRow[etaCount] = pivotRow;
        etaPivotVal[etaCount] = pivotVal;
        etaIdx[etaCount] = idx;
        etaVal[etaCount] = val;
        etaCount++;
        // The +1 counts the pivot entry, which needsRefactor also weighs.
        etaTotalNnz += cnt + 1;
    }

    /**
     * Solves in place. x comes in indexed by row and leaves indexed by basis position: row
     * permutation, forward L solve, backward U solve, column unpermutation, then each eta in the
     * order recorded.
     */
    public void ftran(double[] x) {
        ensureWorkCapacity(m);

        for (int k = 0; k < m; k++)
            denseWork[k] = x[rowPerm[k]];

        // L has an implicit unit diagonal and is applied by columns; a zero zk contributes nothing
        // and is skipped.
        for (int k = 0; k < m; k++) {
            double zk = denseWork[k];
            if (zk == 0.0)
                continue;
            int ll = lLen[k];
            if (ll > 0) {
                int[] lr = lRowPos[k];
                double[] lv = lVal[k];
                for (int t = 0; t < ll; t++)
                    denseWork[lr[t]] -= lv[t] * zk;
            }
        }

        // Backward substitution by rows of U, whose column positions are all later steps that are
        // already solved.
        for (int k = m - 1; k >= 0; k--) {
            double sum = denseWork[k];
            int ul = uLen[k];
            if (ul > 0) {
                int[] uc = uColPos[k];
                double[] uv = uVal[k];
                for (int t = 0; t < ul; t++)
                    sum -= uv[t] * denseWork[uc[t]];
            }
            denseWork[k] = sum / uDiag[k];
        }

        // Zeroing denseWork while copying out keeps the scratch invariant.
        for (int k = 0; k < m; k++) {
            x[colPerm[k]] = denseWork[k];
            denseWork[k] = 0.0;
        }

        // Each eta divides the pivot entry by its pivot and then subtracts its multiples. With
        // pivot 2 and x[p]=6, x[p] becomes 3, and an entry of 4 subtracts 12 from its row.
        for (int e = 0; e < etaCount; e++) {
            final int pRow = etaPivotRow[e];
            final double xp = x[pRow] / etaPivotVal[e];
            x[pRow] = xp;
            if (xp == 0.0)
                continue;
            final int[] idx = etaIdx[e];
            final double[] val = etaVal[e];
            for (int t = 0; t < idx.length; t++)
                x[idx[t]] -= val[t] * xp;
        }
    }

    /**
     * Transpose of ftran in reverse order. y comes in indexed by basis position and leaves indexed
     * by row: the etas newest first, then U transposed, L transposed, and the row permutation.
     */
    public void btran(double[] y) {
        ensureWorkCapacity(m);

        // The transposed eta sets y[p] to y[p] minus the dot of its entries with y, all divided by
        // the pivot.
        for (int e = etaCount - 1; e >= 0; e--) {
            final int pRow = etaPivotRow[e];
            double sum = y[pRow];
            final int[] idx = etaIdx[e];
            final double[] val = etaVal[e];
            for (int t = 0; t < idx.length; t++)
                sum -= val[t] * y[idx[t]];
            y[pRow] = sum / etaPivotVal[e];
        }

        for (int k = 0; k < m; k++)
            denseWork[k] = y[colPerm[k]];

        // U transposed is lower triangular, so the diagonal is divided first and the result is
        // pushed forward to later steps.
        for (int k = 0; k < m; k++) {
            double zk = denseWork[k] / uDiag[k];
            denseWork[k] = zk;
            if (zk == 0.0)
                continue;
            int ul = uLen[k];
            if (ul > 0) {
                int[] uc = uColPos[k];
                double[] uv = uVal[k];
                for (int t = 0; t < ul; t++)
                    denseWork[uc[t]] -= uv[t] * zk;
            }
        }

        // L transposed with unit diagonal, solved backward by gathering from later steps.
        for (int k = m - 1; k >= 0; k--) {
            double sum = denseWork[k];
            int ll = lLen[k];
            if (ll > 0) {
                int[] lr = lRowPos[k];
                double[] lv = lVal[k];
                for (int t = 0; t < ll; t++)
                    sum -= lv[t] * denseWork[lr[t]];
            }
            denseWork[k] = sum;
        }

        // Scatters back to row order while restoring the zeroed scratch.
        for (int k = 0; k < m; k++) {
            y[rowPerm[k]] = denseWork[k];
            denseWork[k] = 0.0;
        }
    }
}
