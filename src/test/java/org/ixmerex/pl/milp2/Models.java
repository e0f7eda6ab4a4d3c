/*
 * Builds small models for the tests from dense rows.
 */
package org.ixmerex.pl.milp2;

import java.util.ArrayList;
import java.util.List;

final class Models {
    static final double INF = Double.POSITIVE_INFINITY;

    private Models() { }

    static SolverConfig config() {
        return new SolverConfig(null, 1, 100000, 100000, false);
    }

    /** max 5a + 4b + 3c + 2d, a and b binary, c in [0, 4] and d in [0, 3] integer: optimum 14. */
    static MipModel knapsack() {
        return mip(true, new double[]{5, 4, 3, 2}, new double[]{0, 0, 0, 0}, new double[]{1, 1, 4, 3},
                new byte[]{2, 2, 1, 1},
                new double[][]{{2, 3, 1, 1}, {4, 1, 2, 3}, {3, 4, 2, 1}},
                new double[]{-INF, -INF, -INF}, new double[]{6.5, 11, 9.5});
    }

    /** max 3x + 2y, x + y <= 4, x + 3y <= 6, x <= xUb: optimum (4, 0) = 12 while xUb >= 4. */
    static MipModel maxLp(double xUb) {
        return lp(true, new double[]{3, 2}, new double[]{0, 0}, new double[]{xUb, INF},
                new double[][]{{1, 1}, {1, 3}}, new double[]{-INF, -INF}, new double[]{4, 6});
    }

    /** SOS1 {x0, x1, x2}: max x0 + 2 x1 + 3 x2, sum <= 5, each <= 4: x2 = 4 alone, 12. */
    static MipModel sos1() {
        return full(true, new double[]{1, 2, 3}, new double[3], new double[]{4, 4, 4},
                new byte[3], new double[][]{{1, 1, 1}}, new double[]{-INF}, new double[]{5},
                new boolean[3], new double[3], new double[3],
                List.of(new MipModel.SosConstraint(MipModel.SOS_TYPE_1, false, false, new int[]{0, 1, 2})));
    }

    static MipModel lp(boolean max, double[] c, double[] lb, double[] ub,
                       double[][] a, double[] lhs, double[] rhs) {
        return mip(max, c, lb, ub, new byte[c.length], a, lhs, rhs);
    }

    static MipModel mip(boolean max, double[] c, double[] lb, double[] ub, byte[] type,
                        double[][] a, double[] lhs, double[] rhs) {
        int n = c.length;
        return full(max, c, lb, ub, type, a, lhs, rhs, new boolean[n], new double[n], new double[n], null);
    }

    /** c is the original objective; a maximization stores it negated, as MipModel expects. */
    static MipModel full(boolean max, double[] c, double[] lb, double[] ub, byte[] type,
                         double[][] a, double[] lhs, double[] rhs, boolean[] semi,
                         double[] semiLo, double[] semiUp, List<MipModel.SosConstraint> sos) {
        int n = c.length, m = a.length;
        double[] obj = new double[n];
        String[] names = new String[n];
        for (int j = 0; j < n; j++) { obj[j] = max ? -c[j] : c[j]; names[j] = "x" + j; }
        int[][] cols = new int[m][];
        double[][] vals = new double[m][];
        for (int i = 0; i < m; i++) {
            List<Integer> ci = new ArrayList<>();
            for (int j = 0; j < n; j++) if (a[i][j] != 0.0) ci.add(j);
            cols[i] = new int[ci.size()];
            vals[i] = new double[ci.size()];
            for (int k = 0; k < ci.size(); k++) { cols[i][k] = ci.get(k); vals[i][k] = a[i][ci.get(k)]; }
        }
        return new MipModel(n, m, max, obj, 0.0, lb, ub, type, semi, semiLo, semiUp, names,
                cols, vals, lhs, rhs, sos);
    }
}
