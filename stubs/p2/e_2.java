/*
 * Stand-in for the component container of a library not served here (Firebase components): the
 * code only passes it on, so it declares no member.
 */
package p2;

public interface e_2 {
}
