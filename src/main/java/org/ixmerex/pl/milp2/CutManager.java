/*
 * Separates cutting planes at a branch-and-bound node from the LP solution and the node's bounds.
 * separate runs the GMI, MIR, cover, and optional clique and flow-cover generators in turn. Every
 * generator writes one cut at a time into the shared denseCut/nzIdx/inNz buffers, passes it to
 * buildValidatedCut for normalization and a violation check, and then must call clearDense before
 * building the next cut. The surviving candidates are scored, sorted and thinned for parallelism
 * in selectAndFilter, and the counters in stats are updated along the way.
 */
package org.ixmerex.pl.milp2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Cutting-plane engine: generates GMI rank-1 Gomory, MIR, cover, clique, and
 * flow-cover cuts and filters them for efficacy, numerical safety, and
 * pairwise orthogonality.
 */
public final class CutManager {

    private final MipModel                                model;
    private final SolverConfig                            config;
    /**
     * May be null or empty; separate then skips clique separation entirely.
     */
    private final Presolver.ConflictGraph                 conflictGraph;
    /**
     * Keyed by structural column; may be null or empty, in which case flow-cover separation is
     * skipped.
     */
    private final Map<Integer, Presolver.VubInfo>         vubMap;
    private final SolverStats                             stats;

    /**
     * Cached alpha buffer for GMI cut generation. Sized to numVars+numRows+2048 at construction to avoid per-round
     * allocation; regrown when the solver has more columns than it can hold.
     */
    private       double[]                                alphaBuf;
    /**
     * Dense cut row indexed by variable. Reused across all cut generators; cleared via nzIdx after each use.
     */
    private final double[]                                denseCut;
    /**
     * Positions 0..nzCount-1 list the columns that currently hold an entry in denseCut, in
     * first-touch order, so clearing and scanning cost only the nonzero count.
     */
    private final int[]                                   nzIdx;
    /**
     * Flags columns already recorded in nzIdx, so a column touched twice accumulates into denseCut
     * instead of being listed twice.
     */
    private final boolean[]                               inNz;
    /**
     * Pre-computed integrality of each row (bounds, coefficients and variables). {@code isIntRow.length == numRows.}
     */
    private final boolean[]                               isIntRow;

    /**
     * Keeps references to the shared model, graph, map and stats, and sizes every dense buffer by
     * numVars because cuts are always expressed in structural columns only.
     */
    public CutManager(MipModel model, SolverConfig config,
                      Presolver.ConflictGraph conflictGraph, Map<Integer, Presolver.VubInfo> vubMap,
                      SolverStats stats) {
        this.model         = model;
        this.config        = config;
        this.conflictGraph = conflictGraph;
        this.vubMap        = vubMap;
        this.stats         = stats;

        // The 2048 spare slots leave room for slack columns of rows added later; generateGmiCuts
        // reallocates if the solver outgrows even that.
        int maxCols = model.numVars + model.numRows + 2048;
        alphaBuf     = new double[maxCols];
        denseCut     = new double[model.numVars];
        nzIdx        = new int[model.numVars];
        inNz         = new boolean[model.numVars];
        isIntRow     = new boolean[model.numRows];

        // Pre-compute row integrality ONCE — rows don't change between nodes
        for (int i = 0; i < model.numRows; i++) isIntRow[i] = checkRowAllInteger(i);
    }

    /**
     * An all-integer row has an integer slack, so GMI may round the slack's tableau coefficient
     * like an integer column. For example, 2x+3y <= 7 with integer x and y qualifies, but a right
     * side of 7.5 or any continuous variable does not; an empty row with integral bounds returns
     * true.
     */
    private boolean checkRowAllInteger(int row) {
        // Finite lhs/rhs and all coefficients must be integral within 1e-11, and every variable must be integer.
        if (!Double.isInfinite(model.rowLhs[row]) && Math.abs(model.rowLhs[row] - Math.rint(model.rowLhs[row])) > 1e-11) return false;
        if (!Double.isInfinite(model.rowRhs[row]) && Math.abs(model.rowRhs[row] - Math.rint(model.rowRhs[row])) > 1e-11) return false;
        int col[] = model.rowColIdx[row]; double val[] = model.rowVal[row];
        for (int k = 0; k < col.length; k++) {
            if (model.varType[col[k]] == MipModel.VAR_CONTINUOUS) return false; // continuous variable
            if (Math.abs(val[k] - Math.rint(val[k])) > 1e-11) return false;
        }
        return true;
    }

    // ── Top-level separation ────────────────────────────────────────────

    public List<Cut> separate(DualSimplexSolver solver, double[] xLp,
                               double[] nodeLb, double[] nodeUb, boolean isRoot) {
        // Timing starts here, so cutTimeNanos covers both generation and selection.
        long t0 = System.nanoTime();
        List<Cut> candidates = new ArrayList<>();

        // Root and tree nodes use separate efficacy thresholds and round limits from the config.
        double minEfficacy = isRoot ? config.minCutEfficacyRoot : config.minCutEfficacyTree;
        int    maxCuts     = isRoot ? config.maxCutsPerRoundRoot : config.maxCutsPerRoundTree;

        // GMI: the workhorse Gomory cut from the optimal tableau.
        generateGmiCuts(solver, xLp, nodeLb, nodeUb, minEfficacy, candidates);
        // MIR: rounds model rows after complementing each variable toward its nearer bound.
        generateMirCuts(xLp, nodeLb, nodeUb, minEfficacy, candidates);
        // COVER: lifted knapsack cover cuts from rows with 0-1 variables.
        generateCoverCuts(xLp, nodeLb, nodeUb, minEfficacy, candidates);
        if (conflictGraph != null && !conflictGraph.isEmpty())
            // CLIQUE: aggregates conflict-graph edges into clique cuts (only when a conflict graph is available).
            generateCliqueCuts(xLp, nodeLb, nodeUb, minEfficacy, candidates);
        if (vubMap != null && !vubMap.isEmpty())
            // FLOW_COVER: cuts for rows whose variables have variable upper bounds (vub).
            generateFlowCoverCuts(xLp, nodeLb, nodeUb, minEfficacy, candidates);

        // Counts every candidate that already passed buildValidatedCut, before selection and the
        // parallelism filter.
        stats.cutsGenerated.addAndGet(candidates.size());
        List<Cut> selected = selectAndFilter(candidates, maxCuts, minEfficacy);
        stats.cutsAdded.addAndGet(selected.size());
        // Attribute the surviving cuts to their per-type counters.
        for (int i = 0; i < selected.size(); i++) {
            // Only cuts that survived selection are attributed by type; any other type is ignored.
            switch (selected.get(i).type) {
                case GMI:  stats.gmiCuts.incrementAndGet();  break;
                case MIR:  stats.mirCuts.incrementAndGet();  break;
                case COVER: stats.coverCuts.incrementAndGet(); break;
                case CLIQUE: stats.cliqueCuts.incrementAndGet(); break;
                case FLOW_COVER: stats.flowCoverCuts.incrementAndGet(); break;
                default: break;
            }
        }
        stats.cutTimeNanos.addAndGet(System.nanoTime() - t0);
        return selected;
    }

    // ── GMI rank-1 Gomory cuts (dense buffer) ──────────────────────────

    private void generateGmiCuts(DualSimplexSolver solver, double[] xLp,
                                  double[] nodeLb, double[] nodeUb,
                                  double minEfficacy, List<Cut> out) {
        // m comes from the solver and can exceed model.numRows once cut rows are added, so columns
        // at index n and above are slacks of either model rows or added rows.
        int m = solver.getNumRows(), n = model.numVars, totalCols = n + m;
        // At most 30 GMI cuts are kept per call; rows are tried in basis order until the cap is
        // reached.
        final int gmiLimit = 30; int generated = 0;

        for (int r = 0; r < m && generated < gmiLimit; r++) {
            int basicCol = solver.getBasicVar(r);
            // Only basic structural integer variables give a source row; basic slacks and
            // continuous columns are skipped.
            if (basicCol >= n || model.varType[basicCol] == MipModel.VAR_CONTINUOUS) continue;
            double xb = solver.getBasicValue(r);
            // f0 is taken from the floor, so negative values work too: xb=3.4 gives f0=0.4, and
            // xb=-1.3 gives floor -2 and f0=0.7.
            double f0 = xb - Math.floor(xb);
            if (f0 < 0.02 || f0 > 0.98) continue; // unreliable row → skip

            // Grow buffer if the solver has gained columns
            if (alphaBuf.length < totalCols) alphaBuf = new double[totalCols + 512];
            // Fills alphaBuf with the tableau row r; only entries 0..totalCols-1 are read
            // afterwards.
            solver.extractTableauRow(r, alphaBuf);

            // Reject if FREE columns have non-zero coefficients
            boolean hasFree = false;
            for (int j = 0; j < totalCols; j++) {
                if (solver.getVarStatus(j) == BasisSnapshot.FREE && Math.abs(alphaBuf[j]) > 1e-11) {
                    hasFree = true; break;
                }
            }
            if (hasFree) continue;

            // Build cut in dense buffer. orientation sign ensures all GMI terms
            // are non-negative: f0 ≤ Σ [fj/f0]*(xj-lbj) + Σ [(1-fj)/(1-f0)]*(ubj-xj)
            // Convention: s_j = +1 for AT_LOWER (x-lb), s_j = -1 for AT_UPPER (ub-x)
            int nzCount = 0; double cutRhs = -1.0;
            boolean aborted = false;

            for (int j = 0; j < totalCols; j++) {
                byte st = solver.getVarStatus(j);
                // basic, fixed and free columns contribute nothing
                if (st == BasisSnapshot.BASIC || st == BasisSnapshot.FIXED || st == BasisSnapshot.FREE) continue;
                double alpha = alphaBuf[j];
                if (Math.abs(alpha) <= 1e-12) continue;

                // oriented coefficient (sign flipped unless AT_LOWER)
                double aPrime = (st == BasisSnapshot.AT_LOWER) ? alpha : -alpha;

                // is the variable column integer? isIntRow[rowIdx] must guard j>=n
                // against slack indices where j-n >= numRows (slack arrays keep growing during B&B).
                boolean uInt = false;
                if (j < n) {
                    uInt = (model.varType[j] != MipModel.VAR_CONTINUOUS);
                } else {
                    int rowIdx = j - n;
                    if (rowIdx < model.numRows) {
                        uInt = isIntRow[rowIdx];
                    }
                    // Slack variables of rows beyond the model are treated as continuous
                }

                double g;
                if (uInt) {
                    double fj = aPrime - Math.floor(aPrime);
                    if (fj <= 1e-12 || fj >= 1 - 1e-12) continue;
                    // Integer GMI coefficient, for example with f0=0.4: aPrime=1.7 gives fj=0.7 >
                    // f0, so g=0.3/0.6=0.5; aPrime=0.3 gives g=0.3/0.4=0.75.
                    g = (fj <= f0) ? fj/f0 : (1-fj)/(1-f0);
                } else {
                    // continuous: g = a'_j/f0 (if a'_j≥0) or (-a'_j)/(1-f0) (if a'_j<0)
                    g = (aPrime >= 0) ? aPrime/f0 : (-aPrime)/(1-f0);
                }
                // Terms with a negligible weight are dropped before any bound is looked up, so
                // their bounds may be infinite without aborting the row.
                if (g <= 1e-13) continue;

                // Substitute offset: determine true bound
                if (j < n) {
                    double bnd = (st == BasisSnapshot.AT_LOWER) ? nodeLb[j] : nodeUb[j];
                    // The substitution needs a finite active bound; an infinite one leaves the cut
                    // undefined, so the whole row is abandoned.
                    if (Double.isInfinite(bnd)) { aborted = true; break; } // unbounded → invalid
                    double coeff = (st == BasisSnapshot.AT_LOWER) ? -g : g;
                    if (!inNz[j]) { inNz[j] = true; nzIdx[nzCount++] = j; denseCut[j] = coeff; }
                    else { denseCut[j] += coeff; }
                    // At the lower bound, -g·(x-lb) becomes -g·x plus g·lb moved to the right; at
                    // the upper bound, -g·(ub-x) becomes g·x with g·ub moved right.
                    cutRhs += (st == BasisSnapshot.AT_LOWER) ? (-g * bnd) : (g * bnd);
                } else {
                    // Slack: substitute its row expression Σ a_ij*x_j and its bound
                    int rowIdx = j - n;
                    // Slack bounds are read from the solver, because slacks of added rows have no
                    // entry in the model arrays.
                    double bnd = (st == BasisSnapshot.AT_LOWER) ? solver.getColLb(j) : solver.getColUb(j);
                    if (Double.isInfinite(bnd)) { aborted = true; break; } // unbounded → invalid
                    double sign = (st == BasisSnapshot.AT_LOWER) ? -g : g;
                    int[] rCols; double[] rVals;
                    // The slack is replaced by its row expression, so the final cut uses only
                    // structural columns that fit denseCut. Rows beyond the model are read from
                    // the solver's matrix.
                    if (rowIdx < model.numRows) {
                        rCols = model.rowColIdx[rowIdx]; rVals = model.rowVal[rowIdx];
                    } else {
                        rCols = solver.getMatrix().getRowCols(rowIdx);
                        rVals = solver.getMatrix().getRowVals(rowIdx);
                    }
                    for (int t = 0; t < rCols.length; t++) {
                        int col = rCols[t]; double c = sign * rVals[t];
                        if (!inNz[col]) { inNz[col] = true; nzIdx[nzCount++] = col; denseCut[col] = c; }
                        else { denseCut[col] += c; }
                    }
                    cutRhs += sign * bnd;
                }
            }
            // runs ALWAYS — even if `aborted` is true — so that inNz[] and denseCut[] are reset before the next row.
            if (aborted) { clearDense(nzCount); continue; } // clear and move to next row
            // buildValidatedCut reads denseCut, so the buffer is cleared only after the cut has
            // been built; skipping clearDense would corrupt the next row's cut.
            Cut cut = buildValidatedCut(nzCount, cutRhs, Cut.CutType.GMI, xLp, minEfficacy);
            clearDense(nzCount);

            if (cut != null) { out.add(cut); generated++; }
        }
    }

    // ── MIR, Cover, Clique, Flow-cover ─────────────────

    private void generateMirCuts(double[] xLp, double[] nodeLb, double[] nodeUb, double minEfficacy, List<Cut> out) {
        // Only rows with 2 to 200 entries are tried. A finite right side is used as given, and a
        // finite left side is negated into a <= row, so a ranged row is tried twice.
        for (int i=0;i<model.numRows;i++){ int[] cols=model.rowColIdx[i]; double[] vals=model.rowVal[i]; if(cols.length<2||cols.length>200) continue;
            if(!Double.isInfinite(model.rowRhs[i])) tryMirOnRow(cols,vals,1.0,model.rowRhs[i],xLp,nodeLb,nodeUb,minEfficacy,out);
            if(!Double.isInfinite(model.rowLhs[i])) tryMirOnRow(cols,vals,-1.0,-model.rowLhs[i],xLp,nodeLb,nodeUb,minEfficacy,out); }
    }

    /**
     * Moves every variable to a bound, complemented or not, and accumulates the shifted right side
     * in bPrime. It then tries up to four scalings, each being the absolute coefficient of a
     * fractional integer variable, and applies the MIR rounding to the scaled row.
     */
    private void tryMirOnRow(int[] cols, double[] vals, double rowSign, double rhs, double[] xLp, double[] nodeLb, double[] nodeUb, double minEfficacy, List<Cut> out) {
        int len=cols.length; boolean[] complemented=new boolean[len]; double bPrime=rhs; boolean hasFracInt=false;
        // A variable with no finite bound cannot be shifted, so the whole row is skipped.
        for (int k=0;k<len;k++){ int j=cols[k]; boolean finLb=!Double.isInfinite(nodeLb[j]), finUb=!Double.isInfinite(nodeUb[j]); if(!finLb&&!finUb) return;
            // Complements toward the nearer bound: lb=0, ub=10 and x=8 give ub-x=2 < 8, so the
            // variable is complemented. With only ub finite it is always complemented.
            if(finLb&&finUb) complemented[k]=(nodeUb[j]-xLp[j])<(xLp[j]-nodeLb[j]); else complemented[k]=!finLb;
            double a=rowSign*vals[k]; if(complemented[k]) bPrime-=a*nodeUb[j]; else bPrime-=a*nodeLb[j];
            // Without an integer variable whose fractional part lies in (0.02, 0.98) the rounded
            // row cannot cut off xLp, so no trial is made.
            if(model.varType[j]!=MipModel.VAR_CONTINUOUS){double frac=xLp[j]-Math.floor(xLp[j]); if(frac>0.02&&frac<0.98) hasFracInt=true;} }
        if(!hasFracInt) return;
        int trials=0;
        for(int s=0;s<len && trials<4;s++){
            int js=cols[s]; if(model.varType[js]==MipModel.VAR_CONTINUOUS) continue; double frac=xLp[js]-Math.floor(xLp[js]); if(frac<=0.02||frac>=0.98) continue; double scale=Math.abs(vals[s]); if(scale<1e-8) continue; trials++;
            // A scaled right side that is almost integral gives no useful rounding, so that
            // scaling is skipped but still counts as one of the four trials.
            double bHat=bPrime/scale; double f0=bHat-Math.floor(bHat); if(f0<1e-4||f0>1-1e-4) continue;
            double floorB=Math.floor(bHat), oneMinusF0=1-f0; int nzCount=0; double cutRhs=floorB;
            for(int k=0;k<len;k++){ int j=cols[k]; double a=rowSign*vals[k]*(complemented[k]?-1:1); double aHat=a/scale; double alpha;
                // MIR coefficient for integer columns: aHat=2.7 with f0=0.5 gives 2+0.2/0.5=2.4,
                // and aHat=2.3 gives 2. Continuous columns keep only negative coefficients,
                // divided by 1-f0.
                if(model.varType[j]!=MipModel.VAR_CONTINUOUS){ double fl=Math.floor(aHat), fj=aHat-fl; alpha=fl+Math.max(0,fj-f0)/oneMinusF0; } else alpha=(aHat<0)?aHat/oneMinusF0:0;
                // The cut is in shifted space, Σ alpha·x' <= floor(bHat). Undoing x'=ub-x negates
                // the coefficient and subtracts alpha·ub; undoing x'=x-lb adds alpha·lb to the
                // right side.
                if(Math.abs(alpha)<=1e-13) continue; if(complemented[k]){ if(!inNz[j]){inNz[j]=true;nzIdx[nzCount++]=j;denseCut[j]=-alpha;} else denseCut[j]-=alpha; cutRhs-=alpha*nodeUb[j]; }
                else { if(!inNz[j]){inNz[j]=true;nzIdx[nzCount++]=j;denseCut[j]=alpha;} else denseCut[j]+=alpha; cutRhs+=alpha*nodeLb[j]; } }
            Cut cut=buildValidatedCut(nzCount,cutRhs,Cut.CutType.MIR,xLp,minEfficacy); clearDense(nzCount); if(cut!=null) out.add(cut); }
    }

    private void generateCoverCuts(double[] xLp, double[] nodeLb, double[] nodeUb, double minEfficacy, List<Cut> out) {
        // Rows with fewer than 3 or more than 200 entries are skipped, and each finite side is
        // tried as a <= knapsack row.
        for (int i=0;i<model.numRows;i++){ int[] cols=model.rowColIdx[i]; double[] vals=model.rowVal[i]; if(cols.length<3||cols.length>200) continue;
            if(!Double.isInfinite(model.rowRhs[i])) tryCoverOnRow(cols,vals,1.0,model.rowRhs[i],xLp,nodeLb,nodeUb,minEfficacy,out);
            if(!Double.isInfinite(model.rowLhs[i])) tryCoverOnRow(cols,vals,-1.0,-model.rowLhs[i],xLp,nodeLb,nodeUb,minEfficacy,out); }
    }

    /**
     * Turns the row into a 0-1 knapsack. Negative-weight binaries are complemented (weight -a,
     * capacity raised by -a, LP value 1-x), and every other variable is fixed at the bound that
     * minimizes its activity, so the knapsack relaxes the row. A minimal cover is then lifted when
     * possible, and the result is emitted as a <= cut.
     */
    private void tryCoverOnRow(int[] cols, double[] vals, double rowSign, double rhs, double[] xLp, double[] nodeLb, double[] nodeUb, double minEfficacy, List<Cut> out) {
        int len=cols.length; double cap=rhs; int binCount=0;
        int[] bCols=new int[len]; double[] bWeights=new double[len]; boolean[] bComp=new boolean[len]; double[] bValLp=new double[len];
        for(int k=0;k<len;k++){ int j=cols[k]; double a=rowSign*vals[k];
            if(model.varType[j]==MipModel.VAR_BINARY&&nodeLb[j]>=-1e-9&&nodeUb[j]<=(1+1e-9)&&(nodeUb[j]-nodeLb[j])>0.5){
                if(a>1e-9){ bCols[binCount]=j; bWeights[binCount]=a; bComp[binCount]=false; bValLp[binCount]=xLp[j]; binCount++; }
                else if(a<-1e-9){ bCols[binCount]=j; bWeights[binCount]=-a; bComp[binCount]=true; bValLp[binCount]=1-xLp[j]; cap-=a; binCount++; } }
            else { if(a>0){ if(Double.isInfinite(nodeLb[j])) return; cap-=a*nodeLb[j]; } else if(a<0){ if(Double.isInfinite(nodeUb[j])) return; cap-=a*nodeUb[j]; } } }
        // At least three free binaries and a positive capacity are needed; otherwise no cover can
        // cut anything.
        if(binCount<3||cap<=1e-9) return;
        Integer[] order=new Integer[binCount]; for(int k=0;k<binCount;k++) order[k]=k;
        // Ascending (1-x*)/w puts first the items with a high LP value per unit of weight, which
        // makes a violated cover more likely.
        Arrays.sort(order,new Comparator<Integer>(){@Override public int compare(Integer i1,Integer i2){ double s1=(1.0-bValLp[i1])/bWeights[i1], s2=(1.0-bValLp[i2])/bWeights[i2]; return Double.compare(s1,s2); }});
        boolean[] inCover=new boolean[binCount]; double weightSum=0, lpSum=0; int coverSize=0;
        // Adds items greedily until their weight exceeds the capacity. If all items fit, no cover
        // exists and the row is skipped.
        for(int t=0;t<binCount;t++){ int k=order[t]; inCover[k]=true; weightSum+=bWeights[k]; lpSum+=bValLp[k]; coverSize++; if(weightSum>cap+1e-9) break; }
        if(weightSum<=cap+1e-9) return;
        // Walks back from the lowest-priority end and drops every item the cover does not need to
        // keep exceeding the capacity.
        for(int t=binCount-1;t>=0;t--){ int k=order[t]; if(!inCover[k]) continue; if(weightSum-bWeights[k]>cap+1e-9){ inCover[k]=false; weightSum-=bWeights[k]; lpSum-=bValLp[k]; coverSize--; } }
        // The cover inequality Σ x_C <= |C|-1 is violated only when lpSum exceeds |C|-1. For
        // example, LP values 0.9, 0.9 and 0.5 sum to 2.3 > 2.
        if(coverSize<2||lpSum<=coverSize-1+1e-4) return;
        int[] liftedCoeff=new int[binCount]; for(int k=0;k<binCount;k++) if(inCover[k]) liftedCoeff[k]=1;
        int maxVal=coverSize-1;
        if(maxVal<=60){ // DP fast rivalutazione
            double[] minW=new double[maxVal+1]; Arrays.fill(minW,Double.POSITIVE_INFINITY); minW[0]=0;
            // minW[v] is the least weight that reaches lifted activity v with the items placed so
            // far. The descending v loop uses each item at most once.
            for(int k=0;k<binCount;k++) if(inCover[k]){ double wk=bWeights[k]; for(int v=maxVal;v>=1;v--) if(minW[v-1]+wk<minW[v]) minW[v]=minW[v-1]+wk; }
            for(int t=0;t<binCount;t++){ int k=order[t]; if(inCover[k]) continue; double wk=bWeights[k]; if(wk>cap+1e-9) continue; int bestV=0; double limit=cap-wk+1e-9;
                // Each outside item gets coefficient maxVal minus the best activity that still
                // fits in cap-wk. For example, cover weights 5, 5, 5, cap 12 and minW=[0,5,10]
                // give an item of weight 8 limit 4, bestV 0 and coefficient 2. Lifting is skipped
                // above 60, and the plain cover is kept.
                for(int v=maxVal;v>=0;v--) if(minW[v]<=limit){bestV=v;break;} int ak=maxVal-bestV; if(ak>0){liftedCoeff[k]=ak; for(int v=maxVal;v>=ak;v--) if(minW[v-ak]+wk<minW[v]) minW[v]=minW[v-ak]+wk;} }
        }
        int nzCount=0; double cutRhs=maxVal;
        // A complemented term coeff·(1-x) becomes -coeff·x with coeff subtracted from the right
        // side.
        for(int k=0;k<binCount;k++){ int coeff=liftedCoeff[k]; if(coeff==0) continue; int j=bCols[k]; double c=bComp[k]?-coeff:coeff; if(bComp[k]) cutRhs-=coeff;
            if(!inNz[j]){inNz[j]=true;nzIdx[nzCount++]=j;denseCut[j]=c;} else denseCut[j]+=c; }
        Cut cut=buildValidatedCut(nzCount,cutRhs,Cut.CutType.COVER,xLp,minEfficacy); clearDense(nzCount); if(cut!=null) out.add(cut);
    }

    private void generateCliqueCuts(double[] xLp, double[] nodeLb, double[] nodeUb, double minEfficacy, List<Cut> out) {
        int n=model.numVars; List<Integer> fracLits=new ArrayList<>();
        // literal 2*j is x_j, literal 2*j+1 is its complement
        for(int j=0;j<n;j++){ if(model.varType[j]!=MipModel.VAR_BINARY) continue; if(nodeUb[j]-nodeLb[j]<0.5) continue; double x=xLp[j]; if(x>1e-4&&x<1-1e-4){ fracLits.add(2*j); fracLits.add(2*j+1); } }
        if(fracLits.size()<2) return;
        // Sorting by descending literal value makes the strongest literals act as seeds first; at
        // most 20 seeds are tried.
        Collections.sort(fracLits,new Comparator<Integer>(){@Override public int compare(Integer l1,Integer l2){ double v1=litVal(l1,xLp), v2=litVal(l2,xLp); return Double.compare(v2,v1); }});
        int tries=Math.min(20,fracLits.size());
        for(int s=0;s<tries;s++){
            int seed=fracLits.get(s); List<Integer> clique=new ArrayList<>(); clique.add(seed); double sum=litVal(seed,xLp);
            // The seed's conflict neighbors are visited in descending value, and each is added
            // only if it conflicts with every literal already in the clique.
            int[] nb=conflictGraph.getNeighbors(seed); Integer[] nbObj=new Integer[nb.length]; for(int k=0;k<nb.length;k++) nbObj[k]=nb[k];
            Arrays.sort(nbObj,new Comparator<Integer>(){@Override public int compare(Integer l1,Integer l2){ return Double.compare(litVal(l2,xLp), litVal(l1,xLp)); }});
            for(int k=0;k<nbObj.length;k++){
                // Neighbors whose variable is fixed at this node, or whose literal value is
                // essentially zero, would add nothing to the violation.
                int cand=nbObj[k]; int var=cand>>1; if(nodeUb[var]-nodeLb[var]<0.5) continue; if(litVal(cand,xLp)<=1e-6) continue; boolean allConflict=true;
                for(int c=0;c<clique.size();c++) if(!conflictGraph.areConflicting(cand,clique.get(c))){allConflict=false;break;}
                if(allConflict){clique.add(cand);sum+=litVal(cand,xLp);} }
            // A clique with literal sum at most 1 satisfies Σ literals <= 1 and is not violated.
            if(clique.size()<2||sum<=1+1e-4) continue;
            int nzCount=0; double cutRhs=1.0;
            for(int c=0;c<clique.size();c++){
                // A complemented literal 1-x contributes -x and lowers the right side by 1. If
                // both literals of one variable appear, their entries cancel in denseCut and
                // buildValidatedCut drops the zero.
                int lit=clique.get(c); int var=lit>>1; boolean comp=(lit&1)==1; double coeff=comp?-1.0:1.0; if(comp) cutRhs-=1.0;
                if(!inNz[var]){inNz[var]=true;nzIdx[nzCount++]=var;denseCut[var]=coeff;} else denseCut[var]+=coeff; }
            Cut cut=buildValidatedCut(nzCount,cutRhs,Cut.CutType.CLIQUE,xLp,minEfficacy); clearDense(nzCount); if(cut!=null) out.add(cut);
        }
    }

    /**
     * Even literals give x, odd ones 1-x: literal 7 is variable 3 with value 1-xLp[3].
     */
    private static double litVal(int lit, double[] xLp){ int var=lit>>1; return((lit&1)==0)?xLp[var]:1-xLp[var]; }

    private void generateFlowCoverCuts(double[] xLp, double[] nodeLb, double[] nodeUb, double minEfficacy, List<Cut> out) {
        // Only rows with 3 to 150 entries are tried, each finite side as a <= row.
        for(int i=0;i<model.numRows;i++){ int[] cols=model.rowColIdx[i]; double[] vals=model.rowVal[i]; if(cols.length<3||cols.length>150) continue;
            if(!Double.isInfinite(model.rowRhs[i])) tryFlowCoverOnRow(cols,vals,1.0,model.rowRhs[i],xLp,nodeLb,nodeUb,minEfficacy,out);
            if(!Double.isInfinite(model.rowLhs[i])) tryFlowCoverOnRow(cols,vals,-1.0,-model.rowLhs[i],xLp,nodeLb,nodeUb,minEfficacy,out); }
    }
    private void tryFlowCoverOnRow(final int[] cols, double[] vals, double rowSign, double rhs, double[] xLp, double[] nodeLb, double[] nodeUb, double minEfficacy, List<Cut> out) {
        // flowIdx stores row positions, not columns, of positive-coefficient variables that have a
        // vub entry, a nonnegative lower bound and a binary partner within [0,1]. All other
        // variables are fixed at their activity-minimizing bound in adjRhs, and an infinite such
        // bound skips the row.
        int len=cols.length; List<Integer> flowIdx=new ArrayList<>(); double adjRhs=rhs;
        for(int k=0;k<len;k++){ int j=cols[k]; double a=rowSign*vals[k]; Presolver.VubInfo vub=vubMap.get(j);
            if(a>1e-9&&vub!=null&&nodeLb[j]>=-1e-9&&nodeLb[vub.binVar]>=-1e-9&&nodeUb[vub.binVar]<=(1+1e-9)) flowIdx.add(k);
            else if(a>0){ if(Double.isInfinite(nodeLb[j])) return; adjRhs-=a*nodeLb[j]; } else if(a<0){ if(Double.isInfinite(nodeUb[j])) return; adjRhs-=a*nodeUb[j]; } }
        if(flowIdx.size()<2||adjRhs<=1e-9) return;
        // Flows whose binary partner has a larger LP value are taken into the cover first.
        Collections.sort(flowIdx,new Comparator<Integer>(){@Override public int compare(Integer k1,Integer k2){ int z1=vubMap.get(cols[k1]).binVar, z2=vubMap.get(cols[k2]).binVar; return Double.compare(xLp[z2],xLp[z1]); }});
        List<Integer> cover=new ArrayList<>(); double mSum=0;
        // mj is the flow's capacity in row units, its coefficient times the vub coefficient; flows
        // are added until the total exceeds adjRhs.
        for(int t=0;t<flowIdx.size();t++){ int k=flowIdx.get(t); int j=cols[k]; double a=rowSign*vals[k]; double mj=a*vubMap.get(j).coeff; cover.add(k); mSum+=mj; if(mSum>adjRhs+1e-6) break; }
        // lambda is how far the cover's capacity exceeds the right side; if the capacities never
        // exceed it, there is no cover.
        double lambda=mSum-adjRhs; if(lambda<=1e-6) return;
        int nzCount=0; double cutRhs=adjRhs;
        for(int t=0;t<cover.size();t++){ int k=cover.get(t); int j=cols[k]; double a=rowSign*vals[k]; Presolver.VubInfo vub=vubMap.get(j); double mj=a*vub.coeff;
            double coeffZ=Math.max(0,mj-lambda); if(!inNz[j]){inNz[j]=true;nzIdx[nzCount++]=j;denseCut[j]=a;} else denseCut[j]+=a;
            // Produces Σ a·x_j + Σ (mj-λ)+·(1-z_j) <= adjRhs. For example, adjRhs 10 with mj 6 and
            // 6 gives λ=2, coefficients -4 on each z, and right side 2.
            if(coeffZ>1e-12){ int z=vub.binVar; if(!inNz[z]){inNz[z]=true;nzIdx[nzCount++]=z;denseCut[z]=-coeffZ;} else denseCut[z]-=coeffZ; cutRhs-=coeffZ; } }
        Cut cut=buildValidatedCut(nzCount,cutRhs,Cut.CutType.FLOW_COVER,xLp,minEfficacy); clearDense(nzCount); if(cut!=null) out.add(cut);
    }

    // ── Dense-buffer cut builder ────────────

    private void clearDense(int nzCount) { for(int k=0;k<nzCount;k++){ int j=nzIdx[k]; denseCut[j]=0; inNz[j]=false; } }

    /**
     * Skips entries at or below 1e-12 and rejects a cut that is empty or whose coefficient range
     * exceeds 1e5. The right side is relaxed by 1e-10·(1+|rhs|) and everything is scaled to unit
     * norm, so violation is the Euclidean distance xLp lies beyond the cut. For example,
     * coefficients (3,4), rhs 4 and x=(1,1) give 7/5-4/5≈0.6.
     */
    private Cut buildValidatedCut(int nzCount, double cutRhs, Cut.CutType type, double[] xLp, double minEfficacy) { int cleanLen=0; double maxAbs=0,minAbs=Double.POSITIVE_INFINITY,normSq=0,lhsVal=0;
        for(int k=0;k<nzCount;k++){ int j=nzIdx[k]; double v=denseCut[j]; if(Math.abs(v)<=1e-12) continue; double av=Math.abs(v); if(av>maxAbs) maxAbs=av; if(av<minAbs) minAbs=av; normSq+=v*v; lhsVal+=v*xLp[j]; cleanLen++; }
        if(cleanLen==0||normSq<=1e-24) return null; if(maxAbs/minAbs>1e5) return null;
        double norm=Math.sqrt(normSq), invNorm=1/norm; double normRhs=(cutRhs+1e-10*(1+Math.abs(cutRhs)))*invNorm; double violation=lhsVal*invNorm-normRhs;
        if(violation<minEfficacy) return null;
        int[] cols=new int[cleanLen]; double[] vals=new double[cleanLen]; int p=0;
        for(int k=0;k<nzCount;k++){ int j=nzIdx[k]; double v=denseCut[j]; if(Math.abs(v)<=1e-12) continue; cols[p]=j; vals[p]=v*invNorm; p++; }
        // Columns are sorted ascending because dotNormalizedCuts merges two cuts by column order.
        sortCutCols(cols,vals); return new Cut(cols,vals,normRhs,type,1.0,violation);
    }
    /**
     * Insertion sort keeping vals paired with cols; the columns are distinct because inNz prevents
     * duplicates.
     */
    private static void sortCutCols(int[] cols, double[] vals){ for(int i=1;i<cols.length;i++){ int kc=cols[i]; double kv=vals[i]; int j=i-1; while(j>=0&&cols[j]>kc){ cols[j+1]=cols[j]; vals[j+1]=vals[j]; j--; } cols[j+1]=kc; vals[j+1]=kv; } }

    // ── Selection ──────────────────────────────────────────────────────

    private List<Cut> selectAndFilter(List<Cut> candidates, int maxCuts, double minEfficacy) {
        // Cuts with more nonzeros than max(50, 35% of the columns) count as dense; with 1000
        // columns the limit is 350.
        if(candidates.isEmpty()) return Collections.emptyList(); int maxAllowedDensity=Math.max(50,(int)(0.35*model.numVars));
        // Dense cuts survive only with efficacy of at least 0.05, and every cut must still meet
        // minEfficacy.
        List<Cut> filtered=new ArrayList<>(); for(int i=0;i<candidates.size();i++){ Cut c=candidates.get(i); if(c.efficacy<minEfficacy) continue; if(c.cols.length>maxAllowedDensity&&c.efficacy<0.05) continue; filtered.add(c); }
        double objNorm=0; for(int j=0;j<model.numVars;j++) objNorm+=model.obj[j]*model.obj[j]; objNorm=Math.sqrt(objNorm);
        double fObjNorm=objNorm;
        // Sorts by descending score so the greedy pass below takes the best cuts first.
        Collections.sort(filtered,new Comparator<Cut>(){@Override public int compare(Cut a, Cut b){ return Double.compare(scoreCut(b,fObjNorm),scoreCut(a,fObjNorm)); }});
        List<Cut> accepted=new ArrayList<>(); for(int i=0;i<filtered.size()&&accepted.size()<maxCuts;i++){ Cut c=filtered.get(i); boolean tooParallel=false;
            // Both cuts have unit norm, so the dot product is the cosine. A cut is kept only if
            // its absolute cosine with every accepted cut is at most maxCutParallelism, and the
            // pass stops at maxCuts.
            for(int k=0;k<accepted.size();k++){ double cos=Math.abs(dotNormalizedCuts(c,accepted.get(k))); if(cos>config.maxCutParallelism){tooParallel=true;break;} } if(!tooParallel) accepted.add(c); }
        return accepted;
    }
    /**
     * The score adds 0.1 times the absolute cosine with the objective (the cut already has unit
     * norm) and 0.05 times the share of integer columns to efficacy. For example,
     * 0.2+0.1·0.5+0.05·1=0.3; with a zero objective only the integer share counts.
     */
    private double scoreCut(Cut c, double objNorm){ double objPar=0; int intCnt=0;
        if(objNorm>1e-12){ double dot=0; for(int k=0;k<c.cols.length;k++){ int j=c.cols[k]; dot+=c.vals[k]*model.obj[j]; if(model.varType[j]!=MipModel.VAR_CONTINUOUS) intCnt++; } objPar=Math.abs(dot)/objNorm; }
        else { for(int k=0;k<c.cols.length;k++) if(model.varType[c.cols[k]]!=MipModel.VAR_CONTINUOUS) intCnt++; }
        double intSupport=(double)intCnt/Math.max(1,c.cols.length); return c.efficacy+0.1*objPar+0.05*intSupport;
    }
    /**
     * Merge-style sparse dot product over ascending column lists; columns present in only one cut
     * contribute nothing.
     */
    private static double dotNormalizedCuts(Cut a, Cut b){ int i=0,j=0; double dot=0; while(i<a.cols.length&&j<b.cols.length){ int ca=a.cols[i], cb=b.cols[j];
        if(ca==cb){dot+=a.vals[i]*b.vals[j];i++;j++;} else if(ca<cb) i++; else j++; } return dot; }
}
