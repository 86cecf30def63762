package app.flow;

import kotlin.Unit;

import java.util.Iterator;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.sequences.Sequence;

public abstract class FlowCollectorBase<T> {

    public abstract Object emit(T value, Continuation<? super Unit> continuation);

    public abstract Object emitAll(Iterator<? extends T> iterator, Continuation<? super Unit> continuation);

    /**
     * A suspended result is passed back as is; any other result is replaced by the unit value
     * Unit.INSTANCE.
     */
    public final Object emitAll(Sequence<? extends T> sequence, Continuation<? super Unit> continuation) {
        Object result = emitAll(sequence.iterator(), continuation);
        // 中断中ならその結果をそのまま返す
        if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return result;
        }
        return Unit.INSTANCE;
    }
}
