/*
 * Stand-in for the event subscriber of a library not served here (Firebase events): a plain
 * stand-in with only the members the code calls.
 */
package events;

import java.util.concurrent.Executor;

public interface EventSubscriber {
    /** An event as handed to a handler. */
    interface Event {
        Object getPayload();
    }

    /** Receives the events of one type. */
    interface Handler {
        void handle(Event event);
    }

    <T> void subscribe(Class<T> type, Executor executor, Handler handler);
}
