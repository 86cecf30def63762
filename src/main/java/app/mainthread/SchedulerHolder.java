package app.mainthread;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import q5.d_2;

/**
 * Holds the scheduler instance that runs work on the main thread.
 */
public final class SchedulerHolder {

	private final static AtomicReference<SchedulerHolder> instanceRef = new AtomicReference<>();
    private final d_2 scheduler;

	private SchedulerHolder() {
        // A scheduler supplied through the hooks takes precedence. Otherwise a Handler on the main
        // looper is used.
        d_2 scheduler = r5.a_2.a().b().b();
        if (scheduler == null) {
            scheduler = new HandlerScheduler(Looper.getMainLooper());
        }
        this.scheduler = scheduler;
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
	public static d_2 getScheduler() {
        return getInstance().scheduler;
    }
    
}
