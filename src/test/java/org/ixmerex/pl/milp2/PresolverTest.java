/*
 * Job 3: presolving a model and mapping the reduced answer back.
 */
package org.ixmerex.pl.milp2;

import static org.ixmerex.pl.milp2.Models.INF;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PresolverTest {

    @Test
    void fixedColumnAndRedundantRowAreRemovedAndMappedBack() {
        // x0 fixed at 2; x0 + x1 <= 100 is redundant since x1 <= 5; min x1 + 2 x2, x1 + x2 >= 3
        MipModel m = Models.lp(false, new double[]{0, 1, 2}, new double[]{2, 0, 0}, new double[]{2, 5, INF},
                new double[][]{{1, 1, 0}, {0, 1, 1}}, new double[]{-INF, 3}, new double[]{100, INF});
        SolverConfig cfg = Models.config();
        Presolver.PresolveResult res = Presolver.presolve(m, cfg, new SolverStats());
        assertFalse(res.infeasible);
        // x0 is fixed at 2 and removed, and the redundant first row goes too, leaving two columns
        // and one row.
        assertEquals(2, res.presolvedModel.numVars);
        assertEquals(1, res.presolvedModel.numRows);
        DualSimplexSolver.LpResult lp = new DualSimplexSolver(res.presolvedModel, cfg).solveInitial(1000);
        assertEquals(DualSimplexSolver.LpStatus.OPTIMAL, lp.status);
        // The reduced LP gives x1 = 3, x2 = 0 (cost 3). Unmapping puts x0 = 2 back at index 0.
        assertArrayEquals(new double[]{2, 3, 0}, res.postsolveMap.unmapSolution(lp.primalValues), 1e-9);
    }

    @Test
    void contradictoryBoundsAreInfeasible() {
        // x0 has lower bound 3 above its upper bound 1, so the model is infeasible before any row
        // is read.
        MipModel m = Models.lp(false, new double[]{1, 1}, new double[]{3, 0}, new double[]{1, 4},
                new double[][]{{1, 1}}, new double[]{-INF}, new double[]{10});
        assertTrue(Presolver.presolve(m, Models.config(), new SolverStats()).infeasible);
    }
    @Test
    void columnsFixedOnTheLastPassLeaveTheRows() {
        // the dual fixing of the sixth pass fixes a column that rows still held
        MipModel m = Models.lp(false, new double[5], new double[]{0, -2, -INF, -INF, -INF},
                new double[]{INF, INF, INF, 6, 1},
                new double[][]{{2, 6, 0, 0, -7}, {7, 0, 6, 4, 0}, {-2, 0, -9, 0, 6}},
                new double[]{-INF, 50, 0}, new double[]{-10, 55, 0});
        SolverConfig cfg = Models.config();
        // Every column index still listed in a presolved row must be non-negative.
        for (int[] cols : Presolver.presolve(m, cfg, new SolverStats()).presolvedModel.rowColIdx) {
            for (int c : cols) assertTrue(c >= 0);
        }
        // The full LP path runs from the original model, and the returned point is checked against
        // that model.
        LpSolver.LpOutcome out = new LpSolver(m, cfg).solve();
        assertEquals(org.ixmerex.pl.milp.SolutionType.OPTIMUM, out.status);
        assertTrue(m.verifyFeasibility(out.solutionValues, cfg));
    }
}
