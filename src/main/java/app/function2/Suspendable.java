package app.function2;

import app.core.Deferred;

/**
 * Redeclared here so the isSuspend declarations inherited from both parents meet in one override.
 */
public interface Suspendable<R> extends ThreadRepository<R>, Deferred<R> {
	@Override
	boolean isSuspend();
}
