/*
 * Callback with no arguments and no result, run through call().
 */
package functional;

public interface Action {
    void call();
}
