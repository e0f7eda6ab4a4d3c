/*
 * Solves the linear relaxation of a MipModel with a bounded revised dual simplex method. It keeps
 * the basis, the LU factors and the dual state between calls, so branch-and-bound nodes, added
 * cuts and strong-branching probes can restart from the previous basis. Every public solve loads
 * bounds, brings nonbasic statuses in line with them and calls solveInternal, which makes the
 * reduced costs dual feasible (by bound flips or a bounded phase one), runs the dual loop and
 * builds an LpResult. Structural columns occupy 0..n-1 and the logical column of row i sits at
 * n+i, so column arrays span totalCols = n + m and grow when cuts add rows.
 */
package org.ixmerex.pl.milp2;

import static org.ixmerex.pl.milp2.BasisSnapshot.AT_LOWER;
import static org.ixmerex.pl.milp2.BasisSnapshot.AT_UPPER;
import static org.ixmerex.pl.milp2.BasisSnapshot.BASIC;
import static org.ixmerex.pl.milp2.BasisSnapshot.FIXED;
import static org.ixmerex.pl.milp2.BasisSnapshot.FREE;

import java.util.Arrays;
import java.util.List;

/**
 * Revised Dual Simplex Solver with:
 *  - Dual Steepest-Edge (DSE) pivot selection
 *  - Bound Flipping Ratio Test (BFRT) with recursive weight updates
 */
public final class DualSimplexSolver {

    /**
     * Outcome of a solve. UNBOUNDED comes from a phase one that shows dual infeasibility followed
     * by a zero-cost run that finds a primal feasible point. NUMERICAL_ERROR comes from a pivot
     * below 1e-11 with no eta updates left to blame.
     */
    public enum LpStatus { OPTIMAL, INFEASIBLE, UNBOUNDED, ITERATION_LIMIT, NUMERICAL_ERROR }

    /**
     * Result holder with final fields. primalValues, dualValues and reducedCosts are filled only
     * for OPTIMAL. dualValues covers only the model's own rows, not cut rows, and reducedCosts
     * covers only the n structural columns. objVal is +infinity for INFEASIBLE, -infinity for
     * UNBOUNDED and NaN for the other non-optimal outcomes.
     */
    public static final class LpResult {
        public final LpStatus status;
        public final double objVal;
        public final double[] primalValues;
        public final BasisSnapshot basis;
        public final int iterations;
        public final double[] dualValues;
        public final double[] reducedCosts;

        public LpResult(LpStatus status, double objVal, double[] primalValues,
                        BasisSnapshot basis, int iterations) {
            // Short form used for non-optimal outcomes, where duals and reduced costs stay null.
            this(status, objVal, primalValues, basis, iterations, null, null);
        }

        public LpResult(LpStatus status, double objVal, double[] primalValues,
                        BasisSnapshot basis, int iterations,
                        double[] dualValues, double[] reducedCosts) {
            this.status = status; this.objVal = objVal; this.primalValues = primalValues;
            this.basis = basis; this.iterations = iterations;
            this.dualValues = dualValues; this.reducedCosts = reducedCosts;
        }
    }
    
    private final MipModel      model;
    private final SolverConfig  config;

    private final SparseMatrix  matrix;
    private final SparseLU      lu;

    private final int    n;          // numero variabili strutturali
    private final int    baseM;      // numero righe di base (senza tagli)
    private int          m;          // numero righe totali (baseM + i tagli)
    private int          totalCols;  // n + m

    // --- Stato Algoritmico ---
    private double[] cost;          // costi attuali (obj + eventuale perturbazione)
    /**
     * Unperturbed objective coefficients. solveInternal copies them into cost at its start, so a
     * perturbation applied during one solve is gone at the next. The reported objective is always
     * computed from these values.
     */
    private double[] origCost;      // costi originali non perturbati

    private double[] lb;            // bound inferiori attuali
    private double[] ub;            // bound superiori attuali
    /**
     * Structural bounds of the current node. Phase one overwrites lb/ub with artificial boxes, and
     * solveInternal copies the real bounds back from these arrays afterwards.
     */
    private double[] savedNodeLb;   // bound del nodo corrente salvati
    private double[] savedNodeUb;

    private int[]   basis;         // basis[i] = indice della colonna base nella riga i
    private byte[]   varStatus;     // stato della variabile: BASIC, AT_LOWER, AT_UPPER, FIXED o FREE
    private double[] xB;            // valori delle variabili base (impliciti)
    private double[] pi;            // prezzi-ombra / moltiplicatori duali (BTRAN di cBasic)
    private double[] dj;            // costi ridotti

    // Pesi Dual Steepest Edge. dseWeight[i] e' un'approssimazione incrementale di gamma_b = rho_b^t * rho_b
    private double[] dseWeight;     

    // --- Gestione Basis Hot Warm Start ---
    private boolean hasHotLU;       // true se la fattorizzazione LU in SparseLU e' valida e corrente
    /**
     * Set by applyCostPerturbation. It allows at most one perturbation per solveInternal pass, and
     * when the dual loop ends OPTIMAL while it is set, solveInternal runs a cleanup pass on the
     * original costs.
     */
    private boolean perturbed;      // true se i costi sono sotto perturbazione temporanea

    // --- Buffer scratch riutilizzabili ---
    private double[] rhoWork;       // BTRAN della riga pivot (rho = e_leave * B^{-1})
    private double[] ftranWork;     // FTRAN espansa della colonna pivot (a = B^{-1} * a_enter)
    private double[] tauWork;       // pre-calcolo per update DSE (tau = B^{-1} * rho)
    private double[] rhsWork;       // ricalcolo valori base (B * xB = b)
    private double[] alphaWork;     // Riga pivot tableau (alpha_ij = rho * N_j)
    private double[] flipRhsWork;   // Buffer di accumulo flip nel BFRT

    // --- Buffer per ordinamento Candidati BFRT ---
    private int[]    candCol;
    private double[] candRatio;
    private double[] candAbsAlpha;
    private int[]    candOrder;
    /**
     * Holds a copy of candOrder over the range being merged. mergeSortCandidates reads from it and
     * writes the merged order back, so no array is allocated per pivot.
     */
    private int[]    tmpSortOrder;  // Buffer scratch per il mergesort allocation-free

    // --- Stato Buffer Strong Branching ---
    private int[]    sbSavedBasis;
    /**
     * The sbSaved buffers hold a copy of the solver state taken before a strong-branching probe.
     * ensureSbBuffers sizes them lazily and they are reused across probes.
     */
    private byte[]    sbSavedStatus;
    private double[] sbSavedDse;
    private double[] sbSavedPi;
    private double[] sbSavedDj;
    private double[] sbSavedXb;
    private double[] sbSavedLb;
    private double[] sbSavedUb;

    public DualSimplexSolver(MipModel model, SolverConfig config) {
        this.model  = model;
        this.config = config;
        this.n      = model.numVars;
        // At least one row is assumed, so a model without rows still has one logical column to
        // form the starting basis.
        this.baseM  = Math.max(1, model.numRows);
        this.m      = baseM;
        this.totalCols = n + m;

        this.matrix = model.toSparseMatrix();
        this.lu     = new SparseLU();

        // Reserves 64 spare rows beyond the model so the first cut rounds do not force
        // reallocation.
        allocateCapacity(m + 64);

        // Inizializzazione stati
        for (int j = 0; j < n; j++) {
            origCost[j] = model.obj[j];
            cost[j]     = model.obj[j];
            lb[j]       = model.lb[j];
            ub[j]       = model.ub[j];
        }

        // With no model rows, the single logical column gets zero cost and bounds [0,0], so it
        // stays fixed and never affects the objective.
        if (model.numRows == 0) {
            origCost[n] = 0.0; cost[n] = 0.0; lb[n] = 0.0; ub[n] = 0.0;
        } else {
            for (int i = 0; i < baseM; i++) {
                origCost[n + i] = 0.0;
                cost[n + i]     = 0.0;
                // A row's logical column carries the row's lhs and rhs as its bounds, so a row is
                // satisfied exactly when its basic logical value lies within them.
                lb[n + i]       = model.rowLhs[i];
                ub[n + i]       = model.rowRhs[i];
            }
        }

        // Only the n structural bounds are saved; logical bounds are always rebuilt from the model
        // rows or the cut right-hand sides.
        savedNodeLb = Arrays.copyOf(lb, n);
        savedNodeUb = Arrays.copyOf(ub, n);
        initAllLogicalBasis();
    }

    /**
     * Grows every row- and column-indexed array when the row capacity is below rowCap. The new
     * capacity is at least rowCap and at least double the current one: with capacity 64 and rowCap
     * 70, arrays grow to 128 rows and n + 128 columns. State arrays keep their contents through
     * Arrays.copyOf. Scratch and candidate buffers are reallocated empty because they are
     * rewritten before each use.
     */
    private void allocateCapacity(int rowCap) {
        // Capacity is already enough, so nothing is copied.
        if (this.cost != null && this.basis.length >= rowCap) return;

        int newRowCap = Math.max(rowCap, basis == null ? 64 : basis.length * 2);
        int newColCap = n + newRowCap;

        cost = cost == null ? new double[newColCap] : Arrays.copyOf(cost, newColCap);
        origCost = origCost == null ? new double[newColCap] : Arrays.copyOf(origCost, newColCap);
        lb = lb == null ? new double[newColCap] : Arrays.copyOf(lb, newColCap);
        ub = ub == null ? new double[newColCap] : Arrays.copyOf(ub, newColCap);

        basis = basis == null ? new int[newRowCap] : Arrays.copyOf(basis, newRowCap);
        varStatus = varStatus == null ? new byte[newColCap] : Arrays.copyOf(varStatus, newColCap);

        xB = xB == null ? new double[newRowCap] : Arrays.copyOf(xB, newRowCap);
        pi = pi == null ? new double[newRowCap] : Arrays.copyOf(pi, newRowCap);
        dj = dj == null ? new double[newColCap] : Arrays.copyOf(dj, newColCap);
        dseWeight = dseWeight == null ? new double[newRowCap] : Arrays.copyOf(dseWeight, newRowCap);

        rhoWork = new double[newRowCap];
        ftranWork = new double[newRowCap];
        tauWork = new double[newRowCap];
        rhsWork = new double[newRowCap];
        flipRhsWork = new double[newRowCap];

        alphaWork = new double[newColCap];
        candCol = new int[newColCap];
        candRatio = new double[newColCap];
        candAbsAlpha = new double[newColCap];
        candOrder = new int[newColCap];
        tmpSortOrder = new int[newColCap];
    }

    public int getNumRows() { return m; }
    public int getBaseNumRows() { return baseM; }
    public int getNumStructuralVars() { return n; }
    public int getBasicVar(int rowPos) { return basis[rowPos]; }
    public double getBasicValue(int rowPos) { return xB[rowPos]; }
    public byte getVarStatus(int col) { return varStatus[col]; }
    public double getReducedCost(int col) { return dj[col]; }

    public double getColLb(int col) { return lb[col]; }
    public double getColUb(int col) { return ub[col]; }
    public double getDualValue(int row) { return pi[row]; }
    public SparseMatrix getMatrix() { return matrix; }

    /**
     * Captures the basis and statuses of the current m rows. warmStartSolve compares the
     * snapshot's numRows with m to decide whether cut rows must be dropped first.
     */
    public BasisSnapshot captureBasis() { return new BasisSnapshot(basis, varStatus, m); }

    /**
     * Puts every logical column in the basis and gives each structural a nonbasic bound chosen
     * from its cost sign. The LU is marked stale because the basis changed.
     */
    public void initAllLogicalBasis() {
        for (int j = 0; j < n; j++) varStatus[j] = chooseInitialNonbasicStatus(j, origCost[j]);
        for (int i = 0; i < m; i++) {
            basis[i] = n + i;
            varStatus[n + i] = BASIC;
            dseWeight[i] = 1.0; // Inizializzazione unitaria valida all'inizio di ogni dominio B&B
        }
        hasHotLU = false;
    }

    /**
     * Picks the starting bound of a nonbasic column for minimization. A column is FIXED when
     * both bounds are finite and within zeroTol. Otherwise it takes the bound that makes rc dual
     * feasible: lb=0, ub=5, rc=-2 gives AT_UPPER, because a negative cost favours raising the
     * variable. One-sided columns sit on their finite bound and free columns get FREE. The test is
     * against -dualTol, so zero or slightly negative costs still pick the lower bound.
     */
    private byte chooseInitialNonbasicStatus(int j, double rc) {
        double lo = lb[j], hi = ub[j];
        if (!Double.isInfinite(lo) && !Double.isInfinite(hi)) {
            if (Math.abs(hi - lo) <= config.zeroTol) return FIXED;
            return rc >= -config.dualTol ? AT_LOWER : AT_UPPER;
        }
        if (!Double.isInfinite(lo)) return AT_LOWER;
        if (!Double.isInfinite(hi)) return AT_UPPER;
        return FREE;
    }

    /**
     * Solves from the model's root bounds starting at the logical basis, always refactorizing.
     */
    public LpResult solveInitial(int maxIter) {
        System.arraycopy(model.lb, 0, lb, 0, n);
        System.arraycopy(model.ub, 0, ub, 0, n);
        System.arraycopy(lb, 0, savedNodeLb, 0, n);
        System.arraycopy(ub, 0, savedNodeUb, 0, n);

        // A lower bound above the upper bound by more than primalTol empties the box, so
        // infeasibility is reported without a pivot and without a basis.
        for (int j = 0; j < n; j++) if (lb[j] > ub[j] + config.primalTol) return new LpResult(LpStatus.INFEASIBLE, Double.POSITIVE_INFINITY, null, null, 0);

        initAllLogicalBasis();
        return solveInternal(maxIter, true);
    }

    /**
     * Looks for any primal feasible point by solving with all costs zero. Every basis is then dual
     * feasible, so the dual loop only removes primal infeasibility. The true costs are restored
     * before returning. For an OPTIMAL run the objective is recomputed from model.obj, because the
     * zero-cost solve reports only objOffset.
     */
    public LpResult solveFeasibleOnly(int maxIter) {
        System.arraycopy(model.lb, 0, lb, 0, n);
        System.arraycopy(model.ub, 0, ub, 0, n);
        System.arraycopy(lb, 0, savedNodeLb, 0, n);
        System.arraycopy(ub, 0, savedNodeUb, 0, n);

        for (int j = 0; j < n; j++) if (lb[j] > ub[j] + config.primalTol) return new LpResult(LpStatus.INFEASIBLE, Double.POSITIVE_INFINITY, null, null, 0);

        Arrays.fill(origCost, 0, totalCols, 0.0);
        Arrays.fill(cost, 0, totalCols, 0.0);
        initAllLogicalBasis();

        LpResult res = solveInternal(maxIter, true);
        System.arraycopy(model.obj, 0, origCost, 0, n);
        // Logical columns, cut rows included, never carry cost, so their entries are zeroed before
        // cost is synced with origCost.
        Arrays.fill(origCost, n, totalCols, 0.0); 
        System.arraycopy(origCost, 0, cost, 0, totalCols);

        if (res.status == LpStatus.OPTIMAL && res.primalValues != null) {
            double trueObj = model.objOffset;
            for (int j = 0; j < n; j++) trueObj += model.obj[j] * res.primalValues[j];
            return new LpResult(LpStatus.OPTIMAL, trueObj, res.primalValues, res.basis, res.iterations);
        }
        return res;
    }

    /**
     * Re-solves a node from a stored basis with the node's structural bounds. A snapshot with
     * fewer rows than m but at least baseM first causes the extra cut rows to be truncated. A
     * snapshot with any other row count is ignored and the logical basis is used. The hot LU is
     * reused only when reuseHotLU is set, the factors are current and need no refactor, and the
     * snapshot basis matches the current one row by row.
     */
    public LpResult warmStartSolve(BasisSnapshot snap, double[] nodeLb, double[] nodeUb, int maxIter, boolean reuseHotLU) {
        if (snap != null && snap.numRows != m) {
            if (snap.numRows >= baseM && snap.numRows < m) truncateCuts(snap.numRows);
            else snap = null; 
        }

        System.arraycopy(nodeLb, 0, lb, 0, n);
        System.arraycopy(nodeUb, 0, ub, 0, n);
        System.arraycopy(nodeLb, 0, savedNodeLb, 0, n);
        System.arraycopy(nodeUb, 0, savedNodeUb, 0, n);

        for (int j = 0; j < n; j++) if (lb[j] > ub[j] + config.primalTol) return new LpResult(LpStatus.INFEASIBLE, Double.POSITIVE_INFINITY, null, null, 0);

        boolean sameBasis = false;
        if (snap != null) {
            sameBasis = hasHotLU && !lu.needsRefactor();
            // This comparison has to run before the arraycopy below overwrites basis with the
            // snapshot.
            if (sameBasis) for (int i = 0; i < m; i++) if (basis[i] != snap.basis[i]) { sameBasis = false; break; }

            System.arraycopy(snap.basis, 0, basis, 0, m);
            System.arraycopy(snap.varStatus, 0, varStatus, 0, totalCols);

            // Saved statuses may not fit the new bounds. A branch setting lb=ub=3 on a column
            // saved at its lower bound makes it FIXED. A column saved as fixed whose bounds
            // now differ returns to a finite bound. A column saved at a bound that became infinite
            // moves to the other finite bound, or to free. Basic columns are left unchanged.
            for (int j = 0; j < totalCols; j++) {
                if (varStatus[j] == BASIC) continue;
                if (!Double.isInfinite(lb[j]) && !Double.isInfinite(ub[j]) && Math.abs(ub[j] - lb[j]) <= config.zeroTol) varStatus[j] = FIXED;
                else if (varStatus[j] == FIXED && Math.abs(ub[j] - lb[j]) > config.zeroTol) varStatus[j] = !Double.isInfinite(lb[j]) ? AT_LOWER : !Double.isInfinite(ub[j]) ? AT_UPPER : FREE;
                else if (varStatus[j] == AT_LOWER && Double.isInfinite(lb[j])) varStatus[j] = !Double.isInfinite(ub[j]) ? AT_UPPER : FREE;
                else if (varStatus[j] == AT_UPPER && Double.isInfinite(ub[j])) varStatus[j] = !Double.isInfinite(lb[j]) ? AT_LOWER : FREE;
            }
        } else {
            initAllLogicalBasis();
        }

        // solveInternal then either reuses the existing factors to recompute duals and xB, or
        // rebuilds everything.
        return solveInternal(maxIter, !reuseHotLU || !sameBasis);
    }

    /**
     * Appends each cut as a new row whose logical column is basic at the cut's current activity,
     * with bounds (-infinity, rhs]. The new rows get pi = 0 and zero cost, so existing reduced
     * costs stay dual feasible and only violated cuts make the basis primal infeasible. With an
     * empty list it just re-solves, refactorizing only when no hot LU is held.
     */
    public LpResult addCutsAndReoptimize(List<Cut> cuts, int maxIter) {
        if (cuts == null || cuts.isEmpty()) return solveInternal(maxIter, !hasHotLU);

        int newM = m + cuts.size();
        // 32 spare rows beyond the new count, so small later cut rounds can skip reallocation.
        allocateCapacity(newM + 32);

        for (int k = 0; k < cuts.size(); k++) {
            Cut cut = cuts.get(k);
            int rowIdx = matrix.appendRow(cut.cols, cut.vals);
            int logicalCol = n + rowIdx;

            origCost[logicalCol] = 0.0; cost[logicalCol] = 0.0; lb[logicalCol] = Double.NEGATIVE_INFINITY; ub[logicalCol] = cut.rhs;
            basis[rowIdx] = logicalCol;
            varStatus[logicalCol] = BASIC;
            pi[rowIdx] = 0.0;
            dseWeight[rowIdx] = 1.0; // Peso unitario di partenza per il nuovo taglio

            // The logical starts at the cut's activity. For the cut x0 + x1 <= 1 with x0 = 0.6 and
            // x1 = 0.7, xB = 1.3, which exceeds ub = 1 by 0.3 and makes this row a leaving
            // candidate in dual pricing.
            double act = 0.0;
            for (int t = 0; t < cut.cols.length; t++) act += cut.vals[t] * getCurrentVarValue(cut.cols[t]);
            xB[rowIdx] = act;
        }

        // m is raised only after every cut is in place, so getCurrentVarValue above scans just the
        // old rows of basis.
        m = newM;
        totalCols = n + m;
        hasHotLU = false; 
        return solveInternal(maxIter, true);
    }

    /**
     * Drops cut rows beyond targetM from the matrix and from m. A targetM below baseM, or not
     * below m, leaves everything as is. If the remaining basis refers to a dropped logical column
     * or lists a column twice, the logical basis replaces it. Otherwise all statuses are
     * recomputed from bounds and costs, and the basic columns are reset to 0.
     */
    public void truncateCuts(int targetM) {
        if (targetM < baseM || targetM >= m) return;
        matrix.truncateRows(targetM);
        m = targetM;
        totalCols = n + m;

        boolean[] used = new boolean[totalCols];
        for (int i = 0; i < m; i++) {
            int col = basis[i];
            if (col >= totalCols || used[col]) {
                initAllLogicalBasis(); return;
            }
            used[col] = true;
        }

        Arrays.fill(varStatus, 0, totalCols, AT_LOWER);
        for (int j = 0; j < totalCols; j++) varStatus[j] = chooseInitialNonbasicStatus(j, origCost[j]);
        for (int i = 0; i < m; i++) varStatus[basis[i]] = BASIC;
        hasHotLU = false;
    }

    /**
     * Tests a tentative bound change on one column under an iteration limit and returns that LP
     * result. Basis, statuses, edge weights, duals, reduced costs, xB and structural bounds are
     * copied out first and copied back afterwards. The LU object itself is not restored. So the
     * hot flag is dropped when the probe changed the basis, started without a hot LU or left eta
     * updates in the factors.
     */
    public LpResult strongBranchProbe(int varIdx, double newLb, double newUb, int iterLimit) {
        // Crossed probe bounds are infeasible at once, and no state is touched.
        if (newLb > newUb + config.primalTol) return new LpResult(LpStatus.INFEASIBLE, Double.POSITIVE_INFINITY, null, null, 0);

        ensureSbBuffers();
        System.arraycopy(basis, 0, sbSavedBasis, 0, m);
        System.arraycopy(varStatus, 0, sbSavedStatus, 0, totalCols);
        System.arraycopy(dseWeight, 0, sbSavedDse, 0, m);
        System.arraycopy(pi, 0, sbSavedPi, 0, m);
        System.arraycopy(dj, 0, sbSavedDj, 0, totalCols);
        System.arraycopy(xB, 0, sbSavedXb, 0, m);
        System.arraycopy(lb, 0, sbSavedLb, 0, n);
        System.arraycopy(ub, 0, sbSavedUb, 0, n);

        boolean wasHot = hasHotLU;

        lb[varIdx] = newLb; ub[varIdx] = newUb;
        // Phase one restores bounds from the node copy, so the probe bound goes there as well.
        savedNodeLb[varIdx] = newLb; savedNodeUb[varIdx] = newUb;
        // A nonbasic probed column needs a status matching the new bounds: newLb = newUb = 1 makes
        // it fixed. A basic column stays BASIC and is driven into the new range by the dual
        // loop.
        if (varStatus[varIdx] != BASIC) {
            if (!Double.isInfinite(newLb) && !Double.isInfinite(newUb) && Math.abs(newUb - newLb) <= config.zeroTol) varStatus[varIdx] = FIXED;
            else if (varStatus[varIdx] == AT_LOWER && Double.isInfinite(newLb)) varStatus[varIdx] = AT_UPPER;
            else if (varStatus[varIdx] == AT_UPPER && Double.isInfinite(newUb)) varStatus[varIdx] = AT_LOWER;
        }

        // Refactorizes only without a hot LU, so consecutive probes from one node reuse the same
        // factors.
        LpResult res = solveInternal(iterLimit, !hasHotLU);

        boolean basisChanged = false;
        for (int i = 0; i < m; i++) if (basis[i] != sbSavedBasis[i]) { basisChanged = true; break; }

        System.arraycopy(sbSavedBasis, 0, basis, 0, m);
        System.arraycopy(sbSavedStatus, 0, varStatus, 0, totalCols);
        System.arraycopy(sbSavedDse, 0, dseWeight, 0, m);
        System.arraycopy(sbSavedPi, 0, pi, 0, m);
        System.arraycopy(sbSavedDj, 0, dj, 0, totalCols);
        System.arraycopy(sbSavedXb, 0, xB, 0, m);
        System.arraycopy(sbSavedLb, 0, lb, 0, n);
        System.arraycopy(sbSavedUb, 0, ub, 0, n);
        System.arraycopy(sbSavedLb, 0, savedNodeLb, 0, n);
        System.arraycopy(sbSavedUb, 0, savedNodeUb, 0, n);

        if (basisChanged || !wasHot || lu.getEtaCount() > 0) hasHotLU = false;
        return res;
    }

    /**
     * Sizes the save buffers to the current m and totalCols plus 32 spare entries. They are
     * reallocated only after cuts have grown the model past them.
     */
    private void ensureSbBuffers() {
        if (sbSavedBasis == null || sbSavedBasis.length < m) {
            sbSavedBasis = new int[m + 32]; sbSavedDse = new double[m + 32]; sbSavedPi = new double[m + 32]; sbSavedXb = new double[m + 32];
        }
        if (sbSavedStatus == null || sbSavedStatus.length < totalCols) {
            sbSavedStatus = new byte[totalCols + 32]; sbSavedDj = new double[totalCols + 32];
        }
        if (sbSavedLb == null || sbSavedLb.length < n) { sbSavedLb = new double[n]; sbSavedUb = new double[n]; }
    }

    /**
     * Fills alphaOut with row basicRowPos of B^-1 A: BTRAN of the unit vector e_row gives rho,
     * then the pivot-row product forms rho times each column. Without a current LU it refactorizes
     * first, which also recomputes duals and xB.
     */
    public void extractTableauRow(int basicRowPos, double[] alphaOut) {
        if (!hasHotLU) refactorizeAndComputeState();
        Arrays.fill(rhoWork, 0, m, 0.0);
        rhoWork[basicRowPos] = 1.0;
        lu.btran(rhoWork);
        matrix.computePivotRow(rhoWork, alphaOut, null);
    }

    /**
     * Nonbasic columns take their bound value, with free ones at 0. A basic column is found by a
     * linear scan of basis, so each call costs O(m).
     */
    public double getCurrentVarValue(int col) {
        if (varStatus[col] == AT_LOWER || varStatus[col] == FIXED) return lb[col];
        if (varStatus[col] == AT_UPPER) return ub[col];
        if (varStatus[col] == FREE) return 0.0;
        for (int i = 0; i < m; i++) if (basis[i] == col) return xB[i];
        return 0.0;
    }

    /**
     * Runs one full solve from the current basis and statuses. In order, it restores the original
     * costs, builds or reuses the factors with duals and xB, and repairs dual infeasibility by
     * flips or phase one. It then runs the dual loop, runs a cleanup pass when perturbation was
     * used, and assembles the result.
     */
    private LpResult solveInternal(int maxIter, boolean needRefactor) {
        System.arraycopy(origCost, 0, cost, 0, totalCols);
        perturbed = false;

        // The hot LU is trusted only when the caller asks for no refactor; duals and xB are still
        // recomputed because bounds or statuses may have changed.
        if (!needRefactor && hasHotLU) {
            computeDualsAndReducedCosts();
            computeBasicValues();
        } else {
            refactorizeAndComputeState();
        }

        // True when some nonbasic column cannot be made dual feasible by flipping, for example a
        // free column with nonzero dj, or a column at a finite lower bound with negative dj and an
        // infinite upper bound.
        boolean anyDualInfeas = enforceDualFeasibilityByFlipping();
        int totalIter = 0;

        if (anyDualInfeas) {
            int[] p1Iter = new int[1];
            LpStatus p1Status = runDualPhaseOne(maxIter - totalIter, p1Iter);
            totalIter += p1Iter[0];
            if (p1Status == LpStatus.ITERATION_LIMIT) return new LpResult(LpStatus.ITERATION_LIMIT, Double.NaN, null, captureBasis(), totalIter);
            // Phase one ending with a negative artificial objective shows the dual is infeasible.
            // The zero-cost run then separates the cases: a feasible primal means UNBOUNDED, an
            // infeasible one means INFEASIBLE.
            if (p1Status == LpStatus.UNBOUNDED) {
                LpStatus feasCheck = checkPrimalFeasibilityWithZeroCost(maxIter);
                if (feasCheck == LpStatus.INFEASIBLE) return new LpResult(LpStatus.INFEASIBLE, Double.POSITIVE_INFINITY, null, null, totalIter);
                if (feasCheck == LpStatus.OPTIMAL) return new LpResult(LpStatus.UNBOUNDED, Double.NEGATIVE_INFINITY, null, null, totalIter);
                return new LpResult(feasCheck, Double.NaN, null, null, totalIter);
            }
            if (p1Status != LpStatus.OPTIMAL) return new LpResult(p1Status, Double.NaN, null, null, totalIter);

            // Phase one ran on artificial boxes, so structural bounds come back from the node copy
            // and row logicals from the model rows before statuses and xB are rebuilt.
            System.arraycopy(savedNodeLb, 0, lb, 0, n);
            System.arraycopy(savedNodeUb, 0, ub, 0, n);
            if (model.numRows > 0) {
                for (int i = 0; i < baseM; i++) { lb[n + i] = model.rowLhs[i]; ub[n + i] = model.rowRhs[i]; }
            }

            // Statuses chosen under the artificial boxes are mapped onto the real bounds, and xB
            // follows from those bounds.
            restoreStatusesAfterPhaseOne();
            computeBasicValues();
        }

        int[] iterOut = new int[1];
        LpStatus status = runDualLoop(maxIter - totalIter, false, iterOut);
        totalIter += iterOut[0];

        // The perturbed optimum is only optimal for the shifted costs. So the original costs are
        // restored, the state is rebuilt from fresh factors and the loop runs again.
        if (perturbed && status == LpStatus.OPTIMAL) {
            perturbed = false;
            System.arraycopy(origCost, 0, cost, 0, totalCols);
            refactorizeAndComputeState();
            boolean stillDualInfeas = enforceDualFeasibilityByFlipping();

            if (stillDualInfeas) {
                // At least 200 iterations are granted here and in the cleanup loop, even when the
                // main loop used up the budget.
                int[] p1Iter = new int[1];
                LpStatus p1 = runDualPhaseOne(Math.max(200, maxIter - totalIter), p1Iter);
                totalIter += p1Iter[0];
                if (p1 == LpStatus.UNBOUNDED) return new LpResult(LpStatus.UNBOUNDED, Double.NEGATIVE_INFINITY, null, null, totalIter);
                if (p1 != LpStatus.OPTIMAL) return new LpResult(p1, Double.NaN, null, null, totalIter);
                System.arraycopy(savedNodeLb, 0, lb, 0, n); System.arraycopy(savedNodeUb, 0, ub, 0, n);
                restoreStatusesAfterPhaseOne(); computeBasicValues();
            }

            int[] cleanupIter = new int[1];
            // Perturbation is disabled here, so the cleanup ends optimal for the true costs or
            // with a non-optimal status.
            status = runDualLoop(Math.max(200, maxIter - totalIter), true, cleanupIter);
            totalIter += cleanupIter[0];
        }

        // Non-optimal loop outcomes keep the basis so a caller can warm start from it; objVal is
        // +infinity only for INFEASIBLE.
        if (status != LpStatus.OPTIMAL) return new LpResult(status, status == LpStatus.INFEASIBLE ? Double.POSITIVE_INFINITY : Double.NaN, null, captureBasis(), totalIter);

        // Nonbasic structurals take their bound values first, then basic structurals are
        // overwritten with xB. Basic logicals have no entry in x.
        double[] x = new double[n];
        for (int j = 0; j < n; j++) x[j] = getNonbasicOrZero(j);
        for (int i = 0; i < m; i++) { int col = basis[i]; if (col < n) x[col] = xB[i]; }

        // The objective uses origCost, so a perturbation never changes the reported value.
        double obj = model.objOffset;
        for (int j = 0; j < n; j++) obj += origCost[j] * x[j];

        // Duals and reduced costs come from a fresh BTRAN on the final basis rather than from the
        // loop's incremental updates.
        computeDualsAndReducedCosts();
        double[] dualVals = (model.numRows > 0) ? Arrays.copyOf(pi, model.numRows) : new double[0];
        double[] redCosts = Arrays.copyOf(dj, n);

        return new LpResult(LpStatus.OPTIMAL, obj, x, captureBasis(), totalIter, dualVals, redCosts);
    }

    /**
     * Bound value of a nonbasic column. Basic and free columns both give 0, which is what the
     * phase-one objective and the primal step need.
     */
    private double getNonbasicOrZero(int j) {
        if (varStatus[j] == AT_LOWER || varStatus[j] == FIXED) return lb[j];
        if (varStatus[j] == AT_UPPER) return ub[j];
        return 0.0;
    }

    /**
     * Flips each boxed nonbasic to its other bound when its reduced cost has the wrong sign. At
     * the lower bound dj must be at least -dualTol; at the upper bound, at most dualTol. A free
     * column needs |dj| within dualTol. A column whose wrong-sign dj has no finite opposite bound,
     * or a free column with nonzero dj, is counted as infeasible.
     */
    private boolean enforceDualFeasibilityByFlipping() {
        boolean anyInfeas = false, flipped = false;
        double dTol = config.dualTol;
        for (int j = 0; j < totalCols; j++) {
            byte st = varStatus[j];
            if (st == BASIC || st == FIXED) continue;
            double d = dj[j];
            boolean finiteLb = !Double.isInfinite(lb[j]), finiteUb = !Double.isInfinite(ub[j]);

            if (st == AT_LOWER && d < -dTol) {
                if (finiteUb) { varStatus[j] = AT_UPPER; flipped = true; } else anyInfeas = true;
            } else if (st == AT_UPPER && d > dTol) {
                if (finiteLb) { varStatus[j] = AT_LOWER; flipped = true; } else anyInfeas = true;
            } else if (st == FREE && Math.abs(d) > dTol) anyInfeas = true;
        }
        // xB is recomputed only when flips happened and no phase one will follow, since phase one
        // recomputes xB under its own bounds.
        if (flipped && !anyInfeas) computeBasicValues();
        return anyInfeas;
    }

    /**
     * Dual phase one on artificial boxes. Boxed columns become [0,0], lower-bounded ones [0,1],
     * upper-bounded ones [-1,0] and free ones [-1,1]. Every nonbasic column then has a finite
     * bound on the dual-feasible side, so the dual loop can run on the real costs. The phase-one
     * optimum measures dual infeasibility: a value below -10*dualTol means no dual feasible basis
     * exists. The real bounds are put back before returning, but statuses still refer to the
     * artificial boxes. iterOut receives the number of phase-one pivots.
     */
    private LpStatus runDualPhaseOne(int maxIter, int[] iterOut) {
        double[] trueLb = Arrays.copyOf(lb, totalCols), trueUb = Arrays.copyOf(ub, totalCols);
        for (int j = 0; j < totalCols; j++) {
            boolean fLb = !Double.isInfinite(trueLb[j]), fUb = !Double.isInfinite(trueUb[j]);
            // Nonbasic statuses are picked from the sign of dj so that each column starts on the
            // dual-feasible side of its artificial box.
            if (fLb && fUb) { lb[j] = 0.0; ub[j] = 0.0; if (varStatus[j] != BASIC) varStatus[j] = FIXED; }
            else if (fLb) { lb[j] = 0.0; ub[j] = 1.0; if (varStatus[j] != BASIC) varStatus[j] = dj[j] >= -config.dualTol ? AT_LOWER : AT_UPPER; }
            else if (fUb) { lb[j] = -1.0; ub[j] = 0.0; if (varStatus[j] != BASIC) varStatus[j] = dj[j] <= config.dualTol ? AT_UPPER : AT_LOWER; }
            else { lb[j] = -1.0; ub[j] = 1.0; if (varStatus[j] != BASIC) varStatus[j] = dj[j] >= 0.0 ? AT_LOWER : AT_UPPER; }
        }

        computeBasicValues();
        LpStatus p1 = runDualLoop(maxIter, true, iterOut);

        // Phase-one objective: cost times each column's value under the artificial bounds, basic
        // columns through xB and nonbasic ones through their box bound.
        double p1Obj = 0.0;
        for (int i = 0; i < m; i++) p1Obj += cost[basis[i]] * xB[i];
        for (int j = 0; j < totalCols; j++) if (varStatus[j] != BASIC) p1Obj += cost[j] * getNonbasicOrZero(j);

        System.arraycopy(trueLb, 0, lb, 0, totalCols); System.arraycopy(trueUb, 0, ub, 0, totalCols);

        if (p1 != LpStatus.OPTIMAL) return p1;
        return (p1Obj < -10.0 * config.dualTol) ? LpStatus.UNBOUNDED : LpStatus.OPTIMAL;
    }

    /**
     * Maps statuses chosen under artificial boxes onto the real bounds. Boxed columns use the dj
     * sign unless their bounds coincide; one-sided and free columns take the only status their
     * bounds allow.
     */
    private void restoreStatusesAfterPhaseOne() {
        for (int j = 0; j < totalCols; j++) {
            if (varStatus[j] == BASIC) continue;
            boolean fLb = !Double.isInfinite(lb[j]), fUb = !Double.isInfinite(ub[j]);
            if (fLb && fUb) varStatus[j] = (Math.abs(ub[j] - lb[j]) <= config.zeroTol) ? FIXED : (dj[j] >= 0.0 ? AT_LOWER : AT_UPPER);
            else if (fLb) varStatus[j] = AT_LOWER;
            else if (fUb) varStatus[j] = AT_UPPER;
            else varStatus[j] = FREE;
        }
    }

    /**
     * Decides primal feasibility on its own. Zero costs make the logical basis dual feasible, so
     * the dual loop ends OPTIMAL when a feasible point exists and INFEASIBLE when it finds a dual
     * ray. Costs are restored afterwards, and the LU is marked stale because the basis was
     * replaced.
     */
    private LpStatus checkPrimalFeasibilityWithZeroCost(int maxIter) {
        double[] savedC = Arrays.copyOf(cost, totalCols);
        Arrays.fill(cost, 0, totalCols, 0.0);
        initAllLogicalBasis(); // Ripartenza dalla base logica
        refactorizeAndComputeState();
        int[] iterOut = new int[1];
        LpStatus st = runDualLoop(maxIter, true, iterOut);
        System.arraycopy(savedC, 0, cost, 0, totalCols);
        hasHotLU = false;
        return st;
    }

    // =========================================================================
    // CORE DUAL STEEPEST-EDGE & BFRT INTEGRATED LOOP
    // =========================================================================
    private LpStatus runDualLoop(int maxIter, boolean disablePerturbation, int[] iterOut) {
        // Core dual iteration. It selects the leaving row by steepest-edge score and builds its
        // tableau row. The bound-flipping ratio test chooses flips and the entering column. Then
        // the flips, the primal and dual steps, the edge weights, the basis swap and the LU update
        // are applied in that order. iterOut receives the number of completed pivots; passes that
        // only refactorize and retry are not counted.
        int iter = 0, degenCount = 0;
        double pTol = config.primalTol, dTol = config.dualTol, pivTol = config.pivotTol;

        while (iter < maxIter) {
            // --- 1. DUAL STEEPEST-EDGE PRICING ---
            // Seleziona la riga uscente massimizzando infeasibilita^2 / DSE_weight
            int leaveRow = -1;
            // leaveDelta is +1 when the basic value is below its lower bound, so the leaving
            // column exits at lb. It is -1 when the value is above its upper bound, so the column
            // exits at ub.
            double bestScore = 0.0, leaveInfeas = 0.0, leaveDelta = 0.0;

            for (int i = 0; i < m; i++) {
                int col = basis[i];
                double val = xB[i], lo = lb[col], hi = ub[col], infeas = 0.0, delta = 0.0;
                if (!Double.isInfinite(lo) && val < lo - pTol) { infeas = lo - val; delta = 1.0; }
                else if (!Double.isInfinite(hi) && val > hi + pTol) { infeas = val - hi; delta = -1.0; }

                if (infeas > 0.0) {
                    double w = Math.max(1e-6, dseWeight[i]);
                    // The score trades infeasibility against edge length. Infeasibility 0.5 with
                    // weight 0.25 scores 1.0, while infeasibility 1.0 with weight 4 scores 0.25,
                    // so the first row leaves. Weights are floored at 1e-6 to avoid dividing by
                    // zero.
                    double score = (infeas * infeas) / w;
                    if (score > bestScore) { bestScore = score; leaveRow = i; leaveInfeas = infeas; leaveDelta = delta; }
                }
            }

            if (leaveRow < 0) {
                // Ottimalita' raggiunta, ma pulisco la LU dall'eventuale degrado numerico accumulato
                if (lu.getEtaCount() > 0) {
                    // Before OPTIMAL is accepted, values are recomputed from fresh factors. If a
                    // row is infeasible again, the loop continues with the rebuilt state.
                    refactorizeAndComputeState();
                    boolean recheckInfeas = false;
                    for (int i = 0; i < m; i++) {
                        int col = basis[i];
                        if ((!Double.isInfinite(lb[col]) && xB[i] < lb[col] - pTol) || (!Double.isInfinite(ub[col]) && xB[i] > ub[col] + pTol)) {
                            recheckInfeas = true; break;
                        }
                    }
                    if (recheckInfeas) continue;
                }
                iterOut[0] = iter; 
                return LpStatus.OPTIMAL;
            }

            // --- 2. DSE WEIGHT AGGIORNAMENTO RECURSIVO ---
            Arrays.fill(rhoWork, 0, m, 0.0);
            // rho is row leaveRow of B^-1. It feeds the pivot row, the dual update and the weight
            // update, so it must stay unchanged until the weights are updated.
            rhoWork[leaveRow] = 1.0;
            lu.btran(rhoWork); // rho = e_leaveRow * B^{-1}

            double rhoNormSq = 0.0;
            for (int i = 0; i < m; i++) rhoNormSq += rhoWork[i] * rhoWork[i];
            // The leaving row's weight is replaced by the exact squared norm of rho, discarding
            // any drift in the incremental value.
            dseWeight[leaveRow] = Math.max(1e-6, rhoNormSq); // Ricalibratura esatta riga uscente

            // --- 3. BOUND FLIPPING RATIO TEST (BFRT) ---
            matrix.computePivotRow(rhoWork, alphaWork, null);

            // s = leaveDelta * alpha_j is the sign-adjusted pivot-row entry. A column at its lower
            // bound qualifies when s < -pivTol and one at its upper bound when s > pivTol, since
            // only those can enter without breaking dual feasibility. Free columns qualify with
            // any |s| above pivTol. The ratio is the column's dual slack over |s|, and negative
            // slack is clipped to 0.
            int candCount = 0;
            for (int j = 0; j < totalCols; j++) {
                byte st = varStatus[j];
                if (st == BASIC || st == FIXED) continue;
                double a = alphaWork[j], s = leaveDelta * a;

                if (st == AT_LOWER) {
                    if (s < -pivTol) {
                        double absA = -s, r = Math.max(0.0, dj[j]) / absA;
                        candCol[candCount] = j; candRatio[candCount] = r; candAbsAlpha[candCount] = absA; candOrder[candCount] = candCount; candCount++;
                    }
                } else if (st == AT_UPPER) {
                    if (s > pivTol) {
                        double absA = s, r = Math.max(0.0, -dj[j]) / absA;
                        candCol[candCount] = j; candRatio[candCount] = r; candAbsAlpha[candCount] = absA; candOrder[candCount] = candCount; candCount++;
                    }
                } else if (st == FREE) {
                    double absA = Math.abs(s);
                    if (absA > pivTol) {
                        // A free column has dj near 0, so its ratio is 0 and it blocks the dual
                        // step at once.
                        candCol[candCount] = j; candRatio[candCount] = 0.0; candAbsAlpha[candCount] = absA; candOrder[candCount] = candCount; candCount++;
                    }
                }
            }

            // No candidate means the dual can improve without limit, so the primal is infeasible.
            // This is first rechecked with fresh factors when eta updates are present.
            if (candCount == 0) {
                if (lu.getEtaCount() > 0) { refactorizeAndComputeState(); continue; }
                iterOut[0] = iter; 
                return LpStatus.INFEASIBLE;
            }

            sortCandidatesByRatio(candCount);

            // Bound flipping walks the candidates in ratio order. Each boxed column passed reduces
            // the remaining infeasibility by |alpha| * range. With infeasibility 5, a first
            // candidate with |alpha| 1 and range 2 leaves 3 and is flipped. A second with |alpha|
            // 2 and range 3 would leave -3, so the walk stops and that candidate enters. A free or
            // unbounded candidate, or the 20th flip, also stops the walk.
            double remainingInfeas = leaveInfeas, thetaStop = candRatio[candOrder[0]];
            int numFlips = 0;

            for (int k = 0; k < candCount; k++) {
                int idx = candOrder[k], col = candCol[idx];
                thetaStop = candRatio[idx];
                boolean canFlip = (varStatus[col] != FREE && !Double.isInfinite(lb[col]) && !Double.isInfinite(ub[col]) && numFlips < 20);
                if (!canFlip) break;

                double range = ub[col] - lb[col], slopeReduction = candAbsAlpha[idx] * range;
                if (remainingInfeas - slopeReduction > pTol) { remainingInfeas -= slopeReduction; numFlips++; }
                else break;
            }

            // Every breakpoint was passed and infeasibility remains: the dual is unbounded here too.
            if (numFlips == candCount) {
                if (lu.getEtaCount() > 0) { refactorizeAndComputeState(); continue; }
                iterOut[0] = iter;
                return LpStatus.INFEASIBLE;
            }

            // Tie-breaking numericamente stabile: tra i candidati con rapporto rilassato entro la soglia sceglie il pivot piu' grande
            int enterIdx = candOrder[numFlips];
            // Among the later candidates whose ratio, relaxed by dualTol, still fits within
            // thetaStop, the one with the largest |alpha| enters, for a better-conditioned pivot.
            // The scan stops once a ratio exceeds thetaStop by more than dualTol/pivTol.
            double bestAbsAlpha = candAbsAlpha[enterIdx];
            for (int k = numFlips + 1; k < candCount; k++) {
                int idx = candOrder[k], col = candCol[idx];
                double dAbs = (varStatus[col] == FREE) ? 0.0 : (varStatus[col] == AT_LOWER ? dj[col] : -dj[col]);
                double relaxedRatio = Math.max(0.0, dAbs - dTol) / candAbsAlpha[idx];
                if (relaxedRatio <= thetaStop + 1e-12) {
                    if (candAbsAlpha[idx] > bestAbsAlpha) { bestAbsAlpha = candAbsAlpha[idx]; enterIdx = idx; }
                } else if (candRatio[idx] > thetaStop + dTol / pivTol) break;
            }

            int enterCol = candCol[enterIdx];
            double pivotAlpha = alphaWork[enterCol];
            // The entering column goes through FTRAN, giving the change of every basic variable
            // per unit of the entering variable.
            matrix.extractCol(enterCol, ftranWork);
            lu.ftran(ftranWork); // Direzione di spostamento x_B = B^{-1} * a_enter
            double pivotFtran = ftranWork[leaveRow];

            // The pivot appears both as alpha from the row and as the FTRAN entry from the column,
            // and both should agree. With alpha 0.5 and FTRAN 0.5000001, the tolerance is
            // max(1e-8, 5e-6) = 5e-6 and the difference 1e-7 passes. A mismatch or a tiny pivot
            // triggers a refactor and retry when eta updates exist.
            double pivTolRel = Math.max(1e-8, 1e-5 * Math.max(Math.abs(pivotAlpha), Math.abs(pivotFtran)));
            if (Math.abs(pivotFtran) < pivTol || Math.abs(pivotFtran - pivotAlpha) > pivTolRel) {
                if (lu.getEtaCount() > 0) { refactorizeAndComputeState(); continue; }
                if (Math.abs(pivotFtran) < 1e-11) { iterOut[0] = iter; return LpStatus.NUMERICAL_ERROR; }
            }

            // theta is the dual step length, the entering column's dual slack over |alpha|,
            // clipped at 0. It is 0 for a free column.
            double theta;
            if (varStatus[enterCol] == FREE) theta = 0.0;
            else if (varStatus[enterCol] == AT_LOWER) theta = Math.max(0.0, dj[enterCol] / Math.abs(pivotAlpha));
            else theta = Math.max(0.0, -dj[enterCol] / Math.abs(pivotAlpha));

            // --- 4. APPLICA FLIPS ACCUMULATI ---
            if (numFlips > 0) {
                // All flips are summed into one vector of column times bound change. A single
                // FTRAN then applies their effect on xB, instead of one solve per flip.
                Arrays.fill(flipRhsWork, 0, m, 0.0);
                for (int k = 0; k < numFlips; k++) {
                    int fCol = candCol[candOrder[k]];
                    double range = ub[fCol] - lb[fCol], deltaX;
                    if (varStatus[fCol] == AT_LOWER) { deltaX = range; varStatus[fCol] = AT_UPPER; }
                    else { deltaX = -range; varStatus[fCol] = AT_LOWER; }
                    matrix.axpyCol(fCol, deltaX, flipRhsWork);
                }
                lu.ftran(flipRhsWork);
                for (int i = 0; i < m; i++) xB[i] -= flipRhsWork[i];
            }

            // tau = B^{-1} * rho in avanzamento
            System.arraycopy(rhoWork, 0, tauWork, 0, m);
            // tau = B^-1 rho is needed by the weight update and must be taken with the factors
            // from before the LU update.
            lu.ftran(tauWork);

            // APPLICA IL PIVOT SWAP
            int leaveCol = basis[leaveRow];
            // The leaving variable moves exactly to the bound it violated. With xB = -2, lb = 0
            // and pivotFtran = -0.5: deltaLeave = 2 and deltaEnter = 4, so the entering variable
            // rises by 4. The other rows move by -ftran[i]*4, and the leaving row position now
            // holds the entering value.
            double targetLeaveVal = (leaveDelta > 0) ? lb[leaveCol] : ub[leaveCol];
            double deltaLeave = targetLeaveVal - xB[leaveRow];
            double deltaEnter = -deltaLeave / pivotFtran;

            double enterOldVal = getNonbasicOrZero(enterCol), enterNewVal = enterOldVal + deltaEnter;
            for (int i = 0; i < m; i++) if (i != leaveRow) xB[i] -= ftranWork[i] * deltaEnter;
            xB[leaveRow] = enterNewVal;

            // Aggiornamento Prezzi Duali (pi)
            double dualShift = leaveDelta * theta;
            // Dual step along rho. Nonbasic reduced costs move by dualShift * alpha_j, and the
            // leaving column keeps dualShift as its new reduced cost. A zero step leaves pi and dj
            // untouched.
            if (dualShift != 0.0) {
                for (int i = 0; i < m; i++) pi[i] -= dualShift * rhoWork[i];
                for (int j = 0; j < totalCols; j++) if (varStatus[j] != BASIC) dj[j] += dualShift * alphaWork[j];
            }
            dj[leaveCol] = dualShift; dj[enterCol] = 0.0;

            // Aggiornamento Dual Steepest Edge reference framework tramite tau
            double wLeave = dseWeight[leaveRow], invPiv = 1.0 / pivotFtran, invPivSq = invPiv * invPiv;
            for (int i = 0; i < m; i++) {
                if (i == leaveRow) dseWeight[i] = Math.max(1e-6, wLeave * invPivSq);
                else {
                    double di = ftranWork[i];
                    if (di != 0.0) {
                        double ratio = di * invPiv;
                        double nw = dseWeight[i] - 2.0 * ratio * tauWork[i] + ratio * ratio * wLeave;
                        dseWeight[i] = Math.max(1e-4, nw);
                    }
                }
            }

            // Sostituzione colonne di base
            basis[leaveRow] = enterCol; varStatus[enterCol] = BASIC;
            // The leaving column becomes nonbasic at the bound it was moved to, or fixed when its
            // bounds coincide.
            if (!Double.isInfinite(lb[leaveCol]) && !Double.isInfinite(ub[leaveCol]) && Math.abs(ub[leaveCol] - lb[leaveCol]) <= config.zeroTol) varStatus[leaveCol] = FIXED;
            else varStatus[leaveCol] = (leaveDelta > 0) ? AT_LOWER : AT_UPPER;

            // --- 5. AGGIORNAMENTO DELLA FATTORIZZAZIONE LU ---
            lu.update(leaveRow, ftranWork, pivotFtran);

            // A pivot with no dual step and no flips counts as degenerate. After 25 in a row,
            // costs are perturbed once per solve unless the caller disabled it, as phase one and
            // cleanup do.
            if (theta <= 1e-13 && numFlips == 0) {
                degenCount++;
                if (!disablePerturbation && !perturbed && degenCount >= 25) { applyCostPerturbation(); degenCount = 0; }
            } else degenCount = 0;

            iter++;
            // The LU decides when its eta file is too long; refactorizing also recomputes duals,
            // xB and unusable weights.
            if (lu.needsRefactor()) refactorizeAndComputeState();
        }
        iterOut[0] = iter; 
        return LpStatus.ITERATION_LIMIT;
    }

    /**
     * Shifts the cost of each nonbasic column at a bound, adding when at the lower bound and
     * subtracting when at the upper bound. dj moves by the same amount, which widens dual slacks
     * and breaks ties in the ratio test. Basic, fixed and free columns are left alone, so pi stays
     * valid.
     */
    private void applyCostPerturbation() {
        perturbed = true;
        for (int j = 0; j < totalCols; j++) {
            byte st = varStatus[j];
            if (st == BASIC || st == FIXED || st == FREE) continue;
            // The size scales with 1 + |cost| and varies per column by a factor from 1.000 to
            // 1.099. Column 3 with cost 2 gets 1e-7 * 3 * 1.051 = 3.153e-7.
            double mag = 1e-7 * (1.0 + Math.abs(origCost[j])) * (1.0 + 0.001 * ((j * 17) % 100));
            if (st == AT_LOWER) { cost[j] += mag; dj[j] += mag; } else if (st == AT_UPPER) { cost[j] -= mag; dj[j] -= mag; }
        }
    }

    // =========================================================================
    // MERGESORT ALLOCATION-FREE PER CANDIDATI
    // =========================================================================
    private void sortCandidatesByRatio(int count) {
        // Sorts candOrder[0..count) by candRatio and leaves candRatio itself unmoved. Up to 32
        // entries use insertion sort, larger sets the merge sort. Both are stable, so equal ratios
        // keep scan order.
        if (count <= 1) return;
        if (count <= 32) {
            for (int i = 1; i < count; i++) {
                int key = candOrder[i]; double keyR = candRatio[key]; int j = i - 1;
                while (j >= 0 && candRatio[candOrder[j]] > keyR) { candOrder[j+1] = candOrder[j]; j--; }
                candOrder[j+1] = key;
            }
            return;
        }
        mergeSortCandidates(0, count);
    }

    /**
     * Recursive merge sort over [start, end) with insertion sort for ranges of 16 or fewer. The
     * merge uses <= so ties favour the left half and stay stable.
     */
    private void mergeSortCandidates(int start, int end) {
        if (end - start <= 16) {
            for (int i = start + 1; i < end; i++) {
                int key = candOrder[i]; double keyR = candRatio[key]; int j = i - 1;
                while (j >= start && candRatio[candOrder[j]] > keyR) { candOrder[j+1] = candOrder[j]; j--; }
                candOrder[j+1] = key;
            }
            return;
        }
        int mid = (start + end) >>> 1;
        mergeSortCandidates(start, mid);
        mergeSortCandidates(mid, end);
        System.arraycopy(candOrder, start, tmpSortOrder, start, end - start);
        int i = start, j = mid, k = start;
        while (i < mid && j < end) {
            if (candRatio[tmpSortOrder[i]] <= candRatio[tmpSortOrder[j]]) candOrder[k++] = tmpSortOrder[i++];
            else candOrder[k++] = tmpSortOrder[j++];
        }
        while (i < mid) candOrder[k++] = tmpSortOrder[i++];
        while (j < end) candOrder[k++] = tmpSortOrder[j++];
    }

    // =========================================================================
    // SINGULARITY REPAIR, LU AND REDUCED COST SYSTEMS
    // =========================================================================
    private void refactorizeAndComputeState() {
        // A failed factorization swaps the singular basis positions for logical columns and tries
        // once more. hasHotLU follows whether the final factors are nonsingular.
        boolean ok = lu.factorize(matrix, basis, m);
        if (!ok) { repairSingularBasis(); lu.factorize(matrix, basis, m); }
        hasHotLU = !lu.isSingular();
        computeDualsAndReducedCosts();
        computeBasicValues();

        // Controllo di salute per i pesi DSE dopo i refactor
        for (int i = 0; i < m; i++) {
            // Weights below 1e-4, NaN or infinite are reset to 1 so that pricing scores stay
            // finite.
            if (dseWeight[i] < 1e-4 || Double.isNaN(dseWeight[i]) || Double.isInfinite(dseWeight[i])) dseWeight[i] = 1.0;
        }
    }

    /**
     * Replaces the column at each singular basis position with the logical column of the
     * lowest-numbered row not yet covered. The replaced column goes back to its initial nonbasic
     * bound and the position's weight is reset to 1. If the logical rows run out, the whole basis
     * falls back to the logical one.
     */
    private void repairSingularBasis() {
        boolean[] basicPresent = new boolean[totalCols];
        for (int i = 0; i < m; i++) if (basis[i] >= 0 && basis[i] < totalCols) basicPresent[basis[i]] = true;
        int[] singPos = lu.getSingularPositions();
        boolean[] rowCovered = new boolean[m];
        for (int i = 0; i < m; i++) {
            boolean isSing = false;
            for (int s : singPos) if (s == i) { isSing = true; break; }
            // Rows whose logical column is basic at a non-singular position already have coverage
            // and must not be reused.
            if (!isSing && basis[i] >= n) rowCovered[basis[i] - n] = true;
        }
        int nextRow = 0;
        for (int pos : singPos) {
            int oldCol = basis[pos];
            while (nextRow < m && (rowCovered[nextRow] || basicPresent[n + nextRow])) nextRow++;
            if (nextRow >= m) { initAllLogicalBasis(); return; }
            basicPresent[oldCol] = false; varStatus[oldCol] = chooseInitialNonbasicStatus(oldCol, origCost[oldCol]);
            basis[pos] = n + nextRow; varStatus[n + nextRow] = BASIC; basicPresent[n + nextRow] = true;
            rowCovered[nextRow] = true; dseWeight[pos] = 1.0;
        }
    }

    /**
     * pi solves B^T pi = c_B by BTRAN of the basic costs, and each nonbasic column gets dj = c_j -
     * a_j · pi. Basic columns get exactly 0.
     */
    private void computeDualsAndReducedCosts() {
        for (int i = 0; i < m; i++) pi[i] = cost[basis[i]];
        lu.btran(pi); 
        for (int j = 0; j < totalCols; j++) {
            if (varStatus[j] == BASIC) dj[j] = 0.0;
            else dj[j] = cost[j] - matrix.dotCol(j, pi);
        }
    }

    /**
     * Solves B xB = -sum of a_j x_j over nonbasic columns at their bounds, with fixed columns at
     * lb. Free columns and zero bounds add nothing, and infinite bounds are skipped.
     */
    private void computeBasicValues() {
        Arrays.fill(rhsWork, 0, m, 0.0);
        for (int j = 0; j < totalCols; j++) {
            byte st = varStatus[j];
            if (st == BASIC || st == FREE) continue;
            double val = (st == AT_UPPER) ? ub[j] : lb[j];
            if (val != 0.0 && !Double.isInfinite(val)) matrix.axpyCol(j, -val, rhsWork);
        }
        lu.ftran(rhsWork);
        System.arraycopy(rhsWork, 0, xB, 0, m);
    }
}
