package com.dralerio.djremixaw;

/**
 * Asks a running task to stop; the task polls isCancelled.
 */
public interface CancelSignal {
    void cancel();

    boolean isCancelled();
}
