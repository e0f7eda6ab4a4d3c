/*
 * Runs the given Parallelizable tasks one after another in argument order; an exception stops the
 * rest and propagates.
 */
package org.ixmerex.step.parallel;

/* package */ class Process implements Parallelizable {
    private Parallelizable[] processes;

    public Process(Parallelizable... processi) {
        this.processes = processi;
    }

    @Override
    public void run() throws Exception {
        for (Parallelizable process: processes) {
            process.run();
        }
    }
}
