/*
 * A task that Process runs; it may throw to stop the tasks after it.
 */
package org.ixmerex.step.parallel;

/* package */ interface Parallelizable {
    void run() throws Exception;
}
