package app.function2;

import app.core.Unit;

import app.function.Function1;

public interface Settable<V> extends Readable<V>, Valued {
	/**
	 * A setter that takes a V, returns Unit and may also suspend.
	 */
	interface SettableSetter<V> extends SuspendableUnit<V>, Function1<V, Unit> {

	}

	Settable.SettableSetter<V> getSetter();

}
