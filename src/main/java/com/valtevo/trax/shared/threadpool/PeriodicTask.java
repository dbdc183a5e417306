/*
 * Tracks when a task is due. A caller polls isReady with the current time and then calls run,
 * which restarts the period from that time.
 */
package com.valtevo.trax.shared.threadpool;

/**
 * A task run every periodicity milliseconds, or once after that time when singleExecution.
 */
public class PeriodicTask {
	private int periodicity;
	private final Runnable task;
	private final boolean singleExecution;
	private long lastRun;
	private boolean alive = true;

	public PeriodicTask(int periodicity, Runnable task, boolean singleExecution, long now) {
		this.periodicity = periodicity;
		this.task = task;
		this.singleExecution = singleExecution;
		this.lastRun = now;
	}

	public int getPeriodicity() {
		return periodicity;
	}

	public void setPeriodicity(int periodicity) {
		this.periodicity = periodicity;
	}

	public Runnable getTask() {
		return task;
	}

	public boolean isAlive() {
		return alive;
	}

	public boolean isReady(long now) {
		// A task created at 1000 with periodicity 500 is ready from 1500 on.
		return alive && now - lastRun >= periodicity;
	}

	public void run(long now) {
		// lastRun and alive change before the task runs, so a task that throws still counts as
		// run.
		lastRun = now;
		if (singleExecution) {
			alive = false;
		}
		task.run();
	}
}
