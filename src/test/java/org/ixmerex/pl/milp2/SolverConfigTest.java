/*
 * Job 12: solver settings derived from the user's tolerances.
 */
package org.ixmerex.pl.milp2;

import static org.junit.jupiter.api.Assertions.*;

import org.ixmerex.pl.milp.Epsilons;
import org.junit.jupiter.api.Test;

class SolverConfigTest {

    @Test
    void missingEpsilonsTakeDefaults() {
        // A thread count of 0 becomes 1.
        SolverConfig c = new SolverConfig(null, 0, 10, 20, false);
        assertEquals(1e-9, c.primalTol, 1e-20);
        assertEquals(1e-9, c.dualTol, 1e-20);
        assertEquals(1e-8, c.intTol, 1e-20);
        assertEquals(1e-6, c.feasCheckTol, 1e-20);
        assertEquals(1, c.numThreads);
        // Only the second entry is given; it sets intTol, and the other tolerances keep their
        // defaults.
        SolverConfig partial = new SolverConfig(new Epsilons(null, 1e-4, null), 2, 10, 20, false);
        assertEquals(1e-9, partial.primalTol, 1e-20);
        assertEquals(1e-4, partial.intTol, 1e-20);
        assertEquals(1e-6, partial.feasCheckTol, 1e-20);
    }

    @Test
    void givenEpsilonsAreClampedToTheirRanges() {
        // primalTol and dualTol both come from the first entry, 1e-6, which is lowered to 1e-7.
        // intTol 1e-15 is raised to 1e-12. The third entry, 1e-5, yields feasCheckTol 1e-4.
        SolverConfig c = new SolverConfig(new Epsilons(1e-6, 1e-15, 1e-5), 3, 10, 20, true);
        assertEquals(1e-7, c.primalTol, 1e-20);
        assertEquals(1e-7, c.dualTol, 1e-20);
        assertEquals(1e-12, c.intTol, 1e-20);
        assertEquals(1e-4, c.feasCheckTol, 1e-18);
        assertEquals(3, c.numThreads);
    }
}
