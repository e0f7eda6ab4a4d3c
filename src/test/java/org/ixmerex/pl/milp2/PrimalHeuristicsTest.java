/*
 * Job 9: finding feasible points by rounding, diving and the feasibility pump.
 */
package org.ixmerex.pl.milp2;

import static org.ixmerex.pl.milp2.Models.INF;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PrimalHeuristicsTest {
    private final SolverConfig cfg = Models.config();

    /**
     * The tests pass the same model as both the working and the original model, so the postsolve
     * map is the identity.
     */
    private static Presolver.PostsolveMap identity(MipModel m) {
        return LpSolver.identityPostsolveMap(m.numVars, m.numRows);
    }

    @Test
    void roundingGivesACheckedPointOrNull() {
        // max x0 + x1, x0 + x1 <= 3.5, integers in [0, 3]
        MipModel m = Models.mip(true, new double[]{1, 1}, new double[2], new double[]{3, 3}, new byte[]{1, 1},
                new double[][]{{1, 1}}, new double[]{-INF}, new double[]{3.5});
        // Rounding 0.5 up would give 3 + 1 = 4 > 3.5; the assertions only ask for some feasible
        // point.
        double[] x = PrimalHeuristics.tryRounding(m, m, identity(m), new double[]{3, 0.5}, m.copyLb(), m.copyUb(), cfg);
        assertNotNull(x);
        assertTrue(m.verifyFeasibility(x, cfg));
        // 2 x0 + 2 x1 = 3 has no integer point
        MipModel none = Models.mip(false, new double[]{1, 1}, new double[2], new double[]{3, 3}, new byte[]{1, 1},
                new double[][]{{2, 2}}, new double[]{3}, new double[]{3});
        // No rounding can make 2 x0 + 2 x1 equal 3, so the result must be null.
        assertNull(PrimalHeuristics.tryRounding(none, none, identity(none), new double[]{0.75, 0.75},
                none.copyLb(), none.copyUb(), cfg));
    }

    @Test
    void divingFindsAPointAndRestoresTheSolver() {
        MipModel m = Models.knapsack();
        DualSimplexSolver solver = new DualSimplexSolver(m, cfg);
        solver.solveInitial(1000);
        // a cut row that the dive must keep: a + b <= 2
        Cut cut = new Cut(new int[]{0, 1}, new double[]{1, 1}, 2, Cut.CutType.CLIQUE, 1, 0);
        // The three knapsack rows plus the cut make four rows.
        DualSimplexSolver.LpResult root = solver.addCutsAndReoptimize(java.util.List.of(cut), 1000);
        int rows = solver.getNumRows();
        assertEquals(4, rows);
        double[] x = PrimalHeuristics.tryDiving(solver, m, m, identity(m), root.primalValues, m.copyLb(), m.copyUb(),
                root.basis, cfg, new SolverStats());
        assertNotNull(x);
        assertTrue(m.verifyFeasibility(x, cfg));
        // The dive must not leave extra rows in the shared solver.
        assertEquals(rows, solver.getNumRows());
    }

    @Test
    void feasibilityPumpFindsAPoint() {
        MipModel m = Models.knapsack();
        DualSimplexSolver.LpResult root = new DualSimplexSolver(m, cfg).solveInitial(1000);
        // The pump takes only the root LP point and the models, with no solver object.
        double[] x = PrimalHeuristics.tryFeasibilityPump(m, m, identity(m), root.primalValues, cfg);
        assertNotNull(x);
        assertTrue(m.verifyFeasibility(x, cfg));
    }
}
