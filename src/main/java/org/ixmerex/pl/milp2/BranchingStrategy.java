/*
 * Chooses how a branch-and-bound node is split from its LP solution, using a fixed priority. The
 * first SOS constraint that checkSosBranch can split wins. Next comes the first semicontinuous
 * variable lying strictly between 0 and its threshold, and last a fractional integer variable.
 * Fractional candidates are ranked by pseudo-cost score. When strong branching is enabled,
 * unreliable candidates are probed through the solver, and the probe can prune the node or tighten
 * nodeLb and nodeUb in place. Every outcome is returned as a BranchDecision built through its
 * static factories.
 */
package org.ixmerex.pl.milp2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * <h2>Branch Selection Strategy</h2>
 * <p>
 * Determina la direttiva di branching per un nodo, scegliendo tra Special Ordered
 * Sets (SOS), variabili semicontinue e variabili intere frazionarie della soluzione
 * LP corrente.
 * </p>
 */
public final class BranchingStrategy {

	/** Tipi di azione restituiti dalla strategia di branching. */
	public enum Action
	{
		BRANCH_INTEGER,   ///< Dividi su una variabile intera frazionaria.
		BRANCH_SEMICONT,  ///< Dividi su una variabile semicontinua nella zona (0, sl).
		BRANCH_SOS,    ///< Split left/right su SOS1/SOS2.
		PRUNE_NODE,    ///< Strong branching ha determinato il taglio netto del ramo.
		RESOLVE_TIGHTENED,  ///< Bound ristretto tramite strong branching; reitera LP.
	}

	/**
	 * Decisione di branching restituita da {@link #selectBranch}.
	 * <p>
	 * Istanza immutabile: contiene i limiti dei figli e le stime per pseudo-costi.
	 * </p>
	 */
	public static final class BranchDecision
	{
		/** Azione da eseguire. */
		public final Action action;

		/**
		 * Indice variabile da dividere.
		 * <ul>
		 *   <li>{@code BRANCH_INTEGER}  — indice variabile intera frazionaria.</li>
		 *   <li>{@code BRANCH_SEMICONT} — indice variabile semicontinua.</li>
		 *   <li>{@code BRANCH_SOS / PRUNE_NODE / RESOLVE_TIGHTENED} — {@code -1}.</li>
		 * </ul>
		 */
		public final int varIdx;

		/** Valore soluzione LP della variabile branching (0 per decisioni non legate a variabili singole). */
		public final double varVal;

		/** Floor della soluzione LP: limite superiore del ramo down. */
		public final double downBound;

		/** Ceil della soluzione LP (o soglia semicontinua): limite inferiore del ramo up. */
		public final double upBound;

		/** Stima dell'obiettivo sul ramo down. */
		public final double downEstimate;

		/** Stima dell'obiettivo sul ramo up. */
		public final double upEstimate;

		/**
		 * Ordine di esplorazione dei figli.
		 * <p>
		 * Se {@code true}: esplora prima il ramo up. Se {@code false}: esplora prima il ramo down.
		 * </p>
		 */
		public final boolean preferUpFirst;

		/**
		 * Indici delle variabili da fissare a zero sul ramo sinistro.
		 * <p>
		 * Applicato solo per {@code BRANCH_SOS}.
		 * </p>
		 */
		public final int[] sosLeftFixZero;

		/**
		 * Indici delle variabili da fissare a zero sul ramo destro.
		 * <p>
		 * Applicato solo per {@code BRANCH_SOS}.
		 * </p>
		 */
		public final int[] sosRightFixZero;

		/**
		 * Costruisce la decisione.
		 * 
		 * @param action          azione di branching
		 * @param varIdx          indice della variabile di branching
		 * @param varVal          valore LP della variabile
		 * @param downBound       limite del ramo down
		 * @param upBound         limite del ramo up
		 * @param downEstimate    stima obiettivo ramo down
		 * @param upEstimate      stima obiettivo ramo up
		 * @param preferUpFirst   true se esplorare prima il ramo up
		 * @param sosLeftFixZero  indici fissati a zero nel ramo sinistro
		 * @param sosRightFixZero indici fissati a zero nel ramo destro
		 */
		private BranchDecision(Action action, int varIdx, double varVal, double downBound, double upBound, double downEstimate, double upEstimate, boolean preferUpFirst, int[] sosLeftFixZero, int[] sosRightFixZero) {
			this.action          = action;
			this.varIdx          = varIdx;
			this.varVal          = varVal;
			this.downBound       = downBound;
			this.upBound         = upBound;
			this.downEstimate    = downEstimate;
			this.upEstimate      = upEstimate;
			this.preferUpFirst   = preferUpFirst;
			this.sosLeftFixZero  = sosLeftFixZero;
			this.sosRightFixZero = sosRightFixZero;
		}

		/**
		 * Crea una decisione {@code PRUNE_NODE}.
		 * @return decisione di potatura del nodo
		 */
		public static BranchDecision prune() {
			// varIdx is -1 and every bound and estimate is zero, because pruning involves no
			// single variable.
			return new BranchDecision(Action.PRUNE_NODE, -1, 0, 0, 0, 0, 0, false, null, null);
		}

		/**
		 * Crea una decisione {@code RESOLVE_TIGHTENED}.
		 * @return decisione di risoluzione con bound ristretti
		 */
		public static BranchDecision resolveTightened() {
			// Carries no variable: by the time selectBranch returns this, it has already written
			// the tightened bound into the caller's nodeLb or nodeUb array.
			return new BranchDecision(Action.RESOLVE_TIGHTENED, -1, 0, 0, 0, 0, 0, false, null, null);
		}

		/**
		 * Crea una decisione di branching su variabile intera.
		 * 
		 * @param varIdx    indice variabile frazionaria
		 * @param val       valore LP
		 * @param downUb    limite superiore del ramo down
		 * @param upLb      limite inferiore del ramo up
		 * @param dEst      stima obiettivo ramo down
		 * @param uEst      stima obiettivo ramo up
		 * @param preferUp  true se esplorare prima il ramo up
		 * @return decisione {@code BRANCH_INTEGER}
		 */
		public static BranchDecision branchInt(int varIdx, double val, double downUb, double upLb, double dEst, double uEst, boolean preferUp) {
			// downUb is stored as downBound and upLb as upBound, and the two SOS arrays are null.
			return new BranchDecision(Action.BRANCH_INTEGER, varIdx, val,  downUb, upLb, dEst, uEst, preferUp, null, null);
		}

		/**
		 * Crea una decisione di branching su variabile semicontinua.
		 * 
		 * @param varIdx indice variabile semicontinua
		 * @param val    valore LP
		 * @param upLb   soglia inferiore del ramo up (sl)
		 * @return decisione {@code BRANCH_SEMICONT}
		 */
		public static BranchDecision branchSemi(int varIdx, double val, double upLb) {
			// The down branch is x = 0, so downBound and both estimates stay zero and
			// preferUpFirst is false.
			return new BranchDecision(Action.BRANCH_SEMICONT, varIdx, val, 0.0, upLb, 0.0, 0.0, false, null, null);
		}

		/**
		 * Crea una decisione di branching su SOS.
		 * 
		 * @param leftZero  variabili fissate a zero nel ramo sinistro
		 * @param rightZero variabili fissate a zero nel ramo destro
		 * @return decisione {@code BRANCH_SOS}
		 */
		public static BranchDecision branchSos(int[] leftZero, int[] rightZero) {
			// Both arrays are stored by reference, not copied.
			return new BranchDecision(Action.BRANCH_SOS, -1, 0.0, 0.0, 0.0, 0.0, 0.0, false,  leftZero,  rightZero);
		}
	}
	
	private BranchingStrategy() {
		// classe di utilita' non istanziabile.
	}

	/**
	 * Sceglie la decisione di branching per il nodo corrente.
	 * <p>
	 * Priorita': SOS, poi semicontinue, poi variabili intere frazionarie scelte con
	 * pseudo-costi ed eventuale strong branching.
	 * </p>
	 *
	 * @param model                modello MIP
	 * @param solver               solutore LP usato per lo strong branching
	 * @param pseudoCosts          tabella dei pseudo-costi
	 * @param xLp                  soluzione LP del nodo
	 * @param nodeLb               limiti inferiori del nodo (possono essere ristretti)
	 * @param nodeUb               limiti superiori del nodo (possono essere ristretti)
	 * @param nodeObj              obiettivo LP del nodo
	 * @param globalCutoff         cutoff globale (incumbent)
	 * @param depth                profondita' del nodo
	 * @param config               configurazione del solutore
	 * @param stats                statistiche del solutore
	 * @return la decisione, oppure {@code null} se la soluzione LP e' intera e ammissibile per SOS e semicontinue
	 */
	public static BranchDecision selectBranch(MipModel model, DualSimplexSolver solver, PseudoCostTable pseudoCosts, double[] xLp, double[] nodeLb, double[] nodeUb, double nodeObj, double globalCutoff,  int depth, SolverConfig config, SolverStats stats) {

		// (1) SOS branching (priorita' alta)
		for (int g = 0; g < model.sosConstraints.size(); g++) {
			// SOS constraints are checked in list order and the first splittable one is returned
			// at once. Semicontinuous and integer variables are therefore only looked at once no
			// SOS yields a split.
			MipModel.SosConstraint sos = model.sosConstraints.get(g);
			BranchDecision sosDec = checkSosBranch(sos, xLp, nodeLb, nodeUb, config);
			if (sosDec != null) {return sosDec;}
		}

		// (2) Variabili  semicontinue
		for (int j = 0; j < model.numVars; j++) {
			if (!model.isSemicont[j]) { continue; }
			double v = xLp[j];
			// Only values strictly inside (primalTol, sl - primalTol) branch. For example, with sl
			// = 5 and primalTol = 1e-6, v = 2.3 branches, while v = 0 or v = 5 does not.
			if (!(v > config.primalTol && v < model.semiLower[j] - config.primalTol)) { continue;}
			// v in (0, sl): crea due rami, x = 0 oppure x >= sl
			double upLb = model.semiLower[j]; // branch up: x >= sl
			// For an integer-typed variable the threshold is rounded up, with 1e-9 slack so that
			// float noise above an integer does not add one. For example, sl = 2.4 gives upLb = 3,
			// and sl = 3.0000000001 gives 3.
			if (model.varType[j] != MipModel.VAR_CONTINUOUS) {upLb = Math.ceil(upLb - 1e-9);}
			return BranchDecision.branchSemi(j, v, upLb);
		}

		// (3) Variabili intere frazionarie
		List<Integer> fracVars = new ArrayList<>();
		for (int j = 0; j < model.numVars; j++) {
			if (model.varType[j] == MipModel.VAR_CONTINUOUS) { continue; } // salta le variabili continue.
			double v = xLp[j];
			// frac is the distance above the floor, also for negative values: v = -1.3 gives floor
			// -2 and frac 0.7. Values within intTol of an integer on either side count as
			// integral.
			double frac = v - Math.floor(v);
			if (frac > config.intTol && frac < 1.0 - config.intTol) {fracVars.add(j);}
		}

		// null means no branching is needed, since SOS and semicontinuous conditions were already
		// checked above.
		if (fracVars.isEmpty()) { return null; }  // soluzione LP intera.

		// Unica candidata: nessuna selezione necessaria.
		if (fracVars.size() == 1) {
			// Even a single candidate gets pseudo-cost estimates, so the child with the smaller
			// estimated objective goes first. For example, v = 2.3 gives bounds 2 and 3, with a
			// down fraction of 0.3 and an up fraction of 0.7.
			int j = fracVars.get(0);
			double v = xLp[j], fl = Math.floor(v), cl = Math.ceil(v);
			double fDown = v - fl; // frazione verso il basso
			double dEst = nodeObj + pseudoCosts.estimateDegradation(j, false, fDown);
			double uEst = nodeObj + pseudoCosts.estimateDegradation(j, true,  1.0 - fDown);
			return BranchDecision.branchInt(j, v, fl, cl, dEst, uEst, dEst > uEst);
		}

		// Ordina le frazionarie per score di pseudo-costo decrescente.
		Collections.sort(fracVars, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				double va   = xLp[a], vb = xLp[b];
				double sa = pseudoCosts.score(a, va - Math.floor(va), Math.abs(model.obj[a]));
				double sb = pseudoCosts.score(b, vb - Math.floor(vb), Math.abs(model.obj[b]));
				return Double.compare(sb, sa);   // ordine decrescente.
			}
		});

		// bestVar starts at the top-ranked candidate, so a variable is chosen even if no score
		// ever beats the initial -1.
		int bestVar = fracVars.get(0);
		double bestScore = -1;
		double bestDownObj = nodeObj, bestUpObj = nodeObj;

		//Decisioni di strong branching.
		boolean useStrongBranching = config.enableStrongBranching && model.numVars >= 4 && stats.lpSolves.get() < config.maxSimplexes / 2;
		// Nodes at depth 4 or less use the root candidate limit, deeper nodes use the tree limit.
		int maxSbCands = (depth <= 4)  ? config.strongBranchCandidatesRoot: config.strongBranchCandidatesTree;
		int sbEvaluated   = 0;
		int nonImproving  = 0;   // candidati consecutivi senza miglioramento (arresto anticipato).

		for (int k = 0; k < fracVars.size(); k++) {
			int j = fracVars.get(k);
			double v = xLp[j];
			double fl = Math.floor(v), cl = Math.ceil(v);
			double fDown = v - fl;
			double fUp   = 1.0 - fDown;
			// Only variables whose pseudo-costs are not yet reliable are probed. Reliable
			// variables, and every candidate after maxSbCands probes, take the pure pseudo-cost
			// branch below.
			if (useStrongBranching && sbEvaluated < maxSbCands && !pseudoCosts.isReliable(j, config.reliabilityThreshold)) {

				sbEvaluated++;
				stats.strongBranchCalls.incrementAndGet();
				
				// The down probe bounds variable j to [nodeLb[j], floor(v)] and the up probe to
				// [ceil(v), nodeUb[j]]. Both are capped at strongBranchIterLimit iterations, and
				// their iteration counts are added to the stats.
				DualSimplexSolver.LpResult downRes = solver.strongBranchProbe(j, nodeLb[j], fl, config.strongBranchIterLimit);
				stats.strongBranchIterations.addAndGet(downRes.iterations);
				
				DualSimplexSolver.LpResult upRes = solver.strongBranchProbe(j, cl, nodeUb[j], config.strongBranchIterLimit);
				stats.strongBranchIterations.addAndGet(upRes.iterations);
				
				// A child is fathomed when it is infeasible, or when it is optimal with an
				// objective reaching globalCutoff within 1e-9; a higher objective counts as worse
				// here. Any other status never fathoms.
				boolean downFathomed = (downRes.status == DualSimplexSolver.LpStatus.INFEASIBLE) || (downRes.status == DualSimplexSolver.LpStatus.OPTIMAL && downRes.objVal >= globalCutoff - 1e-9);

				boolean upFathomed = (upRes.status == DualSimplexSolver.LpStatus.INFEASIBLE) || (upRes.status == DualSimplexSolver.LpStatus.OPTIMAL && upRes.objVal >= globalCutoff - 1e-9);

				// When both children are fathomed, the node itself cannot beat the cutoff.
				if (downFathomed && upFathomed) { return BranchDecision.prune(); }
				// When only the down side is fathomed, x_j >= ceil(v) holds in every useful
				// solution. The lower bound is raised in place and the LP is re-solved instead of
				// branching; for example, v = 2.3 lifts nodeLb[j] to at least 3.
				if (downFathomed) { nodeLb[j] = Math.max(nodeLb[j], cl); return BranchDecision.resolveTightened(); }
				// This mirrors the down case: the upper bound is lowered to floor(v), e.g. 2 for v
				// = 2.3.
				if (upFathomed) { nodeUb[j] = Math.min(nodeUb[j], fl); return BranchDecision.resolveTightened(); }

				// Degradation from an optimal probe is clamped at zero. A probe that ended any
				// other way falls back on the pseudo-cost estimate.
				double degDown = (downRes.status == DualSimplexSolver.LpStatus.OPTIMAL)
						? Math.max(0.0, downRes.objVal - nodeObj)
								: pseudoCosts.estimateDegradation(j, false, fDown);
						double degUp = (upRes.status == DualSimplexSolver.LpStatus.OPTIMAL)
								? Math.max(0.0, upRes.objVal - nodeObj)
										: pseudoCosts.estimateDegradation(j, true,  fUp);

										// Aggiorna pseudo-costi dai risultati osservati.
										if (downRes.status == DualSimplexSolver.LpStatus.OPTIMAL)
											pseudoCosts.record(j, false, fDown, degDown);
										if (upRes.status == DualSimplexSolver.LpStatus.OPTIMAL)
											pseudoCosts.record(j, true,  fUp, degUp);

										// The score is a product with each factor floored at 1e-6,
										// so a zero gain on one side does not wipe out the other.
										// For example, degradations 0.5 and 0 score 5e-7, while
										// 0.2 and 0.3 score 0.06.
										double score = Math.max(degDown, 1e-6) * Math.max(degUp, 1e-6);
										if (score > bestScore) {
											bestScore = score;
											bestVar = j;
											bestDownObj = nodeObj + degDown;
											bestUpObj   = nodeObj + degUp;
											nonImproving = 0;
										} else if (++nonImproving >= 4) {
											break;  // conclusione precoce.
										}

			} else {
				// Pseudo-cost puro (nessuna simplex invocata).
				double score = pseudoCosts.score(j, fDown, Math.abs(model.obj[j]));
				if (score > bestScore) {
					bestScore   = score;
					bestVar     = j;
					bestDownObj = nodeObj + pseudoCosts.estimateDegradation(j, false, fDown);
					bestUpObj   = nodeObj + pseudoCosts.estimateDegradation(j, true,  fUp);
				}
			}
		}

		// Branching sulla variabile migliore.
		double v  = xLp[bestVar];
		double fl = Math.floor(v), cl = Math.ceil(v);
		// The child with the smaller estimated objective is explored first.
		boolean preferUp = (bestDownObj > bestUpObj);
		return BranchDecision.branchInt(bestVar, v, fl, cl, bestDownObj, bestUpObj, preferUp);
	}

	// =================================================================
	// SOS BRANCHING — logica interna.
	// =================================================================
	//
	// Strategia: calcola uno split point (baricentro pesato dei
	// non-zero), poi crea due branch:
	//   Left:  fissa a zero gli elementi NON nella sotto-lista sinistra.
	//   Right: fissa a zero gli elementi NON nella sotto-lista destra.
	//
	//   SOS1: al massimo un elemento non-zero.
	//   SOS2: al massimo due adiacenti non-zero.
	// =================================================================

	private static BranchDecision checkSosBranch(MipModel.SosConstraint sos, double[] xLp, double[] nodeLb, double[] nodeUb, SolverConfig config) {
		// Returns null when the set is already satisfied, or when one child would fix nothing new.
		int[] idx = sos.varIndices;
		int k = idx.length;

		// Conta i non-zero e ne calcola la posizione media pesata.
		int nzCount = 0;
		int firstNz = -1;
		int lastNz = -1;
		double sumNz = 0.0;
		double weightedPos = 0.0;
		for (int i = 0; i < k; i++) {
			int v = idx[i];
			// A member counts as nonzero when its absolute LP value exceeds primalTol. weightedPos
			// / sumNz is the value-weighted mean position: values 1 at position 1 and 3 at
			// position 3 give (1 + 9) / 4 = 2.5.
			double val = Math.abs(xLp[v]);
			if (val > config.primalTol) {
				nzCount++;
				if (firstNz < 0) {firstNz = i;}
				lastNz = i;
				sumNz += val;
				weightedPos += i * val;
			}
		}

		if (sos.type == MipModel.SOS_TYPE_1) {
			// An SOS1 set with at most one nonzero is already satisfied.
			if (nzCount <= 1) { return null; }
			// The floored barycentre is clamped to [firstNz, lastNz - 1], so each side keeps at
			// least one nonzero. For example, 2.5 becomes 2, which splits nonzeros at positions 1
			// and 3 apart.
			int split = (int) Math.floor(weightedPos / Math.max(1e-12, sumNz));
			if (split < firstNz) { split = firstNz; }
			if (split >= lastNz) { split = lastNz - 1; }

			List<Integer> leftZero = new ArrayList<>();
			List<Integer> rightZero = new ArrayList<>();
			for (int i = split + 1; i < k; i++) {
				int v = idx[i];
				// Members whose node bounds are both already zero are skipped, because fixing them
				// again would change nothing.
				if (Math.abs(nodeLb[v]) > 1e-12 || Math.abs(nodeUb[v]) > 1e-12) { leftZero.add(v); }
			}
			for (int i = 0; i <= split; i++) {
				int v = idx[i];
				if (Math.abs(nodeLb[v]) > 1e-12 || Math.abs(nodeUb[v]) > 1e-12) { rightZero.add(v); }
			}
			// If either list is empty, that child would equal the parent, so no SOS branch is made
			// and the later rules get their turn.
			if (leftZero.isEmpty() || rightZero.isEmpty()) {  return null;  }
			return BranchDecision.branchSos(toIntArray(leftZero), toIntArray(rightZero));

		} else { // type == 2
			// An SOS2 set is satisfied with zero or one nonzero, or with two adjacent nonzeros.
			// Two non-adjacent nonzeros, or three or more, need a split.
			if (nzCount <= 2 && (nzCount < 2 || (lastNz - firstNz) <= 1)) { return null; }
			// split point = posizione baricentrica dei non-zero
			int split = (int) Math.rint(weightedPos / Math.max(1e-12, sumNz));
			if (split <= firstNz) { split = firstNz + 1; }
			if (split >= lastNz)  { split = lastNz - 1; }

			//left:  fissa a zero indici > split.
			//right: fissa a zero indici < split (0..split-1).
			List<Integer> leftZero = new ArrayList<>();
			List<Integer> rightZero = new ArrayList<>();
			for (int i = split + 1; i < k; i++) {
				int v = idx[i];
				if (Math.abs(nodeLb[v]) > 1e-12 || Math.abs(nodeUb[v]) > 1e-12) { leftZero.add(v);  }
			}
			for (int i = 0; i < split; i++) {
				int v = idx[i];
				if (Math.abs(nodeLb[v]) > 1e-12 || Math.abs(nodeUb[v]) > 1e-12) { rightZero.add(v); }
			}
			if (leftZero.isEmpty() || rightZero.isEmpty()) {  return null;    }
			return BranchDecision.branchSos(toIntArray(leftZero), toIntArray(rightZero));
		}

	}

	/**
	 * Unboxes the list, in order, into a new int array.
	 */
	private static int[] toIntArray(List<Integer> list) {
		int[] res = new int[list.size()];
		for (int i = 0; i < res.length; i++) { res[i] = list.get(i); }
		return res;
	}

}
