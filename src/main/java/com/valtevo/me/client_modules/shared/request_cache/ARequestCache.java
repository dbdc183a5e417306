package com.valtevo.me.client_modules.shared.request_cache;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.valtevo.trax.shared.threadpool.SingleCPUThread;

import java.io.IOException;
import java.util.Vector;

/**
 * Provides request caching and asynchronous calling for hardware depending on
 * requests.
 * <p>
 * Required setup:
 * <ul>
 * <li>Call @init() to set a calling object and the destination thread.
 * Requests made before that are queued and executed on initialization.</li>
 * <li>Define a mechanism to deliver data from @pullData() e.g. the Http stack,
 * lower level communications.</li>
 * <li>Implementations must provide getFromCache() and addToCache() in order to
 * ensure correct caching behavior.</li>
 * <li>notifyWaiter() delivers the pulled data to waiting objects.</li>
 * </ul>
 * <p>
 * Internally, a pool of PullAgents is used to set effective work items to the
 * given destination thread.
 * 
 */
public abstract class ARequestCache {

	/**
	 * Delay before rescheduling a job while no network is connected. These waits do not count as
	 * trials.
	 */
	public static final int NO_CONNECTION_AVAILABLE_DELAY = 20000;

	public static final int IO_EXCEPTION_RETRY_DELAY = 2000;

	/**
	 * Upper bound on pullData calls per job. Only IOException retries use up trials.
	 */
	public static final int MAX_TRIALS = 3;

	/**
	 * Idle agents above this count are not pooled and are left to the garbage collector.
	 */
	private static final int MAX_PULLER_POOL_SIZE = 10;

	/**
	 * The destination thread for this stack.
	 */
	private SingleCPUThread executionThread;

	/**
	 * The instance that uses this cache. May be null if shut down.
	 */
	protected Object requestor;

	/**
	 * The context used for resolving connectivity.
	 */
	private Context context;

	/**
	 * Indicates ready state - {@link #init(Object, SingleCPUThread, Context)}
	 * must be called before the pull mechanism can be used.
	 */
	private boolean initiated = false;

	/**
	 * Pre init jobs must be executed after initialization!
	 */
	private Vector preInitJobs = new Vector();

	/**
	 * The currently unused pullers
	 */
	private Vector pullerPool = new Vector();

	/**
	 * Puller objects that have been scheduled for execution and not yet
	 * started.
	 */
	private Vector queuedPullers = new Vector();

	/**
	 * Provides the instance using this class, the thread to call returns on and
	 * the context for connectivity resolving.
	 * 
	 * @param requestor
	 * @param executionThread
	 * @param context
	 */
	public void init(Object requestor, SingleCPUThread executionThread, Context context) {
		this.requestor = requestor;
		this.executionThread = executionThread;
		this.context = context;
		// The same lock is taken by getData before it queues a job, so a job is either queued
		// before this flush or sees initiated set.
		synchronized (preInitJobs) {
			if (requestor != null) {
				// getData inserts pre-init jobs at index 0, so walking from the end submits them
				// oldest first. If requestor is null they are dropped and no waiter is notified.
				for (int i = preInitJobs.size() - 1; i >= 0; i--) {
					executionThread.execute(getOrCreateAgent((Job) preInitJobs.elementAt(i)));
				}
			}
			preInitJobs.removeAllElements();
			initiated = true;
		}
	}

	/**
	 * Retrieves the requested data. Returns cached data directly, otherwise
	 * schedules a pull whose result is delivered to the waiter.
	 * 
	 * @param request
	 *            an instance of data that is needed to both process url calls
	 *            and to understand the request (i.e. case specific cache
	 *            lookup). Specifics of the request type are beyond the scope of
	 *            this class, the request object is passed to the addToCache()
	 *            and notifyWaiter() methods.
	 * @param waiter
	 *            an instance to which the data will be returned, if available.
	 *            May be <code>null</code>.
	 * @return an instance of the requested data, or null if not cached
	 */
	public Object getData(Object request, Object waiter) {
		Object data = null;
		if (!initiated) {
			synchronized (preInitJobs) {
				// Re-checked under the lock because init may have completed while this thread was
				// waiting for it. The recursive call then takes the initiated path.
				if (initiated) {
					data = getData(request, waiter);
				} else {
					preInitJobs.insertElementAt(new Job(request, waiter), 0);
				}
			}
		} else if (requestor != null) {
			// With a null requestor (shut down), nothing is scheduled and null is returned.
			data = getCachedData(request);
			if (data == null) {
				// New requests go to the front of the thread's queue. The result reaches the
				// waiter later through notifyWaiter, and this call returns null.
				executionThread.executeFirst(getOrCreateAgent(new Job(request, waiter)));
			}
		}
		return data;
	}

	/**
	 * Indicates whether data is already available in the cache.
	 * 
	 * @param request
	 * @return The requested data, if present. May be null, if not present in
	 *         the cache.
	 */
	public Object getCachedData(Object request) {
		// Before init the subclass cache is never consulted.
		return !initiated ? null : getFromCache(request);
	}

	/**
	 * Either created a new PullAgent, for the given callParams, or returns an
	 * existing one from pool.
	 * 
	 * @param callParams
	 * @return
	 */
	private Runnable getOrCreateAgent(Job callParams) {
		PullAgent agent;
		synchronized (pullerPool) {
			if (pullerPool.isEmpty()) {
				agent = new PullAgent();
			} else {
				agent = (PullAgent) pullerPool.lastElement();
				pullerPool.removeElementAt(pullerPool.size() - 1);
			}
			/* all pullers get into queuedPullers and will be removed when started */
			queuedPullers.addElement(agent);
			agent.reset(callParams);
			return agent;
		}
	}

	/**
	 * Attempt to cancel the request associated with the given waiter. Should be
	 * called if the waiter dies or isn't interested anymore.
	 * 
	 * @param waiter
	 *            a java.lang.Object object which is the target of a running
	 *            call.
	 */
	public void abortRequest(Object waiter) {
		synchronized (pullerPool) {
			for (int i = queuedPullers.size() - 1; i >= 0; i--) {
				PullAgent currentAgent = (PullAgent) queuedPullers.get(i);
				// waiterRemoved is called once per matching queued agent. A canceled agent stays
				// queued until it runs, and it calls waiterRemoved again then.
				if (currentAgent.job.waiter != null && currentAgent.job.waiter.equals(waiter)) {
					currentAgent.cancel();
					waiterRemoved(waiter);
				}
			}
		}
	}

	/**
	 * Put the given object into the puller pool, if the pool is not yet full.
	 * 
	 * @param puller
	 *            Object
	 */
	private void recyclePuller(Runnable puller) {
		synchronized (pullerPool) {
			if (pullerPool.size() < MAX_PULLER_POOL_SIZE) {
				pullerPool.addElement(puller);
			}
		}
	}

	/**
	 * Removes the puller as pending puller. Must be called when a puller
	 * started working.
	 * 
	 * @param puller
	 */
	private void pullerStarted(Runnable puller) {
		synchronized (pullerPool) {
			queuedPullers.removeElement(puller);
		}
	}

	/**
	 * Indicates whether a network connection is available.
	 * 
	 * @return
	 */
	public boolean isMobileNetworkAccessAvailable() {
		// Needs the context given to init.
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo infos = connManager.getActiveNetworkInfo();
		return infos != null && infos.isConnected();
	}

	// //////////////////////////////
	// Abstract methods to be implemented by subsequent classes

	/**
	 * Loads data from the given request and delivers it. This request must <b>NOT</b> use any cache implementation 
	 * because the request cache already uses the {@link #getFromCache(Object)} and {@link #addToCache(Object, Object)}
	 * methods which should be implemented by implementation classes to use system dependent cache mechanisms.
	 * 
	 * @param request
	 * @return an instance of the requested data
	 * @throws IOException
	 */
	public abstract Object pullData(Object request) throws IOException;

	/**
	 * Called from {@link PullAgent} after data was pulled und right before the requesting object is notified about new data.
	 * 
	 * @param request
	 * @param modelObject
	 */
	public abstract void addToCache(Object request, Object modelObject);

	/**
	 * Checks the internal caches to see whether the request is already present.
	 * 
	 * @param request
	 * @return
	 */
	protected abstract Object getFromCache(Object request);

	/**
	 * Delivers the new data for the given waiter
	 * 
	 * @param waiter
	 * @param request 
	 * @param modelObject the delivered modelObject
	 */
	public abstract void notifyWaiter(Object waiter, Object request, Object modelObject);

	/**
	 * Indicates that the given waiter must be removed from other allocations.
	 * 
	 * @param waiter
	 */
	protected abstract void waiterRemoved(Object waiter);

	// ////////////////////////////////

	// //////////////////////////////////
	// Inner helper classes
	/**
	 * Object to handle data pulling asynchronously. On pull errors, a certain
	 * amount of trials is used.
	 * 
	 */
	private class PullAgent implements Runnable {

		private Job job;
		private boolean canceled;
		private int trials;

		{
			canceled = false;
			trials = 0;
		}

		/**
		 * Starts the actual pull of data.
		 */
		public void run() {
			// From here on, abortRequest no longer finds this agent. Later cancels only take
			// effect if they reached the agent before this point.
			pullerStarted(this);
			if (!canceled) {
				Object data = getCachedData(job.request);
				// Cached data and a shut-down requestor both skip the pull. The waiter is then
				// notified with whatever data holds, possibly null.
				if (data == null && requestor != null) {
					// The agent is rescheduled without using a trial, so it keeps waiting as long
					// as there is no connection. It is not in queuedPullers meanwhile.
					if (!isMobileNetworkAccessAvailable()) {
						executionThread.executeLater(this, NO_CONNECTION_AVAILABLE_DELAY);
						return;
					}
					// With MAX_TRIALS 3, three IOExceptions give three retries spaced by
					// IO_EXCEPTION_RETRY_DELAY. On the fourth run pullData is skipped and data
					// stays null.
					if (++trials <= MAX_TRIALS) {
						try {
							data = pullData(job.request);
						} catch (IOException ioe) {
							Log.v("Ils", "[LocationStringCache]IOException when loading.Rescheduling.");
							executionThread.executeLater(this, IO_EXCEPTION_RETRY_DELAY);
							return;
						}
					}
					// The cache is filled before the waiter is notified. This also runs with null
					// once the trials are used up.
					addToCache(job.request, data);
				}
				if (job.waiter != null && !canceled) {
					notifyWaiter(job.waiter, job.request, data);
				}
			} else {
				Log.v("Ils", "[ARequestCache] Request canceled: " + job.request + ", waiter: " + job.waiter);
			}
			if (job.waiter != null) {
				waiterRemoved(job.waiter);
			}

			// Clears the job so a pooled agent keeps no reference to the request or waiter. This
			// comes first, since another thread may take the agent from the pool at once.
			reset(null);
			recyclePuller(this);
		}

		/**
		 * Cancels the agent in case it is waiting for execution.
		 */
		public void cancel() {
			canceled = true;
		}

		/**
		 * Resets the agent for new pull.
		 * 
		 * @param callParams
		 */
		public void reset(Job callParams) {
			trials = 0;
			job = callParams;
			canceled = false;
		}
	}

	/**
	 * Pairs a request with its waiter. The waiter may be null.
	 */
	private static class Job {

		public Object request;
		public Object waiter;

		public Job(Object request, Object waiter) {
			this.request = request;
			this.waiter = waiter;
		}
	}
}
