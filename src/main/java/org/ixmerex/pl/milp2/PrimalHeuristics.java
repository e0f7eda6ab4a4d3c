/*
 * Tries to build a feasible solution of the original model from an LP solution of the presolved
 * model, by three routes: direct and lock-guided rounding, a dive that fixes integer variables one
 * at a time through repeated dual simplex solves, and a short feasibility pump. Every candidate
 * passes through the same chain: a presolved-space vector is unmapped through the PostsolveMap,
 * its integers are snapped on the original model, and it is verified there. Only a verified vector
 * is returned, and null means no success. Diving changes the shared solver, then restores its row
 * count and node bounds before it returns.
 */
package org.ixmerex.pl.milp2;

import java.util.Arrays;
import java.util.Random;

/**
 * Primal heuristics are deliberately conservative: every returned solution is
 * unmapped to the original model, snapped where possible, and verified before use.
 */
public final class PrimalHeuristics {
    private PrimalHeuristics() {
        // utility class
    }

    /**
     * Presolve-space rounding in two attempts.
     *
     * The first attempt rounds integer variables of the reduced model to the nearest
     * value. The second attempt uses the row locks of the reduced model to choose
     * the rounding direction of fractional integer variables. Each candidate is
     * mapped back and verified on the original model.
     */
    public static double[] tryRounding(final MipModel presolved,
                                       final MipModel original,
                                       final Presolver.PostsolveMap map,
                                       final double[] xLp,
                                       final double[] nodeLb,
                                       final double[] nodeUb,
                                       final SolverConfig config) {
        final int n = presolved.numVars;
        // A missing or too-short LP vector gives null at once.
        if (xLp == null || xLp.length < n) return null;

        final double[] cand1 = Arrays.copyOf(xLp, n);
        for (int j = 0; j < n; j++) {
            if (presolved.varType[j] != MipModel.VAR_CONTINUOUS) {
                // In the first candidate, integer and binary entries are rounded to the nearest
                // value and clamped to the node bounds, while continuous entries keep their LP
                // values.
                cand1[j] = clamp(Math.rint(cand1[j]), nodeLb[j], nodeUb[j]);
            }
            // A semicontinuous value below semiLower moves to the nearer end of the gap: with
            // semiLower 4, 2.5 becomes 4 and 1.5 becomes 0.
            if (presolved.isSemicont[j] && cand1[j] < presolved.semiLower[j] - config.primalTol) {
                cand1[j] = cand1[j] >= 0.5 * presolved.semiLower[j] ? presolved.semiLower[j] : 0.0;
            }
        }
        final double[] orig1 = map.unmapSolution(cand1);
        original.snapIntegers(orig1);
        if (original.verifyFeasibility(orig1, config)) return orig1;

        // An up lock counts a row that raising the variable could violate, and a down lock counts
        // a row that lowering it could violate. A positive coefficient in a row with a finite
        // right side, or a negative one with a finite left side, locks upward; the mirror cases
        // lock downward. A row with both sides finite locks both ways.
        final int[] upLocks = new int[n];
        final int[] downLocks = new int[n];
        for (int i = 0; i < presolved.numRows; i++) {
            final boolean hasL = !Double.isInfinite(presolved.rowLhs[i]);
            final boolean hasR = !Double.isInfinite(presolved.rowRhs[i]);
            final int[] cols = presolved.rowColIdx[i];
            final double[] vals = presolved.rowVal[i];
            for (int k = 0; k < cols.length; k++) {
                final int j = cols[k];
                final double a = vals[k];
                if (hasR) {
                    if (a > 0.0) upLocks[j]++;
                    else if (a < 0.0) downLocks[j]++;
                }
                if (hasL) {
                    if (a > 0.0) downLocks[j]++;
                    else if (a < 0.0) upLocks[j]++;
                }
            }
        }
        final double[] cand2 = Arrays.copyOf(xLp, n);
        for (int j = 0; j < n; j++) {
            if (presolved.varType[j] == MipModel.VAR_CONTINUOUS) continue;
            final double val = cand2[j];
            final double fl = Math.floor(val);
            final double cl = Math.ceil(val);
            // Entries already within intTol of an integer are only rounded, without clamping.
            if (Math.abs(val - Math.rint(val)) <= config.intTol) {
                cand2[j] = Math.rint(val);
            } else if (upLocks[j] < downLocks[j]) {
                cand2[j] = clamp(cl, nodeLb[j], nodeUb[j]);
            } else if (downLocks[j] < upLocks[j]) {
                cand2[j] = clamp(fl, nodeLb[j], nodeUb[j]);
            } else {
                cand2[j] = clamp(Math.rint(val), nodeLb[j], nodeUb[j]);
            }
        }
        final double[] orig2 = map.unmapSolution(cand2);
        original.snapIntegers(orig2);
        if (original.verifyFeasibility(orig2, config)) return orig2;
        return null;
    }

    /**
     * LP/MIP diving heuristic.
     *
     * Starting from the already solved root LP, the worker temporarily tightens
     * fractional integer variables, re-solves with dual simplex warm-start, then
     * performs a final lock-directed rounding pass on the resulting LP point.
     * The temporary bound changes are undone before returning.
     */
    public static double[] tryDiving(final DualSimplexSolver solver,
                                     final MipModel presolved,
                                     final MipModel original,
                                     final Presolver.PostsolveMap map,
                                     final double[] xRootLp,
                                     final double[] nodeLb,
                                     final double[] nodeUb,
                                     final BasisSnapshot snap,
                                     final SolverConfig config,
                                     final SolverStats stats) {
        final int n = presolved.numVars;
        if (n == 0 || xRootLp == null) return null;

        // Row count before the dive; any cuts the solver holds beyond it are truncated on exit.
        final int savedRows = solver.getNumRows();
        // The dive bounds are copies, so the caller's node bounds stay unchanged and can be used
        // to restore the solver.
        final double[] dLb = Arrays.copyOf(nodeLb, n);
        final double[] dUb = Arrays.copyOf(nodeUb, n);
        double[] curX = Arrays.copyOf(xRootLp, n);
        BasisSnapshot curSnap = snap;

        // Depth is bounded: diving is a cheap incumbent refresher,
        // not a second full MIP search.
        final int maxDepth = Math.min(35, n + 5);
        for (int step = 0; step < maxDepth; step++) {
            int bestVar = -1;
            double minFracDist = 1.0;
            // Picks the fractional integer variable closest to an integer, meaning the smallest
            // distance above intTol.
            for (int j = 0; j < n; j++) {
                if (presolved.varType[j] == MipModel.VAR_CONTINUOUS) continue;
                final double dist = Math.abs(curX[j] - Math.rint(curX[j]));
                if (dist > config.intTol && dist < minFracDist) {
                    minFracDist = dist;
                    bestVar = j;
                }
            }
            // Once no fractional integers are left, the next variable to fix is a semicontinuous
            // one lying strictly inside its gap between 0 and semiLower.
            if (bestVar < 0) {
                for (int j = 0; j < n; j++) {
                    if (presolved.isSemicont[j] && curX[j] > config.primalTol &&
                            curX[j] < presolved.semiLower[j] - config.primalTol) {
                        bestVar = j;
                        break;
                    }
                }
                if (bestVar < 0) {
                    // The LP point now meets integrality and the semicontinuous gaps, so it is
                    // tried directly. If verification fails, the dive stops and the final rounding
                    // below still runs.
                    final double[] origX = map.unmapSolution(curX);
                    original.snapIntegers(origX);
                    if (original.verifyFeasibility(origX, config)) {
                        restoreSolver(solver, savedRows, snap, nodeLb, nodeUb);
                        return origX;
                    }
                    break;
                }
            }
            if (presolved.isSemicont[bestVar] && curX[bestVar] < presolved.semiLower[bestVar] - config.primalTol) {
                // Below half of semiLower the variable is fixed at 0; otherwise only its lower
                // bound is raised to semiLower, and its upper bound stays as it was.
                if (curX[bestVar] < 0.5 * presolved.semiLower[bestVar]) {
                    dLb[bestVar] = 0.0;
                    dUb[bestVar] = 0.0;
                } else {
                    dLb[bestVar] = Math.max(dLb[bestVar], presolved.semiLower[bestVar]);
                }
            } else {
                // Integer variables are fixed at their rounded value, clamped into the current
                // dive bounds so a bound already set is never crossed.
                final double target = clamp(Math.rint(curX[bestVar]), dLb[bestVar], dUb[bestVar]);
                dLb[bestVar] = target;
                dUb[bestVar] = target;
            }

            // Each step warm-starts from the last basis with at most 250 iterations, and the
            // iterations are added to the shared statistics. Any status other than OPTIMAL ends
            // the dive, keeping the last optimal point.
            final DualSimplexSolver.LpResult res = solver.warmStartSolve(curSnap, dLb, dUb, 250, true);
            stats.simplexIterations.addAndGet(res.iterations);
            if (res.status != DualSimplexSolver.LpStatus.OPTIMAL) break;
            curX = res.primalValues;
            curSnap = res.basis;
        }

        // Rounds the last LP point within the dive bounds. The solver is restored afterwards, and
        // also on the early return above.
        final double[] rounded = tryRounding(presolved, original, map, curX, dLb, dUb, config);
        restoreSolver(solver, savedRows, snap, nodeLb, nodeUb);
        return rounded;
    }

    /**
     * Small feasibility pump fallback.
     *
     * For small models only: the worker repeatedly solves an LP whose objective
     * pushes binary variables toward the rounded point and integers sitting at a
     * bound toward that bound, then rounds the LP solution again.
     */
    public static double[] tryFeasibilityPump(final MipModel presolved,
                                              final MipModel original,
                                              final Presolver.PostsolveMap map,
                                              final double[] xLp,
                                              final SolverConfig config) {
        final int n = presolved.numVars;
        // Skipped for models with more than 600 variables, as well as for empty models or a
        // missing LP vector.
        if (n == 0 || n > 600 || xLp == null) return null;

        final double[] zeroObj = new double[n];
        // The pump model shares the presolved rows, types and names, but it owns its objective
        // array, which is overwritten each round, and its own copies of the bounds.
        MipModel pumpModel = new MipModel(n, presolved.numRows, false, zeroObj, 0.0,
                presolved.copyLb(), presolved.copyUb(), presolved.varType,
                presolved.isSemicont, presolved.semiLower, presolved.semiUpper,
                presolved.varNames, presolved.rowColIdx, presolved.rowVal,
                presolved.rowLhs, presolved.rowRhs, presolved.sosConstraints);
        double[] xCur = Arrays.copyOf(xLp, n);
        double[] xRounded = new double[n];
        double[] prevRounded = new double[n];
        Arrays.fill(prevRounded, Double.NaN);
        // The seed is fixed, so the same inputs always flip the same binaries.
        final Random rng = new Random(42L);

        for (int iter = 0; iter < 10; iter++) {
            for (int j = 0; j < n; j++) {
                if (presolved.varType[j] != MipModel.VAR_CONTINUOUS) {
                    // Rounding clamps to the global bounds of the presolved model, not to any node
                    // bounds.
                    xRounded[j] = clamp(Math.rint(xCur[j]), presolved.lb[j], presolved.ub[j]);
                } else {
                    xRounded[j] = xCur[j];
                }
            }

            final double[] origCand = map.unmapSolution(xRounded);
            original.snapIntegers(origCand);
            if (original.verifyFeasibility(origCand, config)) return origCand;

            // A round counts as repeating the previous one when every integer or binary entry
            // stays within 0.5 of its old value. In that case each binary flips with probability
            // 0.25, and the flipped point becomes both the target and the new previous point.
            boolean sameAsPrev = true;
            for (int j = 0; j < n; j++) {
                // A NaN previous value (first iteration) counts as a difference.
                if (presolved.varType[j] != MipModel.VAR_CONTINUOUS && !(Math.abs(xRounded[j] - prevRounded[j]) <= 0.5)) {
                    sameAsPrev = false;
                    break;
                }
            }
            if (sameAsPrev) {
                for (int j = 0; j < n; j++) {
                    if (presolved.varType[j] == MipModel.VAR_BINARY && rng.nextDouble() < 0.25) {
                        xRounded[j] = 1.0 - xRounded[j];
                    }
                }
            }
            System.arraycopy(xRounded, 0, prevRounded, 0, n);

            // Minimization pulls each binary toward its rounded value, with coefficient +1 when
            // rounded to 0 and -1 when rounded to 1. An integer within 0.5 of its lower bound gets
            // +1, one within 0.5 of its upper bound gets -1, and any other integer gets no pull.
            for (int j = 0; j < n; j++) {
                if (presolved.varType[j] == MipModel.VAR_BINARY) {
                    pumpModel.obj[j] = xRounded[j] < 0.5 ? 1.0 : -1.0;
                } else if (presolved.varType[j] == MipModel.VAR_INTEGER) {
                    if (xRounded[j] <= presolved.lb[j] + 0.5) pumpModel.obj[j] = 1.0;
                    else if (xRounded[j] >= presolved.ub[j] - 0.5) pumpModel.obj[j] = -1.0;
                    else pumpModel.obj[j] = 0.0;
                } else {
                    pumpModel.obj[j] = 0.0;
                }
            }

            // A new solver is built each round from the updated model and solved from scratch with
            // a 300-iteration limit. Any non-optimal result ends the pump with null.
            final DualSimplexSolver pumpStep = new DualSimplexSolver(pumpModel, config);
            final DualSimplexSolver.LpResult res = pumpStep.solveInitial(300);
            if (res.status != DualSimplexSolver.LpStatus.OPTIMAL) return null;
            xCur = res.primalValues;
        }
        // After 10 rounds without a verified point the pump gives up.
        return null;
    }

    private static void restoreSolver(final DualSimplexSolver solver,
                                      final int savedRows,
                                      final BasisSnapshot snap,
                                      final double[] nodeLb,
                                      final double[] nodeUb) {
        // Cuts added during the dive are dropped first. Then the solver warm-starts from the
        // original snapshot with the original node bounds and at most 50 iterations; without a
        // snapshot only the truncation happens.
        if (solver.getNumRows() > savedRows) solver.truncateCuts(savedRows);
        if (snap != null) solver.warmStartSolve(snap, nodeLb, nodeUb, 50, false);
    }

    private static double clamp(double val, double lo, double hi) {
        // An infinite bound leaves that side open, so the value passes through unchanged.
        if (!Double.isInfinite(lo) && val < lo) return lo;
        if (!Double.isInfinite(hi) && val > hi) return hi;
        return val;
    }
}
