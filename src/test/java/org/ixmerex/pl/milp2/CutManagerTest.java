/*
 * Job 6: separating cutting planes at a node and selecting them.
 */
package org.ixmerex.pl.milp2;

import static org.ixmerex.pl.milp2.Models.INF;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class CutManagerTest {
    private final SolverConfig cfg = Models.config();

    /**
     * Activity of the cut at x, summed over its sparse columns only; every cut here is read as
     * activity <= rhs.
     */
    private static double lhs(Cut cut, double[] x) {
        double act = 0;
        for (int k = 0; k < cut.cols.length; k++) act += cut.vals[k] * x[cut.cols[k]];
        return act;
    }

    /**
     * Solves the LP, copies its point into xOut for the caller's checks, and separates at that
     * point with the root flag true, as MipSolver does before the tree, and with no VUB map.
     */
    private List<Cut> separateAtOptimum(MipModel m, Presolver.ConflictGraph graph, SolverStats stats, double[] xOut) {
        DualSimplexSolver solver = new DualSimplexSolver(m, cfg);
        double[] x = solver.solveInitial(1000).primalValues;
        System.arraycopy(x, 0, xOut, 0, x.length);
        return new CutManager(m, cfg, graph, null, stats).separate(solver, x, m.copyLb(), m.copyUb(), true);
    }

    @Test
    void knapsackCutsAreViolatedAndKeepEveryIntegerPoint() {
        // max 8a + 11b + 6c + 4d, 5a + 7b + 4c + 3d <= 14, binaries: LP optimum (1, 1, 0.5, 0)
        MipModel m = Models.mip(true, new double[]{8, 11, 6, 4}, new double[4], new double[]{1, 1, 1, 1},
                new byte[]{2, 2, 2, 2}, new double[][]{{5, 7, 4, 3}}, new double[]{-INF}, new double[]{14});
        SolverStats stats = new SolverStats();
        double[] xLp = new double[4];
        List<Cut> cuts = separateAtOptimum(m, null, stats, xLp);
        assertFalse(cuts.isEmpty());
        // Each returned cut is counted in cutsAdded, while cutsGenerated may also hold cuts that
        // selection dropped; every kept cut here is a GMI, MIR or cover cut.
        assertEquals(cuts.size(), stats.cutsAdded.get());
        assertTrue(stats.cutsGenerated.get() >= cuts.size());
        int typed = stats.gmiCuts.get() + stats.mirCuts.get() + stats.coverCuts.get();
        assertEquals(cuts.size(), typed);
        for (Cut cut : cuts) {
            assertTrue(lhs(cut, xLp) > cut.rhs + 1e-6, "violated by the LP point");
            // p walks all 16 binary points, bit k giving x_k, and only the feasible ones must
            // satisfy each cut; for example, p = 3 is (1, 1, 0, 0) with weight 5 + 7 = 12 <= 14.
            for (int p = 0; p < 16; p++) {
                double[] x = {p & 1, (p >> 1) & 1, (p >> 2) & 1, (p >> 3) & 1};
                if (m.verifyFeasibility(x, cfg)) assertTrue(lhs(cut, x) <= cut.rhs + 1e-9, "keeps " + p);
            }
        }
    }

    @Test
    void conflictGraphFromPresolveGivesCliqueCuts() {
        // pairwise x_i + x_j <= 1 over four binaries, max the sum: LP optimum all 0.5
        MipModel m = Models.mip(true, new double[]{1, 1, 1, 1}, new double[4], new double[]{1, 1, 1, 1},
                new byte[]{2, 2, 2, 2},
                new double[][]{{1, 1, 0, 0}, {1, 0, 1, 0}, {1, 0, 0, 1}, {0, 1, 1, 0}, {0, 1, 0, 1}, {0, 0, 1, 1}},
                new double[]{-INF, -INF, -INF, -INF, -INF, -INF}, new double[]{1, 1, 1, 1, 1, 1});
        SolverStats stats = new SolverStats();
        // Presolve builds the conflict graph from the pairwise rows, and separation then runs on
        // the presolved model with that graph.
        Presolver.PresolveResult pres = Presolver.presolve(m, cfg, stats);
        assertTrue(pres.conflictGraph.areConflicting(0, 2));
        double[] xLp = new double[4];
        List<Cut> cuts = separateAtOptimum(pres.presolvedModel, pres.conflictGraph, stats, xLp);
        assertTrue(stats.cliqueCuts.get() > 0);
        Cut clique = cuts.stream().filter(c -> c.type == Cut.CutType.CLIQUE).findFirst().orElseThrow();
        assertEquals(4, clique.cols.length);
        // All four x are 0.5, so the clique over four columns has twice the activity of its rhs;
        // taking the ratio keeps the check independent of how the cut is scaled.
        assertEquals(2, lhs(clique, xLp) / clique.rhs, 1e-9);
    }
}
