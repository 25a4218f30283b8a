/*
 * Runs the client against a real clock process started at 10:00:00. It waits for one page showing
 * that time, then activates its refresh link until the text changes, and checks that captured
 * output mentions "Time". Output is restored and the clock killed however the test ends.
 */
package client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;

import org.junit.Test;

import device.ClockDeviceTest;

/** Needs a display (Xvfb) and a private network namespace (see README). */
public class UITest {
  @Test
  public void showsEachClocksPageReloadsItAndHearsItsEvents() throws Exception {
    PrintStream out= System.out;
    ByteArrayOutputStream printed= new ByteArrayOutputStream();
    // Redirected before UI.main so everything the UI prints lands in printed.
    System.setOut(new PrintStream(printed, true));
    UI.main(new String[0]);
    Process clock= ClockDeviceTest.startClock("10:00:00");
    try {
      UI ui= (UI) Frame.getFrames()[0];
      // Waits up to 40 × 500 ms, 20 s, for a first pane; the following 2 s pause lets any extra
      // pane appear before the count is checked.
      for (int tries=0; tries<40 && ui.getContentPane().getComponentCount() == 0; tries++) {
        Thread.sleep(500);
      }
      Thread.sleep(2000);
      assertEquals(1, ui.getContentPane().getComponentCount());
      JEditorPane pane= (JEditorPane) ui.getContentPane().getComponent(0);
      assertTrue(pane.getText(), pane.getText().contains("10:00:"));
      String shown= pane.getText();
      // Resolving "/refresh" against the page URL keeps its host and port and swaps only the path.
      pane.fireHyperlinkUpdate(new HyperlinkEvent(pane, HyperlinkEvent.EventType.ACTIVATED, new URL(pane.getPage(), "/refresh")));
      for (int tries=0; tries<20 && pane.getText().equals(shown); tries++) {
        Thread.sleep(500);
      }
      assertTrue(pane.getText(), pane.getText().contains("10:00:") && !pane.getText().equals(shown));
      assertTrue(printed.toString().contains("Name: \"Time\""));
    }
    finally {
      System.setOut(out);
      clock.destroy();
      clock.waitFor();
    }
  }
}
