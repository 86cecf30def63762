/*
 * Stand-in for the task class of a library not served here (Play services tasks): the code only
 * names it as a result type, so it declares no member.
 */
package q1;

public abstract class f_2<T> {
}
