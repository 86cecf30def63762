/*
 * Function that turns one T input into an R result through apply.
 */
package functional;

public interface Mapper<T, R> {
    R apply(T input);
}
