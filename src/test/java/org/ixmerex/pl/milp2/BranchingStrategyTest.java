/*
 * Job 7: choosing how to branch, and pruning or tightening by strong branching.
 */
package org.ixmerex.pl.milp2;

import static org.ixmerex.pl.milp2.Models.INF;
import static org.junit.jupiter.api.Assertions.*;


import org.ixmerex.pl.milp2.BranchingStrategy.Action;
import org.ixmerex.pl.milp2.BranchingStrategy.BranchDecision;
import org.junit.jupiter.api.Test;

class BranchingStrategyTest {
    private final SolverConfig cfg = Models.config();

    /**
     * Solves the root LP only to get a solver and an objective for selectBranch. The point x is
     * passed in separately and need not be that LP's optimum, so each test picks which values look
     * fractional; depth 0, empty pseudo-costs and fresh stats are used every time.
     */
    private BranchDecision select(MipModel m, double[] x, double[] lb, double[] ub, double cutoff) {
        DualSimplexSolver solver = new DualSimplexSolver(m, cfg);
        double obj = solver.solveInitial(1000).objVal;
        return BranchingStrategy.selectBranch(m, solver, new PseudoCostTable(m.numVars), x, lb, ub,
                obj, cutoff, 0, cfg, new SolverStats());
    }

    @Test
    void integralPointNeedsNoBranchAndAFractionalOneSplitsAtFloorAndCeiling() {
        MipModel m = Models.mip(false, new double[]{1, 1}, new double[2], new double[]{5, 5}, new byte[]{1, 0},
                new double[][]{{1, 1}}, new double[]{2.5}, new double[]{INF});
        // x1 is continuous, so 0.5 asks for no branch, and x0 = 2 is integral, so there is no
        // decision at all.
        assertNull(select(m, new double[]{2, 0.5}, m.copyLb(), m.copyUb(), INF));
        // 2.3 gives x0 <= 2 on the down side and x0 >= 3 on the up side; x1 = 0.2 plays no part
        // because it is continuous.
        BranchDecision d = select(m, new double[]{2.3, 0.2}, m.copyLb(), m.copyUb(), INF);
        assertEquals(Action.BRANCH_INTEGER, d.action);
        assertEquals(0, d.varIdx);
        assertEquals(2, d.downBound);
        assertEquals(3, d.upBound);
    }

    @Test
    void semicontinuousValueInsideItsGap() {
        // x0 continuous, x1 integer; both 0 or in [2.4, 6]
        MipModel m = Models.full(false, new double[]{1, 1}, new double[2], new double[]{6, 6}, new byte[]{0, 1},
                new double[][]{{1, 1}}, new double[]{1}, new double[]{INF},
                new boolean[]{true, true}, new double[]{2.4, 2.4}, new double[]{6, 6}, null);
        // 1.5 lies between 0 and the semicontinuous start 2.4, and MipSolver.branch fixes the down
        // child at 0 and starts the up child at upBound.
        BranchDecision d = select(m, new double[]{1.5, 0}, m.copyLb(), m.copyUb(), INF);
        assertEquals(Action.BRANCH_SEMICONT, d.action);
        assertEquals(0, d.varIdx);
        assertEquals(2.4, d.upBound);
        // x1 = 1 is integral but still inside the gap; because x1 is integer, its up side starts
        // at 3, the ceiling of 2.4.
        d = select(m, new double[]{0, 1}, m.copyLb(), m.copyUb(), INF);
        assertEquals(1, d.varIdx);
        assertEquals(3, d.upBound);
    }

    @Test
    void sosWithTwoNonzerosSplitsTheSet() {
        MipModel m = Models.sos1();
        BranchDecision d = select(m, new double[]{0, 1, 4}, m.copyLb(), m.copyUb(), INF);
        assertEquals(Action.BRANCH_SOS, d.action);
        // the left child keeps x1 and zeroes x2, the right one the other way round
        assertArrayEquals(new int[]{2}, d.sosLeftFixZero);
        // MipSolver.branch zeroes the left list in the down child and the right list in the up
        // child.
        assertArrayEquals(new int[]{0, 1}, d.sosRightFixZero);
    }

    @Test
    void strongBranchingTightensAnInfeasibleSideOrPrunesTheNode() {
        // min x0 + x1 + x2 + x3, x0 >= 1.5, x1 >= 0.5: both down sides are infeasible
        MipModel m = Models.mip(false, new double[]{1, 1, 1, 1}, new double[4], new double[]{9, 9, 9, 9},
                new byte[]{1, 1, 1, 1}, new double[][]{{1, 0, 0, 0}, {0, 1, 0, 0}},
                new double[]{1.5, 0.5}, new double[]{INF, INF});
        // This x is the LP optimum, with objective 2. Lowering x0 to 1 or x1 to 0 breaks a row, so
        // strong branching finds both down sides infeasible.
        double[] x = {1.5, 0.5, 0, 0};
        double[] lb = m.copyLb();
        BranchDecision d = select(m, x, lb, m.copyUb(), INF);
        // Only one variable is tightened, in place in lb: either x0 rises to 2 or x1 rises to 1,
        // whichever the probing chose.
        assertEquals(Action.RESOLVE_TIGHTENED, d.action);
        assertTrue(lb[0] == 2 && lb[1] == 0 || lb[0] == 0 && lb[1] == 1);
        // with a cutoff of 2.1 the up sides (2.5) are past it as well
        assertEquals(Action.PRUNE_NODE, select(m, x, m.copyLb(), m.copyUb(), 2.1).action);
    }
}
