/*
 * Creates JavaPOS device service instances from configuration entries and decides once, at
 * construction, whether trace output is on. The constructor turns tracing on only when a jpos.log
 * file exists and was modified within the last eight hours, and then sends System.err to that
 * file. createInstance reads serviceClass from the entry, builds it through its public no-argument
 * constructor and gives the new DeviceService the entry and this factory. The d_f flag, the ocnt
 * counter and the ss scratch string are shared by every call on the same factory.
 */
package braverex.jpos;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.util.Date;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public final class Factory implements JposServiceInstanceFactory {

  /**
   * Holds whichever entry property was read last; it is only used for tracing and is overwritten
   * on each call.
   */
  String       ss;
  /**
   * Set once in the constructor; every trace line in this class depends on it.
   */
  boolean      d_f;
  /**
   * Counts createInstance calls, including calls that fail.
   */
  int          ocnt;

  public Factory(){

    File f = new File("jpos.log");
    try {
      // check current status, default: false
      d_f = false;
      // if file exists, and modified within the last 8 hrs
      if(f.exists() & f.isFile()){
        // 8*60*60*1000 = 28,800,000 ms; a file older than that is deleted and tracing stays off.
        if(System.currentTimeMillis() - f.lastModified() < 8*60*60*1000){
          d_f = true;
        }
        else {
          f.delete();
        }
      }
  
      if(d_f){
        // Opening the file without append truncates it, so each traced factory starts a fresh log.
        System.setErr(new PrintStream(new FileOutputStream("jpos.log")));
      }
    }
    catch(Exception e){
      // If the redirection fails, this message goes to the stderr that was active before.
      System.err.println(" ft --- cntr: "+e);
    }

    if(d_f){
      System.err.println(" ft --- Factory cntr");
      System.err.println(" ft --- d_f="+d_f+", dt="+new Date());
      System.err.println(" ft --- ctmm="+System.currentTimeMillis());
      System.err.println();
      System.getProperties().list(new PrintStream(System.err));
      System.err.println();
      System.err.println("Default Charset in Use="+getDefaultCharSet());
      System.err.println();
    }
  }

  private static String getDefaultCharSet() {
    // A writer created without an explicit charset reports the platform default encoding.
    OutputStreamWriter writer = new OutputStreamWriter(new ByteArrayOutputStream());
    return writer.getEncoding();
  }

  public JposServiceInstance createInstance(String logicalName, 
                                       JposEntry entry) throws JposException {
    ocnt++;

    if(d_f){
      System.err.println();
      System.err.println(" ft --- createInstance: "+this.getClass().getName());
      System.err.println(" ft --- logicalName: "+logicalName+", ocnt: "+ocnt);
      System.err.println(" ft --- entry: "+entry.getClass().getName());
      System.err.println(" ft --- this: "+this);
    }

    // Checked outside the try so a missing property gets its own message instead of the generic
    // one.
    if (!entry.hasPropertyWithName("serviceClass")) {
      throw new JposException(JposConst.JPOS_E_NOSERVICE, 
                              "The JposEntry does not contain the 'serviceClass' property");
    }
    Class       sc = null;
    JposServiceInstance si = null;
    try {

      ss = (String)entry.getPropertyValue("deviceBus");
      if(d_f) System.err.println(" ft --- db: "+ss);
      ss = (String)entry.getPropertyValue("portName");
      if(d_f) System.err.println(" ft --- ptn: "+ss);
      ss = (String)entry.getPropertyValue("vendorName");
      if(d_f) System.err.println(" ft --- vn: "+ss);
      ss = (String)entry.getPropertyValue("productName");
      if(d_f) System.err.println(" ft --- pdn: "+ss);
      ss = (String)entry.getPropertyValue("deviceCategory");
      if(d_f) System.err.println(" ft --- cat: "+ss);

      String scn = (String)entry.getPropertyValue("serviceClass");
      if(d_f) System.err.println(" ft --- scn: "+scn);

      sc = Class.forName(scn);
      if(d_f) System.err.println(" ft --- sc: "+sc.getName());

      Constructor con = sc.getConstructor( new Class[0] );
      if(d_f) System.err.println(" ft --- sc.getConstructor: "+con.getName());

      // Any reflection failure here, or a failed cast on the next line, is wrapped into
      // JPOS_E_NOSERVICE by the catch below.
      si = (JposServiceInstance)con.newInstance(new Object[0]);

      // The service class must both implement JposServiceInstance and extend DeviceService.
      DeviceService ds = (DeviceService) si;
      if(d_f) System.err.println(" ft --- ds: "+ds.getClass().getName());

      ds.setJposEntry(entry);

      ds.setFactory(this);
    }

    catch(Exception e) {
      // Printed even when tracing is off.
      System.err.println(" ft --- ci: "+e);
      throw new JposException(JposConst.JPOS_E_NOSERVICE, 
                                "Could not create the service instance!", e);
    }
    if(d_f) System.err.println(" ft --- si= "+si);
    return si;
  }
}
