/*
 * Shrinks a mixed-integer model before solving. It copies bounds, objective and rows, then turns
 * each forced binary SOS group into an equality row. It then runs up to six passes of column
 * rounding and fixing, per-row activity propagation, removal of empty, singleton and redundant
 * rows, knapsack coefficient reduction, and lock-based dual fixing, stopping early when a pass
 * changes nothing. Any contradiction returns infeasible=true with null contents. Otherwise the
 * surviving columns and rows are renumbered into a new MipModel, and a PostsolveMap records how to
 * expand a reduced solution back. Conflict and variable-upper-bound structures are read from the
 * reduced model only when it still has binary columns.
 */
package org.ixmerex.pl.milp2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Trasforma un modello MIP in un equivalente più "piccolo"/stretto per velocizzare le fasi successive.
 *
 * <p>Il presolve esegue le seguenti riduzioni:
 * <ul>
 *   <li>Bound tightening sui vincoli lineari (propagazione singola riga);</li>
 *   <li>Variable fixing quando la differenza tra lb e ub è minore della tolleranza o tramite dual fixing basato sui lock;</li>
 *   <li>Rimozione delle righe vuote, singleton o ridondanti;</li>
 *   <li>Controllo di coerenza: se lb > ub + tol restituisce infeasible=true.</li>
 * </ul>
 * </p>
 */
public final class Presolver {

    // ── STRUTTURE DATI PUBBLICHE ─────────────────────────────────────────────────

    public static final class PostsolveMap {
        public final int origNumVars;
        public final int presolvedNumVars;
        public final int[] origToPresolved; // -1 se la colonna è stata fissata
        /**
         * Inverse of origToPresolved, with length presolvedNumVars: entry pj gives the original
         * column that presolved column pj came from.
         */
        public final int[] presolvedToOrig;
        public final double[] origFixedValues; // valori per ripristinare le variabili fissate
        
        /**
         * Counts the original linear rows plus the equality rows injected for forced binary SOS
         * groups, so row indices here use that combined numbering; it is 0 when the five-argument
         * constructor is used.
         */
        public final int origNumRows;
        /**
         * Entry ri is the index, in the combined row numbering, of presolved row ri; it is null
         * when built through the short constructor.
         */
        public final int[] presolvedRowToOrig;

        public PostsolveMap(int origNumVars, int presolvedNumVars, int[] origToPresolved, int[] presolvedToOrig, double[] origFixedValues) {
            // Builds a map that carries no row information: origNumRows is 0 and the row map is
            // null.
            this(origNumVars, presolvedNumVars, origToPresolved, presolvedToOrig, origFixedValues, 0, null);
        }

        public PostsolveMap(int origNumVars, int presolvedNumVars, int[] origToPresolved, int[] presolvedToOrig, double[] origFixedValues, int origNumRows, int[] presolvedRowToOrig) {
            this.origNumVars = origNumVars;
            this.presolvedNumVars = presolvedNumVars;
            this.origToPresolved = origToPresolved;
            this.presolvedToOrig = presolvedToOrig;
            this.origFixedValues = origFixedValues;
            this.origNumRows = origNumRows;
            this.presolvedRowToOrig = presolvedRowToOrig;
        }

        /**
         * Ricompone la soluzione ottimale estratta dallo spazio ridotto (presolved) 
         * allo spazio originale, reinserendo i valori delle variabili eliminate.
         */
        public double[] unmapSolution(double[] presolvedX) {
            // The result always has origNumVars entries, whatever the length of presolvedX, which
            // must have at least presolvedNumVars entries when non-null.
            double[] origX = new double[origNumVars];
            for (int j = 0; j < origNumVars; j++) {
                int pj = origToPresolved[j];
                // A kept column reads its value from the reduced solution and a fixed column
                // restores its stored value. For example, origToPresolved={-1,0},
                // origFixedValues={3.0,0.0} and presolvedX={7.5} give {3.0,7.5}. With a null
                // presolvedX every column takes origFixedValues, so kept columns get whatever is
                // stored there.
                origX[j] = (pj >= 0 && presolvedX != null) ? presolvedX[pj] : origFixedValues[j];
            }
            return origX;
        }
    }

    /**
     * Stores pairs of binary literals that cannot both hold, as adjacency arrays keyed by literal
     * and grown by copying; the keys use the even/odd encoding described on adj.
     */
    public static final class ConflictGraph {
        public final int numVars;
        /** Mappa letterale -> int[] (vicini). Il letterale 2*j indica x_j = 1, il letterale 2*j+1 indica x_j = 0. */
        private final Map<Integer, int[]> adj = new HashMap<>();

        public ConflictGraph(int numVars) { 
            this.numVars = numVars; 
        }

        /** Aggiunge un conflitto bidirezionale tra due letterali. */
        public void addConflict(int litA, int litB) {
            // A literal is never recorded as conflicting with itself.
            if (litA == litB) return;
            // Both directions are stored so a lookup from either literal finds the pair, unless
            // one side's list is already full.
            addEdge(litA, litB);
            addEdge(litB, litA);
        }

        private void addEdge(int u, int v) {
            int[] cur = adj.get(u);
            if (cur == null) {
                adj.put(u, new int[]{v});
                return;
            }
            // Duplicates are skipped, so the same pair found in several rows does not grow the
            // list.
            for (int x : cur) if (x == v) return; // già presente
            // Once a literal has 64 neighbours, further edges from it are dropped without notice,
            // so the two directions of a pair can end up stored unevenly.
            if (cur.length >= 64) return;         // tetto di 64 vicini per letterale
            // Each addition copies the array one slot longer; the 64-entry cap bounds that cost.
            int[] next = Arrays.copyOf(cur, cur.length + 1);
            next[cur.length] = v;
            adj.put(u, next);
        }

        /** Restituisce i vicini del letterale richiesto. */
        public int[] getNeighbors(int lit) {
            int[] res = adj.get(lit);
            // Unknown literals get a fresh empty array rather than null, so callers can iterate
            // without a check.
            return res != null ? res : new int[0];
        }

        /** Restituisce true se i due letterali risultano mutuamente esclusivi. */
        public boolean areConflicting(int litA, int litB) {
            // Only litA's own list is searched, so the answer depends on argument order when the
            // cap has dropped one direction.
            int[] nb = adj.get(litA);
            if (nb == null) return false;
            for (int v : nb) if (v == litB) return true;
            return false;
        }

        public boolean isEmpty() { 
            // True when no conflict edge has been recorded.
            return adj.isEmpty(); 
        }
    }

    /**
     * Describes a bound x_j <= coeff·y + constant with y binary; extractVubs always stores
     * constant 0.
     */
    public static final class VubInfo {
        public final int binVar;      // colonna della variabile binaria
        public final double coeff;    // coefficiente in: x_j <= coeff · y + constant
        public final double constant; // termine costante della diseguaglianza
        public VubInfo(int binVar, double coeff, double constant) {
            this.binVar = binVar; this.coeff = coeff; this.constant = constant;
        }
    }

    public static final class PresolveResult {
        /**
         * When true, the other four fields are null because presolve stops as soon as it proves
         * the contradiction.
         */
        public final boolean infeasible;
        public final MipModel presolvedModel;
        public final PostsolveMap postsolveMap;
        /**
         * Literal and column indices in the graph refer to presolved columns, not original ones.
         */
        public final ConflictGraph conflictGraph;
        /**
         * Keyed by the presolved index of the bounded column; empty and immutable when the reduced
         * model has no binary column.
         */
        public final Map<Integer, VubInfo> vubMap;

        public PresolveResult(boolean infeasible, MipModel presolvedModel, PostsolveMap postsolveMap, ConflictGraph conflictGraph, Map<Integer, VubInfo> vubMap) {
            this.infeasible = infeasible;
            this.presolvedModel = presolvedModel;
            this.postsolveMap = postsolveMap;
            this.conflictGraph = conflictGraph;
            this.vubMap = vubMap;
        }
    }

    // ── ENTRY POINT DEL PRESOLVE ─────────────────────────────────────────────────

    public static PresolveResult presolve(final MipModel orig, final SolverConfig config, final SolverStats stats) {
        // Start time; every return path adds the elapsed nanoseconds to stats.presolveTimeNanos
        // before returning.
        long t0 = System.nanoTime();
        final int n = orig.numVars;
        // Used for infeasibility and consistency tests; the rounding, redundancy and tightening
        // thresholds below are fixed literals instead.
        final double pTol = config.primalTol;

        // Copie mutabili per modificare i bound in maniera sicura
        double[] obj = Arrays.copyOf(orig.obj, n);
        // Collects obj[j]·value for every column fixed below, so the reduced objective plus this
        // offset equals the original objective at fixed values.
        double objOffset = orig.objOffset;
        // All arrays are copied so the original model is never altered by the in-place tightening
        // below.
        double[] lb = Arrays.copyOf(orig.lb, n);
        double[] ub = Arrays.copyOf(orig.ub, n);
        byte[] varType = Arrays.copyOf(orig.varType, n);
        boolean[] isSemi = Arrays.copyOf(orig.isSemicont, n);
        double[] semiLb = Arrays.copyOf(orig.semiLower, n);
        double[] semiUb = Arrays.copyOf(orig.semiUpper, n);

        // Variabili protette dal fissaggio (semicontinue e variabili SOS)
        boolean[] protectedVar = new boolean[n];
        // Semi-continuous columns take either 0 or a value in [semiLb, semiUb], which lb and ub do
        // not describe, so they are kept out of equal-bound fixing and dual fixing.
        for (int j = 0; j < n; j++) {
            if (isSemi[j]) protectedVar[j] = true;
        }

        // Sviluppiamo righe di sistema lineare e SOS
        List<int[]> rowColsList = new ArrayList<>();
        List<double[]> rowValsList = new ArrayList<>();
        List<Double> rowLhsList = new ArrayList<>();
        List<Double> rowRhsList = new ArrayList<>();

        // 1. Importiamo le righe lineari del modello
        for (int i = 0; i < orig.numRows; i++) {
            // Row arrays are copied because the compaction step later overwrites cols and vals in
            // place.
            rowColsList.add(Arrays.copyOf(orig.rowColIdx[i], orig.rowColIdx[i].length));
            rowValsList.add(Arrays.copyOf(orig.rowVal[i], orig.rowVal[i].length));
            rowLhsList.add(orig.rowLhs[i]);
            rowRhsList.add(orig.rowRhs[i]);
        }

        // 2. Iniettiamo in formato lineare i vincoli SOS forzati e binari (somma = 1 per tipo 1, = 2 altrimenti)
        for (int g = 0; g < orig.sosConstraints.size(); g++) {
            MipModel.SosConstraint sos = orig.sosConstraints.get(g);
            
            // Protegge le variabili SOS e, se forzate e binarie, le rende binarie in [0,1]
            for (int v : sos.varIndices) {
                // Every SOS member is protected from fixing, whether or not its group is forced.
                protectedVar[v] = true;
                if (sos.forced && sos.binary) {
                    varType[v] = MipModel.VAR_BINARY; // binaria
                    lb[v] = Math.max(lb[v], 0.0);
                    ub[v] = Math.min(ub[v], 1.0);
                    // Clipping to [0,1] can empty the domain; for example, lb=2 stays 2 while ub
                    // becomes 1, so presolve reports infeasibility at once.
                    if (lb[v] > ub[v] + pTol) {
                        stats.presolveTimeNanos.addAndGet(System.nanoTime() - t0);
                        return new PresolveResult(true, null, null, null, null);
                    }
                }
            }

            // Se è un SOS forzato e binario, generiamo il vincolo lineare di uguaglianza
            if (sos.forced && sos.binary) {
                int k = sos.varIndices.length;
                int[] cols = Arrays.copyOf(sos.varIndices, k);
                double[] vals = new double[k];
                Arrays.fill(vals, 1.0);
                // Type 1 groups get sum = 1 and every other type gets sum = 2. For example, a
                // forced binary type-2 group on x3, x4, x5 adds the row x3 + x4 + x5 = 2 with
                // equal lhs and rhs.
                double target = (sos.type == MipModel.SOS_TYPE_1) ? 1.0 : 2.0;
                
                rowColsList.add(cols);
                rowValsList.add(vals);
                rowLhsList.add(target);
                rowRhsList.add(target);
            }
        }

        // m counts original rows followed by injected SOS rows, the numbering that
        // presolvedRowToOrig uses.
        int m = rowColsList.size();
        int[][] rCols = rowColsList.toArray(new int[m][]);
        double[][] rVals = rowValsList.toArray(new double[m][]);
        double[] rLhs = new double[m];
        double[] rRhs = new double[m];
        // A row, once switched off, is never reactivated.
        boolean[] rowActive = new boolean[m];

        for (int i = 0; i < m; i++) {
            rLhs[i] = rowLhsList.get(i);
            rRhs[i] = rowRhsList.get(i);
            rowActive[i] = true;
        }

        stats.presolveRowsBefore = m;
        stats.presolveColsBefore = n;
        int fixedCount = 0;
        int tightenCount = 0;

        // Once set, colFixed stays true. fixedVal holds the value for fixed columns and stays 0
        // for the rest.
        boolean[] colFixed = new boolean[n];
        double[] fixedVal = new double[n];

        // ── LOOP PRINCIPALE DI BOUND PROPAGATION ─────────────────────────────────
        int maxPasses = 6;
        // Each pass reads the bounds changed by the previous one, and the loop ends on the first
        // pass that makes no change. The six-pass cap bounds the work when bounds keep creeping by
        // small amounts.
        for (int pass = 0; pass < maxPasses; pass++) {
            boolean progress = false;

            // 1. Integrità e Bounds di base per semi-continue e colonne correnti
            for (int j = 0; j < n; j++) {
                if (colFixed[j]) continue;

                // a. Gestione SemiVariabili
                if (isSemi[j]) {
                    // If ub is below semiLb, only zero is left. The column becomes an ordinary one
                    // at [0,0]; it stays protected, since an SOS set may still list it. For
                    // example, semiLb=5 and ub=3 give [0,0].
                    if (ub[j] < semiLb[j] - 1.0e-9) {
                        lb[j] = 0.0;
                        ub[j] = 0.0;
                        isSemi[j] = false;
                        progress = true;
                    } else if (lb[j] > 1.0e-9) {
                        double newLb = Math.max(lb[j], semiLb[j]);
                        if (newLb > lb[j] + 1.0e-9) {
                            lb[j] = newLb;
                            tightenCount++;
                            progress = true;
                        }
                        isSemi[j] = false;
                    }
                }

                // b. Tightening d'interi (tipo 0 = continua), semicontinue comprese
                if (varType[j] != MipModel.VAR_CONTINUOUS) {
                    if (!Double.isInfinite(lb[j])) {
                        double cl = Math.ceil(lb[j] - 1.0e-9);
                        if (cl > lb[j] + 1.0e-12) {
                            lb[j] = cl;
                            tightenCount++;
                            progress = true;
                        }
                    }
                    if (!Double.isInfinite(ub[j])) {
                        double fu = Math.floor(ub[j] + 1.0e-9);
                        if (fu < ub[j] - 1.0e-12) {
                            ub[j] = fu;
                            tightenCount++;
                            progress = true;
                        }
                    }
                }

                // Controllo di consistenza dei bound
                if (lb[j] > ub[j] + pTol) {
                    stats.presolveTimeNanos.addAndGet(System.nanoTime() - t0);
                    return new PresolveResult(true, null, null, null, null);
                }

                // c. Fissaggio di colonna con lb e ub numericamente coincidenti
                if (!protectedVar[j] && !Double.isInfinite(lb[j]) && !Double.isInfinite(ub[j]) && (Math.abs(ub[j] - lb[j]) <= 1.0e-9)) {
                    // The midpoint of two near-equal bounds is used, and integer columns are
                    // rounded to the nearest whole number. The objective term then moves into
                    // objOffset and obj[j] is zeroed so it is not counted twice.
                    double fv = 0.5 * (lb[j] + ub[j]);
                    if (varType[j] != MipModel.VAR_CONTINUOUS) fv = Math.rint(fv);
                    
                    colFixed[j] = true;
                    fixedVal[j] = fv;
                    lb[j] = fv;
                    ub[j] = fv;
                    objOffset += obj[j] * fv;
                    obj[j] = 0.0;
                    fixedCount++;
                    progress = true;
                }
            }

            // 2. Bound tightening sulle righe lineari attive (bound propagation robusta con MinAct/MaxAct)
            for (int i = 0; i < m; i++) {
                if (!rowActive[i]) continue;
                int[] cols = rCols[i];
                double[] vals = rVals[i];
                
                // Propaga le variabili correnti già fissate nel presolve compattando array sorgenti
                int newLen = 0;
                // Compacts the row in place. Terms of fixed columns are moved to the finite sides,
                // and coefficients with magnitude up to 1e-13 are dropped. For example, 2x + 3y <=
                // 10 with y fixed at 2 becomes 2x <= 4.
                for (int k = 0; k < cols.length; k++) {
                    int j = cols[k];
                    double a = vals[k];
                    if (Math.abs(a) <= 1.0e-13) continue;
                    
                    if (colFixed[j]) {
                        double delta = a * fixedVal[j];
                        if (!Double.isInfinite(rLhs[i])) rLhs[i] -= delta;
                        if (!Double.isInfinite(rRhs[i])) rRhs[i] -= delta;
                    } else {
                        cols[newLen] = j;
                        vals[newLen] = a;
                        newLen++;
                    }
                }
                
                // Trims to exact-length arrays so that cols.length equals newLen for the lock
                // counting and model building later.
                if (newLen != cols.length) {
                    rCols[i] = Arrays.copyOf(cols, newLen);
                    rVals[i] = Arrays.copyOf(vals, newLen);
                    cols = rCols[i];
                    vals = rVals[i];
                }

                // Se la riga è diventata vuota a questo punto
                if (newLen == 0) {
                    // An empty row has activity 0, which must lie within [lhs, rhs] up to pTol.
                    // Otherwise the model is infeasible; if not, the row is simply dropped.
                    if ((!Double.isInfinite(rLhs[i]) && 0.0 < rLhs[i] - pTol) || (!Double.isInfinite(rRhs[i]) && 0.0 > rRhs[i] + pTol)) {
                        stats.presolveTimeNanos.addAndGet(System.nanoTime() - t0);
                        return new PresolveResult(true, null, null, null, null);
                    }
                    rowActive[i] = false;
                    progress = true;
                    continue;
                }

                // Se rimane un solo coefficiente valido, assorbilo e segna la riga inattiva
                if (newLen == 1) {
                    // A single remaining term turns the row into column bounds, and a negative
                    // coefficient swaps which side gives which bound. For example, -2x with lhs=-6
                    // gives newHi = -6/-2 = 3. A semi-continuous column skips this and falls
                    // through to the activity logic with the row kept.
                    int j = cols[0];
                    double a = vals[0];
                    if (!isSemi[j]) {
                        double newLo = lb[j];
                        double newHi = ub[j];
                        if (a > 0) {
                            if (!Double.isInfinite(rLhs[i])) newLo = Math.max(newLo, rLhs[i] / a);
                            if (!Double.isInfinite(rRhs[i])) newHi = Math.min(newHi, rRhs[i] / a);
                        } else {
                            if (!Double.isInfinite(rRhs[i])) newLo = Math.max(newLo, rRhs[i] / a);
                            if (!Double.isInfinite(rLhs[i])) newHi = Math.min(newHi, rLhs[i] / a);
                        }
                        if (varType[j] != MipModel.VAR_CONTINUOUS) {
                            if (!Double.isInfinite(newLo)) newLo = Math.ceil(newLo - 1.0e-9);
                            if (!Double.isInfinite(newHi)) newHi = Math.floor(newHi + 1.0e-9);
                        }
                        // The row's interval, intersected with the column's bounds and rounded for
                        // integer columns, is empty, so no value can satisfy it.
                        if (newLo > newHi + pTol) {
                            stats.presolveTimeNanos.addAndGet(System.nanoTime() - t0);
                            return new PresolveResult(true, null, null, null, null);
                        }
                        // Both bounds are written together when either one improves by more than
                        // 1e-9. The row is dropped either way, since the bounds now enforce it
                        // fully.
                        if (newLo > lb[j] + 1.0e-9 || newHi < ub[j] - 1.0e-9) {
                            lb[j] = newLo;
                            ub[j] = newHi;
                            tightenCount++;
                        }
                        rowActive[i] = false;
                        progress = true;
                        continue;
                    }
                }

                // Calcolo dell'attività minima e massima della riga
                double minAct = 0.0;
                double maxAct = 0.0;
                int infMin = 0;
                int infMax = 0;

                for (int k = 0; k < newLen; k++) {
                    int j = cols[k];
                    double a = vals[k];
                    if (a > 0) {
                        if (Double.isInfinite(lb[j])) infMin++; else minAct += a * lb[j];
                        if (Double.isInfinite(ub[j])) infMax++; else maxAct += a * ub[j];
                    } else {
                        if (Double.isInfinite(ub[j])) infMin++; else minAct += a * ub[j];
                        if (Double.isInfinite(lb[j])) infMax++; else maxAct += a * lb[j];
                    }
                }

                // Prova di infeasibility di riga
                if ((infMax == 0 && !Double.isInfinite(rLhs[i]) && maxAct < rLhs[i] - pTol) ||
                    (infMin == 0 && !Double.isInfinite(rRhs[i]) && minAct > rRhs[i] + pTol)) {
                    stats.presolveTimeNanos.addAndGet(System.nanoTime() - t0);
                    return new PresolveResult(true, null, null, null, null);
                }

                // Identifica vincoli ridondanti formali
                boolean lhsRedundant = Double.isInfinite(rLhs[i]) || (infMin == 0 && minAct >= rLhs[i] - 1.0e-9);
                boolean rhsRedundant = Double.isInfinite(rRhs[i]) || (infMax == 0 && maxAct <= rRhs[i] + 1.0e-9);

                if (lhsRedundant && rhsRedundant) {
                    rowActive[i] = false;
                    progress = true;
                    continue;
                } else {
                    // Rimuove i lati ridondanti della riga
                    if (lhsRedundant && !Double.isInfinite(rLhs[i])) rLhs[i] = Double.NEGATIVE_INFINITY;
                    if (rhsRedundant && !Double.isInfinite(rRhs[i])) rRhs[i] = Double.POSITIVE_INFINITY;
                }

                // Stringi i bound mirati
                if (!Double.isInfinite(rRhs[i]) && infMin <= 1) {
                    for (int k = 0; k < newLen; k++) {
                        int j = cols[k];
                        if (isSemi[j]) continue;
                        double a = vals[k];
                        
                        if (a > 1.0e-12) {
                            double restMin;
                            if (Double.isInfinite(lb[j])) {
                                if (infMin == 1) restMin = minAct; else continue;
                            } else {
                                if (infMin == 0) restMin = minAct - a * lb[j]; else continue;
                            }
                            double newUb = (rRhs[i] - restMin) / a;
                            if (varType[j] != MipModel.VAR_CONTINUOUS) newUb = Math.floor(newUb + 1.0e-9);
                            // Lowering ub for a positive coefficient does not change minAct, so
                            // later columns of this loop still see a correct value. The 1e-7
                            // margin ignores negligible gains.
                            if (newUb < ub[j] - 1.0e-7) {
                                ub[j] = newUb;
                                tightenCount++;
                                progress = true;
                            }
                        } else if (a < -1.0e-12) {
                            double restMin;
                            if (Double.isInfinite(ub[j])) {
                                if (infMin == 1) restMin = minAct; else continue;
                            } else {
                                if (infMin == 0) restMin = minAct - a * ub[j]; else continue;
                            }
                            double newLb = (rRhs[i] - restMin) / a;
                            if (varType[j] != MipModel.VAR_CONTINUOUS) newLb = Math.ceil(newLb - 1.0e-9);
                            if (newLb > lb[j] + 1.0e-7) {
                                lb[j] = newLb;
                                tightenCount++;
                                progress = true;
                            }
                        }
                    }
                }

                // Mirror of the rhs loop, using lhs and the greatest activity of the other
                // columns. maxAct is not recomputed after the loop above, so bounds tightened
                // there only make these results weaker, never wrong.
                if (!Double.isInfinite(rLhs[i]) && infMax <= 1) {
                    for (int k = 0; k < newLen; k++) {
                        int j = cols[k];
                        if (isSemi[j]) continue;
                        double a = vals[k];
                        
                        if (a > 1.0e-12) {
                            double restMax;
                            if (Double.isInfinite(ub[j])) {
                                if (infMax == 1) restMax = maxAct; else continue;
                            } else {
                                if (infMax == 0) restMax = maxAct - a * ub[j]; else continue;
                            }
                            double newLb = (rLhs[i] - restMax) / a;
                            if (varType[j] != MipModel.VAR_CONTINUOUS) newLb = Math.ceil(newLb - 1.0e-9);
                            if (newLb > lb[j] + 1.0e-7) {
                                lb[j] = newLb;
                                tightenCount++;
                                progress = true;
                            }
                        } else if (a < -1.0e-12) {
                            double restMax;
                            if (Double.isInfinite(lb[j])) {
                                if (infMax == 1) restMax = maxAct; else continue;
                            } else {
                                if (infMax == 0) restMax = maxAct - a * lb[j]; else continue;
                            }
                            double newUb = (rLhs[i] - restMax) / a;
                            if (varType[j] != MipModel.VAR_CONTINUOUS) newUb = Math.floor(newUb + 1.0e-9);
                            if (newUb < ub[j] - 1.0e-7) {
                                ub[j] = newUb;
                                tightenCount++;
                                progress = true;
                            }
                        }
                    }
                }

                // Coefficient Reduction per vincoli di tipo knapsack su variabili binarie
                if (Double.isInfinite(rLhs[i]) && !Double.isInfinite(rRhs[i]) && infMax == 0 && maxAct > rRhs[i] + 1.0e-9) {
                    for (int k = 0; k < newLen; k++) {
                        int j = cols[k];
                        if (varType[j] == MipModel.VAR_BINARY && lb[j] == 0.0 && ub[j] == 1.0) {
                            double a = vals[k];
                            if (a > 1.0e-9) {
                                if (maxAct - a < rRhs[i] - 1.0e-7) {
                                    double newA = maxAct - rRhs[i];
                                    double newRhs = maxAct - a;
                                    vals[k] = newA;
                                    rRhs[i] = newRhs;
                                    maxAct = newRhs + newA;
                                    progress = true;
                                }
                            }
                        }
                    }
                }
            }

            // Dual fixing on the last pass would leave its columns in the active rows, since only
            // a next pass takes them out.
            if (pass == maxPasses - 1) break;

            // 3. Dual fixing basato sul conteggio dei lock
            int[] upLocks = new int[n];
            int[] downLocks = new int[n];
            for (int i = 0; i < m; i++) {
                if (!rowActive[i]) continue;
                boolean hasLhs = !Double.isInfinite(rLhs[i]);
                boolean hasRhs = !Double.isInfinite(rRhs[i]);
                int[] cols = rCols[i];
                double[] vals = rVals[i];
                
                for (int k = 0; k < cols.length; k++) {
                    int j = cols[k];
                    double a = vals[k];
                    if (hasRhs) {
                        if (a > 0) upLocks[j]++; else if (a < 0) downLocks[j]++;
                    }
                    if (hasLhs) {
                        if (a > 0) downLocks[j]++; else if (a < 0) upLocks[j]++;
                    }
                }
            }
            for (int j = 0; j < n; j++) {
                if (colFixed[j] || protectedVar[j]) continue;
                // A column with nonnegative cost and no down-lock is fixed at its finite lb; one
                // with nonpositive cost and no up-lock is fixed at ub. A zero cost meets both
                // tests, and the first branch wins, giving lb. Neither test looks at
                // orig.maximize.
                if (obj[j] >= -1.0e-12 && downLocks[j] == 0 && !Double.isInfinite(lb[j])) {
                    colFixed[j] = true;
                    fixedVal[j] = lb[j];
                    ub[j] = lb[j];
                    objOffset += obj[j] * fixedVal[j];
                    obj[j] = 0.0;
                    fixedCount++;
                    progress = true;
                } else if (obj[j] <= 1.0e-12 && upLocks[j] == 0 && !Double.isInfinite(ub[j])) {
                    colFixed[j] = true;
                    fixedVal[j] = ub[j];
                    lb[j] = ub[j];
                    objOffset += obj[j] * fixedVal[j];
                    obj[j] = 0.0;
                    fixedCount++;
                    progress = true;
                }
            }

            // progress is also set by fixings and row removals, so a pass that only drops rows
            // still triggers another pass.
            if (!progress) break;
        }

        // Bounds tightened on the last pass get the consistency check that a next pass would give.
        for (int j = 0; j < n; j++) {
            if (lb[j] > ub[j] + pTol) {
                stats.presolveTimeNanos.addAndGet(System.nanoTime() - t0);
                return new PresolveResult(true, null, null, null, null);
            }
        }

        // ── GENERAZIONE DEL MODELLO RIDOTTO ──────────────────────────────────────

        int pVars = 0;
        // Kept columns are numbered in their original order, and fixed columns map to -1.
        int[] origToPresolved = new int[n];
        int[] tmpPresolvedToOrig = new int[n];
        for (int j = 0; j < n; j++) {
            if (colFixed[j]) {
                origToPresolved[j] = -1;
            } else {
                origToPresolved[j] = pVars;
                tmpPresolvedToOrig[pVars] = j;
                pVars++;
            }
        }
        // The temporary array was sized for the worst case where nothing is fixed; this trims it
        // to pVars.
        int[] presolvedToOrig = Arrays.copyOf(tmpPresolvedToOrig, pVars);

        double[] pObj = new double[pVars];
        double[] pLb = new double[pVars];
        double[] pUb = new double[pVars];
        byte[] pType = new byte[pVars];
        boolean[] pSemi = new boolean[pVars];
        double[] pSemiLb = new double[pVars];
        double[] pSemiUb = new double[pVars];
        String[] pNames = new String[pVars];

        for (int pj = 0; pj < pVars; pj++) {
            int oj = presolvedToOrig[pj];
            pObj[pj] = obj[oj];
            pLb[pj] = lb[oj];
            pUb[pj] = ub[oj];
            pType[pj] = varType[oj];
            pSemi[pj] = isSemi[oj];
            pSemiLb[pj] = semiLb[oj];
            pSemiUb[pj] = semiUb[oj];
            pNames[pj] = orig.varNames[oj];
        }

        int pRows = 0;
        for (int i = 0; i < m; i++) {
            if (rowActive[i]) pRows++;
        }

        int[][] pRowCols = new int[pRows][];
        double[][] pRowVals = new double[pRows][];
        double[] pRowLhs = new double[pRows];
        double[] pRowRhs = new double[pRows];
        int[] presolvedRowToOrig = new int[pRows];
        int ri = 0;
        // Active rows keep their order. Columns are remapped through origToPresolved, and the
        // value arrays are passed on as they are rather than copied again.
        for (int i = 0; i < m; i++) {
            if (!rowActive[i]) continue;
            int[] cols = rCols[i];
            int[] mappedCols = new int[cols.length];
            for (int k = 0; k < cols.length; k++) {
                mappedCols[k] = origToPresolved[cols[k]];
            }
            pRowCols[ri] = mappedCols;
            pRowVals[ri] = rVals[i];
            pRowLhs[ri] = rLhs[i];
            pRowRhs[ri] = rRhs[i];
            // Records the combined-numbering index, so injected SOS rows appear after the original
            // rows here.
            presolvedRowToOrig[ri] = i;
            ri++;
        }

        List<MipModel.SosConstraint> pSos = new ArrayList<>();
        // Every SOS group is carried over with remapped indices, including forced binary groups
        // that also produced an equality row.
        for (int g = 0; g < orig.sosConstraints.size(); g++) {
            MipModel.SosConstraint sos = orig.sosConstraints.get(g);
            int[] mapped = new int[sos.varIndices.length];
            for (int k = 0; k < mapped.length; k++) {
                mapped[k] = origToPresolved[sos.varIndices[k]];
            }
            pSos.add(new MipModel.SosConstraint(sos.type, sos.forced, sos.binary, mapped));
        }

        MipModel presolvedModel = new MipModel(
                pVars, pRows, orig.maximize, pObj, objOffset,
                pLb, pUb, pType, pSemi, pSemiLb, pSemiUb, pNames,
                pRowCols, pRowVals, pRowLhs, pRowRhs,
                pSos
        );

        // fixedVal is passed as origFixedValues, so kept columns carry 0 there.
        PostsolveMap postMap = new PostsolveMap(n, pVars, origToPresolved, presolvedToOrig, fixedVal, m, presolvedRowToOrig);

        // ── ESTRAZIONE STRUTTURE LOGICHE ────────────────────────────────────────
        
        // Conflitti e VUB si estraggono solo se il modello ridotto contiene variabili binarie
        boolean hasBinary = false;
        // Only VAR_BINARY counts as binary here; general integers do not enable the extraction below.
        for (int pj = 0; pj < pVars; pj++) {
        	if (presolvedModel.varType[pj] == MipModel.VAR_BINARY) {
                hasBinary = true;
                break;
            }
        }
        
        // Without binaries, an empty graph and an immutable empty map are returned, so callers
        // never get null.
        ConflictGraph conflictGraph = hasBinary ? extractConflicts(presolvedModel, pTol) : new ConflictGraph(pVars);
        Map<Integer, VubInfo> vubMap = hasBinary ? extractVubs(presolvedModel) : Collections.emptyMap();

        stats.presolveRowsAfter = pRows;
        stats.presolveColsAfter = pVars;
        stats.presolveFixedVars = fixedCount;
        stats.presolveBoundTightenings = tightenCount;
        stats.presolveTimeNanos.addAndGet(System.nanoTime() - t0);

        return new PresolveResult(false, presolvedModel, postMap, conflictGraph, vubMap);
    }

    // ── UTILITÀ PRIVATE PER STRUTTURA LOGICA ─────────────────────────────────────

    /** Individua le coppie di letterali binari incompatibili con il lato destro delle righe a bassa cardinalità. */
    private static ConflictGraph extractConflicts(final MipModel model, final double tol) {
        // Considers only the rhs side of each row. A pair of binary values is a conflict when the
        // row's minimum activity plus the extra activity those two values force already exceeds
        // rhs + tol.
        final ConflictGraph cg = new ConflictGraph(model.numVars);
        
        for (int i = 0; i < model.numRows; i++) {
            if (Double.isInfinite(model.rowRhs[i])) continue;
            int[] cols = model.rowColIdx[i];
            double[] vals = model.rowVal[i];
            // Rows of one term offer no pair. The 60-entry limit bounds the pairwise loop, which
            // grows with the square of the row length.
            if (cols.length < 2 || cols.length > 60) continue;

            double minAct = 0.0;
            boolean finiteMin = true;
            for (int k = 0; k < cols.length; k++) {
                int j = cols[k];
                double a = vals[k];
                if (a > 0) {
                    if (!Double.isInfinite(model.lb[j])) minAct += a * model.lb[j]; else { finiteMin = false; break; }
                } else {
                    if (!Double.isInfinite(model.ub[j])) minAct += a * model.ub[j]; else { finiteMin = false; break; }
                }
            }
            // With an unbounded contribution the minimum activity is not finite and no pair can be
            // proven in conflict, so the row is skipped.
            if (!finiteMin) continue;

            for (int p = 0; p < cols.length; p++) {
                int j1 = cols[p];
                if (model.varType[j1] != MipModel.VAR_BINARY) continue;
                double a1 = vals[p];
                
                for (int q = p + 1; q < cols.length; q++) {
                    int j2 = cols[q];
                    if (model.varType[j2] != MipModel.VAR_BINARY) continue;
                    double a2 = vals[q];

                    for (int v1 = 0; v1 <= 1; v1++) {
                        // c1 is how much fixing j1 to v1 raises its term above its minimum
                        // contribution; a negative coefficient has its minimum at ub. For example,
                        // a1 = -2 and ub = 1 give c1 = 2 for v1 = 0 and c1 = 0 for v1 = 1.
                        double c1 = (a1 > 0) ? a1 * (v1 - model.lb[j1]) : a1 * (v1 - model.ub[j1]);
                        for (int v2 = 0; v2 <= 1; v2++) {
                            double c2 = (a2 > 0) ? a2 * (v2 - model.lb[j2]) : a2 * (v2 - model.ub[j2]);
                            // For example, 3x + 4y + z <= 5 with binaries in [0,1] gives minAct 0.
                            // Then x = 1 and y = 1 add 7 > 5, so literals 2·x and 2·y are linked;
                            // other columns stay at their minimum contribution.
                            if (minAct + c1 + c2 > model.rowRhs[i] + tol) {
                                // Value 1 maps to the even literal 2j and value 0 to the odd
                                // literal 2j+1, matching the encoding of adj.
                                int lit1 = (v1 == 1) ? (2 * j1) : (2 * j1 + 1);
                                int lit2 = (v2 == 1) ? (2 * j2) : (2 * j2 + 1);
                                cg.addConflict(lit1, lit2);
                            }
                        }
                    }
                }
            }
        }
        return cg;
    }

    /** Individua variable upper bound del tipo x_j <= coeff · y con y binaria e x_j non negativa. */
    private static Map<Integer, VubInfo> extractVubs(final MipModel model) {
        // Looks for two-term rows pairing one non-binary column with one binary column that give x
        // <= coeff·y with a zero constant. A later row or the second test overwrites an earlier
        // entry for the same column.
        Map<Integer, VubInfo> map = new HashMap<>();
        for (int i = 0; i < model.numRows; i++) {
            int[] cols = model.rowColIdx[i];
            double[] vals = model.rowVal[i];
            if (cols.length != 2) continue;

            int j0 = cols[0];
            int j1 = cols[1];
            double a0 = vals[0];
            double a1 = vals[1];

            int contCol, binCol;
            double aCont, aBin;

            if (model.varType[j0] != MipModel.VAR_BINARY && model.varType[j1] == MipModel.VAR_BINARY) {
                contCol = j0; binCol = j1; aCont = a0; aBin = a1;
            } else if (model.varType[j1] != MipModel.VAR_BINARY && model.varType[j0] == MipModel.VAR_BINARY) {
                contCol = j1; binCol = j0; aCont = a1; aBin = a0;
            } else {
                continue;
            }

            // The bounded column must be non-negative, allowing a 1e-9 slack.
            if (model.lb[contCol] < -1.0e-9) continue;

            // For aCont·x + aBin·y <= rhs with rhs about 0, x <= (-aBin/aCont)·y follows. For
            // example, x - 10y <= 0 gives coeff 10.
            if (!Double.isInfinite(model.rowRhs[i]) && aCont > 1.0e-12 && aBin < -1.0e-12) {
                double coeff = -aBin / aCont;
                double constant = model.rowRhs[i] / aCont;
                if (Math.abs(constant) <= 1.0e-9 && coeff > 0) {
                    map.put(contCol, new VubInfo(binCol, coeff, 0.0));
                }
            }
            // The lhs form -|aCont|·x + aBin·y >= 0 gives the same bound x <= (aBin/|aCont|)·y.
            // For example, -x + 10y >= 0 gives coeff 10; rows whose constant is not near zero are
            // skipped.
            if (!Double.isInfinite(model.rowLhs[i]) && aCont < -1.0e-12 && aBin > 1.0e-12) {
                double coeff = aBin / -aCont;
                double constant = -model.rowLhs[i] / -aCont;
                if (Math.abs(constant) <= 1.0e-9 && coeff > 0) {
                    map.put(contCol, new VubInfo(binCol, coeff, 0.0));
                }
            }
        }
        return map;
    }
}
