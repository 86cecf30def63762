package app.mainthread;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.TimeUnit;

import q5.d_2;
import q5.f_2;

/**
 * A scheduler which uses a {@link Handler} to queue up work.
 */
class HandlerScheduler extends d_2 {
    private final Handler handler;

    HandlerScheduler(Looper looper) {
        this.handler = new Handler(looper);
    }

    @Override
    public d_2.a_2 a() {
        // Each call returns a new worker on the shared handler. Cancelling one worker removes only
        // its own messages.
        return new HandlerWorker(handler);
    }


    static final class HandlerTask implements Runnable, f_2 {

        private final u5.a_2 action;
        private final Handler handler;
        private volatile boolean unsubscribed;

        HandlerTask(u5.a_2 action, Handler handler) {
            this.action = action;
            this.handler = handler;
        }

        @Override
        public boolean a() {
            return unsubscribed;
        }

        @Override
        public void b() {
            // Set before removeCallbacks so that a() reports true from this point on.
            unsubscribed = true;
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            // Errors are not rethrown. An error of type t5.f_2 gets the "Add onError" message, and
            // any other is wrapped as fatal. Both go to y5.d_2 and then straight to the thread's
            // uncaught handler.
            try {
                action.call();
            } catch (Throwable e) {
                // fatal: report it to the error handler and to the thread's uncaught exception handler
                IllegalStateException ie;
                if (e instanceof t5.f_2) {
                    ie = new IllegalStateException("Exception thrown on Scheduler.Worker thread. Add `onError` handling.", e);
                } else {
                    ie = new IllegalStateException("Fatal Exception thrown on Scheduler.Worker thread.", e);
                }
                y5.d_2.b().a().a(ie);
                Thread thread = Thread.currentThread();
                thread.getUncaughtExceptionHandler().uncaughtException(thread, ie);
            }
        }

    }

    static class HandlerWorker extends d_2.a_2 {
        private final Handler handler;
        private final r5.b_2 hooks;
        private volatile boolean unsubscribed;

        HandlerWorker(Handler handler) {
            this.handler = handler;
            hooks = r5.a_2.a().b();
        }

        @Override
        public boolean a() {
            return unsubscribed;
        }

        @Override
        public void b() {
            unsubscribed = true;
            // Removes every message whose obj is this worker, which is why schedule tags each
            // message.
            handler.removeCallbacksAndMessages(this);
        }

        @Override
        public f_2 c(u5.a_2 action) {
            return schedule(action, 0L, TimeUnit.MILLISECONDS);
        }

        public f_2 schedule(u5.a_2 action, long delayTime, TimeUnit unit) {

            if (unsubscribed) {
                return a6.b_2.a();
            }

            //use delegated hooks to process this call
            action = hooks.c(action);

            HandlerTask task = new HandlerTask(action, handler);
            Message message = Message.obtain(handler, task);
            // Tags the message so that b() can remove it.
            message.obj = this;
            // toMillis truncates, so a 500-microsecond delay becomes 0 ms and 2 seconds becomes
            // 2000 ms.
            handler.sendMessageDelayed(message, unit.toMillis(delayTime));
            // b() may run on another thread between the first check and the send. This recheck
            // pulls the task so it won't run after cancellation.
            if (unsubscribed) {
                handler.removeCallbacks(task);
                return a6.b_2.a();
            }
            return task;
        }
    }

}
