/*
 * The user's tolerances: general, integrality and constraint. A null field leaves the choice of
 * that tolerance to the solver settings.
 */
package org.ixmerex.pl.milp;

/**
 * Tolleranze utente; un campo null lascia il valore di default a SolverConfig.
 */
public final class Epsilons {

    /** Una tolleranza data dall'utente. */
    public static final class Epsilon {
        private final double value;

        public Epsilon(double value) {
            this.value = value;
        }

        public double getValue() {
            return value;
        }
    }

    /** Tolleranza generale. */
    public final Epsilon epsilon;
    /** Tolleranza di interezza. */
    public final Epsilon iepsilon;
    /** Tolleranza sui vincoli. */
    public final Epsilon cepsilon;

    /**
     * @param epsilon  tolleranza generale, o null
     * @param iepsilon tolleranza di interezza, o null
     * @param cepsilon tolleranza sui vincoli, o null
     */
    public Epsilons(Double epsilon, Double iepsilon, Double cepsilon) {
        this.epsilon = epsilon == null ? null : new Epsilon(epsilon);
        this.iepsilon = iepsilon == null ? null : new Epsilon(iepsilon);
        this.cepsilon = cepsilon == null ? null : new Epsilon(cepsilon);
    }
}
