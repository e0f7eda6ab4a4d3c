/*
 * Job 13: tasks run one after another; an exception stops the rest.
 */
package org.ixmerex.step.parallel;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Checks that Process runs its tasks in the given order, and that a throwing task ends the run,
 * rethrowing that same exception instance and leaving the later tasks unrun.
 */
class ProcessTest {

    @Test
    void runsInOrderAndStopsAtTheFirstException() throws Exception {
        List<Integer> ran = new ArrayList<>();
        new Process(() -> ran.add(1), () -> ran.add(2), () -> ran.add(3)).run();
        assertEquals(List.of(1, 2, 3), ran);

        // Clearing the shared list lets the second run's record be checked on its own.
        ran.clear();
        Exception boom = new IllegalStateException("boom");
        Process p = new Process(() -> ran.add(1), () -> { throw boom; }, () -> ran.add(3));
        assertSame(boom, assertThrows(IllegalStateException.class, p::run));
        assertEquals(List.of(1), ran);
    }
}
