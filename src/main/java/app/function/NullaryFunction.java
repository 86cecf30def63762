/*
 * Zero-argument function type that is a Kotlin Function0 and redeclares its invoke().
 */
package app.function;

import kotlin.jvm.functions.Function0;

public interface NullaryFunction<R> extends Function0<R> {
    R invoke();
}
