/*
 * Job 5: factoring a sparse basis, solving with it, eta updates, and the resizable matrix.
 */
package org.ixmerex.pl.milp2;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * The matrix is an instance field, so rows appended in one test never reach another.
 */
class SparseLUTest {
    // rows {2 1 0 0}, {1 3 1 0}, {0 1 4 0}; column 3 is empty; slack columns are -e_row
    private final SparseMatrix mat = new SparseMatrix(4, 3,
            new int[][]{{0, 1}, {0, 1, 2}, {1, 2}},
            new double[][]{{2, 1}, {1, 3, 1}, {1, 4}});
    /**
     * ftran and btran work in place, so the tests solve on clones of this right-hand side.
     */
    private final double[] b = {1, -2, 3};

    /** B x = b, with x indexed by basis position. */
    private void assertSolves(int[] basis, double[] x) {
        // B x is rebuilt column by column with extractCol, each basis column scaled by its entry
        // of x.
        double[] bx = new double[3], col = new double[3];
        for (int k = 0; k < 3; k++) {
            mat.extractCol(basis[k], col);
            for (int i = 0; i < 3; i++) bx[i] += col[i] * x[k];
        }
        assertArrayEquals(b, bx, 1e-12);
    }

    /** B^T y = b: each basis column dotted with y gives its entry. */
    private void assertSolvesTransposed(int[] basis, double[] y) {
        for (int k = 0; k < 3; k++) assertEquals(b[k], mat.dotCol(basis[k], y), 1e-12);
    }

    @Test
    void ftranAndBtranSolveAMixedBasisAndSurviveAnUpdate() {
        // The basis holds columns 0 and 2 and the slack of row 1, which is column 4 + 1.
        int[] basis = {0, 2, 4 + 1};
        SparseLU lu = new SparseLU();
        assertTrue(lu.factorize(mat, basis, 3));
        double[] x = b.clone(), y = b.clone();
        lu.ftran(x);
        lu.btran(y);
        assertSolves(basis, x);
        assertSolvesTransposed(basis, y);

        // column 1 replaces column 2 at position 1
        double[] d = new double[3];
        mat.extractCol(1, d);
        lu.ftran(d);
        // d = B^-1 a_1 is the entering column, and d[1] is the pivot at leaving position 1. basis
        // is changed only after the update, so the later checks use the new basis.
        lu.update(1, d, d[1]);
        basis[1] = 1;
        assertEquals(1, lu.getEtaCount());
        SparseLU fresh = new SparseLU();
        // A fresh factorization of the updated basis is the reference for the eta-updated solves.
        fresh.factorize(mat, basis, 3);
        double[] xu = b.clone(), yu = b.clone(), xf = b.clone(), yf = b.clone();
        lu.ftran(xu);
        lu.btran(yu);
        fresh.ftran(xf);
        fresh.btran(yf);
        assertArrayEquals(xf, xu, 1e-12);
        assertArrayEquals(yf, yu, 1e-12);
        assertSolves(basis, xu);
        assertSolvesTransposed(basis, yu);
    }

    @Test
    void singularBasisReportsItsPosition() {
        SparseLU lu = new SparseLU();
        // Column 3 is empty, so position 1 cannot be factored.
        assertFalse(lu.factorize(mat, new int[]{0, 3, 4 + 2}, 3));
        assertTrue(lu.isSingular());
        assertArrayEquals(new int[]{1}, lu.getSingularPositions());
        // the factors stand for the basis with e_1 at position 1
        double[] x = b.clone(), y = b.clone();
        lu.ftran(x);
        lu.btran(y);
        // B = [a_0, e_1, -e_2] with a_0 = (2, 1, 0). Then 2 x0 = 1 gives 0.5, x0 + x1 = -2 gives
        // -2.5, and -x2 = 3 gives -3. For y, y1 = -2, -y2 = 3, and 2 y0 + y1 = 1 gives 1.5.
        assertArrayEquals(new double[]{0.5, -2.5, -3}, x, 1e-12);
        assertArrayEquals(new double[]{1.5, -2, -3}, y, 1e-12);
    }

    @Test
    void appendedRowsComeAndGoFromTheColumnView() {
        double[] y = {1, 2, 3, 4};
        double[] before = new double[4];
        mat.extractCol(1, before);
        double dotBefore = mat.dotCol(1, y);

        // The new row gets index 3, with 5 in column 1 and 6 in column 3.
        assertEquals(3, mat.appendRow(new int[]{1, 3}, new double[]{5, 6}));
        double[] col = new double[4];
        mat.extractCol(1, col);
        assertArrayEquals(new double[]{1, 3, 1, 5}, col);
        // The extra entry adds 5 * y[3] = 5 * 4 = 20.
        assertEquals(dotBefore + 20, mat.dotCol(1, y), 1e-12);
        // Column 4 + 3 is the new row's slack, -e_3, so its dot with y is -4.
        assertEquals(-4, mat.dotCol(4 + 3, y), 1e-12);

        mat.truncateRows(3);
        assertEquals(3, mat.getNumRows());
        col = new double[4];
        mat.extractCol(1, col);
        assertArrayEquals(before, col);
        assertEquals(dotBefore, mat.dotCol(1, y), 1e-12);
        // Column 3's only entry lay in the dropped row, so it is empty again.
        assertEquals(0, mat.getColLen(3));
    }
}
