/*
 * A UPnP clock device, described by an XML file, that answers GetTime, SetTime and TimeValid
 * actions and Time and TimeValid state queries from a pluggable Timer, and serves a small HTML
 * page showing the current time with a refresh link. It also runs its own control point: when an
 * SSDP notification matches a discovered clock device, it calls TimeValid on that device's timer
 * services and reconciles, pushing its own time to a peer that lacks a valid one or adopting a
 * peer's time when its own is invalid. setTimer must be called before start, because actions,
 * queries, page requests and reconciliation all read the timer.
 */
package device;

import java.io.File;

import org.cybergarage.http.HTTPRequest;
import org.cybergarage.http.HTTPResponse;
import org.cybergarage.http.HTTPStatus;
import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.ServiceList;
import org.cybergarage.upnp.control.ActionListener;
import org.cybergarage.upnp.control.QueryListener;
import org.cybergarage.upnp.device.InvalidDescriptionException;
import org.cybergarage.upnp.device.NotifyListener;
import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.cybergarage.util.Debug;

import service.ComputerTimer;
import service.TickerTimer;
import service.Timer;

import xmltypes.Time;

public class ClockDevice extends Device implements ActionListener, QueryListener, NotifyListener {
  static public void main(String[] args) throws InvalidDescriptionException {
    ClockDevice clock= new ClockDevice();
    // No argument gives a default TickerTimer; "computer" gives a ComputerTimer; any other first
    // argument is parsed as a Time and becomes the ticker's start time.
    if (args.length == 0) {
      clock.setTimer(new TickerTimer());
    }
    else if (args[0].equals("computer")) {
      clock.setTimer(new ComputerTimer());
    }
    else {
      clock.setTimer(new TickerTimer(new Time(args[0])));
    }
    clock.start();
  }

  /**
   * A relative path, resolved against the process's working directory.
   */
  private static final String DESCRIPTION_FILE_NAME= "description/description.xml";
  private static final String PRESENTATION_URI = "/presentation";
  private static final String REFRESH_UI = "/refresh";
  /**
   * A separate control point this device uses to discover other clocks and call their actions.
   */
  private ControlPoint ctrlPoint= new ControlPoint();
  private Timer timer;
  private Service timerService;
  private Device lastDeviceSeen;

  public ClockDevice() throws InvalidDescriptionException {
    super(new File(DESCRIPTION_FILE_NAME));
    ctrlPoint.addNotifyListener(this);
    ctrlPoint.start();

    // Set the action listeners to this
    Action gtAction= getAction("GetTime");
    gtAction.setActionListener(this);

    Action stAction= getAction("SetTime");
    stAction.setActionListener(this);

    Action tvAction= getAction("TimeValid");
    tvAction.setActionListener(this);

    // The first service in the description is taken as the timer service; only it answers state
    // queries.
    timerService= getServiceList().getService(0);
    timerService.setQueryListener(this);

    setLeaseTime(60);
  }

  public void setTimer(Timer t) {
    timer= t;
    System.out.println("Our timer service is " + timer);
  }

  /**
   * Returning true marks the action handled; any name other than the three below returns false.
   */
  public boolean actionControlReceived(org.cybergarage.upnp.Action action) {
    String name= action.getName();
    
    if (name.equals("GetTime")) {
      System.out.println("GetTime action control");
      Time t= timer.getTime();
      org.cybergarage.upnp.Argument argument= action.getArgument("CurrentTime");
      argument.setValue(t.toString());
      return true;
    }
    if (name.equals("SetTime")) {
      System.out.println("SetTime action control");
      String newTime= action.getArgument("NewTime").getValue();
      timer.setTime(new Time(newTime));
      System.out.println("SetTime action to " + newTime);
      return true;
    }
    if (name.equals("TimeValid")) {
      System.out.println("TimeValid action control");
      boolean validTime= timer.isValidTime();
      // Yields "true" or "false", the exact strings tryClockValidation compares a peer's reply
      // against.
      action.getArgument("Valid").setValue("" + validTime);
      return true;
    }
    return false;
  }

  public boolean queryControlReceived(org.cybergarage.upnp.StateVariable stateVar) {
    System.out.println("query control");
    // Queries are answered from the same timer as the actions, so Time matches what GetTime would
    // return.
    if (stateVar.getName().equals("Time")) {
      stateVar.setValue(getTime().toString());
      return true;
    }
    if (stateVar.getName().equals("TimeValid")) {
      stateVar.setValue("" + isValidTime());
      return true;
    }
    return false;
  }

  public void httpRequestRecieved(HTTPRequest httpReq) {
    System.out.println("HTTP request: "+ httpReq);
    String uri= httpReq.getURI();

    // Both prefixes send the same page; the page's link points at /refresh, so clicking it fetches
    // a fresh time. startsWith also matches longer paths such as "/presentation/x".
    if (uri.startsWith(PRESENTATION_URI)) {
      sendPage(httpReq);
    }
    else if (uri.startsWith(REFRESH_UI)) {
      sendPage(httpReq);
    }
    else {
      // Every other URI, such as description or control requests, gets the default Device
      // handling.
      super.httpRequestRecieved(httpReq);
    }
  }

  private void sendPage(HTTPRequest httpReq) {
    String timestr= getTime().toString();
    String refreshurl= "http://" + httpReq.getLocalAddress() + ":" +
      httpReq.getLocalPort() + REFRESH_UI;
    System.out.println("referesh url " + refreshurl);
    String page= "<html>\n" +
      "<head>\n" +
      "<meta http-equiv=\"Cache-Control\" content=\"no-cache\">\n" +
      "</head>\n" +
      "<body>\n" +
      "<p>\n" +
      timestr +
      "\n<br>\n" +
      "<a href=\"" + refreshurl + "\"> Refresh </a>\n" +
      "</p>\n" +
      "</body>\n" +
      "</html>\n";

    System.out.println("Sending page " + page);
    HTTPResponse httpResp= new HTTPResponse();
    httpResp.setStatusCode(HTTPStatus.OK);
    httpResp.setContent(page);
    // A cache lifetime of 0, together with the no-cache meta tag, keeps clients from reusing an
    // old time.
    httpResp.setCacheControl(0);
    httpReq.post(httpResp);
  }
  
  public void setTime(Time t) {
    System.out.println("setTime in clock device to " + t);
    timer.setTime(t);
  }

  public Time getTime() {
    return timer.getTime();
  }
  
  public boolean isValidTime() {
    return timer.isValidTime();
  }

  // device notify
  public void deviceNotifyReceived(SSDPPacket packet) {
    // Unlike the client window, every notification type is handled here, not only alive
    // announcements.
    System.out.println("New SSDPPacket, all " + packet);
    DeviceList allDevices= ctrlPoint.getDeviceList();
    Device newDevice= null;
    System.out.println("Devices: " + allDevices.size());
    for (int i=0; i<allDevices.size();i++ ) {
      if (allDevices.getDevice(i).getSSDPPacket() == packet ) {
	newDevice= allDevices.getDevice(i);
	break;
      }
    }
    if (newDevice == null) {
      return;
    }
    // Stays empty unless the matched device is a clock, in which case tryClockValidation does
    // nothing.
    ServiceList newServices= new ServiceList();
    if (newDevice.getDeviceType().equals("urn:schemas-upnp-org:device:clock:1")) {
      ServiceList devServices= newDevice.getServiceList();
      for (int i=0; i<devServices.size();i++ ) {
	Service service= devServices.getService(i);
	if (service.getServiceType().equals("urn:schemas-upnp-org:service:timer:1")) {
	  newServices.add(service);
	}	
      }
    }

    tryClockValidation(newServices);
  }

  private ServiceList getTimerServices() {
    ServiceList foundServices= new ServiceList();
    DeviceList allDevices= ctrlPoint.getDeviceList();

    System.out.println("Devices: " + allDevices.size());
    for (int i=0; i<allDevices.size();i++ ) {
      Device dev= allDevices.getDevice(i);
      if (dev.getDeviceType().equals("urn:schemas-upnp-org:device:clock:1")) {
	ServiceList devServices= dev.getServiceList();
	for (int j=0; j<devServices.size();j++ ) {
	  Service service= devServices.getService(j);
	  if (service.getServiceType().equals("urn:schemas-upnp-org:service:timer:1")) {
	    foundServices.add(service);
	  }	
	}
      }
    }
    return foundServices;
  }

  private void tryClockValidation(ServiceList timers) {
    // Turns on the library's debug output on every call.
    Debug.on();
    for (int i=0; i<timers.size(); i++) {
      Service service= (Service)timers.elementAt(i);
      System.out.println("Checking service " + service);
      org.cybergarage.upnp.Action ta= service.getAction("TimeValid");
      // A failed TimeValid call leaves that service untouched and moves on to the next one.
      if (ta.postControlAction() ){
	System.out.println("Checking TimeValid succeeded");
	String validtag= ta.getArgument("Valid").getValue();
	System.out.println("valid time? " + validtag);
	// Four cases: own valid and peer "false" pushes our time through SetTime; own invalid and peer
	// "true" adopts the peer's time; when both agree, nothing happens.
	if (isValidTime() && validtag.equals("false")) {
	  org.cybergarage.upnp.Action st= service.getAction("SetTime");
	  st.setArgumentValue("NewTime", getTime().toString());
	  st.postControlAction();
	}
	else if (! isValidTime() && validtag.equals("true")) {
	  org.cybergarage.upnp.Action gt= service.getAction("GetTime");
	  // If GetTime fails, our own time is left unchanged and the next service is checked.
	  if (!gt.postControlAction()) {
	    System.out.println("GetTime post action failed");
	    continue;
	  }
	  org.cybergarage.upnp.Argument arg= gt.getArgument("CurrentTime");
	  String argval= arg.getValue();
	  System.out.println("Arg type " + argval.getClass());
	  System.out.println("setTime in clock validation to " + arg.getValue());
	  setTime(new Time(arg.getValue()));
	}
      }
    }
  }

}
