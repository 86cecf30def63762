package app.flow;

import app.core.u_2;

import java.util.Iterator;

import kotlin.coroutines.Continuation;

import app.flow.d_2;

public abstract class FlowCollectorBase<T> {

    public abstract Object emit(T value, Continuation<? super u_2> continuation);

    public abstract Object emitAll(Iterator<? extends T> iterator, Continuation<? super u_2> continuation);

    /**
     * A suspended result is passed back as is; any other result is replaced by the unit value
     * u_2.a.
     */
    public final Object emitAll(d_2<? extends T> sequence, Continuation<? super u_2> continuation) {
        Object emitAll = emitAll(sequence.iterator(), continuation);
        // 中断中ならその結果をそのまま返す
        if (emitAll == kotlin.coroutines.intrinsics.b_2.c()) {
            return emitAll;
        }
        return u_2.a;
    }
}
