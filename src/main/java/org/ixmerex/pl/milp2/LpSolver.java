/*
 * Solves the linear relaxation of a MipModel and reports the answer in the original model's
 * variables and rows. solve() times solveInternal(). solveInternal() can presolve the model,
 * applies Ruiz equilibration when coefficient magnitudes span more than a factor of 100, and runs
 * the dual simplex through runDualAndValidate. Every point is unscaled, unmapped and checked
 * against the original model. needsFallback and needsDualFallback then decide whether to retry
 * without scaling, and finally on the model without presolve. One SolverStats instance is shared
 * by all runs and all returned outcomes, so counters add up across retries.
 */
package org.ixmerex.pl.milp2;

import java.util.Arrays;

import org.ixmerex.pl.milp.SolutionType;

/**
 * Orchestratore: presolve → Ruiz scaling → Dual Simplex → validazione → fallback → postsolve.
 */
public final class LpSolver {

    /**
     * All residuals, feasibility checks, objective values and dual certificates use this model,
     * whichever model the simplex actually ran on.
     */
    private final MipModel originalModel;
    private final SolverConfig config;
    /**
     * Created once per LpSolver, so every run and every solve() call keeps adding to its counters.
     */
    private final SolverStats stats;

    /** Risultato esposto al solver MIP. */
    public static final class LpOutcome {
        public final SolutionType status;
        /**
         * Expressed in the original model's variable space, after unscaling and postsolve; null
         * for every status except OPTIMUM and FEASIBLE.
         */
        public final double[] solutionValues;
        /** Simplex multipliers / dual solution. Null for feasible-only or non-optimal outcomes. */
        public final double[] dualValues;
        /** Reduced costs c - A^T y of the original model, in its own objective sense. */
        public final double[] reducedCosts;
        /**
         * Taken from the shared stats total at the moment the outcome is built, so it also counts
         * iterations from earlier fallback runs.
         */
        public final int iterations;
        /**
         * Both errors are positive infinity only for the generic failure outcome; needsFallback
         * relies on this to tell it apart from definite infeasible, unbounded or iteration-limit
         * results, which carry zero.
         */
        public final double meanError;
        public final double maxError;
        /**
         * True se la soluzione ritornata arriva dal run del modello scalato.
         */
        public final boolean scaled;
        /**
         * The solver's own SolverStats instance, which later runs keep updating.
         */
        public final SolverStats stats;

        /**
         * Leaves the dual and reduced-cost vectors null.
         */
        public LpOutcome(SolutionType status, double[] solutionValues, int iterations, double meanError,
                         double maxError, boolean scaled, SolverStats stats) {
            this(status, solutionValues, null, null, iterations, meanError, maxError, scaled, stats);
        }

        public LpOutcome(SolutionType status, double[] solutionValues, double[] dualValues, double[] reducedCosts,
                         int iterations, double meanError, double maxError, boolean scaled, SolverStats stats) {
            this.status = status;
            this.solutionValues = solutionValues;
            this.dualValues = dualValues;
            this.reducedCosts = reducedCosts;
            this.iterations = iterations;
            this.meanError = meanError;
            this.maxError = maxError;
            this.scaled = scaled;
            this.stats = stats;
        }
    }

    public LpSolver(MipModel originalModel, SolverConfig config) {
        this.originalModel = originalModel;
        this.config = config;
        this.stats = new SolverStats();
    }

    /**
     * Sets the total time in the finally block, so it is recorded even when solveInternal throws.
     */
    public LpOutcome solve() {
        long totalStart = System.nanoTime();
        try {
            return solveInternal();
        } finally {
            stats.totalTimeNanos = System.nanoTime() - totalStart;
        }
    }

    // drive + fallback

    private LpOutcome solveInternal() {
        // Default: passthrough (niente presolve, niente scaling).
        MipModel pModel = originalModel;
        // Identity mapping, used when presolve is off or when a later path goes back to the
        // original model.
        Presolver.PostsolveMap postMap = identityPostsolveMap(originalModel.numVars,
                originalModel.numRows);

        if (config.enablePresolve) {
            Presolver.PresolveResult pres = Presolver.presolve(originalModel, config, stats);
            // Presolve-detected infeasibility returns VUOTUM at once, without any simplex run and
            // with zero iterations.
            if (pres.infeasible) {
                return new LpOutcome(SolutionType.VUOTUM, null, 0, 0, 0, false, stats);
            }
            pModel = pres.presolvedModel;
            postMap = pres.postsolveMap;
            if (pModel.numVars == 0) {
                // All variables were eliminated -> unmap X = {} e verifica feasibility.
                double[] origX = postMap.unmapSolution(new double[0]);
                // Residuals are computed before the feasibility check so that both return paths
                // below can use them.
                double[] resErr = computeOriginalResiduals(originalModel, origX);
                if (!originalModel.verifyFeasibility(origX, config)) {
                    return new LpOutcome(SolutionType.VUOTUM, null, 0, 0, 0, false, stats);
                }
                // In feasible-only mode, any point that passes verifyFeasibility is returned, and
                // no dual is built.
                if (config.justTakeFeasible) {
                    stats.recordResidual(resErr[1], 0);
                    double obj = originalModel.evaluateOriginalObjective(origX);
                    stats.incumbentObj = obj;
                    stats.rootRelaxedObj = obj;
                    return new LpOutcome(SolutionType.FEASIBLE, origX, null, null, 0, resErr[0], resErr[1], false, stats);
                }
                // Return OPTIMUM with an all-zero dual vector only if it certifies
                // optimality on the original model.
                double[] zeroY = new double[originalModel.numRows];
                // With y = 0, every reduced cost equals the sense-adjusted objective coefficient,
                // so the certificate holds only if each variable sits at a bound whose sign agrees
                // with its cost and the objective check passes.
                double[] origR = computeOriginalReducedCosts(originalModel, zeroY);
                if (verifyOriginalDual(originalModel, origX, zeroY, origR, config)) {
                    stats.recordResidual(resErr[1], 0);
                    double obj = originalModel.evaluateOriginalObjective(origX);
                    stats.incumbentObj = obj;
                    stats.rootRelaxedObj = obj;
                    return new LpOutcome(SolutionType.OPTIMUM, origX, zeroY, origR, 0, resErr[0], resErr[1], false, stats);
                }
                // Otherwise solve the original model with the full dual simplex path.
                pModel = originalModel;
                postMap = identityPostsolveMap(originalModel.numVars, originalModel.numRows);
            }
        } else {
            // Stats placeholder
            stats.presolveRowsBefore = originalModel.numRows;
            // Records unchanged sizes so that stats show no reduction when presolve is disabled.
            stats.presolveColsBefore = originalModel.numVars;
            stats.presolveRowsAfter = originalModel.numRows;
            stats.presolveColsAfter = originalModel.numVars;
        }

        // A null result means scaling was judged unnecessary, and pModel is solved as it is.
        RuizScaling scaling = computeRuizScaling(pModel);
        boolean usedScaling = scaling != null;
        MipModel solveModel = usedScaling ? scaling.scaledModel : pModel;

        LpOutcome outcome = runDualAndValidate(solveModel, scaling, postMap, usedScaling);

        // cascade fallback per quando il modello scalato fallisce la verifica
        if (usedScaling && needsFallback(outcome)) {
            // Retries the same presolved model unscaled, keeping its postsolve map; only primal
            // failures trigger this, not a failed dual certificate.
            outcome = runDualAndValidate(pModel, null, postMap, false);
        }

        // fallback 2: se il modello presolved non verifica, riprova sul modello ORIGINALE
        // (senza presolve). Posto fuori dal branch `usedScaling` in modo che scatti anche quando
        // la scaling è null ma il presolve ha tirato.

        if (pModel != originalModel && (needsFallback(outcome) || needsDualFallback(outcome))) {
            // Reached only when presolve changed the model and the result fails original
            // feasibility or, for OPTIMUM, lacks a valid dual certificate. It tries the original
            // model scaled first, then unscaled, and keeps whatever the last run returns even if
            // that run also fails.
            Presolver.PostsolveMap idMap = identityPostsolveMap(originalModel.numVars, originalModel.numRows);
            RuizScaling origScaling = computeRuizScaling(originalModel);
            if (origScaling != null) {
                outcome = runDualAndValidate(origScaling.scaledModel, origScaling, idMap, true);
                if (needsFallback(outcome) || needsDualFallback(outcome)) {
                    outcome = runDualAndValidate(originalModel, null, idMap, false);
                }
            } else {
                outcome = runDualAndValidate(originalModel, null, idMap, false);
            }
        }

        return outcome;
    }

    /**
     * Runs one dual simplex solve. INFEASIBLE, UNBOUNDED and ITERATION_LIMIT map directly to
     * VUOTUM, ILLIMITATUM and MAX_ITERATIUM, with no point. An OPTIMAL result with primal values
     * is converted to original space and recorded in stats. Any other result yields VUOTUM with
     * infinite errors, so that the caller's fallback chain retries.
     */
    private LpOutcome runDualAndValidate(MipModel solveModel, RuizScaling scaling,
                                         Presolver.PostsolveMap postMap, boolean scaled) {
        DualSimplexSolver solver = new DualSimplexSolver(solveModel, config);
        long tLp = System.nanoTime();
        // Both entry points share the same iteration limit from the config.
        DualSimplexSolver.LpResult lpRes = config.justTakeFeasible
                ? solver.solveFeasibleOnly(config.maxLpIterations)
                : solver.solveInitial(config.maxLpIterations);
        stats.lpTimeNanos.addAndGet(System.nanoTime() - tLp);
        stats.lpSolves.incrementAndGet();
        stats.simplexIterations.addAndGet(lpRes.iterations);
        // Uses the cumulative stats total rather than lpRes.iterations; taking the minimum as a
        // long keeps the int cast from wrapping.
        int totalIters = (int) Math.min(Integer.MAX_VALUE, stats.simplexIterations.get());

        if (lpRes.status == DualSimplexSolver.LpStatus.INFEASIBLE) {
            return new LpOutcome(SolutionType.VUOTUM, null, totalIters, 0, 0, scaled, stats);
        }
        if (lpRes.status == DualSimplexSolver.LpStatus.UNBOUNDED) {
            // UNBOUNDED is a terminal LP status: return ILLIMITATUM without a finite point.
            return new LpOutcome(SolutionType.ILLIMITATUM, null, totalIters, 0, 0, scaled, stats);
        }
        if (lpRes.status == DualSimplexSolver.LpStatus.ITERATION_LIMIT) {
            return new LpOutcome(SolutionType.MAX_ITERATIUM, null, totalIters, 0, 0, scaled, stats);
        }

        if (lpRes.status == DualSimplexSolver.LpStatus.OPTIMAL && lpRes.primalValues != null) {
            double[] presolvedX = lpRes.primalValues;
            // Unscaling must come before unmapping, because the postsolve map works in units of
            // the presolved model.
            if (scaled && scaling != null) {
                presolvedX = scaling.unscalePrimal(presolvedX);
            }
            double[] origX = postMap.unmapSolution(presolvedX);
            double[] resErr = computeOriginalResiduals(originalModel, origX);
            // Records the maximum violation measured on the original model, not on the model that
            // was solved.
            stats.recordResidual(resErr[1], 0);
            double obj = originalModel.evaluateOriginalObjective(origX);
            stats.incumbentObj = obj;
            stats.rootRelaxedObj = obj;
            // Reports FEASIBLE in feasible-only mode even when the simplex says OPTIMAL, because
            // only feasibility was sought.
            SolutionType st = config.justTakeFeasible ? SolutionType.FEASIBLE : SolutionType.OPTIMUM;
            double[] origY = null;
            double[] origR = null;
            // Duals are built only when optimizing and when the solver returned them; otherwise
            // origY and origR stay null, which needsDualFallback treats as a failed certificate.
            if (!config.justTakeFeasible && lpRes.dualValues != null) {
                double[] presolvedPi = lpRes.dualValues;
                if (scaled && scaling != null) {
                    presolvedPi = scaling.unscaleDual(presolvedPi);
                }
                origY = new double[originalModel.numRows];
                // Multipliers are negated for maximization to match the sign rules in
                // verifyOriginalDual. For example, a <= row needs y <= 0 when minimizing and y >=
                // 0 when maximizing.
                double senseSign = originalModel.maximize ? -1.0 : 1.0;
                // Original rows removed by presolve get no entry and keep multiplier 0; negative
                // or out-of-range mapped indices are skipped.
                if (postMap.presolvedRowToOrig != null) {
                    int len = Math.min(presolvedPi.length, postMap.presolvedRowToOrig.length);
                    for (int pr = 0; pr < len; pr++) {
                        int or = postMap.presolvedRowToOrig[pr];
                        if (or >= 0 && or < origY.length) {
                            double y = senseSign * presolvedPi[pr];
                            // The comparison with -0.0 is also true for +0.0, so both zeros are
                            // stored as +0.0 and no negative zero is reported.
                            origY[or] = (y == -0.0) ? 0.0 : y;
                        }
                    }
                } else {
                    // Without a row map, rows are matched by index, and any extra solver entries
                    // are ignored.
                    int len = Math.min(presolvedPi.length, origY.length);
                    for (int i = 0; i < len; i++) {
                        double y = senseSign * presolvedPi[i];
                        origY[i] = (y == -0.0) ? 0.0 : y;
                    }
                }
                // Reduced costs are recomputed from the original model and the mapped duals rather
                // than taken from the solver.
                origR = computeOriginalReducedCosts(originalModel, origY);
            }
            return new LpOutcome(st, origX, origY, origR, totalIters, resErr[0], resErr[1], scaled, stats);
        }

        // Gestione generica: errore infinito, attiva la catena di fallback
        return new LpOutcome(SolutionType.VUOTUM, null, totalIters,
                Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, scaled, stats);
    }

    /**
     * Triggers fallback if:
     * - solution not verified (verifyFeasibility fails), OR
     * - residual error too high
     */
    private boolean needsFallback(LpOutcome outcome) {
        // A pointless outcome falls back only if it is the generic failure with infinite error;
        // definite VUOTUM, ILLIMITATUM and MAX_ITERATIUM results are kept.
        if (outcome.solutionValues == null) {
            // Nessuna soluzione: fallback solo per l'esito generico (errore infinito).
            return Double.isInfinite(outcome.maxError);
        }
        // Verifica feasibility sul modello originale (l'autorevole fonte)
        if (!originalModel.verifyFeasibility(outcome.solutionValues, config)) {
            return true;
        }
        // Cross-check residuo: se errore molto piu' alto del tolleranza, fallback
        return outcome.maxError > config.feasCheckTol * 10.0;
    }

    private boolean needsDualFallback(LpOutcome outcome) {
        // Only OPTIMUM outcomes in optimization mode are checked; a missing point, dual or
        // reduced-cost vector counts as failure.
        if (config.justTakeFeasible || outcome.status != SolutionType.OPTIMUM) {
            return false;
        }
        if (outcome.solutionValues == null || outcome.dualValues == null || outcome.reducedCosts == null) {
            return true;
        }
        return !verifyOriginalDual(originalModel, outcome.solutionValues,
                outcome.dualValues, outcome.reducedCosts, config);
    }

    // Dual/reduced-cost reconstruction and certificate checks on original scale

    private static double[] computeOriginalReducedCosts(MipModel model, double[] origY) {
        // Computes r = s*c - A^T y with s = -1 for maximization and +1 otherwise, working row by
        // row over the sparse rows and skipping zero multipliers. Example: minimizing with c_j = 3
        // and one row with coefficient 2 on x_j and y = 1 gives r_j = 3 - 2*1 = 1.
        int n = model.numVars;
        int m = model.numRows;
        double[] r = new double[n];
        double senseSign = model.maximize ? -1.0 : 1.0;
        for (int j = 0; j < n; j++) r[j] = senseSign * model.obj[j];
        for (int i = 0; i < m; i++) {
            double yi = origY[i];
            if (yi == 0.0) continue;
            int[] cols = model.rowColIdx[i];
            double[] vals = model.rowVal[i];
            for (int k = 0; k < cols.length; k++) {
                r[cols[k]] -= yi * vals[k];
            }
        }
        for (int j = 0; j < n; j++) {
            // Values within 1e-14 of zero become +0.0, so rounding noise never shows up as a
            // nonzero reduced cost.
            if (Math.abs(r[j]) <= 1e-14 || r[j] == -0.0) r[j] = 0.0;
        }
        return r;
    }

    /**
     * Verifies an optimality certificate in the original scale:
     * row-dual signs, bound-dual signs, complementary slackness, and objective
     * separation.  Returns false if the certificate does not hold.
     */
    private static boolean verifyOriginalDual(MipModel model, double[] x, double[] y, double[] r, SolverConfig cfg) {
        int m = model.numRows;
        int n = model.numVars;
        // Tolerances have a floor of 1e-6. For example, dualTol 1e-9 gives dTol = max(1e-6, 1e-7)
        // = 1e-6; pTol likewise uses ten times feasCheckTol.
        double dTol = Math.max(1.0e-6, cfg.dualTol * 100.0);
        double pTol = Math.max(1.0e-6, cfg.feasCheckTol * 10.0);
        boolean max = model.maximize;
        // dualObj collects the offset in the original sense, plus each active row bound times its
        // multiplier, plus each r_j * x_j; the final step compares it with the primal objective.
        double dualObj = model.toOriginalObjective(model.objOffset);

        for (int i = 0; i < m; i++) {
            double yi = y[i];
            if (!Double.isFinite(yi)) return false;
            int[] cols = model.rowColIdx[i];
            double[] vals = model.rowVal[i];
            double act = 0.0;
            for (int k = 0; k < cols.length; k++) act += vals[k] * x[cols[k]];
            boolean hasLhs = !Double.isInfinite(model.rowLhs[i]);
            // A row with both bounds infinite matches no branch below, so its multiplier is only
            // checked for finiteness and adds nothing to dualObj.
            boolean hasRhs = !Double.isInfinite(model.rowRhs[i]);
            if (!hasLhs && hasRhs) {
                // Minimization with A x <= b: y <= 0; maximization: y >= 0.
                if (max ? yi < -dTol : yi > dTol) return false;
                // Complementary slackness: a multiplier larger than dTol is allowed only if the
                // row is tight within pTol * (1 + |rhs|). Example: with rhs 10 and pTol 1e-6, the
                // row may be off by at most 1.1e-5.
                if (Math.abs(yi) > dTol && Math.abs(model.rowRhs[i] - act) > pTol * (1.0 + Math.abs(model.rowRhs[i]))) return false;
                dualObj += model.rowRhs[i] * yi;
            } else if (hasLhs && !hasRhs) {
                // Minimization with A x >= b: y >= 0; maximization: y <= 0.
                if (max ? yi > dTol : yi < -dTol) return false;
                if (Math.abs(yi) > dTol && Math.abs(act - model.rowLhs[i]) > pTol * (1.0 + Math.abs(model.rowLhs[i]))) return false;
                dualObj += model.rowLhs[i] * yi;
            } else if (hasLhs && hasRhs) {
                // Equality has a free-signed multiplier.  Range rows are accepted
                // with a free-signed representative; strong duality below
                // still rejects incorrect equalities/free rows through the objective.
                dualObj += model.rowRhs[i] * yi;
            }
        }

        double senseSign = max ? -1.0 : 1.0;
        for (int j = 0; j < n; j++) {
            double rj = r[j];
            if (!Double.isFinite(rj)) return false;
            double xj = x[j];
            double lj = model.lb[j];
            double uj = model.ub[j];
            double cj = senseSign * model.obj[j];
            // The reduced-cost tolerance grows with |c_j|, so large cost coefficients get
            // proportionally more slack.
            double rTol = dTol * (1.0 + Math.abs(cj));
            // A fixed variable with lb equal to ub is at both bounds, and then no sign rule
            // applies to its reduced cost.
            boolean atLb = !Double.isInfinite(lj) && Math.abs(xj - lj) <= pTol * (1.0 + Math.abs(lj));
            boolean atUb = !Double.isInfinite(uj) && Math.abs(xj - uj) <= pTol * (1.0 + Math.abs(uj));
            // A variable strictly between its bounds, or with none finite, must have a reduced
            // cost near zero.
            if (!atLb && !atUb) {
                if (Math.abs(rj) > rTol) return false;
            } else if (atLb && !atUb) {
                // At the lower bound, minimization needs r >= -rTol and maximization needs r <=
                // rTol; the upper-bound case below uses the opposite signs.
                if (max ? rj > rTol : rj < -rTol) return false;
            } else if (atUb && !atLb) {
                if (max ? rj < -rTol : rj > rTol) return false;
            }
            dualObj += rj * xj;
        }

        double primalObj = model.evaluateOriginalObjective(x);
        double objTol = Math.max(1.0e-5, dTol * (1.0 + Math.abs(primalObj)));
        // Strong duality: the objectives must agree within max(1e-5, dTol * (1 + |primalObj|)).
        // This is the only check that constrains multipliers of equality and range rows.
        return Math.abs(primalObj - dualObj) <= objTol;
    }

    // Postsolve map identity helper (for passthrough mode)

    static Presolver.PostsolveMap identityPostsolveMap(int n, int m) {
        // Builds a no-op PostsolveMap in which presolved column j and row i are original column j
        // and row i; the same int array is passed for both column-mapping parameters.
        int[] map = new int[n];
        for (int j = 0; j < n; j++) map[j] = j;
        int[] rowMap = new int[m];
        for (int i = 0; i < m; i++) rowMap[i] = i;
        return new Presolver.PostsolveMap(n, n, map, map,
                new double[n], m, rowMap);
    }

    // Residuals on original model

    static double[] computeOriginalResiduals(MipModel model, double[] x) {
        // Returns {mean row violation, max violation}. The mean averages row errors over all m
        // rows, while the max also covers bound violations, and infinite bounds are skipped.
        // Example: rows violated by 0 and 0.4 and a bound violated by 0.5 give {0.2, 0.5}.
        int m = model.numRows;
        int n = model.numVars;
        double sumRowErr = 0;
        double maxErr = 0;
        for (int j = 0; j < n; j++) {
            double v = x[j];
            if (!Double.isInfinite(model.lb[j]) && v < model.lb[j]) {
                double e = model.lb[j] - v;
                if (e > maxErr) maxErr = e;
            }
            if (!Double.isInfinite(model.ub[j]) && v > model.ub[j]) {
                double e = v - model.ub[j];
                if (e > maxErr) maxErr = e;
            }
        }
        for (int i = 0; i < m; i++) {
            int[] cols = model.rowColIdx[i];
            double[] vals = model.rowVal[i];
            double act = 0;
            for (int k = 0; k < cols.length; k++) act += vals[k] * x[cols[k]];
            double rowErr = 0;
            if (!Double.isInfinite(model.rowLhs[i]) && act < model.rowLhs[i]) {
                rowErr = Math.max(rowErr, model.rowLhs[i] - act);
            }
            if (!Double.isInfinite(model.rowRhs[i]) && act > model.rowRhs[i]) {
                rowErr = Math.max(rowErr, act - model.rowRhs[i]);
            }
            sumRowErr += rowErr;
            if (rowErr > maxErr) maxErr = rowErr;
        }
        // A model with no rows reports mean 0 instead of dividing by zero.
        double meanRowErr = m > 0 ? sumRowErr / m : 0;
        return new double[]{meanRowErr, maxErr};
    }

    /**
     * Holds the scaled model with factors R and S such that scaled A[i][j] = R[i]*A[i][j]*S[j];
     * only computeRuizScaling creates instances.
     */
    private static final class RuizScaling {
        final MipModel scaledModel;
        final double[] rowScale;
        final double[] colScale;
        RuizScaling(MipModel scaledModel, double[] rowScale, double[] colScale) {
            this.scaledModel = scaledModel;
            this.rowScale = rowScale;
            this.colScale = colScale;
        }
        /**
         * Mappa soluzione scaled -> soluzione original (per il primal x in dominio scalato).
         * x_orig[j] = x_scaled[j] * colScale[j]
         */
        double[] unscalePrimal(double[] scaledX) {
            double[] out = new double[scaledX.length];
            // The scaled bounds are the original ones divided by S, so a scaled value equals x/S,
            // and multiplying by S inverts that.
            for (int j = 0; j < out.length; j++) out[j] = scaledX[j] * colScale[j];
            return out;
        }

        /**
         * Maps the dual solution from the (row-scaled, col-scaled) system back
         * to the original model's dual space:
         * pi_orig[i] = pi_scaled[i] * rowScale[i]
         */
        double[] unscaleDual(double[] scaledPi) {
            double[] out = new double[scaledPi.length];
            // Scaled row i is R[i] times the original row, so its multiplier is the original one
            // divided by R[i]; multiplying by rowScale restores it.
            for (int i = 0; i < out.length; i++) out[i] = scaledPi[i] * rowScale[i];
            return out;
        }
    }

    /**
     * Calcola scaling Ruiz: R iter-iter normalizza row magnitudes, S iter-iter normalizza col magnitudes.
     * 8 iterazioni. Ritorna null se modello vuoto / scaling non necessario.
     */
    private static RuizScaling computeRuizScaling(MipModel model) {
        // Returns null for a model with no rows or columns, no nonzero coefficient, or nonzero
        // magnitudes spanning a ratio of at most 100. Example: nonzeros 0.5 and 200 give a ratio
        // of 400, so scaling is applied.
        int m = model.numRows;
        int n = model.numVars;
        if (m == 0 || n == 0) return null;

        // Check se scaling e' necessario: ratio |max|/|min| > 100
        double minAbs = Double.POSITIVE_INFINITY;
        double maxAbs = 0;
        for (int i = 0; i < m; i++) {
            double[] vals = model.rowVal[i];
            for (int k = 0; k < vals.length; k++) {
                double av = Math.abs(vals[k]);
                if (av > 0) {
                    if (av < minAbs) minAbs = av;
                    if (av > maxAbs) maxAbs = av;
                }
            }
        }
        // minAbs stays infinite only when every coefficient is zero.
        if (maxAbs == 0 || !Double.isFinite(minAbs)) return null;
        if (maxAbs / minAbs <= 100) return null;   // scaling non necessario

        double[] rowScale = new double[m];
        double[] colScale = new double[n];
        Arrays.fill(rowScale, 1.0);
        Arrays.fill(colScale, 1.0);

        double[] colMax = new double[n];
        // Always runs exactly eight sweeps, with no convergence test.
        for (int sweep = 0; sweep < 8; sweep++) {
            // Row scaling: R[i] = R[i] / sqrt(max|R[i]*A[i,j]*S[j]|)
            for (int i = 0; i < m; i++) {
                int[] cols = model.rowColIdx[i];
                double[] vals = model.rowVal[i];
                double rMax = 0;
                double rs = rowScale[i];
                for (int k = 0; k < cols.length; k++) {
                    double av = Math.abs(rs * vals[k] * colScale[cols[k]]);
                    if (av > rMax) rMax = av;
                }
                // Rows whose scaled maximum is at most 1e-12 keep their factor. Example: with S
                // all 1, R = 1 and largest |a| = 4, R becomes 1/sqrt(4) = 0.5.
                if (rMax > 1e-12) {
                    // Clamping keeps every factor in [1e-8, 1e8], so each one stays positive.
                    rowScale[i] = clamp(rs / Math.sqrt(rMax), 1e-8, 1e8);
                }
            }
            // Col scaling: S[j] = S[j] / sqrt(max|R[i]*A[i,j]*S[j]|)
            Arrays.fill(colMax, 0);
            // colMax is reset because it is reused across sweeps, and column maxima use the row
            // factors just updated in this sweep.
            for (int i = 0; i < m; i++) {
                int[] cols = model.rowColIdx[i];
                double[] vals = model.rowVal[i];
                double rs = rowScale[i];
                for (int k = 0; k < cols.length; k++) {
                    int j = cols[k];
                    double av = Math.abs(rs * vals[k] * colScale[j]);
                    if (av > colMax[j]) colMax[j] = av;
                }
            }
            for (int j = 0; j < n; j++) {
                // Columns without nonzeros keep their factor of 1.
                if (colMax[j] > 1e-12) {
                    colScale[j] = clamp(colScale[j] / Math.sqrt(colMax[j]), 1e-8, 1e8);
                }
            }
        }

        // Apply scaling al modello
        // Obj_scaled[j] = c[j] * S[j]
        // lb_scaled[j] = lb[j] / S[j], ub_scaled[j] = ub[j] / S[j]
        // rowLhs_scaled[i] = lhs[i] * R[i], rowRhs_scaled[i] = rhs[i] * R[i]
        double[] sObj = new double[n];
        // Dividing bounds by S keeps the feasible set for x/S, and multiplying costs by S keeps
        // c*x unchanged; infinite bounds stay infinite.
        double[] sLb = new double[n], sUb = new double[n];
        for (int j = 0; j < n; j++) {
            double cs = colScale[j];
            sObj[j] = model.obj[j] * cs;
            sLb[j] = Double.isInfinite(model.lb[j]) ? model.lb[j] : model.lb[j] / cs;
            sUb[j] = Double.isInfinite(model.ub[j]) ? model.ub[j] : model.ub[j] / cs;
        }
        int[][] sRowCols = new int[m][];
        double[][] sRowVals = new double[m][];
        double[] sRowLhs = new double[m], sRowRhs = new double[m];
        for (int i = 0; i < m; i++) {
            double rs = rowScale[i];
            int[] cols = model.rowColIdx[i];
            double[] vals = model.rowVal[i];
            int len = cols.length;
            // New index and value arrays are built, so the input model is not modified.
            sRowCols[i] = Arrays.copyOf(cols, len);
            double[] nv = new double[len];
            for (int k = 0; k < len; k++) nv[k] = rs * vals[k] * colScale[cols[k]];
            sRowVals[i] = nv;
            // Every R is positive, so scaling a row's bounds never flips its inequality direction.
            sRowLhs[i] = Double.isInfinite(model.rowLhs[i]) ? model.rowLhs[i] : model.rowLhs[i] * rs;
            sRowRhs[i] = Double.isInfinite(model.rowRhs[i]) ? model.rowRhs[i] : model.rowRhs[i] * rs;
        }

        // The remaining fields are passed unscaled; objOffset needs no change because the scaled
        // objective equals the original at corresponding points.
        MipModel scaledModel = new MipModel(n, m, model.maximize, sObj, model.objOffset,
                sLb, sUb, model.varType, model.isSemicont,
                model.semiLower, model.semiUpper, model.varNames,
                sRowCols, sRowVals, sRowLhs, sRowRhs,
                model.sosConstraints);
        return new RuizScaling(scaledModel, rowScale, colScale);
    }

    private static double clamp(double v, double lo, double hi) {
        // A NaN input fails both comparisons and is returned unchanged.
        if (v < lo) return lo;
        if (v > hi) return hi;
        return v;
    }
}
