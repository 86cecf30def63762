/*
 * Stand-in for the analytics connector interface of a library not served here (Firebase): the code
 * only names it as a type, so it declares no member.
 */
package app.analytics;

public interface Analytics {
}
