/*
 * Holds one branch-and-bound node: its bound arrays, the inherited basis snapshot, the parent's LP
 * bound, a search estimate, its depth and the branch that created it. All fields are final except
 * removed, which is volatile so a removal marked by one thread is seen by others.
 */
package org.ixmerex.pl.milp2;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Nodo dell'albero di branch-and-bound.
 * Contiene i bound rivisti, il basis snapshot del parent per warm-start LP,
 * metadata di tracking (z parent, depth, branching info per pseudo-costs).
 */
public final class SearchNode
{//-->SearchNode
  /**
   * One static counter is shared by all nodes, so ids start at 1, are unique within the JVM and
   * grow in creation order, even when nodes are created concurrently.
   */
  private static final AtomicLong ID_SEQ = new AtomicLong();

  /**
   * Identificatore univoco del nodo.
   *
   */
  public final long id = ID_SEQ.incrementAndGet();

  /**
   * Bound rivisti a questo nodo.
   *
   */
  public final double[] lb;

  /**
   * Bound rivisti a questo nodo.
   *
   */
  public final double[] ub;

  /**
   * Basis snapshot ereditato dal parent.
   *
   */
  public final BasisSnapshot basis;

  /**
   * Bound LP del parent (lower bound per il child).
   *
   */
  public final double parentBound;

  /**
   * Stima del nodo (best-estimate search).
   *
   */
  public final double estimate;

  /**
   * Profondita' del nodo nell'albero.
   *
   */
  public final int depth;

  /**
   * Branching tracking (per pseudo-costs incrementali).
   *
   */
  public final int branchVar;

  /**
   * Branching tracking (per pseudo-costs incrementali).
   *
   */
  public final boolean branchUp;

  /**
   * Branching tracking (per pseudo-costs incrementali).
   *
   */
  public final double branchFrac;

  /**
   * Flag di rimozione lazy.
   *
   */
  public volatile boolean removed;

  public SearchNode
  (double[] lb, double[] ub, BasisSnapshot basis,
   double parentBound, double estimate, int depth,
   int branchVar, boolean branchUp, double branchFrac)
  {

    // The bound arrays are stored by reference, not copied, so the caller must not modify them
    // after passing them in.
    this.lb = lb;
    this.ub = ub;
    this.basis = basis;
    this.parentBound = parentBound;
    this.estimate = estimate;
    this.depth = depth;
    this.branchVar = branchVar;
    this.branchUp = branchUp;
    this.branchFrac = branchFrac;
  }
}//-->SearchNode
