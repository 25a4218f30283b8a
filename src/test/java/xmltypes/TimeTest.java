/*
 * Checks that Time parses and prints zero-padded fields, carries into minutes and hours with a
 * midnight wrap, and rejects a missing field or an out-of-range hour or second.
 */
package xmltypes;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeTest {
  @Test
  public void parsesPrintsAndRollsOverAtMidnight() {
    assertEquals("09:05:07", new Time("09:05:07").toString());
    assertEquals("07:08:09", new Time(7, 8, 9).toString());
    Time t= new Time("23:59:59");
    t.increment();
    assertEquals("00:00:00", t.toString());
    t= new Time("10:59:59");
    t.increment();
    assertEquals("11:00:00", t.toString());
  }

  @Test
  public void refusesMalformedTimes() {
    for (String text : new String[] {"12:00", "24:00:00", "12:00:60"}) {
      try {
        new Time(text);
        throw new AssertionError("accepted " + text);
      }
      catch (IllegalArgumentException expected) {
      }
    }
  }
}
