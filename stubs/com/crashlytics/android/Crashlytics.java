// Stand-in for the Crashlytics kit (crash reporting is a hosted service not had here): a kit that reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
