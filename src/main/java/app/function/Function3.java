package app.function;

import app.core.FunctionBase;

/**
 * Three-argument function; the method is named apply, not invoke.
 */
public interface Function3<P1, P2, P3, R> extends FunctionBase<R> {
    R apply(P1 p1, P2 p2, P3 p3);
}
