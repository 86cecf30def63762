package app.mainthread;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.TimeUnit;

import rx.Scheduler;
import rx.Subscription;
import rx.exceptions.OnErrorNotImplementedException;
import rx.functions.Action0;
import rx.plugins.RxJavaPlugins;
import rx.plugins.RxJavaSchedulersHook;
import rx.subscriptions.Subscriptions;

/**
 * A scheduler which uses a {@link Handler} to queue up work.
 */
class HandlerScheduler extends Scheduler {
    private final Handler handler;

    HandlerScheduler(Looper looper) {
        this.handler = new Handler(looper);
    }

    @Override
    public Worker createWorker() {
        // Each call returns a new worker on the shared handler. Cancelling one worker removes only
        // its own messages.
        return new HandlerWorker(handler);
    }


    static final class HandlerTask implements Runnable, Subscription {

        private final Action0 action;
        private final Handler handler;
        private volatile boolean unsubscribed;

        HandlerTask(Action0 action, Handler handler) {
            this.action = action;
            this.handler = handler;
        }

        @Override
        public boolean isUnsubscribed() {
            return unsubscribed;
        }

        @Override
        public void unsubscribe() {
            // Set before removeCallbacks so that isUnsubscribed() reports true from this point on.
            unsubscribed = true;
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            // Errors are not rethrown. An OnErrorNotImplementedException gets the "Add onError"
            // message, and any other is wrapped as fatal. Both go to RxJava's error handler and then
            // straight to the thread's uncaught handler.
            try {
                action.call();
            } catch (Throwable e) {
                // fatal: report it to the error handler and to the thread's uncaught exception handler
                IllegalStateException ie;
                if (e instanceof OnErrorNotImplementedException) {
                    ie = new IllegalStateException("Exception thrown on Scheduler.Worker thread. Add `onError` handling.", e);
                } else {
                    ie = new IllegalStateException("Fatal Exception thrown on Scheduler.Worker thread.", e);
                }
                RxJavaPlugins.getInstance().getErrorHandler().handleError(ie);
                Thread thread = Thread.currentThread();
                thread.getUncaughtExceptionHandler().uncaughtException(thread, ie);
            }
        }

    }

    static class HandlerWorker extends Worker {
        private final Handler handler;
        private final RxJavaSchedulersHook hooks;
        private volatile boolean unsubscribed;

        HandlerWorker(Handler handler) {
            this.handler = handler;
            hooks = RxJavaPlugins.getInstance().getSchedulersHook();
        }

        @Override
        public boolean isUnsubscribed() {
            return unsubscribed;
        }

        @Override
        public void unsubscribe() {
            unsubscribed = true;
            // Removes every message whose obj is this worker, which is why schedule tags each
            // message.
            handler.removeCallbacksAndMessages(this);
        }

        @Override
        public Subscription schedule(Action0 action) {
            return schedule(action, 0L, TimeUnit.MILLISECONDS);
        }

        public Subscription schedule(Action0 action, long delayTime, TimeUnit unit) {

            if (unsubscribed) {
                return Subscriptions.unsubscribed();
            }

            //use delegated hooks to process this call
            action = hooks.onSchedule(action);

            HandlerTask task = new HandlerTask(action, handler);
            Message message = Message.obtain(handler, task);
            // Tags the message so that unsubscribe() can remove it.
            message.obj = this;
            // toMillis truncates, so a 500-microsecond delay becomes 0 ms and 2 seconds becomes
            // 2000 ms.
            handler.sendMessageDelayed(message, unit.toMillis(delayTime));
            // unsubscribe() may run on another thread between the first check and the send. This recheck
            // pulls the task so it won't run after cancellation.
            if (unsubscribed) {
                handler.removeCallbacks(task);
                return Subscriptions.unsubscribed();
            }
            return task;
        }
    }

}
