package com.apptimize;

/** Owner of TimeSpan records. */
class TimeTracker {
}
