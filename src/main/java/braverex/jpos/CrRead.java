/*
 * Watches a cash drawer through a PortObj on a background thread and turns changes into JavaPOS
 * status events on a CrService and, through fireSUE, on a PpService. The constructor starts the
 * thread right away. run polls the USB drawer state every 200 ms until the port's stop_u entry for
 * this slot is set, and calls fireCRO only when that state changes. cr_f and pp_f decide which
 * service gets events and are changed from other threads by setsvo and clrsvo.
 */
package braverex.jpos;

import java.io.File;

import jpos.events.StatusUpdateEvent;

class  CrRead implements Runnable {
    
    PortObj po;
    volatile CrService crso;
    volatile PpService ppso;
    Thread  rThread;
    
    volatile boolean pp_f, cr_f;
    
    boolean d_f, m_error, uu_f, vv_f;
    byte[] uu = {}, vv = {};
    
    int pNum;
    
    
    public CrRead () {
        d_f = false;
        
        File g_log = new File ("jpos.log");
        if ( g_log.exists() && g_log.isFile() ) d_f = true;
        
        if ( d_f ) System.err.println ("");
    }
    
    public CrRead (PortObj po, CrService crso) {
        d_f = false;
        
        File g_log = new File ("jpos.log");
        if ( g_log.exists() && g_log.isFile() ) d_f = true;
        
        this.po = po;
        this.crso = crso;
        
        if ( crso != null )  cr_f = true;
        else {
            cr_f = false;
        }

        pNum = this.po.pNum;
        
        ThreadGroup tg = Thread.currentThread().getThreadGroup();
        if ( d_f ) System.err.println (" r --- group: " + tg.getName());
        
        if ( d_f ) System.err.println (" r --- CrRead starting... " + pNum);
        
        rThread = new Thread ( this);
        
        rThread.start ();

    }
    
    boolean isInUse() {
        if ( cr_f ) return true;
        else return false;
    }
    
    /**
     * Only the CrService argument is used: a non-null one replaces crso and turns cr_f on, while a
     * null leaves both unchanged. ppso is never touched.
     */
    void setsvo(PpService ppso, CrService crso) {
        if ( crso != null) {
            this.crso = crso;
            cr_f = true;
        }
    }
    
    /**
     * Each true argument clears the matching flag so no further events go to that service. The
     * call then waits 200 ms through DeviceService.waitx.
     */
    void clrsvo(boolean pp_f, boolean cr_f) {
        if ( pp_f ) this.pp_f = false;
        if ( cr_f ) this.cr_f = false;
        
        DeviceService.waitx ( 200);
    }
    
    /**
     * cd_f true means open. m_crOpen is set before the event fires, so a getDrawerOpened call made
     * while handling the event already returns the new value.
     */
    void fireCRO(boolean cd_f) {
        if ( d_f ) System.err.println(""+cd_f+", "+cr_f+", "+crso);
        if ( cr_f && crso != null) {
            if (cd_f) {
                crso.m_crOpen = true;
                crso.ecb.fireStatusUpdateEvent( new StatusUpdateEvent( crso.ecb.getEventSource(), jpos.CashDrawerConst.CASH_SUE_DRAWEROPEN ));
            } else {
                crso.m_crOpen = false;
                crso.ecb.fireStatusUpdateEvent( new StatusUpdateEvent( crso.ecb.getEventSource(), jpos.CashDrawerConst.CASH_SUE_DRAWERCLOSED ));
            }
        }
    }
    
    /**
     * Reports edges, not levels: b is compared with the last reported snapshot, uu for the printer
     * and vv for the drawer. An event fires only when a status bit differs from that snapshot or
     * the snapshot's element 1 is non-zero, which forces a report. After any event, elements 0 and
     * 2 copy b and element 1 resets to 0. For example, with vv[0] = 0 and b[0] = 4 the
     * drawer-closed event fires once, and an identical b on the next call fires nothing.
     */
    void fireSUE (  byte[] b) {
        if ( d_f ) System.err.println(""+pp_f+", "+ppso+", "+cr_f+", "+crso);
        // for cr:   bit 4 set means drawer closed
        if ( cr_f && crso != null && ( b[0]&4) ==  4 && ( ( vv[0]&4) != 4 || vv[1] != 0)) {
            
            crso.m_crOpen = false;
            crso.ecb.fireStatusUpdateEvent( new StatusUpdateEvent( crso.ecb.getEventSource(), jpos.CashDrawerConst.CASH_SUE_DRAWERCLOSED ));
            vv_f = true;
        }
        if ( cr_f && crso != null && ( b[0]&4) !=  4 && ( ( vv[0]&4) == 4 || vv[1] != 0)) {
            
            crso.m_crOpen = true;
            crso.ecb.fireStatusUpdateEvent( new StatusUpdateEvent( crso.ecb.getEventSource(), jpos.CashDrawerConst.CASH_SUE_DRAWEROPEN ));
            vv_f = true;
        }
        if ( vv_f ) {
            vv[0] = b[0];  vv[2] = b[2];  vv[1] = 0;  vv_f = false;
        }
        
        
        // for pr:   coverOpen 0x20,   receipt near end 3,   receipt empty 0xc,   paper ok when 0xf all clear
        if ( pp_f && ppso != null && ( b[0]&0x20) !=  0 && ( ( uu[0]&0x20) == 0 || uu[1] != 0)) {
            
            ppso.m_CoverOpen = true;
            ppso.ecb.fireStatusUpdateEvent( new StatusUpdateEvent( ppso.ecb.getEventSource(), jpos.POSPrinterConst.PTR_SUE_COVER_OPEN ));
            uu_f = true;
        }
        if ( pp_f && ppso != null && ( b[0]&0x20) ==  0 && ( ( uu[0]&0x20) != 0 || uu[1] != 0)) {
            
            ppso.m_CoverOpen = false;
            ppso.ecb.fireStatusUpdateEvent( new StatusUpdateEvent( ppso.ecb.getEventSource(), jpos.POSPrinterConst.PTR_SUE_COVER_OK ));
            uu_f = true;
        }
        // Near-empty fires when either bit of mask 3 in b[2] turns on, and paper-empty fires for
        // mask 0xc. Paper-ok fires only when all four low bits are clear after any of them was
        // set.
        if ( pp_f && ppso != null && ( b[2]&3) !=  0 && ( ( uu[2]&3) == 0 || uu[1] != 0)) {
            
            ppso.ecb.fireStatusUpdateEvent( new StatusUpdateEvent( ppso.ecb.getEventSource(), jpos.POSPrinterConst.PTR_SUE_REC_NEAREMPTY ));
            uu_f = true;
        }
        if ( pp_f && ppso != null && ( b[2]&0xc) !=  0 && ( ( uu[2]&0xc) == 0 || uu[1] != 0)) {
            
            ppso.m_RecEmpty = true;
            ppso.ecb.fireStatusUpdateEvent( new StatusUpdateEvent( ppso.ecb.getEventSource(), jpos.POSPrinterConst.PTR_SUE_REC_EMPTY ));
            uu_f = true;
        }
        if ( pp_f && ppso != null && ( b[2]&0xf) ==  0 && ( ( uu[2]&0xf) != 0 || uu[1] != 0)) {
            
            ppso.m_RecEmpty = false;
            ppso.ecb.fireStatusUpdateEvent( new StatusUpdateEvent( ppso.ecb.getEventSource(), jpos.POSPrinterConst.PTR_SUE_REC_PAPEROK ));
            uu_f = true;
        }
        if ( uu_f ) {
            uu[0] = b[0];  uu[2] = b[2];  uu[1] = 0;  uu_f = false;
        }
        
    }
    
    public void run() {
        long usbDrawerState;
        // 0x37 can never equal a masked state of 0 or 1, so the first poll always differs and
        // reports the drawer's current state.
        long lastDrawerState = 0x37;
        
        po.start ( 1);
        
        if ( d_f ) System.err.println (" r --- CrRead running... " +pNum);
        
        while ( ! po.stop_u [ pNum]) {
            try {
                    usbDrawerState = po.getUsbDrawerState (Long.parseLong(crso.m_opCode));
                    // Only bit 0 is kept: 1 is reported as closed and 0 as open.
                    usbDrawerState &= 1;
                    if (usbDrawerState != lastDrawerState){
                        lastDrawerState = usbDrawerState; 
                        if (usbDrawerState == 1)  fireCRO (false);
                        else fireCRO(true);
                    }
                Thread.sleep ( 200);
            }
            catch ( Exception e) {
                // Any exception, including an opCode that does not parse as a number, is logged,
                // and the loop pauses 200 ms before polling again.
                StackTraceElement[] st = e.getStackTrace ();
                System.err.println (" CrRead run error! " + pNum+": "+e+( st.length > 1 ? "\n "+st[0]+" "+st[1] : ""));
                DeviceService.waitx ( 200);
            }
        }
        
        if ( d_f ) System.err.println (" r --- CrRead closing... " +pNum);
        
        po.stop ( 1);
        
        if ( d_f ) System.err.println (" r --- CrRead closed! " +pNum);
    }
    
}
