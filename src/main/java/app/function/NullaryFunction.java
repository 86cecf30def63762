package app.function;

import app.core.FunctionBase;

/**
 * Zero-argument function; invoke takes nothing and returns R.
 */
public interface NullaryFunction<R> extends FunctionBase<R> {
    R invoke();
}
