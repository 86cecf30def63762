/*
 * Lazily creates one shared holder of RxJava computation, IO and new-thread schedulers. Each
 * scheduler comes from the registered schedulers hook when the hook supplies one, and a default is
 * created otherwise. getInstance publishes the holder with compare-and-set, so concurrent first
 * callers agree on one instance and any losing caller shuts down the schedulers it built.
 */
package app.scheduler;

import java.util.concurrent.atomic.AtomicReference;

import rx.Scheduler;

import rx.internal.schedulers.SchedulerLifecycle;

import rx.plugins.RxJavaSchedulersHook;

import rx.plugins.RxJavaPlugins;

/**
 * Holds a single shared set of schedulers, exposed through {@link #getNewThreadScheduler()}.
 */
public final class SchedulerHolder {
    private final Scheduler computationScheduler;
	private final Scheduler ioScheduler;
	private final Scheduler newThreadScheduler;

    /**
     * Stays null until the first getNewThreadScheduler call; once set, it is never replaced.
     */
    private static final AtomicReference<SchedulerHolder> instance = new AtomicReference<SchedulerHolder>();

    private SchedulerHolder() {
        // A null scheduler from the hook means none is configured for that slot, so a fresh
        // default is created.
        RxJavaSchedulersHook config = RxJavaPlugins.getInstance().getSchedulersHook();
        Scheduler computation = config.getComputationScheduler();

        if (computation != null) {
            computationScheduler = computation;
        } else {
            computationScheduler = RxJavaSchedulersHook.createComputationScheduler();
        }

		Scheduler io = config.getIOScheduler();
        if (io != null) {
            ioScheduler = io;
        } else {
            ioScheduler = RxJavaSchedulersHook.createIoScheduler();
        }

		Scheduler newThread = config.getNewThreadScheduler();
        if (newThread != null) {
            newThreadScheduler = newThread;
        } else {
            newThreadScheduler = RxJavaSchedulersHook.createNewThreadScheduler();
        }
    }

    private static SchedulerHolder getInstance() {
        for (;;) {
            SchedulerHolder current = instance.get();
            if (current != null) {
                return current;
            }
            // Several threads can build holders at once. Only the compareAndSet winner is
            // published; a loser shuts down its own schedulers and loops to read the winner's
            // holder.
            current = new SchedulerHolder();
            if (instance.compareAndSet(null, current)) {
                return current;
            } else {
                current.shutdownAll();
            }
        }
    }

    public static Scheduler getNewThreadScheduler() {
        return getInstance().newThreadScheduler;
    }

	/**
	 * Only schedulers that are SchedulerLifecycle instances are shut down here. Any other scheduler is left
	 * untouched.
	 */
	synchronized void shutdownAll() {
        if (computationScheduler instanceof SchedulerLifecycle) {
            ((SchedulerLifecycle)this.computationScheduler).shutdown();
        }
		if (this.ioScheduler instanceof SchedulerLifecycle) {
            ((SchedulerLifecycle)this.ioScheduler).shutdown();
        }
		if (this.newThreadScheduler instanceof SchedulerLifecycle) {
            ((SchedulerLifecycle)this.newThreadScheduler).shutdown();
        }
    }
}
