/*
 * The statuses that the LP and MIP solvers return for a solve.
 */
package org.ixmerex.pl.milp;

/**
 * Esito di una risoluzione.
 */
public enum SolutionType {
    /** Punto ottimo dimostrato. */
    OPTIMUM,
    /** Punto ammissibile verificato, ottimalita' non dimostrata o non richiesta. */
    FEASIBLE,
    /** Problema inammissibile: nessun punto esiste. */
    VUOTUM,
    /** Problema illimitato. */
    ILLIMITATUM,
    /** Un limite ha fermato la risoluzione senza un punto. */
    MAX_ITERATIUM
}
