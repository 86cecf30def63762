/*
 * Stand-in for the analytics connector interface of the Firebase measurement connector: the code
 * only names it as a type, so it declares no member.
 */
package com.google.firebase.analytics.connector;

public interface AnalyticsConnector {
}
