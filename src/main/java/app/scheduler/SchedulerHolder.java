package app.scheduler;

import java.util.concurrent.atomic.AtomicReference;

import reactive.Scheduler;

import rx.internal.schedulers.g_2;

import plugins.SchedulerConfig;

import plugins.SchedulerPlugins;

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
        SchedulerConfig config = SchedulerPlugins.getInstance().getSchedulerConfig();
        Scheduler second = config.getFirstScheduler();

        if (second != null) {
            firstScheduler = second;
        } else {
            firstScheduler = SchedulerConfig.createFirstScheduler();
        }

		Scheduler third = config.getSecondScheduler();
        if (third != null) {
            secondScheduler = third;
        } else {
            secondScheduler = SchedulerConfig.createSecondScheduler();
        }

		Scheduler main = config.getDefaultScheduler();
        if (main != null) {
            defaultScheduler = main;
        } else {
            defaultScheduler = SchedulerConfig.createDefaultScheduler();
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
	 * Only schedulers that are g_2 instances are shut down here. Any other scheduler is left
	 * untouched.
	 */
	synchronized void shutdownAll() {
        if (firstScheduler instanceof g_2) {
            ((g_2)this.firstScheduler).shutdown();
        }
		if (this.secondScheduler instanceof g_2) {
            ((g_2)this.secondScheduler).shutdown();
        }
		if (this.defaultScheduler instanceof g_2) {
            ((g_2)this.defaultScheduler).shutdown();
        }
    }
}
