/*
 * Runs an AbortableTask as a thread; abort stops the task, then interrupts the thread.
 */
package com.fenbetia.wps;

public class AbortableThread extends Thread {
    private final AbortableTask task;

    public AbortableThread(AbortableTask task) {
        super(task);
        this.task = task;
    }

    public final void abort() {
        this.task.abort();
        interrupt();
        interrupted();
    }
}
