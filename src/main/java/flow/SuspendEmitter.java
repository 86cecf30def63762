/*
 * emit takes a Continuation and returns Object, Kotlin's suspending-call shape.
 */
package flow;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

public interface SuspendEmitter {
    void reset(Object obj);

    Object emit(Object obj, Continuation<? super Unit> continuation);
}
