// Stand-in for Crashlytics (a crash reporting service): reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
