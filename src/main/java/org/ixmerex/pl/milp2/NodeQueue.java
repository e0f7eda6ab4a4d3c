/*
 * Shares the open branch-and-bound nodes among worker threads under one ReentrantLock. Each pushed
 * node goes into two priority queues, one ordered by parent bound and one by estimate. popOrWait
 * takes a node from one of them and marks it removed, so its copy in the other queue is skipped
 * later, and it counts the caller as an active worker until markWorkerFinished is called.
 * updateCutoff lowers a global cutoff that push and pop use to drop nodes that can't beat the
 * incumbent, and requestStop wakes every waiter so each returns null. The search ends when no
 * valid node remains and no worker is active.
 */
package org.ixmerex.pl.milp2;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Central open-node pool for branch and bound.
 *
 * The queue keeps two priority structures over the same node population:
 *   - best-bound queue for optimality proof and pruning;
 *   - best-estimate queue for quick primal solutions.
 *
 * Nodes are lazily removed. A node can be closed both by popping it as real work
 * or by bound cutoff, so removal is guarded by node.removed.
 */
public final class NodeQueue {
    /**
     * The lock guards both queues and the counters, and nodeAvailable is the single condition
     * every waiting worker sleeps on.
     */
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition nodeAvailable = lock.newCondition();

    private final PriorityQueue<SearchNode> bestBoundQueue;
    private final PriorityQueue<SearchNode> bestEstimateQueue;

    /**
     * liveNodes counts pushed nodes not yet marked removed, activeWorkers counts callers holding a
     * popped node, and popCounter counts pops and drives the switch between the two queues.
     */
    private int liveNodes = 0;
    private int activeWorkers = 0;
    private long popCounter = 0;

    /**
     * These are volatile so isStopRequested and the unlocked check in push can read them without
     * the lock; all writes still happen under the lock.
     */
    private volatile boolean stopRequested = false;
    private volatile boolean hasIncumbent = false;
    private volatile double globalCutoff = Double.POSITIVE_INFINITY;
    private final boolean justTakeFeasible;

    public NodeQueue(final boolean justTakeFeasible) {
        this.justTakeFeasible = justTakeFeasible;
        this.bestBoundQueue = new PriorityQueue<SearchNode>(new Comparator<SearchNode>() {
            @Override
            public int compare(final SearchNode a, final SearchNode b) {
                int c = Double.compare(a.parentBound, b.parentBound);
                if (c != 0) return c;
                c = Double.compare(a.estimate, b.estimate);
                if (c != 0) return c;
                // When bound and estimate are equal, the deeper node comes first and then the
                // lower id, so the order is total and repeatable.
                c = Integer.compare(b.depth, a.depth); // deeper first on ties
                if (c != 0) return c;
                return Long.compare(a.id, b.id);
            }
        });
        this.bestEstimateQueue = new PriorityQueue<SearchNode>(new Comparator<SearchNode>() {
            @Override
            public int compare(final SearchNode a, final SearchNode b) {
                // Uses the same tie rules as the best-bound order, but estimate now ranks before
                // parent bound.
                int c = Double.compare(a.estimate, b.estimate);
                if (c != 0) return c;
                c = Double.compare(a.parentBound, b.parentBound);
                if (c != 0) return c;
                c = Integer.compare(b.depth, a.depth);
                if (c != 0) return c;
                return Long.compare(a.id, b.id);
            }
        });
    }

    public void push(final SearchNode node) {
        // Rejects a node early without the lock. The check is repeated under the lock because the
        // cutoff can drop between the two reads. Nodes within 1e-9 of the cutoff are dropped as
        // well, and nothing is added after a stop request.
        if (node.parentBound >= globalCutoff - 1.0e-9) return;
        lock.lock();
        try {
            if (stopRequested || node.parentBound >= globalCutoff - 1.0e-9) return;
            bestBoundQueue.add(node);
            bestEstimateQueue.add(node);
            liveNodes++;
            // One waiter is woken for each node added.
            nodeAvailable.signal();
        } finally {
            lock.unlock();
        }
    }

    public void updateCutoff(final double newCutoff) {
        lock.lock();
        try {
            hasIncumbent = true;
            // The cutoff only ever decreases. hasIncumbent is set even when the new value is not
            // lower, and this takes pop selection out of pure estimate mode.
            if (newCutoff < globalCutoff) globalCutoff = newCutoff;
        } finally {
            lock.unlock();
        }
    }

    public void requestStop() {
        lock.lock();
        try {
            stopRequested = true;
            nodeAvailable.signalAll();
        } finally {
            lock.unlock();
        }
    }

    public boolean isStopRequested() { return stopRequested; }

    public void markWorkerActive() {
        lock.lock();
        try { activeWorkers++; } finally { lock.unlock(); }
    }

    public void markWorkerFinished() {
        lock.lock();
        try {
            if (activeWorkers > 0) activeWorkers--;
            // When the last worker finishes with nothing queued, all waiters wake so popOrWait
            // sees the empty pool and returns null.
            if (liveNodes == 0 && activeWorkers == 0) nodeAvailable.signalAll();
        } finally {
            lock.unlock();
        }
    }

    public SearchNode popOrWait() {
        lock.lock();
        try {
            while (!stopRequested) {
                final SearchNode n = pollValidNodeLocked();
                if (n != null) {
                    // The caller now counts as active and must call markWorkerFinished after
                    // expanding the node, or waiters never see activeWorkers reach 0.
                    activeWorkers++;
                    return n;
                }
                // If the valid work pool is empty and no worker is currently expanding,
                // no descendants can be generated; the whole search is complete.
                if (activeWorkers == 0) {
                    nodeAvailable.signalAll();
                    return null;
                }
                try {
                    nodeAvailable.await();
                } catch (final InterruptedException ex) {
                    // The interrupt status is restored and the caller gets null, the same result
                    // as on completion.
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
            return null;
        } finally {
            lock.unlock();
        }
    }

    /** Must be called while holding lock. */
    private SearchNode pollValidNodeLocked() {
        // Estimate order is used before any incumbent exists, always when justTakeFeasible is set,
        // and otherwise whenever popCounter is a multiple of 5. So once there is an incumbent,
        // about one pop in five follows the estimate and the rest follow the best bound.
        final boolean useEstimate = !hasIncumbent
                || justTakeFeasible
                || (popCounter % 5L == 0L);
        final PriorityQueue<SearchNode> primary = useEstimate ? bestEstimateQueue : bestBoundQueue;

        // Drain the primary queue, closing stale nodes as a side effect. The secondary
        // queue will be lazily cleaned by the node.removed flag.
        while (!primary.isEmpty()) {
            final SearchNode cand = primary.poll();
            if (cand.removed) continue;
            // Proof-by-bound: do not expand a node that cannot beat the incumbent.
            cand.removed = true;
            liveNodes--;
            // A node at or above the cutoff is closed and skipped here, because the cutoff may
            // have dropped after the node was pushed.
            if (cand.parentBound >= globalCutoff - 1.0e-9) continue;
            popCounter++;
            return cand;
        }

        // Every node is in both queues, so an empty primary means everything left in the other
        // queue is already removed. Clearing both queues sets the live count back to zero.
        bestBoundQueue.clear();
        bestEstimateQueue.clear();
        liveNodes = 0;
        return null;
    }

    /**
     * Discards removed entries from the top of the best-bound queue and returns the smallest
     * parent bound among the rest, or +infinity when none remain. Nodes above the cutoff are not
     * filtered out here.
     */
    public double peekBestOpenBound() {
        lock.lock();
        try {
            while (!bestBoundQueue.isEmpty()) {
                final SearchNode top = bestBoundQueue.peek();
                if (top.removed) bestBoundQueue.poll();
                else return top.parentBound;
            }
            return Double.POSITIVE_INFINITY;
        } finally {
            lock.unlock();
        }
    }
}
