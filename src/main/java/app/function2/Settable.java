/*
 * Combines a Kotlin zero-argument property with Valued and exposes a setter typed as both a
 * suspendable Unit callable and a one-argument function.
 */
package app.function2;

import kotlin.Unit;
import kotlin.reflect.KProperty0;

import app.function.Function1;

public interface Settable<V> extends KProperty0<V>, Valued {
	interface SettableSetter<V> extends SuspendableUnit<V>, Function1<V, Unit> {

	}

	Settable.SettableSetter<V> getSetter();

}
