/*
 * Reads carriage-return-terminated messages from one serial port slot on a background thread and
 * hands them to a BrService queue. The two-argument constructor copies the slot number from the
 * PortObj and starts the thread at once, so run sees po and brso already set. run keeps polling
 * while br_f is true and the port's stop_r entry for this slot is false. setsvo and clrsvo flip
 * br_f from other threads, which is why it and brso are volatile.
 */
package braverex.jpos;

import java.io.File;

class  BrRead implements Runnable {
    
    PortObj po;
    volatile BrService brso;
    Thread  rThread;
    
    volatile boolean br_f;
    int  pNum;
    
    boolean m_error, d_f;
    
    public BrRead () {
        d_f = false;
        
        File g_log = new File ("jpos.log");
        if ( g_log.exists() && g_log.isFile() ) d_f = true;
        
        if ( d_f ) System.err.println ("");
    }
    
    public BrRead (PortObj po, BrService brso) {
        d_f = false;
        
        File g_log = new File ("jpos.log");
        if ( g_log.exists() && g_log.isFile() ) d_f = true;
        
        this.po = po;
        this.brso = brso;
        
        if ( brso != null )  br_f = true;
        else {
            br_f = false;
        }

        pNum = this.po.pNum;
        
        ThreadGroup tg = Thread.currentThread().getThreadGroup();
        if ( d_f ) System.err.println (" r --- group: " + tg.getName());
        
        if ( d_f ) System.err.println (" r --- BrRead starting... " + pNum + ", " + br_f);
        
        rThread = new Thread ( this);
        
        rThread.start ();
        
    }
    
    boolean isInUse() {
        if ( br_f ) return false;
        else return true;
    }
    
    boolean isError() {
        return m_error;
    }
    
    void setsvo() {
        br_f = true;
    }
    
    /**
     * Clearing br_f ends the run loop at its next check. The waitx(200) call that follows gives
     * the loop, which sleeps 10 ms per pass, time to reach that check before the caller goes on.
     */
    void clrsvo() {
        br_f = false;
        DeviceService.waitx ( 200);
    }
    
    public void run() {
        byte [] abRes = new byte [ 64];
        byte [] b = new byte[2];
        int i;
        
        po.start ( 1);
        
        if ( d_f ) System.err.println (" r --- BrRead running... " + pNum + ", " + po.stop_r [ pNum]);
        
        
        for ( i = 0; i < 64; i++) abRes [ i] = 0;
        
        while ( br_f && ! po.stop_r [ pNum]) {
            try {
                int  len = 0;
                
                if ( br_f && brso != null && pNum < PortObj.COMEND) {
                    
                    if ( po.sis [ pNum].available() > 0) {
                        b[0] = 0;
                        
                        // Bytes are read one at a time until a carriage return (0x0d) arrives or
                        // 30 bytes are stored, so a message holds at most 30 bytes, and the
                        // terminator, when seen, stays in as the last byte.
                        while ( b[0] != 0x0d && len < 30) {
                            
                            if ( po.sis [ pNum].read ( b, 0, 1) > 0) {
                                abRes [ len++] = b[0];
                            }
                            
                        }
                        if ( d_f && len > 1 ) System.err.println ( ""+len+", "+abRes[0]+" "+abRes[1]+" "+abRes[len-2]+" "+abRes[len-1]);
                    }
                    
                }
                
                // A message is queued only while the service is enabled; otherwise it is dropped,
                // since len restarts at 0 on the next pass.
                if ( len > 0 && brso.m_Enabled) {
                    // The whole 64-byte buffer is decoded with the platform charset and then cut
                    // to len, so an 8-byte message gives an 8-character StringBuffer; the buffer
                    // is zeroed afterwards for the next message.
                    StringBuffer s = (new StringBuffer (new String (abRes)));
                    s.setLength ( len);
                    
                    brso.addQue ( s);
                    
                    for ( i = 0; i < 64; i++) abRes [ i] = 0;
                    
                }
                
                Thread.sleep ( 10);
                
            }
            catch ( Exception e) {
                // Any exception, such as a failing stream read, is logged with up to two stack
                // frames and polling carries on.
                StackTraceElement[] st = e.getStackTrace ();
                System.err.println ( " BrRead run error! pnum="+pNum+""+e+( st.length > 1 ? ""+st[0]+", "+st[1] : ""));
            }
        }
        
        if ( d_f ) System.err.println (" r --- BrRead closing... " +pNum);
        
        // Pairs with the po.start(1) call at the top of run.
        po.stop ( 1);
        
        if ( d_f ) System.err.println (" r --- BrRead closed! " +pNum);
    }
}
