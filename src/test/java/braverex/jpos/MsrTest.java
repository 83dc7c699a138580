/*
 * Tests the MSR service by feeding it the keystrokes a card reader types. swipe hands made-up key
 * events straight to every AWT key listener on the toolkit, so no window or focus is needed.
 * Before each test, the control is opened, claimed and enabled with all three tracks and
 * DataEvents on, and the status of each DataEvent is collected. next takes them in order. The
 * checks cover decoded tracks and fields, the layout of the status value, TracksToRead, sentinels,
 * FreezeEvents, clearInput and AutoDisable.
 */
package braverex.jpos;

import static org.junit.Assert.*;

import java.awt.AWTEvent;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jpos.JposConst;
import jpos.MSR;
import jpos.MSRConst;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MsrTest {

  static final String TRACK1 = "B4111111111111111^DOE/JOHN^2512101000";
  static final String TRACK2 = "4111111111111111=25121010000";
  /**
   * CARD wraps track 1 in % and ?, and track 2 in ; and ?. It has no track 3.
   */
  static final String CARD = "%" + TRACK1 + "?;" + TRACK2 + "?";

  // the control, with the service it was handed
  static class Msr extends MSR {
    MrService service() { return (MrService) service; }
  }

  Msr msr;
  List<Integer> events = new CopyOnWriteArrayList<>();

  @Before
  public void enable() throws Exception {
    msr = new Msr();
    msr.addDataListener(e -> events.add(e.getStatus()));
    msr.open("MSR");
    msr.claim(1000);
    msr.setDeviceEnabled(true);
    msr.setTracksToRead(MSRConst.MSR_TR_1_2_3);
    msr.setDataEventEnabled(true);
  }

  @After
  public void close() throws Exception {
    // Lets the cleanup run after tests that already released or closed the control.
    if (msr.getState() == JposConst.JPOS_S_CLOSED) return;
    if (msr.getClaimed()) msr.release();
    msr.close();
  }

  // the reader types the card, then Enter, into the focused window
  static void swipe(String card) {
    Label focused = new Label();
    for (char c : (card + "\n").toCharArray()) {
      // Enter ends the card. Every other character uses its extended key code, with press, typed
      // and release sent at the same time.
      int code = c == '\n' ? KeyEvent.VK_ENTER : KeyEvent.getExtendedKeyCodeForChar(c);
      long now = System.currentTimeMillis();
      for (KeyEvent e : new KeyEvent[] {
          new KeyEvent(focused, KeyEvent.KEY_PRESSED, now, 0, code, c),
          new KeyEvent(focused, KeyEvent.KEY_TYPED, now, 0, KeyEvent.VK_UNDEFINED, c),
          new KeyEvent(focused, KeyEvent.KEY_RELEASED, now, 0, code, c) }) {
        // Listeners added through Toolkit.addAWTEventListener for key events get each event
        // directly, with no focused component.
        for (AWTEventListener l : Toolkit.getDefaultToolkit().getAWTEventListeners(AWTEvent.KEY_EVENT_MASK)) {
          l.eventDispatched(e);
        }
      }
    }
  }

  // the status of the next DataEvent, or null when none comes within a second
  Integer next() throws InterruptedException {
    // Up to 50 polls of 20 ms. remove(0) takes events in the order they arrived.
    for (int n = 0; n < 50 && events.isEmpty(); n++) Thread.sleep(20);
    return events.isEmpty() ? null : events.remove(0);
  }

  @Test
  public void swipeGivesOneDataEventWithTheTracksAndFields() throws Exception {
    swipe(CARD);
    // The status holds one track length per byte: track 1 in the low byte, track 2 shifted left 8
    // bits. TRACK1 has 37 characters and TRACK2 has 28, so the status is 37 + 28 * 256 = 7205.
    assertEquals(Integer.valueOf(TRACK1.length() + (TRACK2.length() << 8)), next());
    // One swipe gives exactly one event: a second call finds none within a second.
    assertNull(next());
    assertEquals(TRACK1, new String(msr.getTrack1Data()));
    assertEquals(TRACK2, new String(msr.getTrack2Data()));
    assertEquals(0, msr.getTrack3Data().length);
    // The account number, name, expiration date and service code are parsed out of the tracks just
    // read.
    assertEquals("4111111111111111", msr.getAccountNumber());
    assertEquals("DOE", msr.getSurname());
    assertEquals("JOHN", msr.getFirstName());
    assertEquals("2512", msr.getExpirationDate());
    assertEquals("101", msr.getServiceCode());

    // The DataEvent thread is taken from the service before close, so the join shows that close
    // stops it within 2 s.
    Thread defire = msr.service().de.deThread;
    msr.release();
    msr.close();
    defire.join(2000);
    assertFalse(defire.isAlive());
  }

  @Test
  public void tracksFollowTracksToReadSentinelsAndEndSentinel() throws Exception {
    // With only track 1 requested, the status is its length alone and track 2 stays empty.
    msr.setTracksToRead(MSRConst.MSR_TR_1);
    swipe(CARD);
    assertEquals(Integer.valueOf(TRACK1.length()), next());
    assertEquals(0, msr.getTrack2Data().length);

    msr.setTracksToRead(MSRConst.MSR_TR_1_2_3);
    msr.setTransmitSentinels(true);
    // DataEventEnabled is set again because it falls back to false after each delivered event.
    msr.setDataEventEnabled(true);
    swipe(CARD);
    assertNotNull(next());
    // With TransmitSentinels on, the start and end sentinels stay in the track data, yet the
    // parsed surname is unchanged.
    assertEquals("%" + TRACK1 + "?", new String(msr.getTrack1Data()));
    assertEquals(";" + TRACK2 + "?", new String(msr.getTrack2Data()));
    assertEquals("DOE", msr.getSurname());

    msr.setTransmitSentinels(false);
    msr.setDataEventEnabled(true);
    // Track 2 lacks its closing ?, so it is dropped and only track 1's length is reported.
    swipe("%" + TRACK1 + "?;" + TRACK2);
    assertEquals(Integer.valueOf(TRACK1.length()), next());
    assertEquals(0, msr.getTrack2Data().length);
  }

  @Test
  public void freezeHoldsClearInputDropsAutoDisableDisables() throws Exception {
    // While FreezeEvents is true, the swipe's event is held, not lost: it arrives once freezing
    // ends.
    msr.setFreezeEvents(true);
    swipe(CARD);
    assertNull(next());
    msr.setFreezeEvents(false);
    assertNotNull(next());

    swipe(CARD);
    // clearInput drops the queued swipe, so turning DataEvents back on delivers nothing.
    msr.clearInput();
    msr.setDataEventEnabled(true);
    assertNull(next());

    // With AutoDisable on, delivering the swipe's event also turns the device off.
    msr.setAutoDisable(true);
    swipe(CARD);
    assertNotNull(next());
    assertFalse(msr.getDeviceEnabled());
  }
}
