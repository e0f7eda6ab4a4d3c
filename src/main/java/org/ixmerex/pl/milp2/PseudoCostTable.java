/*
 * Learns how much the LP bound worsens per unit of fraction removed when an integer variable is
 * branched down or up, and uses that to rank and estimate branches without solving extra LPs. Each
 * observation passed to record updates both a per-variable sum and count and a global sum and
 * count for the same direction. isReliable, score and estimateDegradation read averages as sum
 * divided by count. When a variable has no observations in a direction, they fall back first to
 * the global average and then to a fixed constant. Every method synchronizes on the same instance,
 * so a sum is never read without its matching count.
 */
package org.ixmerex.pl.milp2;

/**
 * Pseudo-costs per branching su variabile intera.
 *
 * La pseudo-costo di una variabile e' il rapporto medio tra il miglioramento
 * del bound LP ottenuto e la frazione della variabile rimossa dal dominio
 * (dunque un valore "per unita' di frazione").
 *
 *   pc_dn[j] = (z_child_dn - z_parent) / f_j   per branch DOWN su x_j
 *   pc_up[j] = (z_child_up - z_parent) / (1-f_j) per branch UP su x_j
 *
 * Si stimano incrementalmente e si usano come proxy per la strong branching
 * sulle variabili non ancora affidabili.
 *
 * Thread safety: tutti i metodi sono synchronized (lock singolo).
 */
public final class PseudoCostTable
{//-->PseudoCostTable

  /**
   * Valid indices are 0 to numVars-1; record ignores other indices, but the read methods index the
   * arrays directly, so callers must pass an in-range index there.
   */
  private final int numVars;

  // [somma dei rapporti osservati] e [conta] per direzione
  private final double[] downSum;
  private final double[] upSum;
  /**
   * Counts of accepted observations per variable; the average pseudo-cost in a direction is the
   * sum divided by this count.
   */
  private final int[] downCount;
  private final int[] upCount;

  // running global average come fallback per variabili mai osservate
  private double globalDownSum;
  /**
   * Global totals are always updated in the same step as the per-variable ones, so the global
   * average is the mean over every recorded observation in that direction, across all variables.
   */
  private double globalUpSum;
  private int globalDownCount;
  private int globalUpCount;

  public PseudoCostTable(int numVars)
  {//-->PseudoCostTable
    this.numVars = numVars;
    this.downSum = new double[numVars];
    this.upSum = new double[numVars];
    this.downCount = new int[numVars];
    this.upCount = new int[numVars];
  }//-->PseudoCostTable

  /**
   * Registra l'osservazione di un branching.
   *
   * @param varIdx       indice della variabile branchata
   * @param isUp         true se branch UP, false se DOWN
   * @param frac         frazione rimossa (es. f_j per DOWN, 1-f_j per UP)
   * @param degradation  z_child - z_parent (positivo se peggioramento)
   */
  public synchronized void record
  (
    int varIdx,
    boolean isUp,
    double frac,
    double degradation
  )
  {//-->record
    if (varIdx < 0 || varIdx >= numVars) return;
    // Dividing by a tiny fraction would produce a huge unit cost and distort the average, so such
    // observations are dropped entirely and no count is incremented.
    if (frac <= 1e-6) return;        // frazione troppo piccola
    // A child bound that improved is counted as zero degradation rather than a negative cost; for
    // example, -0.5 contributes 0.
    double deg = Math.max(0.0, degradation);
    // Example: a degradation of 3 over a fraction of 0.25 records a unit cost of 12.
    double unit = deg / frac;
    if (isUp)
    {//-->isUp
      upSum[varIdx] += unit;
      upCount[varIdx]++;
      globalUpSum += unit;
      globalUpCount++;
    }//-->isUp
    else
    {//-->else:downSum
      downSum[varIdx] += unit;
      downCount[varIdx]++;
      globalDownSum += unit;
      globalDownCount++;
    }//-->else:downSum
  }//-->record

  /** Verifica se la variabile e' "affidabile" (>= reliabilityThreshold osservazioni in entrambe le direzioni). */
  public synchronized boolean isReliable(int varIdx, int reliabilityThreshold)
  {//-->isReliable
    // Both directions must reach the threshold; with a threshold of 0 every variable is reliable.
    return downCount[varIdx] >= reliabilityThreshold
        && upCount[varIdx] >= reliabilityThreshold;
  }//-->isReliable

  /**
   * Score combinato: prodotto delle pseudo-costs stimate.
   * Se la variabile non e' mai stata osservata, ricorre alla media globale.
   */
  public synchronized double score(int varIdx, double fracDown, double absCj)
  {//-->score
    // Example: fracDown 0.3 gives fracUp 0.7.
    double fracUp = 1.0 - fracDown;
    // Fallback order: the variable's own average, then the global average, then |cj| floored at
    // 1e-3.
    double avgD = downCount[varIdx] > 0 ? downSum[varIdx] / downCount[varIdx]
                                        : (globalDownCount > 0 ? globalDownSum / globalDownCount : Math.max(1e-3, absCj));
    double avgU = upCount[varIdx] > 0 ? upSum[varIdx] / upCount[varIdx]
                                      : (globalUpCount > 0 ? globalUpSum / globalUpCount : Math.max(1e-3, absCj));
    double estD = avgD * fracDown;
    double estU = avgU * fracUp;
    // Flooring each factor at 1e-6 keeps a zero estimate in one direction from zeroing the whole
    // product. Example: avgD 2, avgU 4, fracDown 0.3 give estD 0.6, estU 2.8 and a score of 1.68.
    return Math.max(estD, 1e-6) * Math.max(estU, 1e-6);
  }//-->score

  /**
   * Stima della degradazione di un branching sulla base delle pseudo-costs.
   */
  public synchronized double estimateDegradation(int varIdx, boolean isUp, double frac)
  {//-->estimateDegradation
    // Same fallback order as score, but the last resort is the constant 1e-3 rather than |cj|, and
    // frac is used exactly as passed.
    if (isUp)
    {//-->isUp
      double avg = upCount[varIdx] > 0 ? upSum[varIdx] / upCount[varIdx]
                                       : (globalUpCount > 0 ? globalUpSum / globalUpCount : 1e-3);
      return avg * frac;
    }//-->isUp
    else
    {//-->else:downFrac
      double avg = downCount[varIdx] > 0 ? downSum[varIdx] / downCount[varIdx]
                                         : (globalDownCount > 0 ? globalDownSum / globalDownCount : 1e-3);
      return avg * frac;
    }//-->else:downFrac
  }//-->estimateDegradation

}//-->PseudoCostTable
