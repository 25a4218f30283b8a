/*
 * Launches clock devices as separate JVM processes, finds each through a ControlPoint, and
 * exercises their actions, state queries, presentation pages and how clocks share their time. The
 * ControlPoint is started before each test and stopped after it, and every process launched
 * through clock is destroyed and awaited. A new clock is recognised by recording the UDNs already
 * known, launching, then searching until an unknown clock device appears.
 */
package device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.StateVariable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Starts clocks as their main does; run it only inside a private network namespace (see README). */
public class ClockDeviceTest {
  /**
   * Counts launches across all tests in this JVM, so each process gets its own log:
   * target/clock1.log, target/clock2.log and so on.
   */
  private static int started;
  private final List<Process> clocks= new ArrayList<>();
  private final ControlPoint ctrlPoint= new ControlPoint();

  public static Process startClock(String... args) throws IOException {
    // Uses the test's own java executable on the built classes plus every jar in target/lib; args
    // become the clock's command line, e.g. "10:00:00".
    List<String> cmd= new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
      "-cp", "target/classes" + File.pathSeparator + "target/lib/*", "device.ClockDevice"));
    cmd.addAll(List.of(args));
    return new ProcessBuilder(cmd).redirectErrorStream(true)
      .redirectOutput(new File("target/clock" + (++started) + ".log")).start();
  }

  @Before
  public void startControlPoint() {
    ctrlPoint.start();
  }

  @After
  public void stopClocks() throws InterruptedException {
    ctrlPoint.stop();
    for (Process clock : clocks) {
      clock.destroy();
      clock.waitFor();
    }
  }

  private Device clock(String... args) throws Exception {
    // Clocks already running from earlier launches in this test must not be mistaken for the new
    // one.
    Set<String> known= new HashSet<>();
    DeviceList devices= ctrlPoint.getDeviceList();
    for (int i=0; i<devices.size(); i++) {
      known.add(devices.getDevice(i).getUDN());
    }
    clocks.add(startClock(args));
    // Up to 40 searches 500 ms apart, about 20 s, before the test fails.
    for (int tries=0; tries<40; tries++) {
      ctrlPoint.search();
      Thread.sleep(500);
      devices= ctrlPoint.getDeviceList();
      for (int i=0; i<devices.size(); i++) {
        Device dev= devices.getDevice(i);
        if (dev.getDeviceType().equals("urn:schemas-upnp-org:device:clock:1") && !known.contains(dev.getUDN())) {
          return dev;
        }
      }
    }
    fail("no new clock found");
    return null;
  }

  /**
   * Posts one action and returns the named argument's value from the reply, or null if posting
   * fails. A non-null value is set into that same argument first, so one name serves as input for
   * SetTime and as output for TimeValid and GetTime.
   */
  private static String call(Device clock, String name, String argument, String value) {
    Action action= clock.getAction(name);
    if (value != null) {
      action.setArgumentValue(argument, value);
    }
    return action.postControlAction() ? action.getArgumentValue(argument) : null;
  }

  @Test
  public void actionsSetAndReadTheTime() throws Exception {
    Device clock= clock();
    assertEquals("false", call(clock, "TimeValid", "Valid", null));
    call(clock, "SetTime", "NewTime", "08:00:00");
    assertEquals("true", call(clock, "TimeValid", "Valid", null));
    // The "08:00:0" prefix tolerates up to nine seconds of ticking between calls.
    assertTrue(call(clock, "GetTime", "CurrentTime", null).startsWith("08:00:0"));
    call(clock, "SetTime", "NewTime", "eight o'clock");
    assertTrue(call(clock, "GetTime", "CurrentTime", null).startsWith("08:00:0"));
  }

  @Test
  public void stateQueriesAnswerTheClocksValues() throws Exception {
    Device clock= clock("10:00:00");
    StateVariable time= clock.getStateVariable("Time");
    assertTrue(time.postQuerylAction());
    assertTrue(time.getValue(), time.getValue().startsWith("10:00:0"));
    StateVariable valid= clock.getStateVariable("TimeValid");
    assertTrue(valid.postQuerylAction());
    assertEquals("true", valid.getValue());
  }

  @Test
  public void presentationPageShowsTheTimeAndRefreshLink() throws Exception {
    Device clock= clock("10:00:00");
    for (String uri : new String[] {"/presentation", "/refresh"}) {
      try (InputStream in= new URL(clock.getURLBase() + uri).openStream()) {
        String page= new String(in.readAllBytes(), "UTF-8");
        assertTrue(page, page.contains("10:00:0"));
        // Both pages must carry an absolute refresh link built from the device's URL base.
        assertTrue(page, page.contains("<a href=\"" + clock.getURLBase() + "/refresh\">"));
      }
    }
  }

  /**
   * Polls TimeValid up to 20 × 500 ms, then reads the time whether or not it became valid, leaving
   * the judgement to the caller's check.
   */
  private static String timeOnceValid(Device clock) throws InterruptedException {
    for (int tries=0; tries<20 && !"true".equals(call(clock, "TimeValid", "Valid", null)); tries++) {
      Thread.sleep(500);
    }
    return call(clock, "GetTime", "CurrentTime", null);
  }

  @Test
  public void unsetClocksTakeTheTimeOfValidClocksThatKeepTheirs() throws Exception {
    Device unset= clock();
    Device valid= clock("10:00:00");
    assertTrue(timeOnceValid(unset).startsWith("10:00:")); // the unset clock posted GetTime
    assertTrue(timeOnceValid(clock()).startsWith("10:00:")); // the valid clocks posted SetTime
    // A second valid clock with a different time; after 3 s each must still show its own hour, so
    // valid clocks keep their times rather than adopting each other's.
    Device other= clock("20:00:00");
    Thread.sleep(3000);
    assertTrue(call(valid, "GetTime", "CurrentTime", null).startsWith("10:00:"));
    assertTrue(call(other, "GetTime", "CurrentTime", null).startsWith("20:00:"));
  }
}
