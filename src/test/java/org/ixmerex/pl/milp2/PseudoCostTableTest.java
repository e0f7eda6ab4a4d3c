/*
 * Job 10: learning and using pseudo-costs.
 */
package org.ixmerex.pl.milp2;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PseudoCostTableTest {

    @Test
    void averagesPerUnitOfFractionWithFallbacks() {
        PseudoCostTable t = new PseudoCostTable(3);
        t.record(0, false, 0.5, 2);    // 4 per unit
        t.record(0, false, 0.25, 3);   // 12 per unit
        t.record(0, true, 0.5, -1);    // an improvement counts as 0
        t.record(0, true, 1e-7, 5);    // too small a fraction: ignored
        assertEquals(4, t.estimateDegradation(0, false, 0.5), 1e-12);
        assertEquals(0, t.estimateDegradation(0, true, 0.5), 1e-12);
        // variable 1 has no observation of its own: the global average
        assertEquals(8, t.estimateDegradation(1, false, 1), 1e-12);
        assertEquals(4 * 1e-6, t.score(1, 0.5, 3), 1e-15);    // a zero up cost is floored at 1e-6

        // nothing seen upwards anywhere: estimates take 1e-3, the score |c_j|
        PseudoCostTable downOnly = new PseudoCostTable(3);
        downOnly.record(0, false, 0.5, 4);
        assertEquals(1e-3 * 0.5, downOnly.estimateDegradation(1, true, 0.5), 1e-15);
        assertEquals((8 * 0.5) * (3 * 0.5), downOnly.score(2, 0.5, 3), 1e-12);
    }

    @Test
    void reliabilityNeedsBothDirections() {
        PseudoCostTable t = new PseudoCostTable(2);
        t.record(0, false, 0.5, 1);
        t.record(0, false, 0.5, 1);
        t.record(0, true, 0.5, 1);
        t.record(5, true, 0.5, 1);     // out of range: ignored
        assertFalse(t.isReliable(0, 2));
        t.record(0, true, 0.5, 1);
        assertTrue(t.isReliable(0, 2));
        assertFalse(t.isReliable(1, 1));
    }
}
