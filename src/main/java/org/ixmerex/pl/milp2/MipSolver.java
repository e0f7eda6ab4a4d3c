/*
 * Solves a MipModel by branch and cut and reports the answer in the original model's variables.
 * solve() times solveInternal(). A model with nothing discrete goes to LpSolver. Otherwise the
 * model is presolved, the root LP is solved and tightened by cut rounds, and the root heuristics
 * look for a first incumbent. The tree search then runs on numThreads workers that share one
 * NodeQueue, one PseudoCostTable, the stats and the incumbent; each worker owns its
 * DualSimplexSolver and CutManager. Every incumbent is unmapped, snapped and checked on the
 * original model before it is kept.
 */
package org.ixmerex.pl.milp2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.ixmerex.pl.milp.SolutionType;

/**
 * Orchestratore MIP: presolve → LP radice → tagli → euristiche → branch-and-cut parallelo.
 */
public final class MipSolver {

    private final MipModel originalModel;
    private final SolverConfig config;
    /**
     * Created once per MipSolver and shared by all workers; every counter in it is atomic.
     */
    private final SolverStats stats;

    // Stato della ricerca, fissato prima dell'avvio dei worker
    private MipModel pModel;
    private Presolver.PostsolveMap postMap;
    private Presolver.ConflictGraph conflictGraph;
    private Map<Integer, Presolver.VubInfo> vubMap;
    private NodeQueue queue;
    private PseudoCostTable pseudoCosts;
    /** Root cuts in the order they were added, so every worker's solver gets the same rows. */
    private final List<Cut> rootCuts = new ArrayList<>();
    private int rootRows;

    // Incumbent, protetto da incumbentLock; cutoff e' letto senza lock dai worker
    private final Object incumbentLock = new Object();
    private double[] incumbent;
    private double incumbentValue = Double.POSITIVE_INFINITY;
    private volatile double cutoff = Double.POSITIVE_INFINITY;
    /** Set when a limit, a stop or an unsolved node leaves part of the tree unexplored. */
    private volatile boolean incomplete;
    /** Set when a node LP is unbounded; the search stops as it would at the root. */
    private volatile boolean unbounded;
    private volatile Throwable workerError;

    public MipSolver(MipModel model, SolverConfig config) {
        this.originalModel = model;
        this.config = config;
        this.stats = new SolverStats();
    }

    /**
     * Sets the total time in the finally block, so it is recorded even when solveInternal throws.
     */
    public LpSolver.LpOutcome solve() {
        long totalStart = System.nanoTime();
        try {
            return solveInternal();
        } finally {
            stats.totalTimeNanos = System.nanoTime() - totalStart;
        }
    }

    private LpSolver.LpOutcome solveInternal() {
        boolean discrete = originalModel.hasIntegerOrBinaryVars() || !originalModel.sosConstraints.isEmpty();
        for (int j = 0; j < originalModel.numVars && !discrete; j++) discrete = originalModel.isSemicont[j];
        if (!discrete) return new LpSolver(originalModel, config).solve();

        if (config.enablePresolve) {
            Presolver.PresolveResult pres = Presolver.presolve(originalModel, config, stats);
            if (pres.infeasible) return outcome(SolutionType.VUOTUM, null);
            pModel = pres.presolvedModel;
            postMap = pres.postsolveMap;
            conflictGraph = pres.conflictGraph;
            vubMap = pres.vubMap;
        } else {
            pModel = originalModel;
            postMap = LpSolver.identityPostsolveMap(originalModel.numVars, originalModel.numRows);
        }
        queue = new NodeQueue(config.justTakeFeasible);
        pseudoCosts = new PseudoCostTable(pModel.numVars);

        if (pModel.numVars == 0) {
            // Presolve fixed every column: the fixed point is the only candidate.
            double[] origX = postMap.unmapSolution(new double[0]);
            if (!originalModel.verifyFeasibility(origX, config)) return outcome(SolutionType.VUOTUM, null);
            return outcome(config.justTakeFeasible ? SolutionType.FEASIBLE : SolutionType.OPTIMUM, origX);
        }

        // LP radice
        DualSimplexSolver rootSolver = new DualSimplexSolver(pModel, config);
        long tLp = System.nanoTime();
        DualSimplexSolver.LpResult res = config.justTakeFeasible
                ? rootSolver.solveFeasibleOnly(config.maxLpIterations)
                : rootSolver.solveInitial(config.maxLpIterations);
        stats.lpTimeNanos.addAndGet(System.nanoTime() - tLp);
        countLp(res);
        if (res.status == DualSimplexSolver.LpStatus.INFEASIBLE) return outcome(SolutionType.VUOTUM, null);
        if (res.status == DualSimplexSolver.LpStatus.UNBOUNDED) return outcome(SolutionType.ILLIMITATUM, null);
        if (res.status != DualSimplexSolver.LpStatus.OPTIMAL) return outcome(SolutionType.MAX_ITERATIUM, null);
        stats.rootRelaxedObj = originalModel.toOriginalObjective(res.objVal);

        double[] rootLb = pModel.copyLb();
        double[] rootUb = pModel.copyUb();
        CutManager rootCutManager = new CutManager(pModel, config, conflictGraph, vubMap, stats);
        // Tagli radice: un round vuoto chiude i round, un re-solve non ottimo li interrompe.
        for (int round = 0; config.enableCuts && round < config.maxCutRoundsRoot && !queue.isStopRequested(); round++) {
            List<Cut> cuts = rootCutManager.separate(rootSolver, res.primalValues, rootLb, rootUb, true);
            if (cuts.isEmpty()) break;
            DualSimplexSolver.LpResult cutRes = rootSolver.addCutsAndReoptimize(cuts, config.maxLpIterations);
            countLp(cutRes);
            if (cutRes.status == DualSimplexSolver.LpStatus.INFEASIBLE) return outcome(SolutionType.VUOTUM, null);
            if (cutRes.status != DualSimplexSolver.LpStatus.OPTIMAL) {
                rootSolver.truncateCuts(rootSolver.getNumRows() - cuts.size());
                break;
            }
            rootCuts.addAll(cuts);
            res = cutRes;
        }
        rootRows = rootSolver.getNumRows();
        stats.rootAfterCutsObj = originalModel.toOriginalObjective(res.objVal);

        if (config.enableHeuristics) {
            if (!queue.isStopRequested()) offerHeuristic(PrimalHeuristics.tryRounding(pModel, originalModel, postMap, res.primalValues, rootLb, rootUb, config));
            if (!queue.isStopRequested()) offerHeuristic(PrimalHeuristics.tryDiving(rootSolver, pModel, originalModel, postMap, res.primalValues, rootLb, rootUb, res.basis, config, stats));
            if (!queue.isStopRequested()) offerHeuristic(PrimalHeuristics.tryFeasibilityPump(pModel, originalModel, postMap, res.primalValues, config));
        }

        queue.push(new SearchNode(rootLb, rootUb, res.basis, res.objVal, res.objVal, 0, -1, false, 0.0));
        runWorkers(rootSolver);

        if (incumbent != null) return outcome(incomplete ? SolutionType.FEASIBLE : SolutionType.OPTIMUM, incumbent);
        if (unbounded) return outcome(SolutionType.ILLIMITATUM, null);
        return outcome(incomplete ? SolutionType.MAX_ITERATIUM : SolutionType.VUOTUM, null);
    }

    /**
     * Starts numThreads workers on plain threads and waits for all of them. The first worker uses
     * the root solver; the others build their own and add the root cuts to it. An error in a
     * worker stops the search and is thrown again here.
     */
    private void runWorkers(DualSimplexSolver rootSolver) {
        Thread[] threads = new Thread[config.numThreads];
        for (int t = 0; t < threads.length; t++) {
            final boolean first = t == 0;
            threads[t] = new Thread(() -> {
                try {
                    DualSimplexSolver solver = rootSolver;
                    if (!first) {
                        solver = new DualSimplexSolver(pModel, config);
                        if (!rootCuts.isEmpty()) solver.addCutsAndReoptimize(rootCuts, config.maxLpIterations);
                    }
                    work(solver, new CutManager(pModel, config, conflictGraph, vubMap, stats));
                } catch (Throwable e) {
                    if (workerError == null) workerError = e;
                    stop();
                }
            }, "mip-worker-" + t);
            threads[t].start();
        }
        for (Thread th : threads) {
            try {
                th.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                stop();
            }
        }
        if (workerError instanceof RuntimeException) throw (RuntimeException) workerError;
        if (workerError instanceof Error) throw (Error) workerError;
        if (workerError != null) throw new IllegalStateException(workerError);
    }

    /**
     * Takes nodes from the queue until it returns null. Each popped node drops the cut rows that
     * an earlier subtree left in the solver, then plunges from child to child until the plunge
     * depth is reached or a node has no child to go on with.
     */
    private void work(DualSimplexSolver solver, CutManager cutManager) {
        SearchNode node;
        while ((node = queue.popOrWait()) != null) {
            try {
                solver.truncateCuts(rootRows);
                int plunge = 0;
                while (node != null && !queue.isStopRequested()) {
                    node = processNode(solver, cutManager, node, plunge++ < config.maxPlungeDepth);
                }
            } finally {
                queue.markWorkerFinished();
            }
        }
    }

    /**
     * Solves one node, separates its cuts and branches on it. Returns the child to plunge into,
     * or null when the node is closed or both children went to the queue.
     */
    private SearchNode processNode(DualSimplexSolver solver, CutManager cutManager, SearchNode node, boolean plunge) {
        double[] lb = Arrays.copyOf(node.lb, node.lb.length);
        double[] ub = Arrays.copyOf(node.ub, node.ub.length);
        stats.nodesExplored.incrementAndGet();
        DualSimplexSolver.LpResult res = solveNode(solver, node.basis, lb, ub);
        if (res == null) return null;
        if (node.branchVar >= 0) pseudoCosts.record(node.branchVar, node.branchUp, node.branchFrac, res.objVal - node.parentBound);
        if (prunedByBound(res)) return null;

        // Tagli locali: valgono solo nel sottoalbero del nodo.
        if (config.enableCuts && node.depth > 0 && node.depth <= config.maxCutDepthTree) {
            for (int round = 0; round < config.maxCutRoundsTree; round++) {
                List<Cut> cuts = cutManager.separate(solver, res.primalValues, lb, ub, false);
                if (cuts.isEmpty()) break;
                res = solver.addCutsAndReoptimize(cuts, config.maxLpIterations);
                if (!acceptNodeLp(res)) return null;
                if (prunedByBound(res)) return null;
            }
        }

        while (true) {
            BranchingStrategy.BranchDecision d = BranchingStrategy.selectBranch(pModel, solver, pseudoCosts,
                    res.primalValues, lb, ub, res.objVal, cutoff, node.depth, config, stats);
            if (d == null) {
                double[] origX = postMap.unmapSolution(res.primalValues);
                originalModel.snapIntegers(origX);
                if (originalModel.verifyFeasibility(origX, config)) offerIncumbent(origX);
                else incomplete = true;
                return null;
            }
            if (d.action == BranchingStrategy.Action.PRUNE_NODE) {
                stats.nodesPrunedByBound.incrementAndGet();
                return null;
            }
            if (d.action == BranchingStrategy.Action.RESOLVE_TIGHTENED) {
                // selectBranch has already tightened lb or ub in place.
                res = solveNode(solver, res.basis, lb, ub);
                if (res == null) return null;
                if (prunedByBound(res)) return null;
                continue;
            }
            return branch(d, node, res, lb, ub, plunge);
        }
    }

    /**
     * Warm-starts the node LP and counts it. Returns null, after counting the reason, when the LP
     * is infeasible or did not reach an optimum.
     */
    private DualSimplexSolver.LpResult solveNode(DualSimplexSolver solver, BasisSnapshot basis, double[] lb, double[] ub) {
        long tLp = System.nanoTime();
        DualSimplexSolver.LpResult res = solver.warmStartSolve(basis, lb, ub, config.maxLpIterations, true);
        stats.lpTimeNanos.addAndGet(System.nanoTime() - tLp);
        return acceptNodeLp(res) ? res : null;
    }

    /** True, after counting it, when the node LP cannot beat the cutoff. */
    private boolean prunedByBound(DualSimplexSolver.LpResult res) {
        if (res.objVal < cutoff - 1.0e-9) return false;
        stats.nodesPrunedByBound.incrementAndGet();
        return true;
    }

    private boolean acceptNodeLp(DualSimplexSolver.LpResult res) {
        countLp(res);
        if (res.status == DualSimplexSolver.LpStatus.OPTIMAL) return true;
        if (res.status == DualSimplexSolver.LpStatus.INFEASIBLE) stats.nodesPrunedByInfeasibility.incrementAndGet();
        else if (res.status == DualSimplexSolver.LpStatus.UNBOUNDED) { unbounded = true; stop(); }
        else incomplete = true;
        return false;
    }

    /**
     * Builds the two children of a decision. The preferred one is returned for plunging and the
     * other is queued; without plunging both are queued.
     */
    private SearchNode branch(BranchingStrategy.BranchDecision d, SearchNode node, DualSimplexSolver.LpResult res,
                              double[] lb, double[] ub, boolean plunge) {
        double[] downLb = Arrays.copyOf(lb, lb.length), downUb = Arrays.copyOf(ub, ub.length);
        double[] upLb = Arrays.copyOf(lb, lb.length), upUb = Arrays.copyOf(ub, ub.length);
        double downFrac = 0.0, upFrac = 0.0;
        switch (d.action) {
            case BRANCH_INTEGER:
                downUb[d.varIdx] = d.downBound;
                upLb[d.varIdx] = d.upBound;
                downFrac = d.varVal - d.downBound;
                upFrac = d.upBound - d.varVal;
                break;
            case BRANCH_SEMICONT:
                downLb[d.varIdx] = 0.0;
                downUb[d.varIdx] = 0.0;
                upLb[d.varIdx] = d.upBound;
                downFrac = d.varVal;
                upFrac = d.upBound - d.varVal;
                break;
            default: // BRANCH_SOS: il ramo sinistro e' "down", il destro "up"
                for (int j : d.sosLeftFixZero) { downLb[j] = Math.max(downLb[j], 0.0); downUb[j] = Math.min(downUb[j], 0.0); }
                for (int j : d.sosRightFixZero) { upLb[j] = Math.max(upLb[j], 0.0); upUb[j] = Math.min(upUb[j], 0.0); }
                break;
        }
        int depth = node.depth + 1;
        SearchNode down = new SearchNode(downLb, downUb, res.basis, res.objVal, d.downEstimate, depth, d.varIdx, false, downFrac);
        SearchNode up = new SearchNode(upLb, upUb, res.basis, res.objVal, d.upEstimate, depth, d.varIdx, true, upFrac);
        SearchNode first = d.preferUpFirst ? up : down;
        queue.push(d.preferUpFirst ? down : up);
        if (plunge) return first;
        queue.push(first);
        return null;
    }

    /** Counts one LP solve and stops the search when the LP budget is used up. */
    private void countLp(DualSimplexSolver.LpResult res) {
        stats.simplexIterations.addAndGet(res.iterations);
        if (stats.lpSolves.incrementAndGet() >= config.maxSimplexes) stop();
    }

    private void stop() {
        incomplete = true;
        queue.requestStop();
    }

    private void offerHeuristic(double[] origX) {
        if (origX == null) return;
        stats.heuristicSolutions.incrementAndGet();
        offerIncumbent(origX);
    }

    /**
     * Keeps a checked point when it beats the incumbent and lowers the cutoff. With an integral
     * objective no better point can be less than 1 below the incumbent.
     */
    private void offerIncumbent(double[] origX) {
        double value = originalModel.toInternalObjective(originalModel.evaluateOriginalObjective(origX));
        synchronized (incumbentLock) {
            if (incumbent != null && value >= incumbentValue) return;
            incumbent = origX;
            incumbentValue = value;
            cutoff = originalModel.hasPureIntegerObjective() ? value - 1.0 + 1.0e-6 : value;
            queue.updateCutoff(cutoff);
        }
        if (config.justTakeFeasible) stop();
    }

    /**
     * Builds the outcome in the original variables; duals and reduced costs are left null.
     */
    private LpSolver.LpOutcome outcome(SolutionType status, double[] x) {
        int iters = (int) Math.min(Integer.MAX_VALUE, stats.simplexIterations.get());
        if (x == null) return new LpSolver.LpOutcome(status, null, iters, 0, 0, false, stats);
        double[] resErr = LpSolver.computeOriginalResiduals(originalModel, x);
        stats.recordResidual(resErr[1], 0);
        double value = originalModel.evaluateOriginalObjective(x);
        stats.incumbentObj = value;
        double internal = originalModel.toInternalObjective(value);
        stats.bestBound = originalModel.toOriginalObjective(status == SolutionType.OPTIMUM
                ? internal : Math.min(queue.peekBestOpenBound(), internal));
        return new LpSolver.LpOutcome(status, x, iters, resErr[0], resErr[1], false, stats);
    }
}
