/*
 * Job 8: sharing open nodes among workers.
 */
package org.ixmerex.pl.milp2;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class NodeQueueTest {

    /**
     * The three numbers are the only fields that matter for ordering; bound becomes parentBound,
     * which the worker test reads back.
     */
    private static SearchNode node(double bound, double estimate, int depth) {
        return new SearchNode(new double[0], new double[0], null, bound, estimate, depth, -1, false, 0);
    }

    /**
     * Marking the worker finished right after a successful pop keeps this single thread from
     * counting as active. Without it, a later pop on an empty queue would wait.
     */
    private static SearchNode pop(NodeQueue q) {
        SearchNode n = q.popOrWait();
        if (n != null) q.markWorkerFinished();
        return n;
    }

    @Test
    void estimateOrderBeforeAnIncumbentThenMostlyBound() {
        NodeQueue q = new NodeQueue(false);
        SearchNode a = node(1, 9, 1), b = node(2, 8, 1), c = node(3, 7, 1);
        q.push(a); q.push(b); q.push(c);
        // With no cutoff set, the lowest estimate comes out first: c (7), then b (8).
        assertSame(c, pop(q));
        assertSame(b, pop(q));

        NodeQueue r = new NodeQueue(false);
        r.updateCutoff(100);
        SearchNode[] nodes = {node(5, 1, 1), node(1, 9, 1), node(2, 8, 1), node(3, 7, 1), node(4, 6, 1)};
        for (SearchNode n : nodes) r.push(n);
        // the first pop of every five follows the estimate, the others the bound
        assertSame(nodes[0], pop(r));
        assertSame(nodes[1], pop(r));
        assertSame(nodes[2], pop(r));
        // Bounds 1 and 2 were popped, which leaves bound 3 as the best open one.
        assertEquals(3, r.peekBestOpenBound());
    }

    @Test
    void nodesAtOrPastTheCutoffAreDroppedAndAnEmptyPoolEnds() {
        NodeQueue q = new NodeQueue(false);
        q.push(node(1, 1, 1));
        q.updateCutoff(3);
        q.push(node(3, 0, 1));
        q.push(node(3 - 1e-10, 0, 1));
        assertEquals(1, q.peekBestOpenBound());
        // Cutoff 0.5 lies below every remaining bound, so the pool empties. With no active worker,
        // popOrWait returns null at once, and the peek reports +infinity.
        q.updateCutoff(0.5);
        assertNull(q.popOrWait());
        assertEquals(Double.POSITIVE_INFINITY, q.peekBestOpenBound());
    }

    @Test
    void stopWakesAWaitingWorker() throws Exception {
        NodeQueue q = new NodeQueue(false);
        q.push(node(1, 1, 1));
        assertNotNull(q.popOrWait());   // this worker stays active, so the next pop waits
        // The second pop finds the pool empty while a worker is still active, so it blocks.
        CompletableFuture<SearchNode> waiting = CompletableFuture.supplyAsync(q::popOrWait);
        Thread.sleep(50);
        assertFalse(waiting.isDone());
        q.requestStop();
        // requestStop must wake the blocked pop with null; the 5-second timeout keeps a missed
        // wake-up from hanging the run.
        assertNull(waiting.get(5, TimeUnit.SECONDS));
        assertTrue(q.isStopRequested());
    }

    /**
     * The root at depth 0 branches in two down to depth 3, so 1 + 2 + 4 + 8 = 15 nodes are
     * expanded.
     */
    @Test
    void twoWorkersShareATreeAndBothFinish() throws Exception {
        NodeQueue q = new NodeQueue(false);
        AtomicInteger expanded = new AtomicInteger();
        q.push(node(0, 0, 0));
        Runnable worker = () -> {
            SearchNode n;
            while ((n = q.popOrWait()) != null) {
                expanded.incrementAndGet();
                if (n.depth < 3) {
                    q.push(node(n.parentBound + 1, n.estimate + 1, n.depth + 1));
                    q.push(node(n.parentBound + 2, n.estimate + 2, n.depth + 1));
                }
                // Children are pushed before the worker is marked finished, so the other thread
                // never sees an empty pool with no active worker while work remains.
                q.markWorkerFinished();
            }
        };
        Thread t1 = new Thread(worker), t2 = new Thread(worker);
        t1.start(); t2.start();
        t1.join(5000); t2.join(5000);
        // A thread still alive after its 5-second join means a worker waited forever.
        assertFalse(t1.isAlive() || t2.isAlive());
        assertEquals(15, expanded.get());
    }
}
