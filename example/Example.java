// A small POS application: it drives one device through the JavaPOS controls, by its jpos.xml name.
// Started as the README shows: java ... example/Example.java CashDrawer (or CashDrawerLAN,
// CashDrawerLPT, MSR, LineDisplay).
import java.awt.Frame;
import java.awt.TextField;
import java.util.concurrent.CountDownLatch;

import jpos.CashDrawer;
import jpos.JposException;
import jpos.LineDisplay;
import jpos.MSR;
import jpos.MSRConst;

public class Example {

  /**
   * The first argument picks the routine. Any name starting with CashDrawer, so CashDrawerLAN and
   * CashDrawerLPT as well, goes to drawer. MSR goes to msr, and every other name, LineDisplay
   * included, goes to display. With no argument, args[0] throws ArrayIndexOutOfBoundsException.
   */
  public static void main(String[] args) throws Exception {
    String name = args[0];
    if (name.startsWith("CashDrawer")) drawer(name);
    else if (name.equals("MSR")) msr(name);
    else display(name);
  }

  static void drawer(String name) throws Exception {
    CashDrawer cd = new CashDrawer();
    cd.open(name);
    cd.claim(1000);
    cd.setDeviceEnabled(true);
    cd.openDrawer();
    // Waiting 500 ms leaves time for at least two polls, so DrawerOpened shows the state after the
    // open.
    Thread.sleep(500); // the service polls the drawer every 200 ms
    System.out.println("DrawerOpened: " + cd.getDrawerOpened());
    // JPOSFLEX_DIR falls back to the working directory. CashDrawerTest writes 1 to this same file
    // to make the drawer read closed.
    System.out.println("Close the stand-in's drawer: echo 1 > "
        + System.getenv().getOrDefault("JPOSFLEX_DIR", ".") + "/usbcr");
    // Blocks until the drawer reads closed. In the JavaPOS signature, 30000 is the beep timeout,
    // not a limit on the wait, and frequency and duration 0 give no sound.
    cd.waitForDrawerClose(30000, 0, 0, 100);
    System.out.println("DrawerOpened: " + cd.getDrawerOpened());
    cd.setDeviceEnabled(false);
    cd.close();
  }

  // The card reader types the card into the focused window: this one.
  static void msr(String name) throws Exception {
    MSR msr = new MSR();
    // The latch counts a single DataEvent, and the main thread waits on it at await below.
    CountDownLatch swiped = new CountDownLatch(1);
    msr.addDataListener(e -> swiped.countDown());
    msr.open(name);
    msr.claim(1000);
    msr.setDeviceEnabled(true);
    msr.setTracksToRead(MSRConst.MSR_TR_1_2_3);
    // Under JavaPOS, DataEventEnabled falls back to false once an event is delivered, so this
    // waits for a single swipe.
    msr.setDataEventEnabled(true);
    // The window only gives the typed keystrokes somewhere to go. Its text field is never read,
    // and the track data comes from the control.
    Frame window = new Frame("Swipe a card");
    window.add(new TextField(40));
    window.pack();
    window.setVisible(true);
    System.out.println("Swipe a card into the window");
    swiped.await();
    // The track getters return byte arrays, turned into text with the platform charset. A track
    // the card lacks gives an empty array, as MsrTest checks for track 3.
    System.out.println("Track1Data: " + new String(msr.getTrack1Data()));
    System.out.println("Track2Data: " + new String(msr.getTrack2Data()));
    System.out.println("Track3Data: " + new String(msr.getTrack3Data()));
    System.out.println("AccountNumber: " + msr.getAccountNumber());
    System.out.println("Surname: " + msr.getSurname());
    System.out.println("FirstName: " + msr.getFirstName());
    System.out.println("Title: " + msr.getTitle());
    System.out.println("ExpirationDate: " + msr.getExpirationDate());
    System.out.println("ServiceCode: " + msr.getServiceCode());
    window.dispose();
    msr.setDeviceEnabled(false);
    msr.release();
    msr.close();
  }

  /**
   * Unlike drawer and msr, display catches JposException and prints the error code, the message
   * and the wrapped exception when there is one.
   */
  static void display(String name) {
    LineDisplay ld = new LineDisplay();
    try {
      ld.open(name);
      ld.claim(1000);
      // Attribute 0 is the JavaPOS normal display attribute, DISP_DT_NORMAL.
      ld.displayText("Hello", 0);
      System.out.println("displayed: Hello");
    } catch (JposException e) {
      System.out.println(name + " failed: " + e.getErrorCode() + " " + e.getMessage()
          + (e.getOrigException() != null ? ", " + e.getOrigException() : ""));
    }
  }
}
