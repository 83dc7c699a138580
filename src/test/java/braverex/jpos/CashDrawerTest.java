/*
 * Tests the cash drawer service through the JavaPOS CashDrawer control on three connections. A USB
 * drawer keeps its state in the file usbcr under JPOSFLEX_DIR, a LAN printer takes a TCP
 * connection on port 9100 and has a UDP responder on port 6000, and a parallel port writes to the
 * file lp0. Each test opens a control by its jpos.xml name, claims and enables it, and then checks
 * what the service wrote or reported: file contents, the byte the printer socket receives, status
 * events and DrawerOpened. Status events go into a CopyOnWriteArrayList, which await polls.
 */
package braverex.jpos;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jpos.CashDrawer;
import jpos.CashDrawerConst;
import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.config.simple.SimpleEntry;
import jpos.loader.JposServiceLoader;
import org.junit.Test;

public class CashDrawerTest {

  static final File DIR = new File(System.getenv().getOrDefault("JPOSFLEX_DIR", "."));

  // the control, with the service it was handed
  static class Drawer extends CashDrawer {
    /**
     * Casts the protected service field that the JavaPOS control sets on open. Before open it is
     * null, and so is the result.
     */
    CrService service() { return (CrService) service; }
  }

  /**
   * Brings a control from new to enabled. Callers pair it with end, which undoes the steps in
   * reverse order.
   */
  static CashDrawer enabled(String name) throws JposException {
    CashDrawer cd = new CashDrawer();
    cd.open(name);
    cd.claim(1000);
    cd.setDeviceEnabled(true);
    return cd;
  }

  static void end(CashDrawer cd) throws JposException {
    cd.setDeviceEnabled(false);
    cd.release();
    cd.close();
  }

  /**
   * Polls up to 50 times at 50 ms, about 2.5 s in all, and stops early once the status is in the
   * list.
   */
  static void await(List<Integer> events, int status) throws InterruptedException {
    for (int n = 0; n < 50 && !events.contains(status); n++) Thread.sleep(50);
    assertTrue("status " + status + " in " + events, events.contains(status));
  }

  @Test(timeout = 20000)
  public void usbDrawerOpensReportsAndCloses() throws Exception {
    File usbcr = new File(DIR, "usbcr");
    // Writing 1 first makes the drawer read closed, so the open that follows is a change the
    // service reports. openDrawer then leaves 0 in the same file.
    Files.write(usbcr.toPath(), "1\n".getBytes());
    List<Integer> events = new CopyOnWriteArrayList<>();
    CashDrawer cd = new CashDrawer();
    cd.addStatusUpdateListener(e -> events.add(e.getStatus()));
    cd.open("CashDrawer");
    cd.claim(1000);
    cd.setDeviceEnabled(true);
    cd.openDrawer();
    assertEquals("0", new String(Files.readAllBytes(usbcr.toPath())).trim());
    await(events, CashDrawerConst.CASH_SUE_DRAWEROPEN);
    assertTrue(cd.getDrawerOpened());

    // Clearing the list means the DRAWERCLOSED that await looks for must come from this close.
    events.clear();
    Files.write(usbcr.toPath(), "1\n".getBytes());
    // Returns once the service reads the 1 written above. The beep timeout is 5000, with frequency
    // and duration 0.
    cd.waitForDrawerClose(5000, 0, 0, 50);
    await(events, CashDrawerConst.CASH_SUE_DRAWERCLOSED);
    assertFalse(cd.getDrawerOpened());
    end(cd);
  }

  // the LAN printer takes the connection the enabled drawer made; openDrawer sends it the open code
  static void printerGetsTheOpenCode(ServerSocket tcp, CashDrawer cd) throws Exception {
    // Both the accept and the read wait at most 5 s, so a missing connection or byte fails with a
    // SocketTimeoutException instead of hanging. end runs while the printer socket is still open.
    tcp.setSoTimeout(5000);
    try (Socket printer = tcp.accept()) {
      assertTrue(cd.getDeviceEnabled());
      cd.openDrawer();
      printer.setSoTimeout(5000);
      assertEquals('1', printer.getInputStream().read());
      end(cd);
    }
  }

  @Test(timeout = 30000)
  public void lanDrawerGetsTheOpenCodeAndAClosedPortLeavesItDisabledTillItOpens() throws Exception {
    InetAddress lo = InetAddress.getLoopbackAddress();
    // The responder answers every datagram with four zero bytes. When the socket closes at the end
    // of the try, receive throws and the thread ends.
    try (DatagramSocket udp = new DatagramSocket(6000, lo)) {
      Thread status = new Thread(() -> {
        byte[] buf = new byte[64];
        try {
          while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            udp.receive(p);
            udp.send(new DatagramPacket(new byte[] { 0, 0, 0, 0 }, 4, p.getSocketAddress()));
          }
        } catch (Exception closed) {
        }
      });
      status.start();
      try (ServerSocket tcp = new ServerSocket(9100, 1, lo)) {
        printerGetsTheOpenCode(tcp, enabled("CashDrawerLAN"));
      }

      CashDrawer cd = new CashDrawer();
      cd.open("CashDrawerLAN");
      cd.claim(1000);
      // The control is claimed but not enabled, so checkHealth must fail with JPOS_E_DISABLED.
      try {
        cd.checkHealth(JposConst.JPOS_CH_INTERNAL);
        fail("checkHealth before enable");
      } catch (JposException e) {
        assertEquals(JposConst.JPOS_E_DISABLED, e.getErrorCode());
      }
      // With nothing listening on 9100, the enable does not throw but leaves DeviceEnabled false.
      cd.setDeviceEnabled(true);
      assertFalse(cd.getDeviceEnabled());
      // the printer is switched on: the next enable opens the port
      try (ServerSocket tcp = new ServerSocket(9100, 1, lo)) {
        // With the listener bound, this second enable opens the connection that
        // printerGetsTheOpenCode accepts.
        cd.setDeviceEnabled(true);
        printerGetsTheOpenCode(tcp, cd);
      }
    }
  }

  @Test(timeout = 20000)
  public void usbDrawerWithoutOpenCodeKeepsItsPaceAndCloseWhileEnabledStopsTheReader() throws Exception {
    // Copies the CashDrawer entry under a new name without openCode, so the entry the other tests
    // use stays as it is.
    JposEntryRegistry registry = JposServiceLoader.getManager().getEntryRegistry();
    JposEntry entry = ((SimpleEntry) registry.getJposEntry("CashDrawer")).copy();
    entry.removeProperty("openCode");
    registry.addJposEntry("CashDrawerNoCode", entry);
    Drawer cd = new Drawer();
    cd.open("CashDrawerNoCode");
    cd.claim(1000);
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    PrintStream err = System.err;
    // Standard error is captured for one second after enabling. finally restores it even when
    // setDeviceEnabled throws.
    System.setErr(new PrintStream(log, true));
    try {
      cd.setDeviceEnabled(true);
      Thread.sleep(1000);
    } finally {
      System.setErr(err);
    }
    // the reader polls every 200 ms, a poll that fails too
    int errors = log.toString().split("CrRead run error!").length - 1;
    assertTrue(errors + " failed polls in a second", errors < 10);

    // The reader thread is taken before close, so the join can show that close ends it within 2 s.
    PortObj po = cd.service().po;
    Thread reader = po.uRD[po.pNum].rThread;
    cd.close();
    reader.join(2000);
    assertFalse(reader.isAlive());
  }

  @Test(timeout = 20000)
  public void parallelDrawerGetsTheOpenCode() throws Exception {
    // Deleting lp0 first means the file afterwards holds only what this openDrawer wrote, the
    // single byte 1.
    File lp0 = new File(DIR, "lp0");
    lp0.delete();
    CashDrawer cd = enabled("CashDrawerLPT");
    cd.openDrawer();
    end(cd);
    assertEquals("1", new String(Files.readAllBytes(lp0.toPath())));
  }
}
