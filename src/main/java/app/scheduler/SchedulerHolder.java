package app.scheduler;

import java.util.concurrent.atomic.AtomicReference;

import rx.Scheduler;

import rx.internal.schedulers.SchedulerLifecycle;

import rx.plugins.RxJavaSchedulersHook;

import rx.plugins.RxJavaPlugins;

/**
 * Holds a single shared set of schedulers, exposed through {@link #getDefaultScheduler()}.
 */
public final class SchedulerHolder {
    private final Scheduler firstScheduler;
	private final Scheduler secondScheduler;
	private final Scheduler defaultScheduler;

    private static final AtomicReference<SchedulerHolder> instance = new AtomicReference<SchedulerHolder>();

    /**
     * Each scheduler comes from the plugin config when it supplies one, otherwise a new one is
     * created.
     */
    private SchedulerHolder() {
        RxJavaSchedulersHook config = RxJavaPlugins.getInstance().getSchedulersHook();
        Scheduler second = config.getComputationScheduler();

        if (second != null) {
            firstScheduler = second;
        } else {
            firstScheduler = RxJavaSchedulersHook.createComputationScheduler();
        }

		Scheduler third = config.getIOScheduler();
        if (third != null) {
            secondScheduler = third;
        } else {
            secondScheduler = RxJavaSchedulersHook.createIoScheduler();
        }

		Scheduler main = config.getNewThreadScheduler();
        if (main != null) {
            defaultScheduler = main;
        } else {
            defaultScheduler = RxJavaSchedulersHook.createNewThreadScheduler();
        }
    }

    /**
     * This is lock-free lazy initialisation. Racing threads may each build a holder, but only the
     * compareAndSet winner is published. Losers shut down their own schedulers and loop to read
     * the winner.
     */
    private static SchedulerHolder getInstance() {
        for (;;) {
            SchedulerHolder current = instance.get();
            if (current != null) {
                return current;
            }
            current = new SchedulerHolder();
            if (instance.compareAndSet(null, current)) {
                return current;
            } else {
                current.shutdownAll();
            }
        }
    }

    public static Scheduler getDefaultScheduler() {
        return getInstance().defaultScheduler;
    }

	/**
	 * Only schedulers that are SchedulerLifecycle instances are shut down here. Any other scheduler is left
	 * untouched.
	 */
	synchronized void shutdownAll() {
        if (firstScheduler instanceof SchedulerLifecycle) {
            ((SchedulerLifecycle)this.firstScheduler).shutdown();
        }
		if (this.secondScheduler instanceof SchedulerLifecycle) {
            ((SchedulerLifecycle)this.secondScheduler).shutdown();
        }
		if (this.defaultScheduler instanceof SchedulerLifecycle) {
            ((SchedulerLifecycle)this.defaultScheduler).shutdown();
        }
    }
}
