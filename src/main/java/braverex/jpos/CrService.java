/*
 * Implements the JavaPOS CashDrawer service over a PortObj in the order open, claim, enable. open
 * reads the openCode property into m_opCode and resets state, claim needs only a prior open, and
 * enabling builds and opens the port and registers this service with it. close, release and
 * disabling undo these steps, and each one calls the next lower step when it is still needed. The
 * drawer state lives in m_crOpen: CrRead updates it from its polling thread, and getDrawerOpened
 * and waitForDrawerClose read it.
 */
package braverex.jpos;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.util.Date;

import jpos.JposException;
import jpos.events.StatusUpdateListener;
import jpos.services.CashDrawerService17;
import jpos.services.EventCallbacks;

public class CrService extends DeviceService implements CashDrawerService17 {
    
    boolean  m_Opened, m_crOpen;
    int   m_ErrorLevel, m_ErrorStation, m_ResultCode, m_ResultCodeExtended;
    String  m_ErrorString, m_opCode;
    boolean [] m_run;
    boolean m_ppcr;

    int m_ver = 1007003;
    PortObj po;
    Frame msgfrm = new Frame ();
    Dialog msgbox = new Dialog ( msgfrm, false);
    
    public CrService() {
        m_run = new boolean[32];
        if ( d_f ) System.err.println (""+m_ver+", "+super.toString() +new Date ());
    }

    /**
     * Called from open, so each open starts idle, unclaimed and disabled, with the drawer taken as
     * closed.
     */
    void initvar() {
        m_Claimed = false;
        m_Enabled = false;
        m_Freezed = false;
        m_Health  = "Good!";
        m_ResultCode = jpos.JposConst.JPOS_E_NOTCLAIMED;
        m_ResultCodeExtended = 0;
        m_State = jpos.JposConst.JPOS_S_IDLE;
        m_ErrorLevel = 0;
        m_ErrorStation = 0;
        m_ErrorString = "";
        
        m_crOpen = false;

    }
    //Supported Interface Functions of CrService17
    public String getDeviceServiceDescription() throws JposException {
        return "Braverex JavaPOS CR Service";
    }
    
    public int getDeviceServiceVersion() throws JposException {
        return m_ver;
    }
    
    public String getPhysicalDeviceDescription() throws JposException {
        return "Braverex Cash Drawer";
    }
    
    public String getPhysicalDeviceName() throws JposException {
        return "";
    }
    
    public boolean getFreezeEvents() throws JposException {
        if ( d_f ) System.err.println (" cr --- in getFreezeEvents: " + new Date ());
        return m_Freezed;
    }
    
    public void setFreezeEvents(boolean freeze) throws JposException {
        if ( d_f ) System.err.println (" cr --- in setFreezeEvents: " + new Date ());
        m_Freezed = freeze;
    }
    
    /**
     * Ignored until claim. A failed enable returns without calling the superclass, so no exception
     * reaches the caller.
     */
    public void setDeviceEnabled(boolean enable) throws JposException {
        if ( d_f ) System.err.println (" cr --- set deviceEnabled: " + enable);
        
        if ( ! m_Claimed ) return;
        
        if ( enable ) { if ( setEnable () != 0) return; }
        else setDisable ();
        
        super.setDeviceEnabled (enable);
    }
    
    public void open(String logicalName, EventCallbacks ecb) throws JposException {
        String a="";
        
        if ( d_f ) System.err.println (" cr --- in open: " + new Date ());

        
        if ( m_Opened) return;
        
        super.open (logicalName, ecb);
        
        // A missing or unreadable openCode property is logged and treated like an empty one,
        // leaving m_opCode empty.
        try { a = (String) jposEntry.getPropertyValue ("openCode"); }
        catch ( Exception e) { System.err.println(" cr --- get(openCode) error! \n "+e); }
        
        if ( d_f ) System.err.println (" cr --- openCode= " +a);
        
        if ( a == null || a.length() < 1) m_opCode = "";
        else {
            if ( a.equalsIgnoreCase ("")) m_opCode = "";
            else if ( a.equalsIgnoreCase ("")) m_opCode = "";
            else if ( a.equalsIgnoreCase ("")) m_opCode = "";
            else if ( a.equalsIgnoreCase ("")) m_opCode = "";
            else m_opCode = a;
        }
        // m_ppcr is true only for codes longer than one character: a two-character code turns it
        // on, while a single character leaves it off. It selects the command path in setEnable and
        // isCrOpen.
        if ( m_opCode.length() > 1)  m_ppcr = true;
        else m_ppcr = false;
            
            initvar ();
            
            
            if ( d_f ) System.err.println (""+ecb.getEventSource());
            
            this.ecb = ecb;
            m_Opened = true;
    }
    
    /**
     * Returns 0 on success, 9 when the port reports an error after opening, or else the result of
     * the status command. A positive command result undoes the enable through setDisable.
     */
    int setEnable () {
        int res = 1;
        po = new PortObj ( null, this, m_port, m_baud, m_mode);
        
        if ( ! m_ppcr ) po.setwto (1000);
        
        po.open ( 2);
        if (po.error()) return (9);
        
        po.addcr ( this);
        
        po.startAll ();
        
        // Only a serial port with a multi-character code gets the wComm probe here; USB ports and
        // short codes count as success at once.
        if ( ! po.m_usb && m_ppcr) res = po.wComm ( "", 1);
        else res = 0;
        
        if ( d_f ) System.err.println (" cr --- out setEnable="+res+""+new Date ());
        
        if ( res > 0) setDisable ();
        
        return res;
    }
    
    public void claim(int i) throws JposException {
        
        if ( d_f ) System.err.println (" cr --- in claim : timeout="+i+""+m_ppcr+""+new Date ());
        
        if (! m_Opened) throw new JposException (jpos.JposConst.JPOS_E_CLOSED);
        
        if ( m_Claimed) return;
        

        m_Claimed = true;
    }
    
    public void close() throws JposException {
        
        if ( d_f ) System.err.println (" cr --- in close : " + new Date ());
        
        // Release disables the device first when needed, so closing from the enabled state also
        // shuts the port.
        if ( m_Claimed) release ();
        
        m_Opened = false;
        
        if ( d_f ) System.err.println (" cr --- closed : " + new Date ());
    }
    
    public void checkHealth(int i) throws JposException {
        if ( d_f ) System.err.println (" cr --- in checkHealth, "+i+""+new Date ());
        
        if (! m_Opened){
            throw new JposException( jpos.JposConst.JPOS_E_CLOSED);
        } else if (! m_Claimed){
            throw new JposException( jpos.JposConst.JPOS_E_NOTCLAIMED);
        } else if (! m_Enabled){
            throw new JposException( jpos.JposConst.JPOS_E_DISABLED);
        }
    }
    
    /**
     * Does nothing when no port was ever built. Otherwise the service is unregistered from the
     * port before the port's threads are stopped and the port is closed.
     */
    void setDisable () {
        if ( po == null) return;
        po.delcr ( this);
        po.stopAll ( 2);
        po.close ( 2);
    }
    
    public void release() throws JposException {
        
        if ( d_f ) System.err.println (" cr --- in release : " + new Date ());
        
        // Release without a claim is an error, whereas a repeated open or claim simply returns.
        if ( ! m_Claimed) {
            throw new JposException ( jpos.JposConst.JPOS_E_ILLEGAL);
        }
        
        if ( m_Enabled) setDeviceEnabled ( false);
        m_Claimed = false;
        if ( d_f ) System.err.println (" cr --- released! ");
    }
    
    public void directIO(int i, int[] ia, Object o) throws JposException {
        
        if ( d_f ) System.err.println (" cr --- in directIO : "+i+", "+this);

        
    }
    
    boolean isCrOpen () {
        if ( d_f ) System.err.println (""+new Date ());
        if ( d_f ) System.err.println (""+m_crOpen);
        
        // For a multi-character code on a serial port, the drawer is queried with wComm, and the
        // 500 ms pause gives the reply time to update m_crOpen. Otherwise the value last set by
        // the polling thread is returned.
        if ( m_ppcr && ! po.m_usb) {
            po.wComm ( "", 1);
            DeviceService.waitx ( 500);
        }
        
        if ( d_f ) System.err.println (""+m_crOpen);
        
        return m_crOpen;
    }
    
    public boolean getCapStatus() throws JposException {
        
        if ( d_f ) System.err.println (" cr --- in getCapStatus: " + new Date ());
        
        return true;
    }
    
    public boolean getDrawerOpened() throws JposException {
        
        if ( d_f ) System.err.println (" cr --- in getDrawerOpened, " +new Date ());

        
        return isCrOpen ();
    }
    
    public void openDrawer() throws JposException {
        int res;
        
        if ( d_f ) System.err.println (" cr --- in openDrawer: opcode="+m_opCode+""+new Date ());
        
        // JPOS_E_DISABLED is raised when no port has been built. USB ports take the open code as a
        // number, serial ports send it as a command, and any non-zero result becomes
        // JPOS_E_FAILURE.
        if ( po == null) throw new JposException (jpos.JposConst.JPOS_E_DISABLED);
        if(po.m_usb)
            res = (int) po.openUsbDrawer(Long.parseLong(m_opCode));
        else
            res = po.wComm ( m_opCode,1);
        
        if ( d_f ) System.err.println (""+res+""+new Date ());
        
        if ( res != 0) {
            throw new JposException (jpos.JposConst.JPOS_E_FAILURE);
        }
    }

    public void waitForDrawerClose(int beepTimeout, int beepFrequency, int beepDuration, int beepDelay) throws JposException {
        
        if ( d_f ) System.err.println (""+beepTimeout+""+new Date ());
        
        // t2 is the start time. Beeping begins only after more than beepTimeout ms and then
        // repeats on each pass, one pass per beepDelay ms plus the time isCrOpen takes. With
        // beepTimeout 1000 and beepDelay 200, the first beep comes after about 1000 ms and the
        // next ones roughly every 200 ms until the drawer closes. A drawer that is already closed
        // returns at once.
        long t1 = 0, t2 = System.currentTimeMillis();
        while ( isCrOpen ()) {
            t1 = System.currentTimeMillis();
            
            if ( (t1 - t2) > beepTimeout) {
                if ( m_text)  System.out.print ("");
                else Toolkit.getDefaultToolkit().beep();
            }
            DeviceService.waitx( beepDelay);
        }
        
        if ( d_f ) System.err.println (""+t2+""+t1);
    }
    
    //interface methods
    public void addStatusUpdateListener(StatusUpdateListener listener) {
        // Status events reach the application through the EventCallbacks given to open, so adding
        // or removing a listener here only logs.
        if ( d_f ) System.err.println (" cr --- in addStatusUpdateListener at " + new Date ());
    }
    
    public void removeStatusUpdateListener(StatusUpdateListener listener) {
        if ( d_f ) System.err.println (" cr --- in rmvStatusUpdateListener at " + new Date ());
    }
    
    public int getCapPowerReporting() throws JposException {
        if ( d_f ) System.err.println (" cr --- in getCapPowerReporting, dt=" +new Date ());
        
        return jpos.JposConst.JPOS_PR_NONE;
    }
    
    public int getPowerNotify() throws JposException {
        if ( d_f ) System.err.println (" cr --- in getPowerNotify: " + new Date ());
        return jpos.JposConst.JPOS_PN_DISABLED;
    }
    
    public void setPowerNotify(int pNv) throws JposException {
        if ( d_f ) System.err.println (" cr --- in setPowerNotify, dt=" + new Date ());
    }
    
    public int getPowerState() throws JposException {
        if ( d_f ) System.err.println (" cr --- in getPowerState: " + new Date ());
        return 0;
    }
    
    public boolean getCapStatusMultiDrawerDetect() throws JposException {
        if ( d_f ) System.err.println (" cr --- in getCapMultiDrawer: " + new Date ());
        return false;
    }
    
}
