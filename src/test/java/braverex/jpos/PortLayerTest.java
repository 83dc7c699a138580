/*
 * Tests the port layer under the services. PortObj writes to USB, which lands in the file usbpd
 * under JPOSFLEX_DIR, and to LAN over TCP 9100 on loopback. The test also covers its utf8 encoder,
 * ByteArray and DataList.
 */
package braverex.jpos;

import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class PortLayerTest {

  /**
   * Two CJK characters, each taking more than one byte in both Shift_JIS and UTF-8.
   */
  static final String JAPANESE = "\u65e5\u672c";

  @Test(timeout = 20000)
  public void textWritesSendTheWholeTextInThePortsEncoding() throws Exception {
    File usbpd = new File(CashDrawerTest.DIR, "usbpd");
    usbpd.delete();
    // The port name USB sends writes to usbpd. wComm returns 0 once the whole text is written, and
    // open and close take the same argument.
    PortObj usb = new PortObj(null, null, "USB", "19200", null);
    usb.open(3);
    assertEquals(0, usb.wComm("Hello", 1));
    usb.close(3);
    assertEquals("Hello", new String(Files.readAllBytes(usbpd.toPath())));

    try (ServerSocket tcp = new ServerSocket(9100, 1, InetAddress.getLoopbackAddress())) {
      PortObj lan = new PortObj(null, null, "127.0.0.1", "19200", null);
      // setecode is called before open, so the LAN write encodes in Shift_JIS. readAllBytes ends
      // when close shuts the connection.
      lan.setecode("Shift_JIS");
      lan.open(2);
      try (Socket printer = tcp.accept()) {
        assertEquals(0, lan.wComm(JAPANESE, 1));
        lan.close(2);
        InputStream in = printer.getInputStream();
        assertArrayEquals(JAPANESE.getBytes("Shift_JIS"), in.readAllBytes());
      }
    }
  }

  @Test
  public void utf8EncodesCharactersAbove127() {
    // Covers UTF-8 sequences of one, two, three and four bytes: a, é, the CJK characters, and a
    // surrogate pair.
    String s = "a\u00e9" + JAPANESE + "\ud83d\ude00";
    assertArrayEquals(s.getBytes(StandardCharsets.UTF_8), PortObj.utf8(s));
  }

  @Test
  public void byteArrayKeepsEveryByteOfAString() {
    ByteArray ba = new ByteArray();
    ba.append(JAPANESE);
    // Compared with getBytes() without a charset, that is, the platform charset.
    assertArrayEquals(JAPANESE.getBytes(), ba.getBytes());
  }

  @Test
  public void dataListPastItsLastPackHasNoId() {
    DataList dl = new DataList();
    // After next moves past the only pack, getOID gives 0.
    dl.add(new byte[] { 1 });
    dl.next();
    assertEquals(0, dl.getOID());
  }
}
