/*
 * Holds a mixed-integer problem in one normalized form that the rest of the solver reads. Every
 * objective is a minimization. Each row is a pair of parallel column-index and coefficient arrays
 * bounded by a left and a right side. Variable bounds, types and semicontinuous ranges sit in
 * arrays indexed by variable. Fields are final and the constructor stores the given arrays without
 * copying them, so callers that share an array share its changes. Helper methods convert objective
 * values between internal and original sign, round the integer entries of a solution, test a point
 * against bounds, integrality, rows and SOS sets, and pass the rows to a SparseMatrix.
 */
package org.ixmerex.pl.milp2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Internal MIP representation.
 *
 * The algorithms work on this normalized model:
 *   - all objectives are stored as minimization objectives internally;
 *   - rows are represented as CSR-like sparse arrays;
 *   - variable bounds, types and semicontinuous intervals are explicit arrays;
 *   - original objective values are reconstructed on request.
 */
public final class MipModel {
    /**
     * Codes stored in varType. The methods below treat any value other than VAR_CONTINUOUS as
     * integral, and verifyFeasibility also limits a VAR_BINARY value to 0 or 1.
     */
    public static final byte VAR_CONTINUOUS = 0;
    public static final byte VAR_INTEGER = 1;
    public static final byte VAR_BINARY = 2;

    public static final int SOS_TYPE_1 = 1;
    public static final int SOS_TYPE_2 = 2;

    public final int numVars;
    public final int numRows;
    public final boolean maximize;

    /** Minimization objective. If maximize=true, this is the negated original objective. */
    public final double[] obj;
    /**
     * Constant term that evaluateOriginalObjective adds before the sign flip, so when maximize is
     * true it is held with internal (negated) sign as well.
     */
    public final double objOffset;

    public final double[] lb;
    public final double[] ub;
    public final byte[] varType;
    /**
     * A semicontinuous variable j may be 0 or lie between semiLower[j] and semiUpper[j]; for such
     * a variable verifyFeasibility checks that range instead of lb and ub.
     */
    public final boolean[] isSemicont;
    public final double[] semiLower;
    public final double[] semiUpper;
    public final String[] varNames;

    /**
     * Row i keeps its nonzero columns in rowColIdx[i] and the matching coefficients at the same
     * positions in rowVal[i]. Its activity must lie between rowLhs[i] and rowRhs[i], and an
     * infinite side leaves that side open.
     */
    public final int[][] rowColIdx;
    public final double[][] rowVal;
    public final double[] rowLhs;
    public final double[] rowRhs;
    public final List<SosConstraint> sosConstraints;

    /**
     * Special ordered set over varIndices. The array order decides which members count as adjacent
     * for type 2, forced adds a sum requirement, and binary requires every member to be 0 or 1, as
     * checked in verifySos.
     */
    public static final class SosConstraint {
        public final int type;
        public final boolean forced;
        public final boolean binary;
        public final int[] varIndices;

        public SosConstraint(final int type, final boolean forced,
                             final boolean binary, final int[] varIndices) {
            this.type = type;
            this.forced = forced;
            this.binary = binary;
            this.varIndices = varIndices;
        }
    }

    public MipModel(final int numVars,
                    final int numRows,
                    final boolean maximize,
                    final double[] obj,
                    final double objOffset,
                    final double[] lb,
                    final double[] ub,
                    final byte[] varType,
                    final boolean[] isSemicont,
                    final double[] semiLower,
                    final double[] semiUpper,
                    final String[] varNames,
                    final int[][] rowColIdx,
                    final double[][] rowVal,
                    final double[] rowLhs,
                    final double[] rowRhs,
                    final List<SosConstraint> sosConstraints) {
        this.numVars = numVars;
        this.numRows = numRows;
        this.maximize = maximize;
        this.obj = obj;
        this.objOffset = objOffset;
        this.lb = lb;
        this.ub = ub;
        this.varType = varType;
        this.isSemicont = isSemicont;
        this.semiLower = semiLower;
        this.semiUpper = semiUpper;
        this.varNames = varNames;
        this.rowColIdx = rowColIdx;
        this.rowVal = rowVal;
        this.rowLhs = rowLhs;
        this.rowRhs = rowRhs;
        // The SOS list is copied into an unmodifiable list and null becomes an empty list, so
        // sosConstraints is never null and later changes to the caller's list don't reach the
        // model.
        this.sosConstraints = sosConstraints == null ? Collections.<SosConstraint>emptyList() :
                Collections.unmodifiableList(new ArrayList<SosConstraint>(sosConstraints));
    }

    /**
     * Computes offset plus obj·x in internal sign, skipping zero coefficients, then negates the
     * result for a maximization model. For example, internal obj -3, offset -5 and x=2 give -11,
     * so the original value is 11.
     */
    public double evaluateOriginalObjective(final double[] x) {
        double val = objOffset;
        for (int j = 0; j < numVars; j++) {
            final double cj = obj[j];
            if (cj != 0.0) val += cj * x[j];
        }
        return maximize ? -val : val;
    }

    public double toOriginalObjective(final double internalObj) {
        // Infinite and NaN values are returned as they are, so an infinite value keeps its sign
        // even when maximize is true; only finite values are negated.
        if (Double.isInfinite(internalObj) || Double.isNaN(internalObj)) return internalObj;
        return maximize ? -internalObj : internalObj;
    }

    public double toInternalObjective(final double originalObj) {
        if (Double.isInfinite(originalObj) || Double.isNaN(originalObj)) return originalObj;
        return maximize ? -originalObj : originalObj;
    }

    public boolean hasIntegerOrBinaryVars() {
        for (int j = 0; j < numVars; j++) {
            if (varType[j] != VAR_CONTINUOUS) return true;
        }
        return false;
    }

    /**
     * True when the offset is whole and every coefficient above 1e-12 in magnitude is whole and
     * belongs to an integer or binary variable, so any integral point gives an integral objective.
     * For example, 2x + 3y + 1 with x and y integer passes, while 0.5x or a nonzero continuous
     * term fails.
     */
    public boolean hasPureIntegerObjective() {
        if (Math.abs(objOffset - Math.rint(objOffset)) > 1.0e-12) return false;
        for (int j = 0; j < numVars; j++) {
            final double cj = obj[j];
            if (Math.abs(cj) > 1.0e-12) {
                if (varType[j] == VAR_CONTINUOUS) return false;
                if (Math.abs(cj - Math.rint(cj)) > 1.0e-12) return false;
            }
        }
        return true;
    }

    public void snapIntegers(final double[] x) {
        for (int j = 0; j < numVars; j++) {
            if (varType[j] != VAR_CONTINUOUS) {
                x[j] = Math.rint(x[j]);
                // Because -0.0 == 0.0 in Java, this stores positive zero for either zero and so
                // removes the negative zero that rint gives for small negative inputs.
                if (x[j] == -0.0) x[j] = 0.0;
            }
            // Semicontinuous values within 1e-12 of zero are set exactly to zero, which puts them
            // in the off state.
            if (isSemicont[j] && Math.abs(x[j]) <= 1.0e-12) x[j] = 0.0;
        }
    }

    /**
     * Returns false at the first failed check, in this order: a null or short vector, a NaN or
     * infinite entry, a bound or semicontinuous range, integrality within intTol, a row within a
     * scaled feasCheckTol, and then each SOS set.
     */
    public boolean verifyFeasibility(final double[] x, final SolverConfig cfg) {
        if (x == null || x.length < numVars) return false;
        final double pTol = cfg.feasCheckTol;
        final double iTol = cfg.intTol;

        for (int j = 0; j < numVars; j++) {
            final double v = x[j];
            if (Double.isNaN(v) || Double.isInfinite(v)) return false;
            if (isSemicont[j]) {
                final boolean atZero = Math.abs(v) <= pTol;
                final boolean inInterval = v >= semiLower[j] - pTol && v <= semiUpper[j] + pTol;
                if (!atZero && !inInterval) return false;
            } else if (v < lb[j] - pTol || v > ub[j] + pTol) {
                return false;
            }
            if (varType[j] == VAR_BINARY) {
                if (Math.abs(v) > iTol && Math.abs(v - 1.0) > iTol) return false;
            } else if (varType[j] == VAR_INTEGER) {
                if (Math.abs(v - Math.rint(v)) > iTol) return false;
            }
        }

        for (int i = 0; i < numRows; i++) {
            final int[] cols = rowColIdx[i];
            final double[] vals = rowVal[i];
            double act = 0.0;
            for (int k = 0; k < cols.length; k++) act += vals[k] * x[cols[k]];
            // The row tolerance grows with the larger finite side, and magnitudes of 1e300 or more
            // count as zero. For rhs 500 and feasCheckTol 1e-6, activity up to 500.0005 passes;
            // when both sides are 0 the tolerance stays at 1e-6.
            final double scale = Math.max(1.0, Math.max(
                    Math.abs(rowLhs[i]) < 1.0e300 ? Math.abs(rowLhs[i]) : 0.0,
                    Math.abs(rowRhs[i]) < 1.0e300 ? Math.abs(rowRhs[i]) : 0.0));
            final double tol = pTol * scale;
            if (!Double.isInfinite(rowLhs[i]) && act < rowLhs[i] - tol) return false;
            if (!Double.isInfinite(rowRhs[i]) && act > rowRhs[i] + tol) return false;
        }

        for (int g = 0; g < sosConstraints.size(); g++) {
            final SosConstraint sos = sosConstraints.get(g);
            if (!verifySos(sos, x, pTol, iTol)) return false;
        }
        return true;
    }

    /**
     * Counts the members whose magnitude exceeds pTol and records the first and last such
     * positions in varIndices order. The sum includes every member value, near-zero ones too.
     */
    private boolean verifySos(final SosConstraint sos, final double[] x,
                              final double pTol, final double iTol) {
        final int[] idx = sos.varIndices;
        int nzCount = 0;
        int firstNz = -1;
        int lastNz = -1;
        double sum = 0.0;
        for (int k = 0; k < idx.length; k++) {
            final double v = x[idx[k]];
            if (sos.binary && Math.abs(v) > iTol && Math.abs(v - 1.0) > iTol) return false;
            sum += v;
            if (Math.abs(v) > pTol) {
                nzCount++;
                if (firstNz < 0) firstNz = k;
                lastNz = k;
            }
        }
        if (sos.type == SOS_TYPE_1) {
            if (nzCount > 1) return false;
            // A forced type 1 set also needs its values to sum to 1 within pTol, so an all-zero
            // set fails.
            if (sos.forced && Math.abs(sum - 1.0) > pTol) return false;
        } else {
            if (nzCount > 2) return false;
            // The two nonzeros must sit at neighbouring positions: positions 2 and 3 pass, while 2
            // and 4 fail.
            if (nzCount == 2 && lastNz - firstNz > 1) return false;
            if (sos.forced && Math.abs(sum - 2.0) > pTol) return false;
        }
        return true;
    }

    public SparseMatrix toSparseMatrix() {
        // With no rows, one empty row is passed instead, so the matrix always has at least one
        // row; otherwise the model's own row arrays are handed over uncopied.
        final int m = Math.max(1, numRows);
        final int[][] rCols;
        final double[][] rVals;
        if (numRows == 0) {
            rCols = new int[][] { new int[0] };
            rVals = new double[][] { new double[0] };
        } else {
            rCols = rowColIdx;
            rVals = rowVal;
        }
        return new SparseMatrix(numVars, m, rCols, rVals);
    }

    /**
     * Returns fresh bound arrays so a caller can change bounds without touching the model, as
     * tryFeasibilityPump does.
     */
    public double[] copyLb() { return Arrays.copyOf(lb, numVars); }

    public double[] copyUb() { return Arrays.copyOf(ub, numVars); }
}
