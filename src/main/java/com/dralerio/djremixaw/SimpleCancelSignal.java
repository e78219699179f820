package com.dralerio.djremixaw;

/**
 * A cancel signal that may be set from one thread and read from another.
 */
public class SimpleCancelSignal implements CancelSignal {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
