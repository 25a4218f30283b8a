/*
 * Checks both timers: a TickerTimer is valid once built with a time or given one by setTime and
 * then ticks, while a ComputerTimer must match the host clock and report itself valid.
 */
package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import org.junit.Test;

import xmltypes.Time;

public class TimersTest {
  @Test
  public void tickerTimerIsValidOnceSetAndTicks() throws InterruptedException {
    assertTrue(new TickerTimer(new Time("10:00:00")).isValidTime());
    TickerTimer timer= new TickerTimer();
    assertFalse(timer.isValidTime());
    timer.setTime(new Time("10:00:00"));
    assertTrue(timer.isValidTime());
    // 2.5 s after 10:00:00 expects exactly two ticks.
    Thread.sleep(2500);
    assertEquals("10:00:02", timer.getTime().toString());
  }

  @Test
  public void computerTimerFollowsTheHostClock() {
    DateTimeFormatter format= DateTimeFormatter.ofPattern("HH:mm:ss");
    ComputerTimer timer= new ComputerTimer();
    // Reading the host time before and after allows the second to change during the call.
    String before= LocalTime.now().format(format);
    String time= timer.getTime().toString();
    String after= LocalTime.now().format(format);
    assertTrue(time, time.equals(before) || time.equals(after));
    assertTrue(timer.isValidTime());
  }
}
