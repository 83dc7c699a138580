package braverex.jpos;

import java.io.File;
import java.util.Date;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

public abstract class DeviceService implements BaseService, JposServiceInstance {

  /**
   * The delay is in milliseconds. An interruption is printed and swallowed, so the caller
   * continues early without knowing.
   */
  static void waitx( int delay) {
    try {
      Thread.sleep( delay);
    } catch( Exception ee) {
      System.err.println( " ds --- waitx failed: " + ee);
    }
  }

  Factory factory;
  /**
   * This is package-private, so only classes in this package can change the factory.
   */
  void setFactory( Factory aFactory) { factory = aFactory; }
  Factory getFactory() { return factory; }


//========================================================================================

  boolean debug;
  final boolean d_f; // the subclasses' name for debug, set once from it at construction

/**
  * Dumps the bytes of the text in several encodings (debug only)
  */
  void debugShow( String text) {
    // Nothing is printed unless debug output was turned on at construction.
    if( ! debug) return;

    System.err.println( " --- default getBytes(): dt=" + new Date());
    byte[] bytes = text.getBytes();
    for( int ii = 0; ii < bytes.length; ii++) {
      byte bb = bytes[ ii];
      System.err.print( " " + Integer.toHexString( 0xFF & bb));
      // A line break follows index 16, 32 and so on, so the first line shows 17 bytes and later
      // lines 16.
      if( ii > 0  && ( ii % 16 == 0)) System.err.println();
    }
    System.err.println();

    System.err.println( " --- Cp437 encoding:");
    try {
      // If the charset lookup throws, bytes keeps the previous encoding's result, and that is
      // printed again under this heading.
      bytes = text.getBytes( "Cp437");
    } catch( Exception ee) { ee.printStackTrace(); }
    for( int ii = 0; ii < bytes.length; ii++) {
      byte bb = bytes[ ii];
      System.err.print( " " + Integer.toHexString( 0xFF & bb));
      if( ii > 0  && ( ii % 16 == 0)) System.err.println();
    }
    System.err.println();

    System.err.println( " --- 8859_1 encoding:");
    try {
      bytes = text.getBytes( "8859_1");
    } catch( Exception ee) { ee.printStackTrace(); }
    for( int ii = 0; ii < bytes.length; ii++) {
      byte bb = bytes[ ii];
      System.err.print( " " + Integer.toHexString( 0xFF & bb));
      if( ii > 0  && ( ii % 16 == 0)) System.err.println();
    }
    System.err.println();

    System.err.println( " --- Cp1252 encoding:");
    try {
      bytes = text.getBytes( "Cp1252");
    } catch( Exception ee) { ee.printStackTrace(); }
    for( int ii = 0; ii < bytes.length; ii++) {
      byte bb = bytes[ ii];
      System.err.print( " " + Integer.toHexString( 0xFF & bb));
      if( ii > 0  && ( ii % 16 == 0)) System.err.println();
    }
    System.err.println();

    System.err.println( " --- 8859_6 encoding:");
    try {
      bytes = text.getBytes( "8859_6");
    } catch( Exception ee) { ee.printStackTrace(); }
    for( int ii = 0; ii < bytes.length; ii++) {
      byte bb = bytes[ ii];
      System.err.print( " " + Integer.toHexString( 0xFF & bb));
      if( ii > 0  && ( ii % 16 == 0)) System.err.println();
    }
    System.err.println();

    System.err.println( " --- Cp1256 encoding:");
    try {
      bytes = text.getBytes( "Cp1256");
    } catch( Exception ee) { ee.printStackTrace(); }
    for( int ii = 0; ii < bytes.length; ii++) {
      byte bb = bytes[ ii];
      System.err.print( " " + Integer.toHexString( 0xFF & bb));
      if( ii > 0  && ( ii % 16 == 0)) System.err.println();
    }
    System.err.println();

    System.err.println( " --- utf8 encoding:");
    try {
      bytes = text.getBytes( "UTF-8");
    } catch( Exception ee) { ee.printStackTrace(); }
    for( int ii = 0; ii < bytes.length; ii++) {
      byte bb = bytes[ ii];
      System.err.print( " " + Integer.toHexString( 0xFF & bb));
      if( ii > 0  && ( ii % 16 == 0)) System.err.println();
    }
    System.err.println();

    System.err.println( " --- default toChar:");
    for( int kk = 0; kk < text.length(); kk++) {
      char cc = text.charAt( kk);
      // Each char is printed as its high byte then low byte, as two separate hex values without
      // padding.
      System.err.print( " " + Integer.toHexString( 0xFF & ( cc >>> 8)));
      System.err.print( " " + Integer.toHexString( 0xFF & cc));
      // The same off-by-one grouping as above applies: the first line holds 9 chars.
      if( kk > 0  && ( kk % 8 == 0)) System.err.println();
    }
    System.err.println();
  }


//========================================================================================

/**
  * Health Check Text
  */
  protected String m_Health = "Closed";


/**
  * State information
  */
  protected boolean m_Opened = false;


/**
  * getCheckHealthText method implementation
  * @throws JposException 
  * @return Health Text
  */
  public String getCheckHealthText() throws JposException {
    if( debug) System.err.println( " ds --- in getCheckHealthText: " + new Date());
    // "Good!" after open and "Closed" before open and after close. checkHealth never changes it.
    return m_Health;
  }


  
/**
  * Setting {@link read #m_Claimed}
  */
  protected boolean m_Claimed = false;


  
/**
  * getClaimed method implementation
  * @throws JposException 
  * @return Is Device Claimed or not
  */
  public boolean getClaimed() throws JposException {
    if( debug) System.err.println( " ds --- in getClaimed: " + m_Claimed + ", " + new Date());
    return m_Claimed;
  }


    
/**
  * Setting {@link read #m_Enabled}
  */
  protected boolean m_Enabled = false;

  
/**
  * getDeviceEnabled method implementation
  * @throws JposException 
  * @return Is Device Enabled or not
  */
  public boolean getDeviceEnabled() throws JposException {
    if( debug) System.err.println( " ds --- in getDeviceEnabled: " + m_Enabled + ", " + new Date());
    return m_Enabled;
  }


  
/**
  * setDeviceEnabled method implementation
  * @throws JposException 
  * @param enabled Device Enabled: true ==> To Enable, false ==> To Disable
  */
  public void setDeviceEnabled( boolean enabled) throws JposException {
    if( debug) System.err.println( " ds --- set deviceEnabled: " + enabled + ", this=" + this + ", m_enabled=" + m_Enabled + ", " + new Date());
    // The enabled flag only changes while claimed. Calls on an unclaimed device are ignored
    // without an exception.
    if( ! m_Claimed) return;
    m_Enabled = enabled;
  }


  
/**
  * Setting {@link read #deviceServiceDescription}
  */
  protected String deviceServiceDescription = "";
  
  
  
/**
  * Get Description of Device Service
  * @throws JposException 
  * @return String description
  */
  public String getDeviceServiceDescription() throws JposException {
    if( debug) System.err.println( " ds --- in getDevServDesc: " + new Date());
    return deviceServiceDescription;
  }

  
  
/**
  * Setting {@link read #deviceServiceVersion}
  */
  protected int deviceServiceVersion = 1001000;

  
  
/**
  * Get Javapos specs version
  * @throws JposException 
  * @return int representing javapos specs version
  */
  public int getDeviceServiceVersion() throws JposException {
    if( debug) System.err.println( " ds --- in getDevServVer: " + new Date());
    return deviceServiceVersion;
  }

  
  
/**
  * Setting {@link read #m_Freezed}
  */
  protected boolean m_Freezed = false;
  

  
/**
  * Get Freeze Device Events property value
  * @throws JposException 
  * @return If we are freezing events or not
  */
  public boolean getFreezeEvents() throws JposException {
    if( debug) System.err.println( " ds --- in getFreezeEvs: " + new Date());
    return m_Freezed;
  }



/**
  * Set Freeze Device Events property
  * @throws JposException 
  * @param frozen If we are freezing events or not
  */
  public void setFreezeEvents( boolean frozen) throws JposException {
    if( debug) System.err.println( " ds --- in setFreezeEvs: " + new Date());
    m_Freezed = frozen;
  }



/**
  * Setting {@link read #physicalDeviceDescription}
  */
  protected String physicalDeviceDescription = "Braverex JavaPOS devices";



/**
  * Get Physical Device Description
  * @throws JposException 
  * @return Physical Device Description
  */
  public String getPhysicalDeviceDescription() throws JposException {
    if( debug) System.err.println( " ds --- in getPhyDevDesc: " + new Date());
    return physicalDeviceDescription;
  }



/**
  * Setting {@link read #physicalDeviceName}
  */
  protected String physicalDeviceName = "Braverex JavaPOS devices";



/**
  * Get Physical Device Name
  * @throws JposException 
  * @return Physical Device Name
  */
  public String getPhysicalDeviceName() throws JposException {
    if( debug) System.err.println( " ds --- in getPhyDevName: " + new Date());
    return physicalDeviceName;
  }



/**
  * Setting {@link read #m_State}
  */
  protected int m_State = JposConst.JPOS_S_CLOSED;



/**
  * Get State property
  * @throws JposException 
  * @return State of current JPOS instance
  */
  public int getState() throws JposException {
    if( debug) System.err.println( " ds --- in getState: " + new Date());
    return m_State;
  }



/**
  * Reference to EventCallbacks
  */
  protected EventCallbacks ecb = null;
  


/**
  * claim method implementation
  * @throws JposException 
  * @param timeout Time to allow to claim the device
  */
  public void claim( int timeout) throws JposException {
    // A claim before open is ignored without an exception, and the timeout is not used.
    if( ! m_Opened) return;
    m_Claimed = true;
    if( debug) System.err.println( " ds --- in claim");
  }


  
/**
  * Close method implementation
  * @throws JposException 
  */
  public void close() throws JposException {
    // This resets the properties to their pre-open values; the closed state matches the initial
    // m_State.
    m_Health = "Closed";
    m_Claimed = false;
    m_Enabled = false;
    deviceServiceDescription = "";
    // This reads as version 1.1.0 in the major/minor/build encoding.
    deviceServiceVersion = 1001000;
    m_Freezed = false;
    physicalDeviceDescription = "";
    physicalDeviceName = "";
    m_State = JposConst.JPOS_S_CLOSED;
  }



/**
  * checkHealth method implementation
  * @throws JposException 
  * @param level Depth of checking to perform
  */
  public void checkHealth( int level) throws JposException {
  }



/**
  * directIO method implementation
  * @throws JposException 
  * @param command Command number
  * @param data Data corresponding to command number
  * @param object Data corresponding to command number
  */
  public void directIO( int command, int[] data, Object object) throws JposException {
  }



//========================================================================================


/**
  * Constructor
  */
  public DeviceService() {

    // debug output is on while jpos.log is younger than 8 hours, an older one is deleted
    File test = new File( "jpos.log");
    // Debug output is chosen once per instance, at construction.
    try {

        debug = false;
        if( test.exists() && test.isFile()) {
          // 8 * 3600 * 1000 = 28,800,000 ms, which stays well inside int range. A log file exactly
          // 8 hours old or older is deleted, and debug stays off.
          if( System.currentTimeMillis() - test.lastModified() < 8 * 3600 * 1000) debug = true;
          else test.delete();
        }

    } catch( Exception ee) {
      // Failures to check or delete the file only leave debug false; construction still succeeds.
      System.err.println( " ds --- DeviceService failed: " + ee);
    }
    d_f = debug;
    if( debug) System.err.println( " ds --- DeviceService cntr");

    if( debug) System.err.println( " ds --- d_f=" + debug + ", dt=" + new Date());
    if( debug) System.err.println( " ds --- ctmm=" + System.currentTimeMillis());
  }


  
//========================================================================================

  String m_port;
  String m_baud;
  String m_mode; // lpt parallel port mode
  String m_ecode;
  String m_lecode;
  int m_portid;
  int m_sleep;
  int m_tata;
  boolean jp_f;
  boolean ko_f;
  boolean m_text;
  boolean ar_f;
  boolean linux;
  boolean eu_f;


/**
  * Load Port Settings
  */
  void loadPortSettings() {
    String val = null;

    try {
      // This repeats the portName and baudRate handling of open with the same fallbacks. m_portid
      // must already be set for the default port to be right.
      val = (String) jposEntry.getPropertyValue( "portName");
    } catch( Exception ee) {
      System.err.println( " ds --- get(portName) error!");
    }
    if( val != null  &&  val.length() > 0) m_port = val;
    else {
      if( m_portid == 2) m_port = "LPT1"; else
      if( m_portid == 1) m_port = "COM1"; else m_port = "USB";
    }
    if( debug) System.err.println( " ds --- portid: " + m_portid + ", " + m_port);

    try {
      val = (String) jposEntry.getPropertyValue( "baudRate");
    } catch( Exception ee) {
      System.err.println( " ds --- get(baudRate) error!");
    }
    if( debug) System.err.println( " ds --- baud: " + val);
  
    // Any value of four or more characters is accepted as is; shorter or missing values give
    // 19200.
    if( val != null  &&  val.length() >= 4) m_baud = val;
    else m_baud = "19200";
    if( debug) System.err.println( " ds --- baud: " + m_baud);
  }

//========================================================================================


/**
  * Open method implementation
  * @throws JposException 
  * @param aLogicalName Logical Name specified in jpos.xml
  * @param aEventCallbacks Reference to EventCallbacks instance
  */
  public void open( String aLogicalName, EventCallbacks aEventCallbacks) throws JposException {
    String val = "";
    ThreadGroup tgroup = Thread.currentThread().getThreadGroup();
    if( debug) System.err.println( " ds --- tgroup: " + tgroup.getName());

    // A second open on the same instance is rejected with JPOS_E_ILLEGAL before any state is
    // touched, so the settings of the first open stay intact.
    if( m_Opened) throw new JposException( JposConst.JPOS_E_ILLEGAL);

    if( debug) System.err.println( " ds --- in open: " + this);
    m_Health = "Good!";
    m_Claimed = false;
    m_Enabled = false;
    deviceServiceDescription = "Braverex JavaPOS Service";
    // This is the JavaPOS version encoding, major * 1000000 + minor * 1000 + build. Here 1007002
    // reads as 1.7.2, and the 1001000 default reads as 1.1.0.
    deviceServiceVersion = 1007002; 
    m_Freezed = false;
    physicalDeviceDescription = "A Braverex JavaPOS Service";
    physicalDeviceName = "";
    // The state becomes idle as soon as the fixed properties above are set, before any jpos.xml
    // property is read.
    m_State = JposConst.JPOS_S_IDLE;

    val = System.getProperty( "path.separator");

    // On Unix-like systems path.separator is ":", and on Windows it is ";". The linux flag is
    // derived only from this value.
    if( val.startsWith( ":")) {
       linux = true;
    } else linux = false;
    if( debug) System.err.println( " ds --- linux: " + val + ", " + linux);

    // Each getPropertyValue result is kept in the shared val. If a lookup throws, val keeps the
    // previous property's value, and the check that follows uses that value.
    try {
      val = (String) jposEntry.getPropertyValue( "productName");
    } catch( Exception ee) {
      System.err.println( " ds --- get(productName) error!");
    }
    if( debug) System.err.println( " ds --- pdn: " + val);

    try {
      val = (String) jposEntry.getPropertyValue( "deviceBus");
    } catch( Exception ee) {
      System.err.println( " ds --- get(deviceBus) error!");
    }
    if( debug) System.err.println( " ds --- dbus: " + val);

    // deviceBus must be read before portName, because the fallback port name below depends on
    // m_portid. Parallel gives 2, USB gives 30, any other non-empty bus gives 1, and a missing or
    // empty bus gives 0.
    if( val != null  &&  val.length() >= 1) {
      if( val.equalsIgnoreCase( "Parallel")) m_portid = 2; else
      if( val.equalsIgnoreCase( "USB")) m_portid = 30; else m_portid = 1;
    } else m_portid = 0;

    try {
      val = (String) jposEntry.getPropertyValue( "portName");
    } catch( Exception ee) {
      System.err.println( " ds --- get(portName) error!");
    }
    // An empty or missing portName falls back by bus: LPT1 for parallel, COM1 for any other named
    // bus, and "USB" for both USB (30) and an unset bus (0).
    if( val != null  &&  val.length() > 0) m_port = val;
    else {
      if( m_portid == 2) m_port = "LPT1"; else
      if( m_portid == 1) m_port = "COM1"; else m_port = "USB";
    }
    if( debug) System.err.println( " ds --- portid: " + m_portid + ", port=" + m_port);

    try {
      val = (String) jposEntry.getPropertyValue( "baudRate");
    } catch( Exception ee) {
      System.err.println( " ds --- get(baudRate) error!");
    }
    if( debug) System.err.println( " ds --- baud: " + val);

    // Any value of four or more characters is kept as given, without a numeric check. Shorter
    // values such as "96" fall back to 19200.
    if( val != null  &&  val.length() >= 4) m_baud = val;
    else m_baud = "19200";
    if( debug) System.err.println( " ds --- baud: " + m_baud);

    try {
      val = (String) jposEntry.getPropertyValue( "lptMode");
    } catch( Exception ee) {
      System.err.println( " ds --- get(lptMode) error!");
    }
    if( debug) System.err.println( " ds --- lptMode: " + val);

    // Only a value of exactly three characters is accepted; anything else leaves m_mode null.
    if( val != null  &&  val.length() == 3) m_mode = val;
    else m_mode = null;

    try {
      val = (String) jposEntry.getPropertyValue( "sleep");
    } catch( Exception ee) {
      System.err.println( " ds --- get(sleep) error!");
    }
    if( debug) System.err.println( " ds --- sleep: " + val);

    // Integer.decode also takes hex and octal forms, so "0x10" gives 16 and "010" gives 8. A value
    // that is not a number throws NumberFormatException out of open after the fields above are
    // already set.
    if( val != null  &&  val.length() >= 1) m_sleep = Integer.decode( val);
    else m_sleep = 800;

    // eu_f is not cleared here, unlike the other three flags. At most one flag is set by a single
    // Language value.
    jp_f = false;
    ko_f = false;
    ar_f = false;
    try {
      val = (String) jposEntry.getPropertyValue( "Language");
    } catch( Exception ee) {
      System.err.println( " ds --- get(lang) error!");
    }
    if( debug) System.err.println( " ds --- lang: " + val);

    if( val != null  &&  val.length() > 0) {
      if( val.equalsIgnoreCase( "Japanese")) jp_f = true; else
      if( val.equalsIgnoreCase( "Korean")) ko_f = true; else
      if( val.equalsIgnoreCase( "Arabic")) ar_f = true; else
      if( val.equalsIgnoreCase( "Europe")) eu_f = true;
    }
    if( debug) System.err.println( " ds --- jp_f: " + jp_f);
    if( debug) System.err.println( " ds --- ko_f: " + ko_f);
    if( debug) System.err.println( " ds --- ar_f: " + ar_f);
    if( debug) System.err.println( " ds --- eu_f: " + eu_f);

    try {
      val = (String) jposEntry.getPropertyValue( "tata");
    } catch( Exception ee) {
      System.err.println( " ds --- get(tata) error!");
    }
    if( debug) System.err.println( " ds --- tata: " + val);

    // This is parsed with Integer.decode like sleep, with the same hex and octal forms and the
    // same exception on a non-numeric value. The default is 50.
    if( val != null  &&  val.length() >= 1) m_tata = Integer.decode( val);
    else m_tata = 50;

    try {
      val = (String) jposEntry.getPropertyValue( "textMode");
    } catch( Exception ee) {
      System.err.println( " ds --- get(textMode) error!");
    }
    if( debug) System.err.println( " ds --- textMode: " + val);

    if( val != null  &&  val.equalsIgnoreCase( "Yes")) m_text = true;
    else m_text = false;

    try {
      val = (String) jposEntry.getPropertyValue( "leCode");
    } catch( Exception ee) {
      System.err.println( " ds --- get(leCode) error!");
    }
    if( debug) System.err.println( " ds --- leCode: " + val);

    // Values shorter than ten characters are replaced by the default pattern.
    if( val != null  &&  val.length() >= 10) m_lecode = val;
    else m_lecode = "%?;?;?%;?;";
    if( debug) System.err.println( " ds --- leCode: " + m_lecode);

    try {
      val = (String) jposEntry.getPropertyValue( "encoding");
    } catch( Exception ee) {
      System.err.println( " ds --- get(encoding) error!");
    }
    if( debug) System.err.println( " ds --- encoding: " + val);

    m_ecode = val;

    if( debug) System.err.println( " ds --- get rxtxP: " + System.getProperty( "gnu.io.rxtx.ParallelPorts"));
    try {
      val = (String) jposEntry.getPropertyValue( "rxtxParallel");
    } catch( Exception ee) {
      System.err.println( " ds --- get(rxtxP) error!");
    }
    if( debug) System.err.println( " ds --- rxtxP: " + val);

    // This is a JVM-wide system property. It affects every later RXTX port lookup in the process,
    // not just this service, and it is only overwritten when the entry supplies a value.
    if( val != null) System.setProperty( "gnu.io.rxtx.ParallelPorts", val);
    if( debug) System.err.println( " ds --- get rxtxP: " + System.getProperty( "gnu.io.rxtx.ParallelPorts"));

    if( debug) System.err.println( " ds --- get rxtxS: " + System.getProperty( "gnu.io.rxtx.SerialPorts"));
    try {
      val = (String) jposEntry.getPropertyValue( "rxtxSerial");
    } catch( Exception ee) {
      System.err.println( " ds --- get(rxtxS) error!");
    }
    if( debug) System.err.println( " ds --- rxtxS: " + val);

    // This is JVM-wide in the same way as the parallel port list above.
    if( val != null) System.setProperty( "gnu.io.rxtx.SerialPorts", val);
    if( debug) System.err.println( " ds --- get rxtxS: " + System.getProperty( "gnu.io.rxtx.SerialPorts"));

    String userDir = System.getProperty( "user.dir");
    if( debug) System.err.println( " ds --- user.dir: " + userDir + " : " + this);
  }


//========================================================================================

/**
  * Release method implementation
  * @throws JposException 
  */
  public void release() throws JposException {
    if( debug) System.err.println( " ds --- in release");
  }



//========================================================================================

/**
  * DeleteInstance method implementation
  * @throws JposException 
  */
  public void deleteInstance() throws JposException {
  }




//========================================================================================


/**
  * Reference to JposEntry
  */
  protected JposEntry jposEntry = null;

/**
  * JPOS Entry Setter
  * @param aJposEntry Configuration of current JPOS instance
  */
  void setJposEntry( JposEntry aJposEntry) {
    // open reads every property from this entry, so it has to be set before open. Without it, each
    // lookup fails and falls back to its default or to the previous val.
    jposEntry = aJposEntry;
  }



/**
  * JPOS Entry Getter
  * @return Configuration of current JPOS instance
  */
  JposEntry getJposEntry() {
    if( debug) System.err.println( " ds --- in getJposEntry: " + new Date());
    return jposEntry;
  }


}
