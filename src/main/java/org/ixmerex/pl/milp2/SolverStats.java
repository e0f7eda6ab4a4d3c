/*
 * Collects counters and measurements for one solver session so they can be updated from several
 * threads. Event counters and time accumulators are atomic, so concurrent increments are not lost.
 * Single-value snapshots, such as presolve sizes and bound timeline values, are volatile fields
 * that are simply overwritten. The bound values start at NaN to mean not yet set. Residual maxima
 * start at zero and only grow through recordResidual.
 */
package org.ixmerex.pl.milp2;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Container delle statistiche della sessione solver.
 * Tutti i counter sono atomici per supporto parallelismo.
 */
public final class SolverStats
{//-->SolverStats

  /**
   * Nodi esplorati.
   *
   */
  public final AtomicLong nodesExplored = new AtomicLong();

  /**
   * Nodi rimossi per bound.
   *
   */
  public final AtomicLong nodesPrunedByBound = new AtomicLong();

  /**
   * Nodi rimossi per inammissibilita'.
   *
   */
  public final AtomicLong nodesPrunedByInfeasibility = new AtomicLong();

  /**
   * Numero di LP solve totali.
   *
   */
  public final AtomicLong lpSolves = new AtomicLong();

  /**
   * Totale iterazioni simplex.
   *
   */
  public final AtomicLong simplexIterations = new AtomicLong();

  /**
   * Strong-branching.
   *
   */
  public final AtomicLong strongBranchCalls = new AtomicLong();

  /**
   * Strong-branching.
   *
   */
  public final AtomicLong strongBranchIterations = new AtomicLong();

  /**
   * Tempi (ns).
   *
   */
  public final AtomicLong lpTimeNanos = new AtomicLong();

  /**
   * Tempi (ns).
   *
   */
  public final AtomicLong cutTimeNanos = new AtomicLong();

  /**
   * Tempi (ns).
   *
   */
  public final AtomicLong presolveTimeNanos = new AtomicLong();

  /**
   * Tempi (ns).
   *
   */
  public volatile long totalTimeNanos;

  /**
   * Cuts.
   *
   */
  public final AtomicInteger cutsGenerated = new AtomicInteger();

  /**
   * Cuts.
   *
   */
  public final AtomicInteger cutsAdded = new AtomicInteger();

  /**
   * Cuts.
   *
   */
  public final AtomicInteger gmiCuts = new AtomicInteger();

  /**
   * Cuts.
   *
   */
  public final AtomicInteger mirCuts = new AtomicInteger();

  /**
   * Cuts.
   *
   */
  public final AtomicInteger coverCuts = new AtomicInteger();

  /**
   * Cuts.
   *
   */
  public final AtomicInteger cliqueCuts = new AtomicInteger();

  /**
   * Cuts.
   *
   */
  public final AtomicInteger flowCoverCuts = new AtomicInteger();

  /**
   * Euristiche.
   *
   */
  public final AtomicInteger heuristicSolutions = new AtomicInteger();

  /**
   * Presolve.
   *
   */
  public volatile int presolveRowsBefore;

  /**
   * Presolve.
   *
   */
  public volatile int presolveRowsAfter;

  /**
   * Presolve.
   *
   */
  public volatile int presolveColsBefore;

  /**
   * Presolve.
   *
   */
  public volatile int presolveColsAfter;

  /**
   * Presolve.
   *
   */
  public volatile int presolveFixedVars;

  /**
   * Presolve.
   *
   */
  public volatile int presolveBoundTightenings;

  /**
   * Bound timeline.
   *
   */
  public volatile double rootRelaxedObj = Double.NaN;

  /**
   * Bound timeline.
   *
   */
  public volatile double rootAfterCutsObj = Double.NaN;

  /**
   * Bound timeline.
   *
   */
  public volatile double bestBound = Double.NaN;

  /**
   * Bound timeline.
   *
   */
  public volatile double incumbentObj = Double.NaN;

  /**
   * Diagnostica numerica: massimo residuo primale/duale osservato.
   *
   */
  public volatile double maxPrimalResidual;

  /**
   * Diagnostica numerica: massimo residuo primale/duale osservato.
   *
   */
  public volatile double maxDualResidual;

  /**
   * Keeps running maxima of the residuals by raising each stored value only when the new one is
   * strictly larger; the two maxima are updated independently.
   */
  public synchronized void recordResidual(double primalRes, double dualRes)
  {
    // Because the maximum starts at 0, a negative residual never replaces it. Any comparison with
    // NaN is false, so a NaN residual is ignored.
    if (primalRes > maxPrimalResidual) 
    	maxPrimalResidual = primalRes;
    // Example: with a stored maximum of 1e-9, a dualRes of 5e-10 leaves it unchanged, while 2e-8
    // replaces it.
    if (dualRes > maxDualResidual) 
    	maxDualResidual = dualRes;
  }
}//-->SolverStats
