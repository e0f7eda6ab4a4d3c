/*
 * Holds a copy of a dual simplex basis: the variable that is basic in each row and a status byte
 * for every variable. The constructor copies its inputs, so later changes to the caller's arrays
 * never reach the snapshot. The byte constants are the codes stored in varStatus.
 */
package org.ixmerex.pl.milp2;

import java.util.Arrays;

/**
 * Snapshot immutabile della base del simplesso duale.
 *
 * <h2>Cosa contiene</h2>
 * <ul>
 *   <li>{@code basis[i]}   — colonna variabile in base alla riga {@code i}</li>
 *   <li>{@code varStatus[j]} — stato di ogni variabile (BASIC / AT_LOWER / AT_UPPER / FIXED / FREE)</li>
 *   <li>{@code numRows}     — dimensione della base</li>
 * </ul>
 */
public final class BasisSnapshot {

	public static final byte BASIC    = 0;
	public static final byte AT_LOWER = 1;
	public static final byte AT_UPPER = 2;
	public static final byte FIXED    = 3;
	public static final byte FREE     = 4;

	/** Colonna variabile in base a ciascuna riga. basis[i] = j se la variabile j e' in base alla riga i. */
	public final int[]  basis;

	/** Stato di ogni variabile. */
	public final byte[] varStatus;

	/** Numero di righe (size della base). */
	public final int    numRows;

	/**
	 * Costruttore dello snapshot; copia i primi {@code numRows} elementi di
	 * {@code basis} e l'intero {@code varStatus}.
	 *
	 * @param basis     basis[i] = indice variabile in base alla riga {@code i}
	 * @param varStatus stato di ogni variabile
	 * @param numRows   numero di righe (da usare per copyOf)
	 */
	public BasisSnapshot(int[] basis, byte[] varStatus, int numRows) {
		// Only the first numRows entries are kept: a longer input loses its tail, and a shorter
		// one is padded with zeros by Arrays.copyOf.
		this.basis        = Arrays.copyOf(basis, numRows);
		this.varStatus    = Arrays.copyOf(varStatus, varStatus.length);
		this.numRows      = numRows;
	}

}
