/*
 * Builds a small MIP in code, solves it by branch and cut and prints the answer and a few
 * counters. Run after the build: java -cp target/classes examples/SolveExample.java
 */
import java.util.Arrays;

import org.ixmerex.pl.milp2.LpSolver;
import org.ixmerex.pl.milp2.MipModel;
import org.ixmerex.pl.milp2.MipSolver;
import org.ixmerex.pl.milp2.SolverConfig;

public class SolveExample {
    public static void main(String[] args) {
        double inf = Double.POSITIVE_INFINITY;
        // max 5a + 4b + 3c + 2d; a, b binary; c in [0, 4] and d in [0, 3] integer
        //   2a + 3b +  c +  d <= 6.5
        //   4a +  b + 2c + 3d <= 11
        //   3a + 4b + 2c +  d <= 9.5
        // The model stores a maximization with its objective negated.
        int[] cols = {0, 1, 2, 3};
        MipModel model = new MipModel(4, 3, true,
                new double[]{-5, -4, -3, -2}, 0.0,
                new double[]{0, 0, 0, 0}, new double[]{1, 1, 4, 3},
                new byte[]{MipModel.VAR_BINARY, MipModel.VAR_BINARY, MipModel.VAR_INTEGER, MipModel.VAR_INTEGER},
                new boolean[4], new double[4], new double[4], new String[]{"a", "b", "c", "d"},
                new int[][]{cols, cols, cols},
                new double[][]{{2, 3, 1, 1}, {4, 1, 2, 3}, {3, 4, 2, 1}},
                new double[]{-inf, -inf, -inf}, new double[]{6.5, 11, 9.5}, null);

        SolverConfig config = new SolverConfig(null, 2, 10_000, 100_000, false);
        LpSolver.LpOutcome out = new MipSolver(model, config).solve();

        System.out.println("status:    " + out.status);
        if (out.solutionValues != null) {
            System.out.println("objective: " + model.evaluateOriginalObjective(out.solutionValues));
            System.out.println("values:    " + Arrays.toString(out.solutionValues));
        }
        System.out.println("nodes:     " + out.stats.nodesExplored.get());
        System.out.println("LP solves: " + out.stats.lpSolves.get());
        System.out.println("cuts:      " + out.stats.cutsAdded.get());
    }
}
