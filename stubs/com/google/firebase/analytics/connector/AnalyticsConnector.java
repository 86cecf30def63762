/*
 * Stand-in for the analytics connector interface of a library not served here (Firebase): the code
 * only names it as a type, so it declares no member.
 */
package com.google.firebase.analytics.connector;

public interface AnalyticsConnector {
}
