/*
 * Job 11: checking a point against a model and evaluating its objective.
 */
package org.ixmerex.pl.milp2;

import static org.ixmerex.pl.milp2.Models.INF;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * JUnit builds a new instance for each test method, so every test gets its own model and config,
 * and no state carries over between tests.
 */
class MipModelTest {
    // x0 integer in [0, 5]; x1 in [0, 10]; x2 semicontinuous 0 or [2, 4]; SOS1 {x3, x4};
    // SOS2 {x5, x6, x7}; row x0 + x1 <= 8
    private final MipModel model = Models.full(true, new double[]{1, 1, 0, 0, 0, 0, 0, 0},
            new double[]{0, 0, 0, 0, 0, 0, 0, 0}, new double[]{5, 10, 4, 1, 1, 1, 1, 1},
            new byte[]{1, 0, 0, 0, 0, 0, 0, 0},
            new double[][]{{1, 1, 0, 0, 0, 0, 0, 0}}, new double[]{-INF}, new double[]{8},
            new boolean[]{false, false, true, false, false, false, false, false},
            new double[]{0, 0, 2, 0, 0, 0, 0, 0}, new double[]{0, 0, 4, 0, 0, 0, 0, 0},
            List.of(new MipModel.SosConstraint(MipModel.SOS_TYPE_1, false, false, new int[]{3, 4}),
                    new MipModel.SosConstraint(MipModel.SOS_TYPE_2, false, false, new int[]{5, 6, 7})));
    /**
     * Models.config passes null epsilons, so the default tolerances apply, and uses one thread.
     */
    private final SolverConfig cfg = Models.config();

    private boolean feasible(double... x) {
        return model.verifyFeasibility(x, cfg);
    }

    @Test
    void verifyFeasibilityAcceptsFeasibleAndRejectsEachViolation() {
        // This point meets every rule: x0 = 3 is an integer, the row sum is 3 + 4.5 = 7.5 <= 8,
        // and x2 = 2.5 lies in [2, 4]. Only x4 is nonzero in the SOS1 set, and in the SOS2 set the
        // nonzeros x6 and x7 are adjacent.
        assertTrue(feasible(3, 4.5, 2.5, 0, 1, 0, 0.5, 0.5));
        // x1 = 10.5 exceeds its upper bound of 10; the row sum 13.5 also exceeds 8, so this point
        // breaks more than the bound.
        assertFalse(feasible(3, 10.5, 0, 0, 0, 0, 0, 0), "bound");
        assertFalse(feasible(2.5, 1, 0, 0, 0, 0, 0, 0), "integrality");
        assertFalse(feasible(5, 4, 0, 0, 0, 0, 0, 0), "row");
        // x5 and x7 are nonzero but not adjacent, which SOS2 forbids.
        assertFalse(feasible(0, 0, 0, 0.5, 0.5, 0, 0, 0), "SOS1");
        assertFalse(feasible(0, 0, 0, 0, 0, 0.5, 0, 0.5), "SOS2");
        // x2 = 1 falls in the gap between 0 and the semicontinuous range [2, 4].
        assertFalse(feasible(0, 0, 1, 0, 0, 0, 0, 0), "semicontinuous");
    }

    @Test
    void objectiveAndIntegerHelpers() {
        // The model stores the objective negated because it is a maximization, yet 1 * 3 + 1 * 4.5
        // comes back as +7.5, in the sense the user gave.
        assertEquals(7.5, model.evaluateOriginalObjective(new double[]{3, 4.5, 0, 0, 0, 0, 0, 0}), 1e-12);
        // x1 is continuous and has cost 1.
        assertFalse(model.hasPureIntegerObjective());
        MipModel integral = Models.mip(false, new double[]{2, 3}, new double[]{0, 0}, new double[]{5, 5},
                new byte[]{1, 2}, new double[0][], new double[0], new double[0]);
        // Both columns are integer types (1 and 2) and both have integer costs (2 and 3).
        assertTrue(integral.hasPureIntegerObjective());
        double[] x = {2.9999999, -0.0000001};
        integral.snapIntegers(x);
        // assertArrayEquals has no delta here, so the snapped values must be exactly 3 and 0.
        assertArrayEquals(new double[]{3, 0}, x);
    }
}
