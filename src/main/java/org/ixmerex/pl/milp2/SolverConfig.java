/*
 * Gathers solver settings in one object. The final tolerances come from the user Epsilons, with
 * defaults when they are missing, and are clamped to fixed ranges. Thread count and limits are
 * final and set once, while cut, branching and heuristic parameters are public mutable fields with
 * defaults.
 */
package org.ixmerex.pl.milp2;

import org.ixmerex.pl.milp.Epsilons;

/**
 * Configurazione del solver. Le tolleranze di sistema sono ricavate dagli
 * Epsilons utente e limitate a intervalli fissi; gli altri parametri hanno
 * valori di default modificabili.
 */
public final class SolverConfig
{//-->SolverConfig
  /** Tolleranze numeriche di sistema. */
  public final double primalTol;

  /**
   * Tolleranze numeriche di sistema.
   *
   */
  public final double dualTol;

  /**
   * Tolleranze numeriche di sistema.
   *
   */
  public final double intTol;

  /**
   * Tolleranze numeriche di sistema.
   *
   */
  public final double feasCheckTol;

  /**
   * Tolleranze numeriche di sistema.
   *
   */
  public final double pivotTol;

  /**
   * Tolleranze numeriche di sistema.
   *
   */
  public final double zeroTol;

  /**
   * Tolleranze numeriche di sistema.
   *
   */
  public final double zeroReducedCostTol;

  /**
   * Threading.
   *
   */
  public final int numThreads;

  /**
   * Limiti e opzioni utente.
   *
   */
  public final int maxSimplexes;

  /**
   * Limiti e opzioni utente.
   *
   */
  public final int maxLpIterations;

  /**
   * Limiti e opzioni utente.
   *
   */
  public final boolean justTakeFeasible;

  /**
   * Feature toggles.
   *
   */
  public boolean enablePresolve = true;

  /**
   * Feature toggles.
   *
   */
  public boolean enableCuts = true;

  /**
   * Feature toggles.
   *
   */
  public boolean enableHeuristics = true;

  /**
   * Feature toggles.
   *
   */
  public boolean enableStrongBranching = true;

  /**
   * Parametri cuts.
   *
   */
  public int maxCutRoundsRoot = 12;

  /**
   * Parametri cuts.
   *
   */
  public int maxCutRoundsTree = 1;

  /**
   * Profondita' dell'albero oltre la quale i cuts vengono disabilitati anche
   * se {@link #maxCutRoundsTree} &gt; 0. Default 5.
   */
  public int maxCutDepthTree = 5;

  /**
   * Parametri cuts.
   *
   */
  public int maxCutsPerRoundRoot = 40;

  /**
   * Parametri cuts.
   *
   */
  public int maxCutsPerRoundTree = 15;

  /**
   * Soglia minima di efficacy per accettare un cut root. Default 1e-4.
   */
  public double minCutEfficacyRoot = 1e-4;

  /**
   * Soglia minima di efficacy per accettare un cut nell'albero. Default 1e-3
   * (dieci volte la soglia root).
   */
  public double minCutEfficacyTree = 1e-3;

  /**
   * Soglia di parallelismo (coseno): un cut candidato viene
   * scartato se cos(angolo con qualunque cut già accettato) &gt; maxCutParallelism.
   */
  public double maxCutParallelism = 0.9;

  /**
   * Parametri branching.
   *
   */
  public int reliabilityThreshold = 4;

  /**
   * Parametri branching.
   *
   */
  public int strongBranchCandidatesRoot = 8;

  /**
   * Parametri branching.
   *
   */
  public int strongBranchCandidatesTree = 4;

  /**
   * Parametri branching.
   *
   */
  public int strongBranchIterLimit = 50;

  /**
   * Profondita' massima di plunging.
   *
   */
  public int maxPlungeDepth = 12;

  public SolverConfig
  (Epsilons epsilons, int numThreads, int maxSimplexes, int maxLpIterations,
   boolean justTakeFeasible)
  {
    // Tolleranze di default se gli Epsilons non sono forniti
    double eps  = (epsilons != null && epsilons.epsilon  != null) ? epsilons.epsilon.getValue()  : 1e-10;
    // A missing Epsilons object, or a missing field in it, falls back to 1e-8 for both the integer
    // and the constraint tolerance.
    double ieps = (epsilons != null && epsilons.iepsilon != null) ? epsilons.iepsilon.getValue() : 1e-8;
    double ceps = (epsilons != null && epsilons.cepsilon != null) ? epsilons.cepsilon.getValue() : 1e-8;

    // eps*10 is clamped to [1e-9, 1e-7]. The default eps of 1e-10 gives 1e-9, and an eps of 1e-6
    // gives 1e-5, which is clamped down to 1e-7.
    this.primalTol = Math.max(1e-9, Math.min(1e-7, eps * 10.0));
    // Uses the same formula as primalTol, so the two tolerances are always equal.
    this.dualTol = Math.max(1e-9, Math.min(1e-7, eps * 10.0));
    // Only a floor of 1e-12 is applied, with no ceiling, so a large user iepsilon passes through
    // unchanged; the default is 1e-8.
    this.intTol = Math.max(1e-12, ieps);
    // Floor of 1e-6: the default ceps of 1e-8 gives 1e-7, which is raised to 1e-6.
    this.feasCheckTol = Math.max(1e-6, ceps * 10.0);
    // These three tolerances are fixed and do not depend on the Epsilons.
    this.pivotTol = 1e-9;
    this.zeroTol = 1e-13;
    this.zeroReducedCostTol = 1e-9;

    // A thread count of zero or less becomes 1, so at least one worker is always configured.
    this.numThreads = Math.max(1, numThreads);
    // The limits are stored exactly as given, with no range check.
    this.maxSimplexes = maxSimplexes;
    this.maxLpIterations = maxLpIterations;
    this.justTakeFeasible = justTakeFeasible;
  }
}//-->SolverConfig
