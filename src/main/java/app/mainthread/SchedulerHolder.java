package app.mainthread;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import rx.Scheduler;

/**
 * Holds the scheduler instance that runs work on the main thread.
 */
public final class SchedulerHolder {

	private final static AtomicReference<SchedulerHolder> instanceRef = new AtomicReference<>();
    private final Scheduler scheduler;

	private SchedulerHolder() {
        // A Handler on the main looper is used.
        this.scheduler = new HandlerScheduler(Looper.getMainLooper());
	}

	private static SchedulerHolder getInstance() {
		// Racing callers may each build an instance. Only the one stored first is ever returned,
		// and the others are dropped.
		for (; ; ) {
			SchedulerHolder instance = instanceRef.get();
			if (instance != null) {
				return instance;
			}
			instance = new SchedulerHolder();
			if (instanceRef.compareAndSet(null, instance)) {
				return instance;
			}
        }
    }

	/**
	 * Get a scheduler that runs its work on the main thread.
	 */
	public static Scheduler getScheduler() {
        return getInstance().scheduler;
    }
    
}
