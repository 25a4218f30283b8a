/*
 * A Swing window that acts as a UPnP control point and shows one read-only page per clock device
 * it discovers. On each SSDP alive notification it looks up the matching device in the control
 * point's list, records it by UDN in knownDevices, and only on a device's first sighting, if it is
 * of the clock type, loads its presentation page into a new editor pane and subscribes to its
 * timer service. Clicking a link in a pane reloads that pane from the link. Incoming event
 * notifications are only printed.
 */
package client;

import java.awt.Container;
import java.awt.FlowLayout;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.StateVariable;
import org.cybergarage.upnp.device.NotifyListener;
import org.cybergarage.upnp.event.EventListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;

public class UI extends JFrame implements EventListener, NotifyListener {
  static public void main(String[] args) {
    new UI();
  }

  private ControlPoint ctrlPoint= new ControlPoint();
  /**
   * Devices already handled, compared by UDN; filled only by isNewDevice.
   */
  private DeviceList knownDevices= new DeviceList();
  private StateVariable timeVar;
  private FlowLayout layout= new FlowLayout();
  private Container contentPane= getContentPane();

  public UI() {
    ctrlPoint.addNotifyListener(this);
    ctrlPoint.addEventListener(this);
    // Both listeners are registered before start, so notifications received once the control point
    // runs reach this window.
    ctrlPoint.start();
    contentPane.setLayout(layout);
    setSize(200, 200);
    setVisible(true);
  }

  // device notify /////////////////////////////////////////////////

  public void deviceNotifyReceived(SSDPPacket packet) {
    // Only alive announcements are handled; byebye and other notification types are ignored.
    if ( ! packet.getNTS().equals("ssdp:alive")) {
      return;
    }
    Device dev= getDeviceFromPacket(packet);
    if (dev == null) {
      return;
    }
    // isNewDevice records every device it first sees, clock or not, so a later announcement with
    // the same UDN always takes the else branch.
    if (isNewDevice(dev)) {
      if (dev.getDeviceType().equals("urn:schemas-upnp-org:device:clock:1")) {
	String presURL= dev.getPresentationURL();
	String base= dev.getURLBase();
	System.out.println("Adding new device "  + dev);
	System.out.println("From packet " + packet );
	addClock(base+presURL);
	ctrlPoint.subscribe(dev.getService("urn:schemas-upnp-org:service:timer:1"));
      }
    }
    else {
      System.out.println("Seen this device before " + dev);
    }
  }

  private Device getDeviceFromPacket(SSDPPacket packet) {
    DeviceList alldevs= ctrlPoint.getDeviceList();
    for (int i=0; i < alldevs.size(); i++) {
      Device dev= alldevs.getDevice(i);
      // Reference comparison: only the exact packet object the control point stored with the
      // device matches.
      if (dev.getSSDPPacket() == packet) {
	return dev;
      }
    }
    System.out.println("No device found for packet " + packet);
    return null;
  }

  private boolean isNewDevice(Device dev) {
    System.out.println("UDN " + dev.getUDN());
    for (int i=0; i < knownDevices.size(); i++) {
      if (dev.getUDN().equals(knownDevices.getDevice(i).getUDN())) {
	return false;
      }
    }
    knownDevices.add(dev);
    return true;
  }

  ///////////////////////////////////////////////////////////////////
  // event notify

  public void eventNotifyReceived(String uuid, long seq, String name, String value) {
    System.out.println("UUID: \"" + uuid +"\"");
    System.out.println("Name: \"" + name +"\"");
    System.out.println("Value: \"" + value +"\"");
  }

  private void addClock(String url) {
    System.out.println("URL is " + url);
    // Show the device's presentation page in a swing-based editor pane
    final JEditorPane pane= new JEditorPane();
    try {
      pane.setPage(url);
      pane.setEditable(false);
      System.out.println("New page contents " + pane.getText());
      // The pane is added on the Swing event dispatch thread; revalidate lets the FlowLayout place
      // it. If setPage throws, the pane is never added.
      SwingUtilities.invokeLater(new Runnable() {
	public void run() {
	  contentPane.add(pane);
	  contentPane.revalidate();
	}
      });
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    pane.addHyperlinkListener(new HyperlinkListener() {
      public void hyperlinkUpdate(HyperlinkEvent e) {
	URL url= e.getURL();
	URLConnection connection= null;
	try {
	  connection= url.openConnection();
	}
	catch (IOException io) {
	  io.printStackTrace();
	  return;
	}
	connection.setUseCaches(false);
	// Only a click (ACTIVATED) reloads; entered and exited events stop here.
	if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
	  try {
	    // Clearing the document's "stream" property makes setPage reload even when the link points
	    // at the page already shown, which the refresh link does.
	    pane.getDocument().putProperty("stream", null);
	    pane.setPage(url);
	  }
	  catch (IOException ie) {
	    ie.printStackTrace();
	  }
	}
      }
    });
  }

}
