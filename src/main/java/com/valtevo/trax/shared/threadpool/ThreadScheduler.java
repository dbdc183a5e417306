/*
 * Schedules Runnables to run at once, after a delay or repeatedly, with times in milliseconds.
 */
package com.valtevo.trax.shared.threadpool;

/**
 * Runs tasks now, later or periodically.
 */
public interface ThreadScheduler {

	void execute(Runnable task);

	void addPeriodicTask(Runnable task, int periodicity);

	void executeLater(Runnable task, int millisInFuture);
}
