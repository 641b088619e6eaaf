package com.apptimize;

/**
 * NodeCondition that passes when the given ViewMatcher matches either filter. The second filter is
 * checked only if the first one fails.
 */
public class EitherCondition extends NodeCondition
{
    protected EventFilter first;
    protected EventFilter second;

    public EitherCondition(EventFilter first, EventFilter second)
    {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean matches(ViewMatcher lvm)
    {
        if (lvm.matches(this.first))
            return true;

        return lvm.matches(this.second);
    }
}
