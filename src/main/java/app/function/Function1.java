package app.function;

import app.core.FunctionBase;

/**
 * One-argument function; its method is invoke, unlike apply in Function2.
 */
public interface Function1<P1, R> extends FunctionBase<R> {
    R invoke(P1 p1);
}
