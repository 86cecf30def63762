package app.function2;

/**
 * Marks a value that can also be set; it declares no member of its own.
 */
public interface Valued {
}
