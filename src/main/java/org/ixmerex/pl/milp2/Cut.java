/*
 * Holds one cutting-plane inequality in sparse form. cols and vals are parallel arrays, rhs is the
 * constant side, and type names the cut family. The constructor stores both arrays by reference,
 * and it takes norm and efficacy as given without computing them.
 */
package org.ixmerex.pl.milp2;

/**
 * Rappresentazione di un taglio (Cut) generato per il solutore MIP.
 */
public final class Cut {
	/** Indici delle colonne con coefficiente non-zero nel taglio. */
	public final int[] cols;

	/** Valori corrispondenti dei coefficienti (vals[k] e' il coeff di cols[k]). */
	public final double[] vals;

	/** Termine noto del taglio. */
	public final double rhs;

	/** Tipo di taglio. */
	public final CutType type;

	/** Norma dei coefficienti del taglio. */
	public final double norm;

	/** Efficacia del taglio. */
	public final double efficacy;

	public Cut(int[] cols, double[] vals, double rhs,
			CutType type, double norm, double efficacy) {
		this.cols     = cols;
		this.vals     = vals;
		this.rhs      = rhs;
		this.type     = type;
		this.norm     = norm;
		this.efficacy = efficacy;
	}

	/** Tipo di taglio. */
	public enum CutType {
		/** Gomory Mixed-Integer. */
		GMI,
		/** Mixed-Integer Rounding. */
		MIR,
		/** Knapsack cover. */
		COVER,
		/** Clique cuts. */
		CLIQUE,
		/** Flow cover. */
		FLOW_COVER
	}

}
