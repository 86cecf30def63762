/*
 * Single-argument function type that is also a Kotlin Function1 and redeclares its invoke.
 */
package app.function;

public interface Function1<P1, R> extends kotlin.jvm.functions.Function1<P1, R> {
    R invoke(P1 p1);
}
