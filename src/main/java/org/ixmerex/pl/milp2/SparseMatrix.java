/*
 * Keeps a sparse constraint matrix as row lists and column lists that stay in sync, so rows can be
 * appended and later cut back while column products stay cheap. The constructor copies the initial
 * rows and builds the column lists from them in two passes. appendRow extends both views, and
 * truncateRows removes trailing rows from both. A column index at or above baseN stands for an
 * implicit slack column with a single -1 in row index minus baseN. extractCol, dotCol,
 * computePivotRow and axpyCol build these slack columns on the fly instead of storing them.
 */
package org.ixmerex.pl.milp2;

import java.util.Arrays;

/**
 * Matrice vincoli sparsa ridimensionabile.
 * Doppia rappresentazione CSR (row lists) e CSC (col lists → RHS solve).
 * Aggiunta di riga O(nnz_riga): append in coda su CSR e CSC.
 */
public final class SparseMatrix {

    public final int baseN;           // n strutturali originali
    public final int baseM;           // m originali
    /**
     * Starts at baseM, grows only through appendRow and is lowered only by truncateRows, never
     * below baseM.
     */
    private int m;                    // m corrente (può crescere con appendRow)

    // ── Row-major (CSR senza header) — array ridimensionabili per-riga
    private int[][]    rowCols;
    private double[][] rowVals;

    // ── Column-major (CSC) per RHS solve — pre-allocato a capacità
    private final int[][]    colRows;
    private final double[][] colVals;
    /**
     * colLen[j] counts the live entries of column j; slots past it are spare capacity or stale
     * entries left behind by truncateRows.
     */
    private final int[]      colLen;

    /** Capacità corrente dell'array esterno rowCols/rowVals (>= m). */
    private int rowCapacity;

    public SparseMatrix(int baseN, int baseM, int[][] initialRowCols, double[][] initialRowVals) {
        this.baseN = baseN;
        this.baseM = baseM;
        this.m = baseM;

        // Capacità iniziale con margine per righe aggiunte senza realloc.
        this.rowCapacity = Math.max(baseM + 64, baseM * 2);
        // Example: baseM 10 gives capacity max(74, 20) = 74, while baseM 100 gives max(164, 200) =
        // 200.
        this.rowCols = new int[rowCapacity][];
        this.rowVals = new double[rowCapacity][];
        for (int i = 0; i < baseM; i++) {
            rowCols[i] = Arrays.copyOf(initialRowCols[i], initialRowCols[i].length);
            rowVals[i] = Arrays.copyOf(initialRowVals[i], initialRowVals[i].length);
        }

        // Costruisci CSC da CSR: pass 1 per contare, pass 2 per riempire.
        int[] counts = new int[baseN];
        for (int i = 0; i < baseM; i++) {
            int[] cols = rowCols[i];
            // Every column index in the initial rows must lie in [0, baseN), otherwise this throws
            // ArrayIndexOutOfBoundsException.
            for (int k = 0; k < cols.length; k++) counts[cols[k]]++;
        }
        this.colRows = new int[baseN][];
        this.colVals = new double[baseN][];
        this.colLen  = new int[baseN];
        for (int j = 0; j < baseN; j++) {
            // Even an empty column gets 4 slots, so the first appended rows touching it need no
            // reallocation.
            int cap = Math.max(4, counts[j] + 4);  // +4 margine per righe aggiunte
            colRows[j] = new int[cap];
            colVals[j] = new double[cap];
        }
        for (int i = 0; i < baseM; i++) {
            int[] cols = rowCols[i];
            double[] vals = rowVals[i];
            for (int k = 0; k < cols.length; k++) {
                int j = cols[k];
                // Rows are visited in increasing order, so each column list is sorted by row
                // index; truncateRows relies on that order.
                int pos = colLen[j]++;
                colRows[j][pos] = i;
                colVals[j][pos] = vals[k];
            }
        }
    }

    public int getNumRows()          { return m; }
    public int getNumStructuralCols() { return baseN; }
    public int getTotalCols()        { return baseN + m; }

    public int[]    getRowCols(int row)    { return rowCols[row]; }
    public double[] getRowVals(int row)    { return rowVals[row]; }
    public int[]    getColRows(int col)    { return colRows[col]; }
    public double[] getColVals(int col)    { return colVals[col]; }
    public int      getColLen(int col)     { return colLen[col]; }

    /**
     * Aggiunge una riga in coda.
     * Aggiorna sia CSR (append) sia CSC (append in coda alle colonne coinvolte).
     * Costo: O(nnz_riga).
     *
     * @return indice della nuova riga
     */
    public int appendRow(int[] cols, double[] vals) {
        int newRow = m;
        // Doubles the outer row arrays when full; slots past m hold null.
        if (m >= rowCapacity) {
            int newCap = rowCapacity * 2;
            rowCols = Arrays.copyOf(rowCols, newCap);
            rowVals = Arrays.copyOf(rowVals, newCap);
            rowCapacity = newCap;
        }
        rowCols[newRow] = Arrays.copyOf(cols, cols.length);
        rowVals[newRow] = Arrays.copyOf(vals, vals.length);
        for (int k = 0; k < cols.length; k++) {
            int j = cols[k];
            int len = colLen[j];
            // Realloc colonna se la capacità è esaurita
            if (len >= colRows[j].length) {
                // Example: a column with 6 slots grows to 12, and existing entries are copied
                // unchanged.
                int newCap = Math.max(4, colRows[j].length * 2);
                colRows[j] = Arrays.copyOf(colRows[j], newCap);
                colVals[j] = Arrays.copyOf(colVals[j], newCap);
            }
            // The new row has the largest index so far, so each column list stays sorted by row.
            colRows[j][len] = newRow;
            colVals[j][len] = vals[k];
            colLen[j] = len + 1;
        }
        m++;
        return newRow;
    }

    /**
     * Elimina le righe a partire da targetM (il modello torna a targetM righe, mai meno di baseM).
     * Rimuove le entry CSC dall'indice; complessità O(nnz delle righe rimosse).
     */
    public void truncateRows(int targetM) {
        // Targets below baseM or not below m are ignored without error.
        if (targetM < baseM || targetM >= m) return;
        for (int i = targetM; i < m; i++) {
            int[] cols = rowCols[i];
            if (cols != null) {
                for (int k = 0; k < cols.length; k++) {
                    int j = cols[k];
                    // Sorted column lists put the removed rows' entries at the tail, so popping
                    // while the row is at least targetM removes exactly them. A column shared by
                    // several removed rows is emptied on the first visit and left alone after
                    // that.
                    while (colLen[j] > 0 && colRows[j][colLen[j] - 1] >= targetM)
                        colLen[j]--;
                }
            }
            rowCols[i] = null;
            rowVals[i] = null;
        }
        m = targetM;
    }

    /**
     * Estrae la colonna j in `out` (size >= m). out[0..m) viene azzerato
     * e poi riempito con le entry della colonna.
     *
     * <p>Per colonne slack: restituisce il vettore unitario "-e_{row}".
     */
    public void extractCol(int j, double[] out) {
        // Only out[0..m) is cleared, so any entries past m keep their old values.
        Arrays.fill(out, 0, m, 0.0);
        if (j < baseN) {
            int len = colLen[j];
            int[]    r = colRows[j];
            double[] v = colVals[j];
            for (int k = 0; k < len; k++) out[r[k]] = v[k];
        } else {
            int row = j - baseN;
            // Example: with baseN 5, j = 7 sets -1 at row 2; an index past the last slack column
            // leaves all zeros.
            if (row >= 0 && row < m) out[row] = -1.0;
        }
    }

    /** Prodotto scalare colonna_j · y senza allocazione. (Slack: -y[row].) */
    public double dotCol(int j, double[] y) {
        if (j < baseN) {
            int len = colLen[j];
            int[]    r = colRows[j];
            double[] v = colVals[j];
            double sum = 0;
            for (int k = 0; k < len; k++) sum += y[r[k]] * v[k];
            return sum;
        } else {
            int row = j - baseN;
            // A slack index beyond the current rows yields 0.
            return (row >= 0 && row < m) ? -y[row] : 0.0;
        }
    }

    /** out[j] = ρᵀ A_full[:, j].  out size = baseN + m. */
    public void computePivotRow(double[] rho, double[] out, int[] activeRowsScratch) {
        // Works row by row: each row with a nonzero multiplier spreads rho[i] times its values
        // into out.
        Arrays.fill(out, 0, baseN + m, 0.0);
        for (int i = 0; i < m; i++) {
            double ri = rho[i];
            // Rows whose multiplier is within 1e-15 of zero are skipped entirely, so their slack
            // entry stays zero from the fill.
            if (Math.abs(ri) <= 1e-15) continue;
            // The slack column of row i has only a -1 in row i, so its product with rho is
            // -rho[i].
            out[baseN + i] = -ri;     // slack
            int[]    cols = rowCols[i];
            double[] vals = rowVals[i];
            for (int k = 0; k < cols.length; k++) {
                out[cols[k]] += ri * vals[k];
            }
        }
    }

    public void axpyCol(int j, double alpha, double[] rhs) {
        // Adds alpha times column j into rhs; a zero alpha returns at once without touching rhs.
        if (alpha == 0) return;
        if (j < baseN) {
            int len = colLen[j];
            int[]    r = colRows[j];
            double[] v = colVals[j];
            for (int k = 0; k < len; k++) rhs[r[k]] += alpha * v[k];
        } else {
            int row = j - baseN;
            // For a slack column, adding alpha times -1 at its row means subtracting alpha there.
            if (row >= 0 && row < m) rhs[row] -= alpha;
        }
    }
}
