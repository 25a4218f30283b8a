/*
 * A source of the time of day, with a flag saying whether that time is valid.
 */
package service;

import xmltypes.Time;

public interface Timer
{
    public void setTime(Time t);
    public Time getTime();
    public boolean isValidTime();
}
