/*
 * Job 4: the dual simplex with warm starts, cuts, probes and tableau rows.
 */
package org.ixmerex.pl.milp2;

import static org.ixmerex.pl.milp2.Models.INF;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.ixmerex.pl.milp2.DualSimplexSolver.LpResult;
import org.ixmerex.pl.milp2.DualSimplexSolver.LpStatus;
import org.junit.jupiter.api.Test;

class DualSimplexSolverTest {
    // optimum (4, 0), internal objective -12
    private final MipModel model = Models.maxLp(INF);
    private final SolverConfig cfg = Models.config();
    private final DualSimplexSolver solver = new DualSimplexSolver(model, cfg);
    /**
     * JUnit builds a new instance for each test, so every test starts from a freshly solved solver
     * and its own first result.
     */
    private final LpResult first = solver.solveInitial(1000);

    @Test
    void warmStartWithTightenedBoundMatchesAFreshSolve() {
        assertEquals(LpStatus.OPTIMAL, first.status);
        assertEquals(-12, first.objVal, 1e-9);
        // Capping x0 at 3 from the old basis must agree with a solve of the model built with that
        // bound. With x + y <= 4 the optimum then moves to (3, 1), value 3*3 + 2*1 = 11.
        LpResult warm = solver.warmStartSolve(first.basis, new double[]{0, 0}, new double[]{3, INF}, 1000, true);
        LpResult fresh = new DualSimplexSolver(Models.maxLp(3), cfg).solveInitial(1000);
        assertEquals(LpStatus.OPTIMAL, warm.status);
        assertEquals(fresh.objVal, warm.objVal, 1e-9);
        assertArrayEquals(new double[]{3, 1}, warm.primalValues, 1e-9);

        // Crossed bounds, lb 2 above ub 1, are rejected before any pivot, hence zero iterations.
        LpResult crossed = solver.warmStartSolve(first.basis, new double[]{2, 0}, new double[]{1, INF}, 1000, true);
        assertEquals(LpStatus.INFEASIBLE, crossed.status);
        assertEquals(0, crossed.iterations);
    }

    @Test
    void cutsMoveTheOptimumAndTruncationBringsItBack() {
        Cut cut = new Cut(new int[]{0}, new double[]{1}, 3, Cut.CutType.MIR, 1, 1);
        // The cut becomes a third row after the two model rows and moves the optimum to the same
        // (3, 1) as the bound above.
        LpResult withCut = solver.addCutsAndReoptimize(List.of(cut), 1000);
        assertEquals(3, solver.getNumRows());
        assertEquals(LpStatus.OPTIMAL, withCut.status);
        assertArrayEquals(new double[]{3, 1}, withCut.primalValues, 1e-9);

        // Truncating to the base row count drops every cut row; reoptimizing with an empty list
        // then recovers (4, 0) and -12.
        solver.truncateCuts(solver.getBaseNumRows());
        assertEquals(2, solver.getNumRows());
        LpResult back = solver.addCutsAndReoptimize(List.of(), 1000);
        assertEquals(-12, back.objVal, 1e-9);
        assertArrayEquals(new double[]{4, 0}, back.primalValues, 1e-9);
    }

    @Test
    void strongBranchProbeLeavesTheSolverAsItWas() {
        // The probe returns -11, the value of the x0 <= 3 solve, yet x0 in the solver still reads
        // 4.
        LpResult probe = solver.strongBranchProbe(0, 0, 3, 50);
        assertEquals(LpStatus.OPTIMAL, probe.status);
        assertEquals(-11, probe.objVal, 1e-9);
        assertEquals(4, solver.getCurrentVarValue(0), 1e-9);
        LpResult again = solver.warmStartSolve(solver.captureBasis(), model.copyLb(), model.copyUb(), 1000, true);
        assertEquals(-12, again.objVal, 1e-9);
        // Zero pivots from the captured basis with the model's own bounds show that the probe left
        // the basis optimal.
        assertEquals(0, again.iterations);
    }

    @Test
    void tableauRowExpressesABasicVariableThroughTheNonbasicOnes() {
        int row = -1;
        for (int r = 0; r < solver.getNumRows(); r++) if (solver.getBasicVar(r) == 0) row = r;
        assertTrue(row >= 0);
        double[] alpha = new double[4];
        solver.extractTableauRow(row, alpha);
        // x = s0 - y, with the logical s0 = x + y at its upper bound 4 and y at 0
        assertArrayEquals(new double[]{1, 1, -1, 0}, alpha, 1e-12);
        // Sums the nonbasic part: y = 0 and s0 = 4 give rest = 1*0 - 1*4 = -4, so x, the basic
        // variable of this row, is 4.
        double rest = 0;
        for (int j = 0; j < 4; j++) if (solver.getVarStatus(j) != BasisSnapshot.BASIC) rest += alpha[j] * solver.getCurrentVarValue(j);
        assertEquals(solver.getBasicValue(row), -rest, 1e-9);
    }
}
