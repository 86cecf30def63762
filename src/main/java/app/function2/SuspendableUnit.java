/*
 * Narrows Suspendable to callables whose result type is Kotlin Unit.
 */
package app.function2;

import kotlin.Unit;

public interface SuspendableUnit<V> extends Suspendable<Unit> {

}
