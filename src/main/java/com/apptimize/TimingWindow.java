package com.apptimize;

/**
 * Holder grouping a Session with three long values taken straight from the constructor, which maps
 * now, windowTime and appStartedTime onto startTime, endTime and elapsed.
 */
class TimingWindow
{
    public long startTime;
    public long endTime;
    public long elapsed;
    final Session session;

    TimingWindow(Session s, long now, long windowTime, long appStartedTime){
        session = s;
        startTime = now;
        endTime = windowTime;
        elapsed = appStartedTime;
    }
}
