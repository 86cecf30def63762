package app.core;

/**
 * Read-only access to one value; this interface declares no setter.
 */
public interface ValueHolder<T> {

	/**
	 * Gets the contained value.
	 */
	
	 T getValue();

}
