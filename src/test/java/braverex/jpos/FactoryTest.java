/*
 * Tests Factory. Opening a control gets the CR service from its jpos.xml entry. An entry whose
 * serviceClass is missing or names no class ends in JPOS_E_NOSERVICE. Creating a Factory writes
 * its trace into an existing jpos.log.
 */
package braverex.jpos;

import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import jpos.CashDrawer;
import jpos.JposConst;
import jpos.JposException;
import jpos.config.simple.SimpleEntry;
import org.junit.Test;

public class FactoryTest {

  @Test
  public void loaderCreatesTheServiceNamedInJposXml() throws Exception {
    CashDrawer cd = new CashDrawer();
    cd.open("CashDrawer");
    try {
      assertEquals("Braverex JavaPOS CR Service", cd.getDeviceServiceDescription());
    } finally {
      cd.close();
    }
  }

  @Test
  public void entryWithoutAServiceThatCanBeMadeEndsInNoService() {
    SimpleEntry entry = new SimpleEntry();
    // The first pass has no serviceClass at all, and the second names a class that does not exist.
    // The same entry is reused, and addProperty runs only on the second pass.
    for (String service : new String[] { null, "braverex.jpos.NoSuchService" }) {
      if (service != null) entry.addProperty("serviceClass", service);
      try {
        new Factory().createInstance("NoService", entry);
        fail("created a service for " + service);
      } catch (JposException e) {
        assertEquals(JposConst.JPOS_E_NOSERVICE, e.getErrorCode());
      }
    }
  }

  @Test
  public void freshJposLogReceivesTheTrace() throws Exception {
    File log = new File("jpos.log");
    PrintStream err = System.err;
    try {
      // The file starts empty, so any trace found afterwards came from this Factory.
      Files.write(log.toPath(), new byte[0]);
      new Factory();
      System.err.flush();
      assertTrue(new String(Files.readAllBytes(log.toPath())).contains("ft --- Factory cntr"));
    } finally {
      // System.err now writes to jpos.log. It is closed before the saved stream is put back and
      // the file deleted.
      System.err.close();
      System.setErr(err);
      log.delete();
    }
  }
}
