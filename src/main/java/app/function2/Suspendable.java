/*
 * Joins a Kotlin callable with a Function and requires implementers to report whether they
 * suspend.
 */
package app.function2;

import kotlin.Function;
import kotlin.reflect.KCallable;

public interface Suspendable<R> extends KCallable<R>, Function<R> {
	@Override
	boolean isSuspend();
}
