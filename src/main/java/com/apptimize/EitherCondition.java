package com.apptimize;

public class EitherCondition extends Condition3
{
    protected ViewInfo first;
    protected ViewInfo second;

    public EitherCondition(ViewInfo first, ViewInfo second)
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
