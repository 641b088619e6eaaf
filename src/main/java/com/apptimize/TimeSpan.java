/*
 * Mutable start and end values together with their TimeTracker.
 */
package com.apptimize;

class TimeSpan {
	long start, end;
	final TimeTracker tracker;

	TimeSpan(TimeTracker tracker, long start, long end) {
		this.tracker = tracker;
		this.start = start;
		this.end = end;
	}
}
