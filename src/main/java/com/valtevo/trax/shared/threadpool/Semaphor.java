/*
 * A notify sent while nobody waits is remembered, so the next waitS returns at once. Several
 * notifies collapse into one, and every wait, timed out or not, clears the flag.
 */
package com.valtevo.trax.shared.threadpool;

/**
 * Wait/notify that keeps a notify sent while nobody waits for the next wait.
 */
public class Semaphor {
	private boolean signalled = false;

	public synchronized void waitS(long millis) throws InterruptedException {
		if (!signalled) {
			wait(millis);
		}
		signalled = false;
	}

	public synchronized void notifyAllS() {
		signalled = true;
		notifyAll();
	}
}
