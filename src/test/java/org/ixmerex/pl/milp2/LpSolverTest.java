/*
 * Job 1: solving an LP through LpSolver, from presolve to the checked answer.
 */
package org.ixmerex.pl.milp2;

import static org.ixmerex.pl.milp2.Models.INF;
import static org.junit.jupiter.api.Assertions.*;

import org.ixmerex.pl.milp.SolutionType;
import org.junit.jupiter.api.Test;

class LpSolverTest {

    @Test
    void minimizationGivesOptimumWithCertifyingDuals() {
        // min x + 2y, x + y >= 2, x - y <= 1: optimum (1.5, 0.5) = 2.5, duals 1.5 and -0.5
        MipModel m = Models.lp(false, new double[]{1, 2}, new double[]{0, 0}, new double[]{INF, INF},
                new double[][]{{1, 1}, {1, -1}}, new double[]{2, -INF}, new double[]{INF, 1});
        // LpSolver runs the whole chain here; MipSolver also hands it any model with no integer,
        // binary, semicontinuous or SOS part.
        LpSolver.LpOutcome out = new LpSolver(m, Models.config()).solve();
        assertEquals(SolutionType.OPTIMUM, out.status);
        assertArrayEquals(new double[]{1.5, 0.5}, out.solutionValues, 1e-7);
        assertEquals(2.5, m.evaluateOriginalObjective(out.solutionValues), 1e-7);
        // As a check, column x gives 1*1.5 + 1*(-0.5) = 1 and column y gives 1.5 + 0.5 = 2, equal
        // to the costs, so both reduced costs are 0.
        assertArrayEquals(new double[]{1.5, -0.5}, out.dualValues, 1e-7);
        assertArrayEquals(new double[]{0, 0}, out.reducedCosts, 1e-7);
    }

    @Test
    void maximizationReportsOriginalSign() {
        // max 3x + 2y, x + y <= 4, x + 3y <= 6: optimum (4, 0) = 12, dual 3 on the first row
        MipModel m = Models.maxLp(INF);
        LpSolver.LpOutcome out = new LpSolver(m, Models.config()).solve();
        assertEquals(SolutionType.OPTIMUM, out.status);
        assertArrayEquals(new double[]{4, 0}, out.solutionValues, 1e-7);
        assertEquals(12, m.evaluateOriginalObjective(out.solutionValues), 1e-7);
        // Values are reported in the maximization's own sign: y's reduced cost is 2 - (1*3 + 3*0)
        // = -1, so raising y lowers the objective.
        assertArrayEquals(new double[]{3, 0}, out.dualValues, 1e-7);
        assertArrayEquals(new double[]{0, -1}, out.reducedCosts, 1e-7);

        // max x + 5, x in [0, 1]: presolve fixes x at 1, and the certificate takes the offset
        MipModel fixed = new MipModel(1, 0, true, new double[]{-1}, -5, new double[]{0}, new double[]{1},
                new byte[1], new boolean[1], new double[1], new double[1], new String[]{"x"},
                new int[0][], new double[0][], new double[0], new double[0], null);
        // The stored objective -x - 5 is the negation of x + 5. No LP is run, so lpSolves stays 0,
        // and the reported value is 1 + 5 = 6.
        out = new LpSolver(fixed, Models.config()).solve();
        assertEquals(SolutionType.OPTIMUM, out.status);
        assertEquals(6, fixed.evaluateOriginalObjective(out.solutionValues), 1e-9);
        assertEquals(0, out.stats.lpSolves.get());
    }

    @Test
    void infeasibleAndUnboundedModels() {
        MipModel infeasible = Models.lp(false, new double[]{1, 1}, new double[]{0, 0}, new double[]{INF, INF},
                new double[][]{{1, 1}, {1, 1}}, new double[]{-INF, 3}, new double[]{1, INF});
        // Row 1 asks for x + y <= 1 and row 2 for x + y >= 3, which cannot both hold.
        assertEquals(SolutionType.VUOTUM, new LpSolver(infeasible, Models.config()).solve().status);

        MipModel unbounded = Models.lp(false, new double[]{-1, 0}, new double[]{0, 0}, new double[]{INF, INF},
                new double[][]{{1, -1}}, new double[]{-INF}, new double[]{1});
        // Minimizing -x with only x - y <= 1 lets x rise with y without bound.
        assertEquals(SolutionType.ILLIMITATUM, new LpSolver(unbounded, Models.config()).solve().status);
    }

    @Test
    void feasibleOnlyModeGivesCheckedPoint() {
        MipModel m = Models.lp(false, new double[]{1, 2}, new double[]{0, 0}, new double[]{INF, INF},
                new double[][]{{1, 1}, {1, -1}}, new double[]{2, -INF}, new double[]{INF, 1});
        SolverConfig cfg = new SolverConfig(null, 1, 1000, 1000, true);
        // The feasible-only setting returns FEASIBLE with a point checked against the model and no
        // duals, since no optimum is proved.
        LpSolver.LpOutcome out = new LpSolver(m, cfg).solve();
        assertEquals(SolutionType.FEASIBLE, out.status);
        assertTrue(m.verifyFeasibility(out.solutionValues, cfg));
        assertNull(out.dualValues);
    }

    @Test
    void badlyScaledModelReachesItsOptimum() {
        // min x + y, 1000x + 2y >= 2000, 0.5x + y >= 1, x <= 1.5: optimum (1.5, 250) = 251.5
        MipModel m = Models.lp(false, new double[]{1, 1}, new double[]{0, 0}, new double[]{1.5, INF},
                new double[][]{{1000, 2}, {0.5, 1}}, new double[]{2000, 1}, new double[]{INF, INF});
        SolverConfig cfg = Models.config();
        // Presolve is off, so the solver itself faces the spread from 1000 down to 0.5 and reports
        // that it scaled. Each unit of x saves 500 units of y, so x sits at 1.5 and y = (2000 -
        // 1500) / 2 = 250.
        cfg.enablePresolve = false;
        LpSolver.LpOutcome out = new LpSolver(m, cfg).solve();
        assertEquals(SolutionType.OPTIMUM, out.status);
        assertTrue(out.scaled);
        assertArrayEquals(new double[]{1.5, 250}, out.solutionValues, 1e-6);
    }
    @Test
    void flippingPastEveryBreakpointMeansInfeasible() {
        // -4 x0 = -69, -6 x0 - 4 x1 + 9 x2 >= 0, 0 <= 6 x1 + 7 x2 <= 6, x2 in [0, 4]: infeasible
        MipModel m = Models.lp(false, new double[3], new double[]{-INF, -INF, 0}, new double[]{INF, INF, 4},
                new double[][]{{-4, 0, 0}, {-6, -4, 9}, {0, 6, 7}}, new double[]{-69, 0, 0}, new double[]{-69, INF, 6});
        // Row 1 fixes x0 = 17.25, so row 2 needs 9 x2 - 4 x1 >= 103.5. Row 3 gives x1 >= -7 x2 /
        // 6, which caps that left side at about 13.67 x2 <= 54.7.
        SolverConfig cfg = Models.config();
        cfg.enablePresolve = false;
        assertEquals(SolutionType.VUOTUM, new LpSolver(m, cfg).solve().status);
        // The bare dual simplex on the unpresolved model must reach INFEASIBLE as well.
        assertEquals(DualSimplexSolver.LpStatus.INFEASIBLE, new DualSimplexSolver(m, cfg).solveInitial(1000).status);
        // the same walk inside the zero-cost feasibility check: min 5 x3 with x2 = 2, x1 <= 4
        MipModel z = Models.lp(false, new double[]{0, 0, 0, 5}, new double[]{-INF, -INF, 2, -INF},
                new double[]{INF, 4, 2, INF}, new double[][]{{6, -8, 0, 0}, {1, 1, -8, 0}},
                new double[]{0, 0}, new double[]{8, 0});
        // Row 2 with x2 = 2 forces x0 + x1 = 16. That turns row 1 into 0 <= 96 - 14 x1 <= 8, which
        // needs x1 >= 6.29 against the bound x1 <= 4.
        assertEquals(SolutionType.VUOTUM, new LpSolver(z, cfg).solve().status);
    }
}
