/*
 * Manages one point-of-sale device connection (serial, parallel, USB, or a TCP/UDP network
 * printer) and captures keyboard-wedge card and barcode input. The static tables are indexed by
 * port number, so every instance that opens the same port shares its handles, streams, open count
 * and reader/writer thread flags. An instance sets its port number in the constructor, then calls
 * open, then startAll or startBR to create the reader and writer threads; stopAll or stopBR and
 * then close undo these steps. Writes go through wComm, which blocks in chunks, and reads go
 * through rComm or rLan; both lock per port.
 */
package braverex.jpos;

import Serialio.SerInputStream;
import Serialio.SerOutputStream;
import Serialio.SerialConfig;
import Serialio.SerialPortLocal;

import java.awt.AWTEvent;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.comm.ParallelPort;
import javax.comm.SerialPort;

class PortObj implements AWTEventListener {

    static { System.loadLibrary("jposflex"); }

    /**
     * Capacity of kbuf; the key capture clears it with delete(0, BLMT-1).
     */
    static final int BLMT = 3072;  // buffer limits

    /**
     * Every static table below has this many slots, so each port number must stay below 128,
     * including the network slots that open probes upward from 71.
     */
    static final int PORTNUM = 128;   // size of the port tables

    /**
     * pNum below this value means a serial port.
     */
    static final int COMEND = 30;   // max COM number
    /**
     * pNum between COMEND and this value means a parallel port.
     */
    static final int LPTEND = 50;   // max LPT number
    /**
     * pNum above this value means a network connection; USB uses LPTEND+1 and LPTEND+2.
     */
    static final int USBEND = 70;   // max USB number

    static SerialPort [] sPort = new SerialPort[PORTNUM];   // SerialPort
    static ParallelPort [] pPort = new ParallelPort[PORTNUM];   // ParallelPort

    static OutputStream [] oStream = new OutputStream[PORTNUM];   // COM port
    static InputStream [] iStream = new InputStream[PORTNUM];   // COM port

    static BrRead [] tBR  = new BrRead[PORTNUM];
    static PpRead [] tRD  = new PpRead[PORTNUM];
    static PpWrite [] tWT = new PpWrite[PORTNUM];

    /**
     * Number of open calls holding each port; the device is opened only when the count goes from 0
     * to 1 and closed only when it drops back to 0.
     */
    static int [] pCnt  = new int[PORTNUM];   // open counter

    /**
     * Running and stop-request flags for each port's reader and writer threads; start and stop set
     * the run flags, and stopAll and stopBR set the stop flags and then poll the run flags.
     */
    static boolean [] run_r  = new boolean[PORTNUM];
    static boolean [] stop_r = new boolean[PORTNUM];
    static boolean [] run_w  = new boolean[PORTNUM];
    static boolean [] stop_w = new boolean[PORTNUM];

    static long[] hLPT = new long[PORTNUM];   // LPT printer handle
    /**
     * Holds the connected address of each network slot, so the same printer address maps to the
     * same slot; it is also the monitor for network and parallel I/O on that port.
     */
    static String [] sync = new String[PORTNUM];   // port name, also used as lock

    int pNum;           // port number, below 30 = COM, 31-33 = LPT, 51-52 = USB, 71 = LAN
    int m_baudrate;     // value of the setBaudRate method, 7 = 9600
    boolean m_linux;	// open lpt in linux format
    boolean m_com;      // commu type
    boolean m_lpt;      // commu type
    boolean m_error;    // open error
    boolean dd_f;       // debug flag
    boolean m_busy;     // busy writing flag
    boolean m_open;     // open flag
	boolean m_start;    // start flag
    PpService ppso;   // PrinterPosService object
    CrService crso;   // CashDrawerService object
	String m_baud;      // baud rate
	String m_port;      // port name
	String m_mode;      // open mode

    MrService mrso;

    /**
     * Collects the characters of one card swipe or barcode scan until Enter arrives.
     */
    StringBuffer kbuf = new StringBuffer(BLMT);
    char kchar;		// key character
    int kcode;		// key code
    /**
     * Used as a Thread.sleep duration after each 128-byte block that wComm(byte[]...) writes.
     */
    int m_tata;		// sleep after each written block, defaults to 10 ms
    int m_ichto;	// interchar timeout, defaults to 150 ms
    int m_spwto;	// spw timeout, defaults to 6 sec
    boolean mr_f;	// mrs open flag
    boolean kl_f;	// keylock open flag
    boolean br_f;	// barcode reader open flag
    boolean jp_f;   // selects the alternate write header
    /**
     * Timestamps of the current and previous captured key event; eventDispatched compares their
     * gap against m_ichto.
     */
    long tm;        // ms
    long otm;       // old ms
    boolean m_usb, m_lan;

	/**
	 * Shared by all instances, and reset by every constructor: getSN raises gsn_f while it waits
	 * for gsn_g before it sends its query.
	 */
	static boolean gsn_f, gsn_g;    // get serial number, flag & gate

    // USB reader table & thread flags
    CrRead [] uRD = new CrRead[PORTNUM];
    /**
     * Per-instance USB reader table and flags; unlike the serial and parallel flags, these are not
     * shared between instances.
     */
    boolean [] run_u = new boolean[PORTNUM];
    boolean [] stop_u = new boolean[PORTNUM];

    String m_lecode; // like "5DBE7C",DefaultEventCodes
    boolean card_finished;
    boolean m_hwhs;

    String m_ecode;	 // like "Big5"

	native long openLpt(String portname);
	native void closeLpt(long handle);
	native long readLpt(long handle, byte[] buffer);	  // buffer just read
	native long writeLpt(long handle, byte[] txbuff);	  // the length just sent

	native long openHook(int kbdtype);
	native long closeHook(int kbdtype);

    // USB POS
	native long openUSBcr();
	native long closeUSBcr();
	native long openUsbDrawer(long dpip);
	native long getUsbDrawerState(long dpip);
    native long openUSBpd();
	native long closeUSBpd();
	native long sendu(byte [] buffer, long buflen);

///////// Begin LAN Fields /////////
    static Socket [] m_tcp = new Socket[PORTNUM];
    static InetSocketAddress [] m_ipa = new InetSocketAddress[PORTNUM];
    static DataOutputStream [] m_outs = new DataOutputStream[PORTNUM];
    static BufferedReader [] m_inr = new BufferedReader[PORTNUM];

    static DatagramSocket [] m_udp = new DatagramSocket[PORTNUM];
    static DatagramPacket [] m_spk = new DatagramPacket[PORTNUM];
    static DatagramPacket [] m_rpk = new DatagramPacket[PORTNUM];

    static byte [][] m_sdt = new byte[PORTNUM][];
    static byte [][] m_rdt = new byte[PORTNUM][];

    static InetAddress [] m_ina = new InetAddress[PORTNUM];
///////// End LAN Fields /////////

	static SerialConfig [] sc   = new SerialConfig[PORTNUM];
	static SerialPortLocal [] sp = new SerialPortLocal[PORTNUM];
    static SerInputStream [] sis = new SerInputStream[PORTNUM];
    static SerOutputStream [] sos = new SerOutputStream[PORTNUM];

    /**
     * Up to 64 cash drawer services registered for each port, filled by addcr and emptied by
     * delcr.
     */
    static CrService [][] crsos = new CrService[PORTNUM][64];
    /**
     * Volatile so that another thread can set a port's entry back from 1 and release a caller that
     * is waiting in hold.
     */
    static volatile int [] hold_f = new int[PORTNUM];

    PortObj() {
		if (dd_f) System.err.println(" po --- empty constructor ");
	}

    /**
     * Classifies the port name into a port number and connection type, and sets the timeout and
     * handshake defaults. Creating any instance also resets the static serial-number gate and
     * flag, which affects every other instance.
     */
    public PortObj(PpService a, CrService b, String vn, String bd, String om) {

        // Debug tracing to stderr is on whenever a file named jpos.log exists in the working
        // directory.
        File devf = new File("jpos.log");
		try {
		  if (devf.exists() && devf.isFile()) dd_f = true;
		} catch (Exception e) {
		}
		if (ppso == null) ppso = a;
		if (crso == null) crso = b;
		pNum = getPnum(vn);
		// For example, a name that maps to 32 sets only m_lpt, and an unrecognised name maps to 71
		// and sets only m_lan.
		m_com = pNum < COMEND;
		m_lpt = pNum > COMEND && pNum < LPTEND;
		m_usb = pNum == LPTEND+1 || pNum == LPTEND+2;
		m_lan = pNum > USBEND;
        m_port = vn;
		m_baud = bd;
		m_mode = om;
		m_tata = 10;
		m_ichto = 150;	// interchar timeout, 150 ms
		m_spwto = 6000;	// spw timeout, 6 sec
		m_linux = false;
		gsn_g = true;  // get serial number gate
		gsn_f = false; // get serial number flag
		m_hwhs = true; // use hardware handshake
		m_errlan = 0;
		// Converts the baud string into the bit-rate code that SerialConfig.setBitRate uses; any
		// unmatched string falls back to 8.
		if (m_baud.equals("9600"))
			m_baudrate = 7;
		else if (m_baud.equals("4800"))
			m_baudrate = 6;
		else if (m_baud.equals("38400"))
			m_baudrate = 9;
		else if (m_baud.equals(""))
			m_baudrate = 11;
		else
			m_baudrate = 8;  // default
		// A parallel port opened without a mode string uses the Linux path, where wComm waits for
		// a time based on length instead of polling the busy signal.
		if (m_lpt)
			if (m_mode==null) m_linux = true; // normal mode
		if (dd_f) System.err.println(pNum+"");
		if (dd_f) System.err.println(m_port+"");
		if (dd_f) System.err.println(m_com+"");
		if (dd_f) System.err.println(m_usb+"");
		if (dd_f) System.err.println(" po --- crso = "+crso);
		if (dd_f) System.err.println(" po --- mode = "+m_mode);
		if (dd_f) System.err.println(m_lecode+"");
	}

    /**
     * Sets this port's hold flag and, if f is 1, waits in 100 ms steps until another thread
     * changes the flag, giving up after 30 steps (3 seconds).
     */
    void hold(int f) {
		hold_f[pNum] = f;
		int n = 0;
		try {
		  while (n < 30 && hold_f[pNum]==1) {
		    Thread.sleep(100);
		    n++;
  		  }
		} catch (Exception e) {}
	}

	/**
	 * Stores cr in the first empty slot. The same service can be stored twice, and nothing is
	 * stored when all 64 slots are full.
	 */
	void addcr(CrService cr){
		for (int z = 0; z < 64; z++) {
		  if (crsos[pNum][z] == null) {
		    crsos[pNum][z] = cr;
		    break;
          }
		}
	}

	/**
	 * Removes only the first slot that refers to cr.
	 */
	void delcr(CrService cr){
		for (int z = 0; z < 64; z++) {
	      if (crsos[pNum][z] == cr) {
			crsos[pNum][z] = null;
			break;
	      }
		}
	}

	void setecode(String e_type) {
		m_ecode = e_type;
	}

	/**
	 * Applies a receive timeout to the open serial port and reads it back for the debug log; if
	 * the call throws, the logged value is 1. This needs sp[pNum] to exist, so it works only after
	 * a serial open.
	 */
	void setrto(int x) {
		int don = 0;
		if (dd_f) System.err.println(" po --- in setrto: "+x);
        try {
		  sp[pNum].setTimeoutRx(x);
		  don = sp[pNum].getTimeoutRx();
		} catch (Exception e) {
			don = 1;
		}
		if (dd_f) System.err.println(" po --- sprto="+don);
	}

	void seths(boolean b) {
		if (dd_f) System.err.println(" po --- in seths: "+b);
		m_hwhs = b;
	}

	void setwto(int x) {
		m_spwto = x;
	}

	void setlx(boolean x) {
		if (dd_f) System.err.println(x+"");
		m_linux = x;
	}

	void setjp(boolean b) {
		if (dd_f) System.err.println(b+"");
		jp_f = b;
	}

	void setle(String e) {
		if (dd_f) System.err.println(" po --- in setle: "+e);
		m_lecode = e;
	}

	/**
	 * Passes the captured swipe to the card reader service, discards it, and ends capture mode.
	 */
	void chkmrkey(AWTEvent e) {
		if (dd_f) System.err.println(kbuf+"");
        mrso.addQue(kbuf);
		kbuf.delete(0,BLMT-1);
		mr_f = false;
	}

	/**
	 * Decides whether a typed character starts a card swipe. A code string with at least ten
	 * characters supplies the start characters at indexes 0, 2, 4, 6 and 8. A shorter or null
	 * string falls back to ';', '?' and '%', so "5DBE7C" (six characters) uses the fallback.
	 */
	boolean isLc(char c) {
		if (m_lecode!=null && m_lecode.length()>9) {
		  for (int x = 0; x < 10; x=x+2) {
          if (c == m_lecode.charAt(x)) return true;
		  }
		} else {
		  if (c == ';' || c == '?' || c == '%') return true;
		}
		return false;
	}

 	/**
 	 * Global AWT key listener that treats fast bursts of keys as device input. A start character
 	 * (for the card reader) or F12 (for the barcode reader) begins capture. Characters are
 	 * buffered and their events consumed, so the focused window never sees them. Enter hands the
 	 * buffer to the active service.
 	 */
 	public void eventDispatched(AWTEvent e) {
		if (e.getID() == KeyEvent.KEY_PRESSED) {
			kcode = ((KeyEvent)e).getKeyCode();
		if (dd_f) System.err.println(kcode+"");
			// F12 starts barcode capture only when a barcode service is hooked and no capture is
			// already running.
			if (brso!=null && !br_f && kcode == KeyEvent.VK_F12) {
				tm = System.currentTimeMillis();
				otm = tm;
				br_f = true;
				card_finished = false;
			}
			if (mr_f || br_f) ((InputEvent)e).consume();
		} else if (e.getID() == KeyEvent.KEY_RELEASED) {
			kcode = ((KeyEvent)e).getKeyCode();
			if (dd_f) System.err.println(kcode+"");
            if (mr_f || br_f) {
				tm = System.currentTimeMillis();
				// A gap longer than m_ichto means a person is typing, so the capture is dropped.
				// For example, with the 150 ms default, releases 100 ms apart continue the capture
				// but a 200 ms gap clears it. In debug mode the timer is only restarted.
				if (tm - otm > m_ichto) {
					if (dd_f) System.err.println(tm+""+otm+""+m_ichto);
					if (dd_f) otm = tm;
					else {
						kbuf.delete(0,BLMT-1);
						mr_f = false;
						br_f = false;
					}
				} else {
					otm = tm;
				}
				((InputEvent)e).consume();
			} else if (card_finished && kcode == KeyEvent.VK_ENTER) {
				card_finished = false;
				((InputEvent)e).consume();
			}
        } else if (e.getID() == KeyEvent.KEY_TYPED) {
			kchar = ((KeyEvent)e).getKeyChar();
			if (dd_f) System.err.println(kchar+"");
			if (mrso!=null && !mr_f && isLc(kchar)) {
				tm = System.currentTimeMillis();
				otm = tm;
				mr_f = true;
				card_finished = false;
			}
			if (mr_f || br_f) {
                kbuf.append(kchar);
				((InputEvent)e).consume();
			}
			// kcode still holds the code from the last press or release, so this detects the Enter
			// that ends the capture.
			if (kcode == KeyEvent.VK_ENTER && (mr_f || br_f)) {
				if (dd_f) System.err.println(mr_f+""+br_f+""+kbuf);
				if (mr_f) mrso.addQue(kbuf);
				if (br_f) brso.addQue(kbuf);
                kbuf.delete(0,BLMT-1);
				mr_f = false;
				br_f = false;
                if (mrso!=null) {
					mrso.isDataOk(1);
				}
				card_finished = true;
			}
		}
	}

	/**
	 * Reports whether any instance currently holds the port that this name maps to.
	 */
	boolean inUse(String vn) {
		int xt = getPnum(vn);
        if (pCnt[xt] > 0)
			return true;
		else
            return false;
	}

	static boolean inUse(int x) {
        if (pCnt[x] > 0)
			return true;
		else
            return false;
	}

	/**
	 * Maps a port name to a table index: serial names map to 1 through 17, the three parallel
	 * devices to COMEND+1 through COMEND+3, "USB" to LPTEND+2 without a cash drawer service or to
	 * LPTEND+1 with one, and any other name is taken as a network address at USBEND+1.
	 */
	int getPnum(String vn) {
		int n = 0;
		if (vn.equalsIgnoreCase(""))          n = 1;
		else if (vn.equalsIgnoreCase(""))     n = 1;
		else if (vn.equalsIgnoreCase(""))     n = 1;
		else if (vn.equalsIgnoreCase(""))     n = 2;
		else if (vn.equalsIgnoreCase(""))     n = 2;
		else if (vn.equalsIgnoreCase(""))     n = 2;
		else if (vn.equalsIgnoreCase(""))     n = 3;
		else if (vn.equalsIgnoreCase(""))     n = 3;
		else if (vn.equalsIgnoreCase(""))     n = 3;
		else if (vn.equalsIgnoreCase(""))     n = 4;
		else if (vn.equalsIgnoreCase(""))     n = 4;
		else if (vn.equalsIgnoreCase(""))     n = 4;
		else if (vn.equalsIgnoreCase(""))     n = 5;
		else if (vn.equalsIgnoreCase(""))     n = 5;
		else if (vn.equalsIgnoreCase(""))     n = 5;
		else if (vn.equalsIgnoreCase(""))     n = 6;
		else if (vn.equalsIgnoreCase(""))     n = 6;
		else if (vn.equalsIgnoreCase(""))     n = 6;
		else if (vn.equalsIgnoreCase(""))     n = 7;
		else if (vn.equalsIgnoreCase(""))     n = 7;
		else if (vn.equalsIgnoreCase(""))     n = 7;
		else if (vn.equalsIgnoreCase(""))     n = 8;
		else if (vn.equalsIgnoreCase(""))     n = 8;
		else if (vn.equalsIgnoreCase(""))     n = 8;
		else if (vn.equalsIgnoreCase(""))     n = 9;
		else if (vn.equalsIgnoreCase(""))     n = 9;
		else if (vn.equalsIgnoreCase(""))     n = 9;
		else if (vn.equalsIgnoreCase(""))    n = 10;
		else if (vn.equalsIgnoreCase(""))    n = 10;
		else if (vn.equalsIgnoreCase(""))    n = 10;
		else if (vn.equalsIgnoreCase(""))    n = 11;
		else if (vn.equalsIgnoreCase(""))    n = 11;
		else if (vn.equalsIgnoreCase(""))    n = 11;
		else if (vn.equalsIgnoreCase(""))    n = 12;
		else if (vn.equalsIgnoreCase(""))    n = 12;
		else if (vn.equalsIgnoreCase(""))    n = 12;
		else if (vn.equalsIgnoreCase(""))    n = 13;
		else if (vn.equalsIgnoreCase(""))    n = 13;
		else if (vn.equalsIgnoreCase(""))    n = 13;
		else if (vn.equalsIgnoreCase(""))    n = 14;
		else if (vn.equalsIgnoreCase(""))    n = 14;
		else if (vn.equalsIgnoreCase(""))    n = 14;
		else if (vn.equalsIgnoreCase(""))    n = 15;
		else if (vn.equalsIgnoreCase(""))    n = 15;
		else if (vn.equalsIgnoreCase(""))    n = 15;
		else if (vn.equalsIgnoreCase(""))    n = 16;
		else if (vn.equalsIgnoreCase(""))    n = 16;
		else if (vn.equalsIgnoreCase(""))    n = 16;
		else if (vn.equalsIgnoreCase(""))    n = 17;
		else if (vn.equalsIgnoreCase(""))    n = 17;
		else if (vn.equalsIgnoreCase(""))    n = 17;
        else if (vn.equalsIgnoreCase(""))            n = COMEND + 1;
        else if (vn.equalsIgnoreCase("/dev/lp0"))    n = COMEND + 1;
        else if (vn.equalsIgnoreCase(""))            n = COMEND + 2;
        else if (vn.equalsIgnoreCase("/dev/lp1"))    n = COMEND + 2;
        else if (vn.equalsIgnoreCase(""))            n = COMEND + 3;
        else if (vn.equalsIgnoreCase("/dev/lp2"))    n = COMEND + 3;
        else {
			if (vn.equalsIgnoreCase("USB")) {
				if (crso == null) {
					n = LPTEND + 2;
				} else {
					n = LPTEND + 1;
				}
			} else {
                n = USBEND + 1;
			}
		}
        return n;
	}

    /**
     * Static check of a name against the serial port names only; it does not consult getPnum.
     */
    static boolean isCom(String vn) {
        if (vn.equalsIgnoreCase("")) {
            return true;
        } else if (vn.equalsIgnoreCase("")) {
            return true;
        } else if (vn.equalsIgnoreCase("")) {
            return true;
        } else if (vn.equalsIgnoreCase("")) {
            return true;
		} else if (vn.equalsIgnoreCase("")) {
			return true;
        } else if (vn.equalsIgnoreCase("")) {
			return true;
		} else if (vn.equalsIgnoreCase("")) {
			return true;
		} else if (vn.equalsIgnoreCase("")) {
			return true;
		} else {
            return false;
		}
	}

	boolean isLan() {
		return m_lan;
	}

	boolean isCom() {
		return m_com;
	}

	boolean error() {
		return m_error;
	}

	boolean isprinting() {
		return m_busy;
	}

	// Keyboard Hook
	BrService brso;

	/**
	 * Registers this object for every key event in the process. kbt 1 attaches a card reader
	 * service and kbt 3 attaches a barcode service.
	 */
	void hookKB(DeviceService s, int kbt) {
		if (dd_f) System.err.println(kbt+"");
		if (kbt==1) mrso = (MrService)s;
		if (kbt==3) brso = (BrService)s;
        Toolkit.getDefaultToolkit().addAWTEventListener(this,
            AWTEvent.KEY_EVENT_MASK);
	}

	/**
	 * Clears the service for kbt and removes the listener completely, even if the other service
	 * type is still set.
	 */
	void unhookKB(int kbt) {
		if (dd_f) System.err.println(" po --- in unhookKB: "+kbt);
		if (kbt==1) mrso = null;
		if (kbt==3) brso = null;
        Toolkit.getDefaultToolkit().removeAWTEventListener(this);
	}

	// Thread Management
	void start(int i) {
		if (m_usb) {
            run_u[pNum] = true;
		} else {
			if (pCnt[pNum]<1) return;
			if (i == 1){
               run_r[pNum] = true;
		    } else {
               run_w[pNum] = true;
	        }
		}
	}

	void stop(int i) {
		if (m_usb) {
            run_u[pNum] = false;
		} else {
			if (i == 1){
               run_r[pNum] = false;
		    } else {
               run_w[pNum] = false;
	        }
		}
	}

    /**
     * Opens the device once for each instance. For USB, pt 2 selects the cash drawer link and pt 3
     * the display link, and any other pt is an error. Network and serial/parallel ports add to the
     * shared open count, so a second instance on the same port reuses the existing connection.
     * Failure is reported through m_error, not through a return value.
     */
    void open(int pt) {
		if (dd_f) System.err.println(pNum+", usb="+m_usb+", mode="+pt+", "+sync[pNum]+", "+new Date());
        if (m_open) return;
        else m_open = true;
        m_error = false;
		int ret = 0;
		if (m_usb) {
			if (pt == 2) ret = (int)openUSBcr();
			else if (pt == 3) ret = (int)openUSBpd();
			else m_error = true;
		} else if (m_lan) {
			// find the slot already holding this address, or the first free one
			while (sync[pNum] != null && sync[pNum].compareTo(m_port) != 0) pNum++;
            // Claims the free slot for this address. A later instance that opens the same address
            // stops at this slot and only increments its count.
            if (sync[pNum] == null) sync[pNum] = m_port;
			if ((++pCnt[pNum]) > 1) {
				ret = 0;
			} else {
                ret = openLan();
            }
		} else {
            ret = openComm();
		}
		if (ret != 0) {
			m_error = true;
		}
        // check always returns true, so the extra check for pt 1 never sets an error here.
        if (pt == 1 && !m_error) {
			if (!check(1)) {
			  m_error = true;
            }
		}
	}

	/**
	 * Creates the barcode reader thread for an open port. A second start without a stop in between
	 * is rejected as an error.
	 */
	void startBR(BrService bso) {
		if (dd_f) System.err.println(pNum+", "+pCnt[pNum]);
		if (!m_open || m_start) {
        	m_error = true;
			return;
        }
        m_start = true;
        stop_r[pNum] = false;
        tBR[pNum] = new BrRead(this, bso);
	}

	/**
	 * Asks the reader thread to stop, then waits up to 2 seconds (20 x 100 ms) for it to clear its
	 * run flag.
	 */
	void stopBR() {
		if (dd_f) System.err.println(pNum+", "+pCnt[pNum]);
		if (!m_start) return;
		m_start = false;
        tBR[pNum].clrsvo();
        stop_r[pNum] = true;	// reading thread stop flag

		int m = 0;
		while (m < 20 && run_r[pNum]) {
		    DeviceService.waitx(100);
            m++;
		}
	}

	/**
	 * Creates the reader and writer threads when this instance first opens the port. When another
	 * instance already holds the port, it hands this instance's services to the existing threads
	 * instead, so one pair of threads serves every user.
	 */
	void startAll() {
		if (dd_f) System.err.println(pNum+""+pCnt[pNum]);
		if (dd_f) System.err.println(" po --- open="+m_open+", start="+m_start+", err="+m_error);
		if (dd_f) System.err.println(tRD[pNum]+""+tWT[pNum]+", ppso="+ppso+", crso="+crso);
        if (!m_open || m_start || m_error) return;
        m_start = true;
		if (m_usb) {
			stop_u[pNum] = false;
			uRD[pNum] = new CrRead(this, crso);
			return;
		}
		if (pCnt[pNum] > 1) {
			if (tRD[pNum] != null) tRD[pNum].setsvo(ppso, crso);
			if (tWT[pNum] != null) tWT[pNum].setsvo(ppso, crso);
			return;
		}
        stop_r[pNum] = false;
        stop_w[pNum] = false;
        tRD[pNum] = new PpRead(this, ppso, crso);
        tWT[pNum] = new PpWrite(this, ppso);
        tRD[pNum].setlx(m_linux);
	}

	/**
	 * pt 1 and pt 2 pass different flags to clrsvo on both threads. The threads are shut down only
	 * when neither reports it is still in use by another service. Each thread gets up to 2 seconds
	 * to clear its run flag, and the thread entries are then dropped even if it has not cleared
	 * it.
	 */
	void stopAll(int pt) {
        if (dd_f) System.err.println(" po --- in stopAll: "+pNum+", "+pCnt[pNum]+", "+pt);
		if (!m_start) return;
		m_start = false;
		if (m_usb) {
			stop_u[pNum] = true;
		    int t = 0;
		    while (t < 20 && run_u[pNum]) {
				if (dd_f) System.err.println(" po --- waiting run_u, "+pNum);
		        DeviceService.waitx(100);
            	t++;
		    }
			return;
		}
        if (pt == 1) {
  		  tWT[pNum].clrsvo(true, false);
  		  tRD[pNum].clrsvo(true, false);
		}
        if (pt == 2) {
  		  tWT[pNum].clrsvo(false, true);
  		  tRD[pNum].clrsvo(false, true);
		}
		if (tWT[pNum].isInUse()) return;
		if (tRD[pNum].isInUse()) return;

        stop_r[pNum] = true;	// reading thread stop flag
		int n = 0;
		while (n < 20 && run_r[pNum]) {
			if (dd_f) System.err.println(" po --- waiting run_r, "+pNum);
		    DeviceService.waitx(100);
            n++;
		}
        stop_w[pNum] = true;	// writing thread stop flag
		int m = 0;
		while (m < 20 && run_w[pNum]) {
			if (dd_f) System.err.println(" po --- waiting run_w, "+pNum);
		    DeviceService.waitx(100);
            m++;
		}
        tRD[pNum] = null;
        tWT[pNum] = null;
		if (dd_f) System.err.println(" po --- out stopAll: "+pNum+", "+pCnt[pNum]);
	}

	/**
	 * Closes only the TCP side; the UDP socket stays open so that chkudp can keep probing and
	 * later call openTcp.
	 */
	void closeTcp() {
		if (dd_f) System.err.println(" po --- in closeTcp, "+new Date());
		if (m_tcp[pNum].isClosed()) return;
		try {                // close the connection
		    m_inr[pNum].close();
			m_tcp[pNum].close();
		} catch (Exception e) {
			System.err.println("po --- error tcp close: "+e);
		}
	}

    /**
     * Releases the slot address once no instance holds the port, so that a later open can claim
     * the slot for another address.
     */
    void closeLan() {
		if (dd_f) System.err.println(""+new Date());
		if (pCnt[pNum] < 1) sync[pNum] = null;
		try {                // close the connection
            m_udp[pNum].close();
		    m_inr[pNum].close();
			m_tcp[pNum].close();
		} catch (Exception e) {
			System.err.println("po --- error lan close: "+e);
		}
	}

	/**
	 * For USB, pt picks which native link to close. Other ports decrement the shared count and
	 * release the device only when the last holder closes. Closing an instance that was never
	 * opened does nothing.
	 */
	void close(int pt) {
		if (dd_f) System.err.println(pNum+""+pCnt[pNum]+", sync="+sync[pNum]+", tcp="+m_tcp[pNum]+", "+new Date());
        if (!m_open) return;
		if (m_usb) {
			if (pt == 2) closeUSBcr();
			else if (pt == 3) closeUSBpd();
        	m_open = false;
			return;
		}
		if (pNum < 1) return;
		if (pCnt[pNum] < 1) return;
		if ((--pCnt[pNum]) > 0) return;
        m_open = false;
		if (m_lan) {
			if (pCnt[pNum] < 1) sync[pNum] = null;
			try {                // close the connection
                m_udp[pNum].close();
		        m_inr[pNum].close();
				m_tcp[pNum].close();
			} catch (Exception e) {
				System.err.println("po --- error lan close: "+e);
			}
		} else if (m_com) {
			try {                // close the connection
				sp[pNum].close();
			} catch (Exception e) {
				System.err.println("po --- error com close: "+e);
			}
		} else {
			closeLpt(hLPT[pNum]);
			sync[pNum] = null;
		}
		if (dd_f) System.err.println(" po --- out close: "+pNum+", "+pCnt[pNum]);
	}

    /**
     * Rebuilds the serial port with the same settings as openComm but leaves the open count
     * unchanged; other port types return 0 at once. Return codes: 1 for a setup failure, 4 when
     * CTS is low, 3 when the signals cannot be read, and 2 when the streams cannot be created.
     */
    int reConn() {
		// Reopens the serial port; returns 0 if Ok, otherwise an error code
		if (dd_f) System.err.println(pNum+", pCnt="+pCnt[pNum]+""+m_com);
		if (!m_com) return 0;
		try {
			sp[pNum].close();
		} catch (Exception e) {
			System.err.println(""+e);
		}
		try {
			if (dd_f) System.err.println(""+m_port);
			SerialPortLocal.addPortName(m_port);
	        sc[pNum] = new SerialConfig(m_port);
	        sc[pNum].setBitRate(m_baudrate);
	        sc[pNum].setDataBits(3);
	        sc[pNum].setStopBits(0);
	        sc[pNum].setParity(0);
			if ( m_hwhs ) {
				try {
		            sc[pNum].setHandshake(2);
				} catch (Exception e) {
					if (dd_f) System.err.println(" po ---  set hs error: "+e);
				}
			} else {
				try {
		            sc[pNum].setHandshake(0);
				} catch (Exception e) {
					if (dd_f) System.err.println(" po --- set HS_NONE error! "+e);
				}
			}
	        sp[pNum] = new SerialPortLocal(sc[pNum]);
			try {
            	sp[pNum].setDTR(true);
			} catch (Exception e) {}
			try {
            	sp[pNum].setRTS(true);
			} catch (Exception e) {}
            // Writes wait up to m_spwto (6 seconds by default); reads time out after 50 ms, so
            // rComm returns promptly when no data has arrived.
            sp[pNum].setTimeoutTx(m_spwto);	// write timeout
            sp[pNum].setTimeoutRx(50);
            int don1 = sp[pNum].getTimeoutRx();
            if (dd_f) System.err.println(" po --- sprto="+don1);
            int don2 = sp[pNum].getTimeoutTx();
            if (dd_f) System.err.println(""+don2);
            if (dd_f) System.err.println("");
            if (dd_f) System.err.println("");
            if (dd_f) System.err.println(""+sp[pNum].getHandshake());
			try {
              if (dd_f) System.err.println(""+sp[pNum].sigDSR());
              if (dd_f) System.err.println(""+sp[pNum].sigCTS());
              if (!sp[pNum].sigCTS()) {
				m_error = true;
                return 4;
              }
			} catch (Exception e) {
              if (dd_f) System.err.println(""+e);
			  m_error = true;
              return 3;
			}
		} catch (Exception e) {
			System.err.println(" po --- port open Failed! \n "+e);
            return 1;
        }
		try {
			if (dd_f) System.err.println(""+m_port);
            sis[pNum] = new SerInputStream(sp[pNum]);
            sos[pNum] = new SerOutputStream(sp[pNum]);
			sos[pNum].setWriteTimeout(m_spwto);
			int don1 = sos[pNum].getWriteTimeout();
			if (dd_f) System.err.println(""+don1);
			sis[pNum].setRcvTimeout(50);
			int don2 = sis[pNum].getRcvTimeout();
			if (dd_f) System.err.println(" po --- grto="+don2);
			if (dd_f) System.err.println("");
        } catch (Exception e) {
            System.err.println(" po --- getIOS Failed! \n "+e);
            return 2;
        }
		return 0;
	}

    /**
     * Reconnects only the TCP stream (port 9100, 2 second connect timeout) after chkudp has
     * dropped it; the UDP status channel is left alone.
     */
    int openTcp() {
		if (dd_f) System.err.println(pNum+", pCnt="+pCnt[pNum]+", tcp="+m_tcp[pNum]);
		try {
			m_tcp[pNum] = new Socket();
            m_ipa[pNum] = new InetSocketAddress(m_port, 9100);
			m_tcp[pNum].connect(m_ipa[pNum], 2000);   //connect with 2 sec timeout
            m_outs[pNum] = new DataOutputStream(m_tcp[pNum].getOutputStream());
		    m_inr[pNum] = new BufferedReader(new InputStreamReader(m_tcp[pNum].getInputStream()));

            m_outs[pNum].writeBytes("");
		} catch (Exception e) {
			closeTcp();
			System.err.println(" po --- TCP open Failed! \n "+e);
            return 1;
        }
		return 0;
	}

     int m_errlan;

     /**
      * Connects the print stream over TCP port 9100 and prepares a UDP status probe to port 6000.
      * The receive packet uses 32 bytes of a 64-byte buffer and times out after 300 ms. On any
      * failure it undoes the open count that open added and closes everything.
      */
     int openLan() {
		if (dd_f) System.err.println(pNum+", pCnt="+pCnt[pNum]+""+m_hwhs+", tcp="+m_tcp[pNum]);
		try {
			m_errlan = 0;
			m_tcp[pNum] = new Socket();
            m_ipa[pNum] = new InetSocketAddress(m_port, 9100);
			m_tcp[pNum].connect(m_ipa[pNum], 2000);   //connect with 2 sec timeout
            m_outs[pNum] = new DataOutputStream(m_tcp[pNum].getOutputStream());
		    m_inr[pNum] = new BufferedReader(new InputStreamReader(m_tcp[pNum].getInputStream()));

            m_ina[pNum] = InetAddress.getByName(m_port);
			m_udp[pNum] = new DatagramSocket();
			m_udp[pNum].setSoTimeout(300);
            m_sdt[pNum] = "".getBytes();
    	    m_spk[pNum] = new DatagramPacket(m_sdt[pNum],m_sdt[pNum].length,
	        	m_ina[pNum], 6000);
			m_rdt[pNum] = new byte[64];
    	    m_rpk[pNum] = new DatagramPacket(m_rdt[pNum], 32);
		} catch (Exception e) {
			pCnt[pNum]--; // not opened: the next open tries again
			closeLan();
			System.err.println(" po --- socket open Failed! \n "+e);
            return 1;
        }
		return 0;
	}

    /**
     * Only the first holder opens the hardware, and later callers get 0 immediately. Return codes:
     * 9 bad port number, 3 USB, 4 network, 8 native parallel open failed, 1 setup exception, 2
     * stream exception. Unlike reConn, a low CTS sets m_error but still returns 0.
     */
    int openComm() {
		if (dd_f) System.err.println(pNum+", pCnt="+pCnt[pNum]+""+m_hwhs);
		if (pNum < 1) return 9;
        if (m_usb) return 3;
        if (m_lan) return 4;
		if (++pCnt[pNum] > 1) return 0;
		try {
			if (dd_f) System.err.println(""+m_port);
			if (m_com) {
				SerialPortLocal.addPortName(m_port);
		        sc[pNum] = new SerialConfig(m_port);
			    sc[pNum].setBitRate(m_baudrate);
	    		sc[pNum].setDataBits(3);
    			sc[pNum].setStopBits(0);
  		  		sc[pNum].setParity(0);
				if ( m_hwhs ) {
					try {
				        sc[pNum].setHandshake(2);
					} catch (Exception e) {
						if (dd_f) System.err.println(" po --- openComm seths: "+e);
					}
				} else {
					try {
			            sc[pNum].setHandshake(0);
					} catch (Exception e) {
						if (dd_f) System.err.println(" po --- set HS_NONE error! "+e);
					}
				}
		        sp[pNum] = new SerialPortLocal(sc[pNum]);
				try {
    	        	sp[pNum].setDTR(true);
				} catch (Exception e) {}
				try {
    	        	sp[pNum].setRTS(true);
				} catch (Exception e) {}
                sp[pNum].setTimeoutTx(m_spwto);	// write timeout
                sp[pNum].setTimeoutRx(50);
				int don1 = sp[pNum].getTimeoutRx();
				if (dd_f) System.err.println(" po --- sprto="+don1);
				int don2 = sp[pNum].getTimeoutTx();
				if (dd_f) System.err.println(""+don2);
				if (dd_f) System.err.println("");
				if (dd_f) System.err.println("");
				if (dd_f) System.err.println(""+sp[pNum].getHandshake());
				try {
	   		  	  if (dd_f) System.err.println(""+sp[pNum].sigDSR());
	   		  	  if (dd_f) System.err.println(""+sp[pNum].sigCTS());
	   		  	  if (!sp[pNum].sigCTS()) {
				    m_error = true;
	   		  	  }
				} catch (Exception e) {
	   		  	  if (dd_f) System.err.println(""+e);
				  m_error = true;
				}
			} else {
                // Records the device name so that later parallel reads and writes have a lock
                // object for this port.
                sync[pNum] = m_port;
                hLPT[pNum] = openLpt(m_port);
                if (hLPT[pNum] < 0) {
					pCnt[pNum]--; // not opened: the next open tries again
					return 8;
				}
			}
			if (dd_f) System.err.println(" po --- openID done ");
		} catch (Exception e) {
			System.err.println(" po --- port open Failed! \n "+e);
            return 1;
        }
		try {
			if (dd_f) System.err.println(""+m_port);
			if (m_com) {
	            sis[pNum] = new SerInputStream(sp[pNum]);
	            sos[pNum] = new SerOutputStream(sp[pNum]);
				sos[pNum].setWriteTimeout(m_spwto);
				int don1 = sos[pNum].getWriteTimeout();
				if (dd_f) System.err.println(""+don1);
				sis[pNum].setRcvTimeout(50);
				int don2 = sis[pNum].getRcvTimeout();
				if (dd_f) System.err.println(" po --- grto="+don2);
			} else {
				if (dd_f) System.err.println("");
			}
			if (dd_f) System.err.println("");
        } catch (Exception e) {
            System.err.println(" po --- getIOS Failed! \n "+e);
            return 2;
        }
		return 0;
	}

	boolean getRI() {
		boolean got = false;
		if (pNum < 1 || !m_com ||  sp[pNum] == null) return got;
		try {
			got = sp[pNum].sigRing();
		} catch (Exception e) {}
		return got;
	}

	/**
	 * For serial ports with hardware handshake, the printer counts as busy while DSR is low, and a
	 * failed signal read also counts as busy. Parallel, USB and network ports, or a handshake that
	 * is switched off, always report not busy.
	 */
	boolean isBusy() {
		if (pNum < 1 || (m_com && sp[pNum] == null) ||
		    (!m_com && pPort[pNum] == null) || !m_hwhs) return false;
		if (m_com) {
				try {
   			      if (sp[pNum].sigDSR()) {
           		    return false;
   			      } else {
           		    return true;
				  }
				} catch (Exception e) {
           		  System.err.println("isBusy: "+pNum+" - "+e);
       		      return true;
				}
		} else {
			return false;
		}
	}

	boolean check(int pt) {
		return true;
	}

	/**
	 * Sends a query and then waits 200 ms for the reply, after the shared gate allows it. This
	 * blocks with no time limit while gsn_g is false. It returns the whole zero-filled 32-byte
	 * buffer, or null if nothing was read.
	 */
	byte [] getSN() {
		byte [] bb = new byte[32];
		int rt = 0;
		if (dd_f) System.err.println("");

		if (!check(2)) return null;
		gsn_f = true;
		while (!gsn_g) DeviceService.waitx(100);
		wComm("", 0);
		if (dd_f) System.err.println(" po --- out wComm at "+new Date());
		for (int k=0; k<32; k++ ) bb[k] = 0;
		DeviceService.waitx(200);
		rt = rComm(bb);
		gsn_f = false;
		if (dd_f) {
		  System.err.print(rt+": ");
		  for (int k=0; k<rt; k++) {
			System.err.print("  "+bb[k]);
			char kk = (char)bb[k];
			System.err.print(","+kk);
		  }
		  System.err.println();
		}
		if (rt < 1) return null;

		return bb;
	}

	// check the printer over UDP, returns 0 if Ok
	int chkudp() {
		int t = 0;
		while (t < 5) {
		    try {
		      m_udp[pNum].send(m_spk[pNum]);
			  Thread.sleep(100);
		      m_udp[pNum].receive(m_rpk[pNum]);
			  break;
		    } catch(Exception e) {
				if (dd_f) System.err.println(" po --- rUdp error, "+e);
				if ( (t++) < 3) continue;
				closeTcp();
				m_errlan = 1;
		    	return 1;  //UDP timed out
		    }
		}
		if (dd_f) System.err.println(m_rpk[pNum].getLength()+", "+new Date());
		if ( m_rpk[pNum].getLength() < 2) {
			closeTcp();
			m_errlan = 2;
		    return 2;  // short read
        }
        // Try to reconnect TCP after an earlier error
		if (m_errlan > 0) {
			if (openTcp() == 0) {
				m_errlan = 0;
				return 0; // Ok
			} else {
		    	return 3; // error
			}
		}
		return 0; // Ok
	}

	/**
	 * Reads at most 4 bytes, and only those already buffered, after a successful UDP probe. The
	 * lock on the slot name keeps reads and writes on the shared socket apart.
	 */
	int rLan(byte bb[]) {
		if (!m_open) return 0; // no go
		int mt = 0;
		try {
		  synchronized(sync[pNum]){
			if (chkudp() == 0) {
                while (m_inr[pNum].ready() && mt<4) {
                  bb[mt++] = (byte)m_inr[pNum].read();
				}
			}
		  }
            return mt;
		} catch (Exception e) {
            if (dd_f) System.err.println(""+mt+", "+e);
			return 0;
		}
	}

	/**
	 * Returns how many bytes were placed in bb, without waiting for data. Network reads take at
	 * most 4 buffered characters without a UDP probe. Serial reads fill from whatever is
	 * available. Parallel reads use the native handle. USB, closed or failed ports return 0.
	 */
	int rComm(byte bb[]) {
		if (m_usb || !m_open || m_error) return 0;
		int cv = 0;
		if (m_lan) {
          int z = 0;
          try {
		    synchronized(sync[pNum]){
			  for (z = 0; m_inr[pNum].ready() && z < 4; z++) {
                bb[z] = (byte)m_inr[pNum].read();
			  }
			  cv = z;
			}
          } catch (Exception e) {
            if (dd_f) System.err.println(""+z+", "+e);
		  }
		} else if (m_com) {
          try {
            synchronized(sis[pNum]) {
              if (sis[pNum].available() > 0) {
                cv = sis[pNum].read(bb);
              }
            }
          } catch (Exception e) {
            System.err.println(" po --- rcomm error! \n"+e);
		  }
		} else {
		  synchronized(sync[pNum]){
            cv = (int) readLpt(hLPT[pNum], bb);
		  }
		}
		if (!dd_f) return cv;
		if (cv > 0) {
		  System.err.print(""+cv+", ");
		  for (int k=0; k<cv; k++) {
			System.err.print(" "+bb[k]);
		  }
		  System.err.println();
		}
		return cv;
	}

	// write a byte array in blocks of at most 128 bytes
    int wComm(byte ss[], int wsleep, int pt) {
		for (int z = 0; z < ss.length; z++) {
		  if (ss[z] == '\033' && z+2 < ss.length && ss[z+1] == 't' && ss[z+2] == '?') {
			ss[z+2] = (byte) 255;
		  }
		}
		if (dd_f) System.err.println(pNum+", sleep="+wsleep+", mode="+pt+", tata="+m_tata+", err="+m_error+""+new Date());
		if (dd_f) {
			for (int k = 0; k < ss.length; k++) {
				byte bb = ss[k];
				int zz = bb & 255;
				System.err.print(" "+Integer.toHexString(zz));
				if (k > 0 && k%22 == 0) System.err.println();
			}
			System.err.println();
		}
		if (ss == null || ss.length < 1 || m_error || !m_open) return 1;
		// A USB port without a cash drawer service bypasses the chunking and returns the native
		// send result directly.
		if (m_usb && crso == null) {
            return (int) sendu(ss, ss.length);
		}
        if (pNum < 1) {
			if (dd_f) System.err.println(" po --- error pNum! ");
			return 9;
		}
		int zz = 128;
        byte [] ssb;
        if (ss.length < zz) {
			zz = ss.length;
            ssb = new byte[zz];
		} else {
		    ssb = new byte[128];
		}
        try {
		  int m = 0;
		  // Waits up to 2 seconds for the printer to become ready; if it is still busy, returns 2
		  // without writing.
		  while (m < 20 && isBusy()) {
		    Thread.sleep(100);
            m++;
		  }
		  if (isBusy()) {
			if (dd_f) System.err.println(" po --- write byte not ready error1. ");
			return 2;
		  }
          m_busy = true;
          m_error = false;
		  if (dd_f) System.err.println(" po --- ss.length "+ss.length);
		  if (m_lan) {
			 synchronized(sync[pNum]){
			  if (pt == 2) {
				m_outs[pNum].writeBytes("");
			  } else if (jp_f) {
				m_outs[pNum].writeBytes("");
			  } else {
				m_outs[pNum].writeBytes("");
			  }
			  int y = 0;
			  while (y < ss.length) {
  				if (ss.length - y < zz) {
					zz = ss.length - y;
					ssb = new byte[zz];
  				}
  				for (int x = 0; x < zz; x++) ssb[x] = ss[y++];
				m_outs[pNum].write(ssb,0,ssb.length);
                Thread.sleep(m_tata);
			  }
             }
		  } else if (m_com) {
			 synchronized(sos[pNum]){
			  if (pt == 2) {
				sos[pNum].write("".getBytes());
			  } else if (jp_f) {
				sos[pNum].write("".getBytes());
			  } else {
				sos[pNum].write("".getBytes());
			  }
			  int y = 0;
			  while (y < ss.length) {
  				if (ss.length - y < zz) {
					zz = ss.length - y;
					ssb = new byte[zz];
  				}
  				for (int x = 0; x < zz; x++) ssb[x] = ss[y++];
				sos[pNum].write(ssb);
                Thread.sleep(m_tata);
			  }
             }
		  } else {
			 synchronized(sync[pNum]){
			  if (pt == 2) {
				writeLpt(hLPT[pNum], "".getBytes());
			  } else if (jp_f) {
				writeLpt(hLPT[pNum], "".getBytes());
			  } else {
				writeLpt(hLPT[pNum], "".getBytes());
			  }
			  int y = 0;
			  while (y < ss.length) {
  				if (ss.length - y < zz) {
					zz = ss.length - y;
					ssb = new byte[zz];
  				}
  				for (int x = 0; x < zz; x++) ssb[x] = ss[y++];
				writeLpt(hLPT[pNum], ssb);
                Thread.sleep(m_tata);
			  }
			 }
		  }
		  // On the Linux path it sleeps ten times for ((length/512)*wsleep)/10 ms. For example,
		  // 1500 bytes with wsleep 100 give 2*100/10 = 20 ms, so 200 ms in total, while fewer than
		  // 512 bytes give no wait. Other ports poll isBusy for up to 2 seconds, and a timeout
		  // there is only logged.
		  if (m_linux) {
		        for (int z = 0; z < 10; z++)
		          Thread.sleep(((ss.length/512)*wsleep)/10);
		  } else {
		        m = 0;
		        while (m < 20 && isBusy()) {
		            Thread.sleep(100);
                    m++;
		        }
		        if (isBusy() && dd_f) System.err.println(" po --- write byte not ready error2. ");
		  }
        } catch (Exception e) {
           m_busy = false;
		   if (dd_f) System.err.println(" po --- wComm byte failed! pnum="+pNum+" \n "+e);
           return 4;
        }
        m_busy = false;
		int tcc = 0;
		// The transmit buffer count is only logged; it does not change the return value.
		if (m_com) {
			try {
				tcc = sp[pNum].txBufCount();
			} catch (Exception e) {
				tcc = -2;
			}
		}
		if (dd_f) System.err.println(" po --- out wcomm byte, txBufCount="+tcc+""+pNum);
		return 0;
    }

    /**
     * Adds the header chosen by pt and jp_f and writes the string in a single call. Without an
     * encoding, network output keeps only the low byte of each char and serial output uses the
     * platform default charset. Return codes match the byte version, except that USB sends zero
     * bytes if the encoding is unsupported.
     */
    int wComm(String ss, int pt) {
		if (dd_f) System.err.println(pNum+", mode="+pt+", err="+m_error+""+new Date());
		if (dd_f) System.err.println(""+ss+"|");
		if (dd_f) {
			for (int k = 0; k < ss.length(); k++) {
				char bb = ss.charAt(k);
				System.err.print(" "+Integer.toHexString(bb));
				if (k > 0 && k%22 == 0) System.err.println();
			}
			System.err.println();
		}
		if (ss == null || ss.length() < 1 || m_error || !m_open) return 1;
		if (m_usb && crso == null) {
			byte [] bt = null;
			if (m_ecode == null) {
              bt = ss.getBytes();
			} else {
			  try {
                bt = ss.getBytes(m_ecode);
			  } catch(Exception e) {
                bt = null;
			  }
			}
			return (int) sendu(bt, bt == null ? 0 : bt.length);
		}
        if (pNum < 1) {
			if (dd_f) System.err.println(" po --- error pNum! ");
			return 9;
		}
        try {
		  int m = 0;
		  while (m < 20 && isBusy()) {
		    Thread.sleep(100);
            m++;
		  }
		  if (isBusy()) {
			if (dd_f) System.err.println(" po --- write string not ready error1. ");
			return 2;
		  }
          m_busy = true;
          m_error = false;
		  if (dd_f) System.err.println(" po --- ss.length(): "+ss.length());
		  if (m_lan) {
			synchronized(sync[pNum]){
			  if (pt == 2) {
				ss = "" + ss;
			  } else if (jp_f) {
				ss = "" + ss;
			  } else {
				ss = "" + ss;
			  }
			  if (m_ecode == null)
				m_outs[pNum].writeBytes(ss);
			  else
				m_outs[pNum].write(ss.getBytes(m_ecode));
			}
		  } else if (m_com) {
			synchronized(sos[pNum]){
			  if (pt == 2) {
				ss = "" + ss;
			  } else if (jp_f) {
				ss = "" + ss;
			  } else {
				ss = "" + ss;
			  }
			  if (m_ecode == null) 
				sos[pNum].write(ss.getBytes());
			  else {
			    sos[pNum].write(ss.getBytes(m_ecode));
			  }
			}
		  } else {
			  synchronized(sync[pNum]) {
			    if (pt == 2) {
				  ss = "" + ss;
			    } else if (jp_f) {
				  ss = "" + ss;
			    } else {
				  ss = "" + ss;
			    }
			    if (m_ecode == null) 
				  writeLpt(hLPT[pNum], ss.getBytes());
			    else
				  writeLpt(hLPT[pNum], ss.getBytes(m_ecode));
			  }
		  }
		  m = 0;
		  while (m < 20 && isBusy()) {
		      Thread.sleep(100);
              m++;
		  }
		  if (isBusy() && dd_f) System.err.println(" po --- write string not ready error2. ");
        } catch (Exception e) {
           m_busy = false;
		   if (dd_f) System.err.println(" po --- wComm String failed! pnum="+pNum+" \n "+e);
           return 4;
        }
        m_busy = false;
		int tcc = 0;
		if (m_com) {
			try {
				tcc = sp[pNum].txBufCount();
			} catch (Exception e) {
				tcc = -1;
			}
		}
		if (dd_f) System.err.println(" po --- txBufCount="+tcc+""+pNum);
		return 0;
    }

 	/**
 	 * Packs each character into raw bytes: a char above 255 becomes its high byte followed by its
 	 * low byte, and other chars become one byte. For example, U+4E2D gives 0x4E 0x2D.
 	 */
 	static byte [] s2ba(String s) {
 		StringBuffer sb = new StringBuffer(256);
 		for (int x = 0; x < s.length(); x++) {
 			char c = s.charAt(x);
 			if (c>255) {
				sb.append( (char)((c>>>8) & 255) );
				sb.append( (char)(c & 255) );
			} else {
				sb.append(c);
			}
		}
        String ss = sb.toString();
 		byte [] buf = new byte[ss.length()];
 		for (int x = 0; x < ss.length(); x++) {
 			buf[x] = (byte)ss.charAt(x);
 		}
		return buf;
	}

	/**
	 * Encodes chars above 127 as UTF-8 and passes ASCII through. For example, U+00E9 gives 0xC3
	 * 0xA9. A surrogate pair is encoded as one code point, and the index skips its second half.
	 */
	static byte [] utf8(String s) {
 		StringBuffer sb = new StringBuffer(256);
 		for (int x = 0; x < s.length(); x++) {
 			char c = s.charAt(x);
 			if (c>127) {
				// the UTF-8 bytes of the character (of both halves of a surrogate pair), a byte a char
				String cs = s.substring(x, x + Character.charCount(s.codePointAt(x)));
				x += cs.length() - 1;
				byte [] u = cs.getBytes(StandardCharsets.UTF_8);
				for (int y = 0; y < u.length; y++) sb.append( (char)(u[y] & 255) );
			} else {
				sb.append(c);
			}
		}
        String ss = sb.toString();
 		byte [] buf = new byte[ss.length()];
 		for (int x = 0; x < ss.length(); x++) {
 			buf[x] = (byte)ss.charAt(x);
 		}
		return buf;
	}

	/**
	 * Sets the pause that wComm(byte[]...) takes after each block.
	 */
	void setTata(int t) {
		m_tata = t;
	}
}
