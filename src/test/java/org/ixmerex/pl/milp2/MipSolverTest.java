/*
 * Job 2: solving a MIP by branch and cut through MipSolver.
 */
package org.ixmerex.pl.milp2;

import static org.ixmerex.pl.milp2.Models.INF;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.ixmerex.pl.milp.SolutionType;
import org.junit.jupiter.api.Test;

/**
 * Where an optimum is expected, the returned point is evaluated and checked again on the original
 * model, not taken from the solver's own report.
 */
class MipSolverTest {

    @Test
    void maximizationMipReachesItsOptimum() {
        MipModel m = Models.knapsack();
        SolverConfig cfg = Models.config();
        LpSolver.LpOutcome out = new MipSolver(m, cfg).solve();
        assertEquals(SolutionType.OPTIMUM, out.status);
        assertEquals(14, m.evaluateOriginalObjective(out.solutionValues), 1e-6);
        assertTrue(m.verifyFeasibility(out.solutionValues, cfg));
        // The best bound comes back in the maximization's own sign and equals the optimum, so no
        // gap is left.
        assertEquals(14, out.stats.bestBound, 1e-6);
    }

    @Test
    void integerInfeasibleModelIsVuotum() {
        // 2 x0 + 2 x1 is always even on integers, so it can never equal 3, even though LP points
        // such as (0.75, 0.75) satisfy the row.
        MipModel m = Models.mip(false, new double[]{1, 1}, new double[]{0, 0}, new double[]{5, 5},
                new byte[]{1, 1}, new double[][]{{2, 2}}, new double[]{3}, new double[]{3});
        assertEquals(SolutionType.VUOTUM, new MipSolver(m, Models.config()).solve().status);
    }

    @Test
    void sosAndSemicontinuousModelsReachTheirOptima() {
        assertOptimum(Models.sos1(), 12);
        // SOS2 {x0..x3}: max x0 + 2 x1 + 3 x2 + x3, sum <= 2.5, each <= 1: x1 = x2 = 1, 5
        MipModel sos2 = Models.full(true, new double[]{1, 2, 3, 1}, new double[4], new double[]{1, 1, 1, 1},
                new byte[4], new double[][]{{1, 1, 1, 1}}, new double[]{-INF}, new double[]{2.5},
                new boolean[4], new double[4], new double[4],
                List.of(new MipModel.SosConstraint(MipModel.SOS_TYPE_2, false, false, new int[]{0, 1, 2, 3})));
        assertOptimum(sos2, 5);
        // SOS1 {x0, x1} with x0 >= 0.45: min 2 x0 - 4.5 x1 can only keep x0, 0.9
        MipModel positive = Models.full(false, new double[]{2, -4.5}, new double[]{0.45, 0}, new double[]{3, 4},
                new byte[]{0, 1}, new double[0][], new double[0], new double[0],
                new boolean[2], new double[2], new double[2],
                List.of(new MipModel.SosConstraint(MipModel.SOS_TYPE_1, false, false, new int[]{0, 1})));
        // x0 has a positive lower bound, so it cannot be set to zero. The SOS1 set therefore
        // forces x1 to 0, and the objective is 2 * 0.45.
        assertOptimum(positive, 0.9);
        // x0 is 0 or in [4, 10]: min x0 + 3 x1, x0 + x1 >= 2: x0 = 4, 4
        MipModel semi = Models.full(false, new double[]{1, 3}, new double[2], new double[]{10, 10},
                new byte[2], new double[][]{{1, 1}}, new double[]{2}, new double[]{INF},
                new boolean[]{true, false}, new double[]{4, 0}, new double[]{10, 0}, null);
        // x0 = 2 alone would cost only 2, but 2 lies in the gap (0, 4). x1 = 2 costs 6, so x0 = 4
        // is the cheapest choice.
        assertOptimum(semi, 4);
    }

    /**
     * The helper solves with the default config, then asserts the OPTIMUM status, the objective
     * within 1e-6 and feasibility of the returned point.
     */
    private static void assertOptimum(MipModel m, double value) {
        SolverConfig cfg = Models.config();
        LpSolver.LpOutcome out = new MipSolver(m, cfg).solve();
        assertEquals(SolutionType.OPTIMUM, out.status);
        assertEquals(value, m.evaluateOriginalObjective(out.solutionValues), 1e-6);
        assertTrue(m.verifyFeasibility(out.solutionValues, cfg));
    }

    @Test
    void feasibleOnlyAndLpBudgetDoNotClaimOptimum() {
        MipModel m = Models.knapsack();
        // The last constructor argument is true, and under it solve reports FEASIBLE where the
        // default config reports OPTIMUM.
        SolverConfig feasible = new SolverConfig(null, 1, 100000, 100000, true);
        LpSolver.LpOutcome out = new MipSolver(m, feasible).solve();
        assertEquals(SolutionType.FEASIBLE, out.status);
        assertTrue(m.verifyFeasibility(out.solutionValues, feasible));
        // presolve fixes every column of min x0, x0 integer in [0, 3]
        MipModel fixed = Models.mip(false, new double[]{1}, new double[]{0}, new double[]{3}, new byte[]{1},
                new double[0][], new double[0], new double[0]);
        assertEquals(SolutionType.FEASIBLE, new MipSolver(fixed, feasible).solve().status);
        // The same one-column model gives FEASIBLE under that flag and OPTIMUM under the default
        // config, even though presolve leaves nothing to search.
        assertEquals(SolutionType.OPTIMUM, new MipSolver(fixed, Models.config()).solve().status);
        // min -x1, x0 binary, 0 <= x0 + x1: unbounded though the root LP had zero costs
        MipModel open = Models.mip(false, new double[]{0, -1}, new double[]{0, 0}, new double[]{1, INF},
                new byte[]{2, 0}, new double[][]{{1, 1}}, new double[]{0}, new double[]{INF});
        SolverConfig noHeuristics = new SolverConfig(null, 1, 100000, 100000, true);
        // With heuristics off no incumbent is found early, so the search itself must detect that
        // -x1 can decrease without limit.
        noHeuristics.enableHeuristics = false;
        assertEquals(SolutionType.ILLIMITATUM, new MipSolver(open, noHeuristics).solve().status);

        // The third argument is cut to 1, so the search stops early; assertNotEquals accepts any
        // status except OPTIMUM.
        SolverConfig oneLp = new SolverConfig(null, 1, 1, 100000, false);
        assertNotEquals(SolutionType.OPTIMUM, new MipSolver(m, oneLp).solve().status);
    }

    @Test
    void twoThreadsReachTheSameOptimumAsOne() {
        // max sum c_j x_j over 8 integers in [0, 6] with three fractional knapsack rows: 39
        double[] c = {7, 9, 4, 6, 8, 5, 3, 10};
        // The fractional row coefficients keep the LP optimum fractional, so the tree has to
        // branch, as the nodesExplored check requires.
        double[][] a = {{3.1, 4.2, 1.7, 2.9, 3.8, 2.2, 1.3, 4.9},
                        {2.3, 1.1, 3.4, 2.7, 1.9, 3.3, 2.1, 1.7},
                        {1.4, 3.6, 2.2, 1.8, 2.6, 1.5, 3.1, 3.9}};
        double[] lb = new double[8], ub = new double[8];
        java.util.Arrays.fill(ub, 6);
        MipModel m = Models.mip(true, c, lb, ub, new byte[]{1, 1, 1, 1, 1, 1, 1, 1}, a,
                new double[]{-INF, -INF, -INF}, new double[]{17.3, 15.7, 16.1});
        double[] values = new double[2];
        for (int threads = 1; threads <= 2; threads++) {
            SolverConfig cfg = new SolverConfig(null, threads, 100000, 100000, false);
            // Turning off cuts and heuristics leaves branching as the only way to reach the
            // optimum.
            cfg.enableCuts = false;
            cfg.enableHeuristics = false;
            LpSolver.LpOutcome out = new MipSolver(m, cfg).solve();
            assertEquals(SolutionType.OPTIMUM, out.status);
            assertTrue(m.verifyFeasibility(out.solutionValues, cfg));
            assertTrue(out.stats.nodesExplored.get() > 1);
            values[threads - 1] = m.evaluateOriginalObjective(out.solutionValues);
        }
        assertEquals(39, values[0], 1e-6);
        // Only the objective values are compared between one and two threads; the two points may
        // differ.
        assertEquals(values[0], values[1], 1e-6);
    }

    @Test
    void lpOnlyModelReturnsDuals() {
        // With x unbounded above, the optimum is (4, 0). Row x + y <= 4 binds with dual 3, the
        // cost of x. Row x + 3y <= 6 is slack (4 < 6), so its dual is 0.
        MipModel m = Models.maxLp(INF);
        LpSolver.LpOutcome out = new MipSolver(m, Models.config()).solve();
        assertEquals(SolutionType.OPTIMUM, out.status);
        assertArrayEquals(new double[]{3, 0}, out.dualValues, 1e-7);
    }
    @Test
    void integerSemicontinuousBoundsAreRoundedForTheCuts() {
        // x1 integer, 0 or in [1.5, 3.5]; 16.5 <= x0 + 5 x1 <= 17.5 with x0 <= 2: (2, 3) is feasible
        MipModel m = Models.full(false, new double[2], new double[]{0, 0}, new double[]{2, 3.5},
                new byte[]{1, 1}, new double[][]{{1, 5}}, new double[]{16.5}, new double[]{17.5},
                new boolean[]{false, true}, new double[]{0, 1.5}, new double[]{0, 3.5}, null);
        SolverConfig cfg = Models.config();
        // Heuristics are off, so the point has to come from the search itself.
        cfg.enableHeuristics = false;
        LpSolver.LpOutcome out = new MipSolver(m, cfg).solve();
        assertEquals(SolutionType.OPTIMUM, out.status);
        // This is the only feasible point: x1 = 2 gives at most 2 + 10 = 12 < 16.5, so x1 = 3.
        // Then x0 = 1 gives 16, which is short, and x0 = 2 gives 17.
        assertArrayEquals(new double[]{2, 3}, out.solutionValues, 1e-9);
    }

    @Test
    void semicontinuousSosMemberWithEmptyRangeKeepsItsIndex() {
        // x0 is 0 or in [5, 8] but ub 3, so only 0 is left; SOS1 {x0, x1}; min -x0 - x1: x1 = 4
        MipModel m = Models.full(false, new double[]{-1, -1}, new double[]{0, 0}, new double[]{3, 4},
                new byte[2], new double[][]{{1, 1}}, new double[]{-INF}, new double[]{10},
                new boolean[]{true, false}, new double[]{5, 0}, new double[]{8, 0},
                List.of(new MipModel.SosConstraint(MipModel.SOS_TYPE_1, false, false, new int[]{0, 1})));
        SolverConfig cfg = Models.config();
        cfg.enableHeuristics = false;
        // Presolve runs on its own here so the SOS member indices can be checked once the
        // semicontinuous x0 has 0 as its only allowed value.
        MipModel reduced = Presolver.presolve(m, cfg, new SolverStats()).presolvedModel;
        for (int v : reduced.sosConstraints.get(0).varIndices) assertTrue(v >= 0);
        LpSolver.LpOutcome out = new MipSolver(m, cfg).solve();
        assertEquals(SolutionType.OPTIMUM, out.status);
        // x0 can only be 0, so x1 = 4 alone gives -4.
        assertEquals(-4, m.evaluateOriginalObjective(out.solutionValues), 1e-9);
    }
}
