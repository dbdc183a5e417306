/*
 * Runs queued tasks and timed tasks one after another on the single thread that calls run(), while
 * other threads add work through execute, executeFirst, addPeriodicTask and executeLater. Each
 * cycle waits on lock until a one-shot task is queued or the shortest period has passed. It then
 * copies the queue under locker, runs the copies outside the lock, and then runs the periodic
 * tasks that are ready. die() ends the loop, after which cleanup tasks run, then any work queued
 * during cleanup, then the final task. A task that throws is logged and the loop goes on.
 */
package com.valtevo.trax.shared.threadpool;

import android.util.Log;

import java.util.Vector;

public class SingleCPUThread implements Runnable, ThreadScheduler {
    private Runnable[] cleanUpTasks;
    private Runnable finalTask;
    /**
     * One-shot tasks waiting for the next cycle; every access from callers and from run() is
     * guarded by locker.
     */
    private Vector cpuTasks = new Vector();
    private Vector periodicTasks = new Vector();
    /**
     * Scratch lists that only run() touches; they are refilled each cycle so tasks run without
     * locker held.
     */
    private Vector tmpCpuTasks = new Vector();
    private Vector tmpPeriodicTasks = new Vector();
    /**
     * Stays null until run() ends with cleanup tasks, and from then on execute and executeFirst
     * add work here instead of cpuTasks.
     */
    private Vector postCleanUpTasks;
    private Semaphor lock = new Semaphor();
    private boolean running = true;
    /**
     * Greatest common divisor of all periods, so waking at this interval lands on multiples of
     * every period; MAX_VALUE means there are no periodic tasks.
     */
    private int smallestPeriodicity = Integer.MAX_VALUE;
    private long lastPeriodicRun = System.currentTimeMillis();

    // statistic data
    private long periodicTasksDone = 0;
    private long cpuTasksScheduled = 0;
    private long cpuTasksDone = 0;
    private Object locker = new Object();

    /**
     * adds a runnable at the end of the tasks queue
     * @param task runnable to add
     */
    @Override
    public void execute(Runnable task) {
        // During shutdown cleanup the task goes to the post-cleanup list and is not counted in
        // cpuTasksScheduled.
        if (this.postCleanUpTasks != null) {
            this.postCleanUpTasks.addElement(task);
        }
        else {
            synchronized (this.locker) {
                this.cpuTasksScheduled++;
                this.cpuTasks.addElement(task);
            }

            this.lock.notifyAllS();
        }
    }

    /**
     * adds a runnable at the beginnnig of the tasks queue into the next cycle
     * @param task runnable to add
     */
    public void executeFirst(Runnable task) {
        if (this.postCleanUpTasks != null) {
            this.postCleanUpTasks.addElement(task);
        }
        else {
            synchronized (this.locker) {
                this.cpuTasksScheduled++;
                // Index 0 puts the task ahead of those still queued, but a batch already copied
                // out by run() finishes first.
                this.cpuTasks.insertElementAt(task, 0);
            }

            this.lock.notifyAllS();
        }
    }


    /**
     * adds a periodic scheduled runnable
     * @param task task to add
     * @param periodicity periodicity
     */
    @Override
    public void addPeriodicTask(Runnable task, int periodicity) {
        addPeriodicTask(task, periodicity, false);
    }

    /**
     * executes a future startet runnable
     * @param task task to run
     * @param millisInFuture executing is after that time (minimum)
     */
    @Override
    public void executeLater(Runnable task, int millisInFuture) {
        addPeriodicTask(task, millisInFuture, true);
    }

    private void addPeriodicTask(Runnable task, int periodicity, boolean singleExecution) {
        synchronized (this.locker) {
            // The first task sets the interval directly, and later ones fold in by gcd: periods
            // 300 and 500 give 100. The delay from executeLater also enters the gcd.
            this.smallestPeriodicity = (this.smallestPeriodicity == Integer.MAX_VALUE ? periodicity : gcd(this.smallestPeriodicity, periodicity));
            this.periodicTasks.addElement(new PeriodicTask(periodicity, task, singleExecution, System.currentTimeMillis()));
        }

        this.lock.notifyAllS();
    }

    /**
     * updates the periodicity of a task
     * @param task task to update
     * @param periodicity new periodicity
     */
    public void updatePeriodicity(Runnable task, int periodicity) {
        synchronized (this.locker) {
            for (int i = 0; i < this.periodicTasks.size(); i++) {
                PeriodicTask pt = (PeriodicTask) this.periodicTasks.elementAt(i);

                // Tasks are matched by identity, and only the first match is changed.
                if (pt.getTask() == task) {
                    pt.setPeriodicity(periodicity);

                    calcSmallestPeriodicity();

                    this.lock.notifyAllS();
                    break;
                }
            }
        }
    }


    /**
     * Recomputes the gcd from scratch after a change or a removal; an empty list resets it to
     * MAX_VALUE.
     */
    private void calcSmallestPeriodicity() {
        int temp = Integer.MAX_VALUE;

        for (int i = 0; i < this.periodicTasks.size(); i++) {
            PeriodicTask pt = (PeriodicTask) this.periodicTasks.elementAt(i);
            int periodicity = pt.getPeriodicity();

            if (temp == Integer.MAX_VALUE) {
                temp = periodicity;
            }
            else {
                temp = gcd(temp, periodicity);
            }
        }

        this.smallestPeriodicity = temp;
    }

    /**
     * Euclid's greatest common divisor. gcd(a, 0) returns a.
     */
    private static int gcd(int a, int b) {
        // Example: gcd(300, 500) goes to gcd(500, 300), then gcd(300, 200), gcd(200, 100),
        // gcd(100, 0), which returns 100.
        return (b != 0 ? gcd( b, a % b ) : a);
    }

    /**
     * kills the thread
     * @param cleanUpTasks array of tasks to run before kill
     * @param finalTask final task
     */
    public void die(Runnable[] cleanUpTasks, Runnable finalTask) {
        // These are read by run() only after its loop exits; die(null, null) skips both phases.
        this.cleanUpTasks = cleanUpTasks;
        this.finalTask = finalTask;

        this.running = false;
        this.lock.notifyAllS();
    }

    /**
     * simple kills the thread without post cleanup tasks
     */
    public void die() {
        die(null, null);
    }

    @Override
    public void run() {
        while (this.running) {
            try {
                long deltaT;
                while (this.running && this.cpuTasks.size() == 0) {
                    // Time left until the next periodic pass, in long arithmetic so MAX_VALUE
                    // cannot overflow: with period 100, last run at 1000 and now 1040, it waits 60
                    // ms.
                    deltaT = this.smallestPeriodicity + this.lastPeriodicRun - System.currentTimeMillis();

                    // A last-run time in the future means the clock went back, so the wait is
                    // skipped instead of lasting too long.
                    if (deltaT <= 0 || this.lastPeriodicRun > System.currentTimeMillis())
                        break;

                    this.lock.waitS(deltaT);
                }

                this.tmpCpuTasks.removeAllElements();

                int l;
                synchronized(this.locker) {
                    l = this.cpuTasks.size();
                    // Copying and clearing under the lock lets other threads keep queuing while
                    // the batch runs; tasks added meanwhile wait for the next cycle.
                    if (running && l > 0) {
                        for (int i = 0; i < l; i++) {
                            this.tmpCpuTasks.addElement(this.cpuTasks.elementAt(i));
                        }

                        this.cpuTasks.removeAllElements();
                    }
                }

                // start run CPU Tasks
                l = this.tmpCpuTasks.size();
                // Clearing running stops the batch midway, and the rest of tmpCpuTasks is dropped.
                for (int i = 0; i < l && this.running; i++) {
                    try {
                        ((Runnable) this.tmpCpuTasks.elementAt(i)).run();
                        this.cpuTasksDone++;
                    }
                    catch (Throwable e) {
                        Log.w("Ils", "[SingleCPUThread] exception ", e);
                    }
                }

                // all done now handle periodic tasks
                long ti = System.currentTimeMillis();

                // The periodic phase is skipped until at least smallestPeriodicity ms have passed
                // since the last pass, unless the clock went backwards.
                if (this.lastPeriodicRun > ti - this.smallestPeriodicity && this.lastPeriodicRun <= ti)
                    continue; // not yet ready

                PeriodicTask pt;

                this.tmpPeriodicTasks.removeAllElements();


                synchronized(this.locker) {
                    // handle periodic tasks
                    for (int i = 0; i < this.periodicTasks.size(); i++) {
                        pt = (PeriodicTask) this.periodicTasks.elementAt(i);

                        if (!pt.isAlive()) {
                            // Decrementing i keeps the element that shifted into this slot from
                            // being skipped.
                            this.periodicTasks.removeElementAt(i);
                            i--;

                            calcSmallestPeriodicity();

                            continue;
                        }

                        if (pt.isReady(ti)) {
                            this.tmpPeriodicTasks.addElement(pt);
                        }
                    }
                }

                // okay, run
                int pl = this.tmpPeriodicTasks.size();
                for (int i = 0; i < pl && this.running; i++) {
                    pt = (PeriodicTask) this.tmpPeriodicTasks.elementAt(i);

                    try {
                        // Every ready task gets the same timestamp ti from this pass.
                        pt.run(ti);

                        this.periodicTasksDone++;
                    }
                    catch (Throwable t) {
                        Log.w("Ils", "[SingleCPUThread] exception ", t);
                    }
                }

                // Stamped after the tasks finish, so the next window starts from the end of this
                // pass.
                this.lastPeriodicRun = System.currentTimeMillis();
            }
            catch (Throwable e) {
                Log.w("Ils", "[SingleCPUThread] exception ", e);
            }
        }

        if (this.cleanUpTasks != null) {
            // From here on, execute calls made by the cleanup tasks are collected and run after
            // them.
            this.postCleanUpTasks = new Vector();

            // main loop stopped, now call clean-up runnables
            int i;
            for (i = 0; i < this.cleanUpTasks.length; i++) {
                try {
                    this.cleanUpTasks[i].run();
                }
                catch (Throwable e) {
                    Log.w("Ils", "[SingleCPUThread] exception ", e);
                }
            }

            try {
                // The size is read once, so tasks queued by post-cleanup tasks do not run, and one
                // exception ends the remaining ones.
                int l = this.postCleanUpTasks.size();
                for (i = 0; i < l; i++) {
                    Runnable r = (Runnable) this.postCleanUpTasks.elementAt(i);
                    r.run();
                }
            }
            catch (Throwable e) {
                Log.w("Ils", "[SingleCPUThread] exception ", e);
            }
        }


        // The final task runs whether or not cleanup tasks were given.
        if (this.finalTask != null) {
            try {
                this.finalTask.run();
            }
            catch (Throwable e) {
                Log.w("Ils", "[SingleCPUThread] exception ", e);
            }
        }
    }
}
