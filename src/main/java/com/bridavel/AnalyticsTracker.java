package com.bridavel;

/**
 * Stand-in for the analytics Tracker (play-services-analytics, not served): records and sends
 * nothing.
 */
public class AnalyticsTracker {
}
