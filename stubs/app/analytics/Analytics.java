/*
 * Stand-in for the analytics connector interface of the Firebase measurement connector, whose real
 * interface asks for members that the code does not implement: the code only names it as a type,
 * so it declares no member.
 */
package app.analytics;

public interface Analytics {
}
