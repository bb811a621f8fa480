// Stand-in of the Paper API (Folia's schedulers) for the stand-in server.
package io.papermc.paper.threadedregions.scheduler;

/** A task handed to one of the regionized schedulers. */
public interface ScheduledTask {

    /** Stops the task's runs still to come; a run under way finishes. */
    CancelledState cancel();

    enum CancelledState {
        CANCELLED_BY_CALLER,
        CANCELLED_ALREADY
    }
}
