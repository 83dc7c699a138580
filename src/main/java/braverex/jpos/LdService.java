/*
 * Drives a serial line display as a JavaPOS LineDisplay service, building on DeviceService for
 * shared state such as the opened, claimed and enabled flags and the locale flags. open reads the
 * Model entry to pick a model flag, resets state through initvar and chooses a character set.
 * claim then opens the port and sends the initial, language and cursor-off commands, and only a
 * fully successful claim sets m_Claimed. Text, brightness, blink and health-check output all go
 * through the two send overloads, whose nonzero result means a failed write. displayText keeps a
 * software cursor that it sends to the device before each write and advances afterwards, while the
 * window, marquee, glyph and bitmap members return fixed values or only log.
 */
package braverex.jpos;

import java.util.Date;

import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplayConst;
import jpos.services.EventCallbacks;
import jpos.services.LineDisplayService17;

/**
 * JavaPOS line display service for Braverex devices.
 */
public class LdService extends DeviceService implements LineDisplayService17{
	
	/**
	 * Error state fields, reset by initvar on every open and release (level, station and extended
	 * code to 0, result code to JPOS_E_NOTCLAIMED).
	 */
	int     m_ErrorLevel;
	int     m_ErrorStation;
	int     m_ResultCode;
	int     m_ResultCodeExtended;
	String  m_ErrorString;

	String  m_CheckHealthText;
	String  m_DeviceName;
	/**
	 * Starts at 100, so the first setDeviceBrightness call skips the extra command that is sent
	 * only when leaving brightness 0.
	 */
	int  m_DeviceBrightness = 100;
	/**
	 * These defaults are overwritten by initvar: 30 by 4 for pd76, otherwise 20 by 2 (0x14, 0x02).
	 * displayText uses them to wrap and clamp the software cursor.
	 */
	int  m_Columns = 20;
	int  m_Rows = 2;
	/**
	 * This initial value is replaced by initvar (437 or 932) and then again by setCharacterSet
	 * during open.
	 */
	int     m_CharacterSet = 475;
	int  m_CursorRow;
	int  m_CursorColumn;
	int     m_InterCharacterWait;
	int     m_BlinkRate;
	/**
	 * Defaults to false, so until an application sets it, displayText leaves the cursor where the
	 * last positioning put it.
	 */
	boolean m_CursorUpdate;

	int m_pmode;

	boolean run_f[] = new boolean[32];
	/**
	 * Set in open from the Model entry; the else-if there means at most one is true. They select
	 * geometry, extra commands and the reported capabilities.
	 */
	boolean pd302_f, pd76_f;
	PortObj po;
	/**
	 * lang is resent before text so the device code page follows m_CharacterSet; initvar and
	 * setCharacterSet write bytes 2 and 5, and the pd models zero bytes 3 to 5. curoff is sent on
	 * claim, on enable changes and before each text; pd76 puts 0x1B 0x5F in bytes 0 and 1.
	 */
	byte lang[] = {}, curoff[] = {};
	
	public LdService() {
		super();
		if (d_f)
			System.err.println("" + new Date());
	}

	/**
	 * Writes a command string through PortObj.wComm with mode argument 2 and returns its status
	 * unchanged. Most callers turn a nonzero result into JPOS_E_FAILURE, some ignore it.
	 */
	int send(String s) {
		int ret;
		if (d_f)
			System.err.println(" ld --- in send string, dt=" + new Date());
		ret = po.wComm(s, 2);
		if (d_f)
			System.err.println(" ld --- out send=" + ret + "" + new Date());
		if (d_f && ret != 0)
			System.err.println(" ld --- write failed! ");
		return ret;
	}

	/**
	 * Byte variant that also passes m_sleep; it carries lang, curoff and jp_f text produced by
	 * PortObj.s2ba.
	 */
	int send(byte[] bb) {
		int ret;
		if (d_f)
			System.err.println(" ld --- in send bytes, dt=" + new Date());
		ret = po.wComm(bb, m_sleep, 2);
		if (d_f)
			System.err.println(" ld --- out send=" + ret + "" + new Date());
		if (d_f && ret != 0)
			System.err.println(" ld --- write failed! ");
		return ret;
	}

	/**
	 * Called from open and release, so after a release the flags again read unclaimed and
	 * disabled. The jp_f character set chosen here is recomputed by setCharacterSet when open
	 * follows.
	 */
	void initvar() {
		m_Claimed = false;
		m_Enabled = false;
		m_Freezed = false;
		m_Health = "Good!";
		m_ResultCode = JposConst.JPOS_E_NOTCLAIMED;
		m_ResultCodeExtended = 0;
		m_State = JposConst.JPOS_S_IDLE;
		m_ErrorLevel = 0;
		m_ErrorStation = 0;
		m_ErrorString = "";
		m_CharacterSet = 437;

		if (jp_f) {
			m_CharacterSet = 932;
			lang[2] = 0x01;
			lang[5] = 0x08;
		} else {
			lang[2] = 0x00;
			lang[5] = 0x00;
		}
		// Runs after the locale choice so it overrides it, e.g. jp_f sets lang[5] to 0x08 and a pd
		// model then clears it back to 0.
		if (pd302_f || pd76_f) {
			lang[5] = lang[4] = lang[3] = 0x00;
		}
		
		if (pd76_f) {
			m_Columns = 30;
			m_Rows = 4;
		} else {
			m_Columns = 0x14;
			m_Rows = 0x02;
		}
		
		// Only pd76 gets cursor-off bytes here; other models keep curoff unchanged.
		if (pd76_f) {
			curoff[0] = 0x1B;
			curoff[1] = 0x5F;
			m_DeviceName = "";
		}
		if (pd302_f)
			m_DeviceName = "";
	}

	//
	// Common properties
	//
	public String getDeviceServiceDescription() throws JposException {
		return "Braverex JavaPOS Line Display Service";
	}

	public int getDeviceServiceVersion() throws JposException {
		// Follows the JavaPOS version encoding major*1000000 + minor*1000 + build, here 1, 7 and
		// 17.
		return 1007017;
	}

	public String getPhysicalDeviceDescription() throws JposException {
		return "Braverex Line Display";
	}

	public String getPhysicalDeviceName() throws JposException {
		return m_DeviceName;
	}

	//
	// Common methods
	//
	public void setDeviceEnabled(boolean f) throws JposException {
		if (d_f)
			System.err.println(" ld --- set deviceEnabled, dt=" + new Date());
		// When not claimed this returns silently, leaving m_Enabled untouched and throwing
		// nothing.
		if (m_Claimed != true)
			return;
		m_Enabled = f;
		// curoff is sent on both enable and disable; the extra pd302 command goes out only when
		// enabling.
		if (m_Enabled == true && pd302_f)
			send("");
		send(curoff);
		return;
	}

	public boolean getFreezeEvents() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getFreezeEvents: " + new Date());
		return m_Freezed;
	}

	public void setFreezeEvents(boolean f) throws JposException {
		if (d_f)
			System.err.println(" ld --- in setFreezeEvents : " + new Date());
		m_Freezed = f;
	}

	public void claim(int a) throws JposException {
		if (d_f)
			System.err.println(" ld --- in claim: " + new Date());

		// Requires open; a repeated claim returns early so the existing port object is not
		// replaced.
		if (m_Opened != true)
			throw new JposException(JposConst.JPOS_E_CLOSED);
		if (m_Claimed == true)
			return;

		// Port settings are applied before open(3): write timeout 3000, handshake off, encoding
		// from m_ecode.
		po = new PortObj(null, null, m_port, m_baud, m_mode);
		po.setwto(3000);
		po.seths(false);
		po.setecode(m_ecode);
		po.open(3);
		// An open error is reported as JPOS_E_TIMEOUT after closing the port.
		if (po.error()) {
			po.close(3);
			throw new JposException(JposConst.JPOS_E_TIMEOUT);
		}
		// The read timeout is set only once the port has opened without error.
		po.setrto(55);
		if (send("") != 0) {
			po.close(3);
			throw new JposException(JposConst.JPOS_E_FAILURE);
		}
		
		// The results of these two writes are ignored; only the first command and curoff decide
		// failure, and each failure closes the port before throwing so a later claim starts fresh.
		send("");
		send(lang);
		if (send(curoff) != 0) {
			po.close(3);
			throw new JposException(JposConst.JPOS_E_FAILURE);
		}
		// Set last, so a failed claim leaves the service unclaimed and later calls throw
		// JPOS_E_NOTCLAIMED.
		m_Claimed = true;
	}

	public void close() throws JposException {
		if (d_f)
			System.err.println(" ld --- in close: " + new Date());
		// release throws JPOS_E_ILLEGAL when unclaimed, so it is called only when claimed; closing
		// an unclaimed service just clears m_Opened.
		if (m_Claimed)
			release();
		m_Opened = false;
		if (d_f)
			System.err.println(" ld --- closed: " + new Date());
	}

	public void checkHealth(int n) throws JposException {
		char c;
		if (d_f)
			System.err.println(" ld --- in checkHealth: " + new Date());
		// Set before the state checks, so any exception below leaves the text reading not
		// complete.
		m_CheckHealthText = "External Helath Check: Not Complete";

		if (m_Opened != true)
			throw new JposException(JposConst.JPOS_E_CLOSED);
		if (m_Claimed != true)
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
		if (m_Enabled != true)
			throw new JposException(JposConst.JPOS_E_DISABLED);
			
		if (send("") != 0)
			throw new JposException(JposConst.JPOS_E_FAILURE);
		if (send("") != 0)
			throw new JposException(JposConst.JPOS_E_FAILURE);
		if (send(lang) != 0)
			throw new JposException(JposConst.JPOS_E_FAILURE);
		// write every printable character code in turn
		for (c = 0x20; c < 0x100; c++) {
			// c runs from 0x20 to 0xFF, 224 characters, each written on its own and followed by
			// waitx(50); char can hold 0x100, so the bound ends the loop. The first failed write
			// throws at that point.
			if (send(String.valueOf(c)) != 0)
				throw new JposException(JposConst.JPOS_E_FAILURE);
			waitx(50);
		}
		if (send("") != 0)
			throw new JposException(JposConst.JPOS_E_FAILURE);
		// Reached only when every write in the sequence returned 0.
		m_CheckHealthText = "External Health Check: Complete";
	}

	/**
	 * Only logs; cmd, d and o are not used.
	 */
	public void directIO(int cmd, int[] d, Object o) throws JposException {
		if (d_f)
			System.err.println(" ld --- in directIO: " + new Date());
	}

	public void open(String logicalDeviceName, EventCallbacks cb) throws JposException {
		String model = "";
		if (d_f)
			System.err.println(" ld --- in open: " + new Date());
		// A second open returns early without rereading Model or resetting state.
		if (m_Opened)
			return;
		super.open(logicalDeviceName, cb);

		// Flags are cleared first so a reopen cannot keep a stale model. If reading Model throws,
		// the error is printed and model keeps its initial value.
		pd76_f = pd302_f = false;
		try {
			model = (String)jposEntry.getPropertyValue("Model");
		} catch (Exception e) {
			System.err.println(" pd --- get(Model) error! " + e);
		}
		if (d_f) System.err.println(" pd --- Model: " + model);
		// A null model leaves both flags false, so the generic 20 by 2 settings apply.
		if (model != null && model.equalsIgnoreCase(""))
			pd76_f = true;
		else if (model != null && model.equalsIgnoreCase(""))
			pd302_f = true;
		if (d_f) System.err.println("" + pd76_f);
		if (d_f) System.err.println("" + pd302_f);

		// initvar must run after the model flags are set, since it picks geometry, curoff and
		// device name from them. ar_f is checked first, then jp_f before ko_f, so with both jp_f
		// and ko_f set the result is 932.
		initvar();
		if (ar_f == true) {
			setCharacterSet(864);
		} else {
			setCharacterSet(jp_f ? 932 : ko_f ? 949 : 437);
		}
		
		// m_Opened is set last, so an exception from super.open or setCharacterSet leaves the
		// service not opened.
		ecb = cb;
		m_Opened = true;
		return;
	}

	public void release() throws JposException {
		if (d_f)
			System.err.println(" ld --- in release: " + new Date());
		if (!m_Claimed)
			throw new JposException(JposConst.JPOS_E_ILLEGAL);

		// The closing command's result is ignored; the port is then closed and initvar clears the
		// claimed and enabled flags.
		send("");
		po.close(3);
		initvar();
		if (d_f)
			System.err.println(" ld --- released! ");
		return;
	}

	//
	// LineDisplay properties
	//
	public int getCapBlink() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getCapBlink: " + new Date());
		// pd76 reports no blink, matching setBlinkRate returning early for that model.
		if (pd76_f == true)
			return LineDisplayConst.DISP_CB_NOBLINK;
		else
			return LineDisplayConst.DISP_CB_BLINKALL;
	}

	public boolean getCapBrightness() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getCapBrightness: " + new Date());
		// Brightness is reported only for the generic model, yet setDeviceBrightness returns early
		// only for pd76, so pd302 still receives brightness commands.
		if (pd302_f == false && pd76_f == false)
			return true;
		else
			return false;
	}

	public int getCapCharacterSet() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getCapCharSet: " + new Date());
		if (jp_f == true)
			return LineDisplayConst.DISP_CCS_KANA;
		else
			return LineDisplayConst.DISP_CCS_ASCII;
	}

	public boolean getCapDescriptors() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getCapDescriptors: " + new Date());
		return false;
	}

	public boolean getCapHMarquee() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getCapHMarquee: " + new Date());
		return false;
	}

	public boolean getCapICharWait() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getCapICharWait: " + new Date());
		return false;
	}

	public boolean getCapVMarquee() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getCapVMarquee: " + new Date());
		return false;
	}

	public int getCharacterSet() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getCharSet: " + new Date());
		return m_CharacterSet;
	}

	public void setCharacterSet(int charset) throws JposException {
		if (d_f)
			System.err.println(" ld --- in setCharSet: " + charset + ", " + new Date());

		// Stored first; the fallback branches below overwrite it with a locale default.
		m_CharacterSet = charset;

		// Each listed code sets the table byte lang[2] and lang[5]. Some codes share a byte: 737
		// gives (byte)(255 - 2), the same as 253, and 1253 gives the same byte as 255.
		if (charset == 850) {
			lang[2] = 0x02;
			lang[5] = 0x00;
		} else if (charset == 864) {
			lang[2] = 0x07;
			lang[5] = 0x00;
		} else if (charset == 1256) {
			lang[2] = 0x07;
			lang[5] = 0x00;
		} else if (charset == 858) {
			lang[2] = 0x13;
			lang[5] = 0x00;
		} else if (charset == 860) {
			lang[2] = 0x03;
			lang[5] = 0x00;
		} else if (charset == 863) {
			lang[2] = 0x04;
			lang[5] = 0x00;
		} else if (charset == 865) {
			lang[2] = 0x05;
			lang[5] = 0x00;
		} else if (charset == 866) {
			lang[2] = 0x06;
			lang[5] = 0x00;
		} else if (charset == 252) {
			lang[2] = (byte)(0xFC);
			lang[5] = 0x00;
		} else if (charset == 253) {
			lang[2] = (byte)(0xFD);
			lang[5] = 0x00;
		} else if (charset == 254) {
			lang[2] = (byte)(0xFE);
			lang[5] = 0x00;
		} else if (charset == 255) {
			lang[2] = (byte)(0xFF);
			lang[5] = 0x00;
		} else if (charset == 932) {
			lang[2] = 0x01;
			lang[5] = 0x08;
		} else if (charset == 949) {
			lang[2] = 0x00;
			lang[5] = 0x0d;
		} else if (charset == 437) {
			lang[2] = 0x00;
			lang[5] = 0x00;
		} else if (charset == 737) {
			lang[2] = (byte)(255 - 2);
			lang[5] = 0x00;
		} else if (charset == 850) {
			lang[2] = 0x02;
			lang[5] = 0x00;
		} else if (charset == 852) {
			lang[2] = (byte)(255 - 4);
			lang[5] = 0x00;
		} else if (charset == 857) {
			lang[2] = (byte)(255 - 6);
			lang[5] = 0x00;
		} else if (charset == 1253) {
			lang[2] = (byte)255;
			lang[5] = 0x00;
		} else if (charset == 1254) {
			lang[2] = (byte)(255 - 5);
			lang[5] = 0x00;
		} else if (charset == 1257) {
			lang[2] = (byte)(255 - 1);
			lang[5] = 0x00;
		} else if (jp_f == true) {
			lang[2] = 0x01;
			lang[5] = 0x08;
			m_CharacterSet = 932;
		} else if (ko_f == true) {
			lang[2] = 0x00;
			lang[5] = 0x0d;
			m_CharacterSet = 949;
		} else if (ar_f == true) {
			lang[2] = 0x07;
			lang[5] = 0x00;
			m_CharacterSet = 864;
		} else {
			lang[2] = 0x00;
			lang[5] = 0x00;
			m_CharacterSet = 437;
		}
		// Applied last so it wins over every branch; 932 on pd302 keeps lang[2] at 0x01 but
		// lang[5] becomes 0.
		if (pd302_f == true || pd76_f == true)
			lang[5] = lang[4] = lang[3] = 0x00;
	}

	public String getCharacterSetList() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getCharSetList: " + new Date());
		return "";
	}

	public int getColumns() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getColumns: " + new Date());
		return m_Columns;
	}

	public int getCurrentWindow() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getCurrentWindow: " + new Date());
		// Only window 0 is reported, and setCurrentWindow stores nothing.
		return 0;
	}

	public void setCurrentWindow(int w) throws JposException {
		if (d_f)
			System.err.println(" ld --- in setCurrentWindow: " + new Date());
	}

	public int getCursorColumn() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getCursorColumn: " + new Date());
		return m_CursorColumn;
	}

	public void setCursorColumn(int c) throws JposException {
		if (d_f)
			System.err.println(" ld --- in setCursorColumn: " + new Date());
		// Cursor setters store the value without a range check or device command; the position
		// reaches the device on the next displayText.
		m_CursorColumn = c;
	}

	public int getCursorRow() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getCursorRow: " + new Date());
		return m_CursorRow;
	}

	public void setCursorRow(int r) throws JposException {
		if (d_f)
			System.err.println(" ld --- in setCursorRow: " + new Date());
		m_CursorRow = r;
	}

	public boolean getCursorUpdate() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getCursorUpdate: " + new Date());
		return m_CursorUpdate;
	}

	public void setCursorUpdate(boolean f) throws JposException {
		if (d_f)
			System.err.println(" ld --- in setCursorUpdate: " + new Date());
		m_CursorUpdate = f;
	}

	public int getDeviceBrightness() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getDeviceBrightness: " + new Date());
		return m_DeviceBrightness;
	}

	public void setDeviceBrightness(int b) throws JposException {
		if (d_f)
			System.err.println(" ld --- in setDeviceBrightness: " + new Date());
		// pd76 ignores brightness requests, and m_DeviceBrightness keeps its previous value.
		if (pd76_f == true)
			return;

		// Tests the previous level before it is overwritten below: leaving 0 sends an extra
		// command first, two on pd302.
		if (m_DeviceBrightness == 0) {
			send("");
			if (pd302_f == true)
				send("");
		}

		m_DeviceBrightness = b;
		// Mapping: 0; 1 or 5 to 25; 2 or 26 to 50; 3 or 51 to 75; everything else, including 4,
		// values above 75 and negatives, takes the last branch. E.g. 30 takes the third branch,
		// 100 the last. Write results are ignored, so this never throws.
		if (b == 0) {
			send("");
		} else if (b == 1 || (b > 4 && b <= 25)) {
			send("");
		} else if (b == 2 || (b > 25 && b <= 50)) {
			send("");
		} else if (b == 3 || (b > 50 && b <= 75)) {
			send("");
		} else {
			send("");
		}
	}

	public int getDeviceColumns() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getDeviceColumns: " + new Date());
		// Device columns and rows equal the display size, since no windows exist.
		return m_Columns;
	}

	public int getDeviceDescriptors() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getDeviceDescriptors: " + new Date());
		return 0;
	}

	public int getDeviceRows() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getDeviceRows: " + new Date());
		return m_Rows;
	}

	public int getDeviceWindows() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getDeviceWindows: " + new Date());
		return 0;
	}

	public int getInterCharacterWait() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getInterCharWait: " + new Date());
		return m_InterCharacterWait;
	}

	public void setInterCharacterWait(int w) throws JposException {
		if (d_f)
			System.err.println(" ld --- in setInterCharWait: " + new Date());
		// Only stored; displayText never reads it, and getCapICharWait reports false.
		m_InterCharacterWait = w;
	}

	public int getMarqueeFormat() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getMarqueeFormat: " + new Date());
		return 0;
	}

	public void setMarqueeFormat(int f) throws JposException {
		if (d_f)
			System.err.println(" ld --- in setMarqueeFormat: " + f + ", " + new Date());
	}

	public int getMarqueeRepeatWait() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getMarqueeRepeatWait: " + new Date());
		return 0;
	}

	public void setMarqueeRepeatWait(int n) throws JposException {
		if (d_f)
			System.err.println(" ld --- in setMarqueeRepeatWait: " + n + ", " + new Date());
	}

	public int getMarqueeType() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getMarqueeTyep: " + new Date());
		return 0;
	}

	public void setMarqueeType(int t) throws JposException {
		if (d_f)
			System.err.println(" ld --- in setMarqueeType: " + t + ", " + new Date());
	}

	public int getMarqueeUnitWait() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getMarqueeUnitWait: " + new Date());
		return 0;
	}

	public void setMarqueeUnitWait(int n) throws JposException {
		if (d_f)
			System.err.println(" ld --- in setMarqueeUnitWait: " + n + ", " + new Date());
	}

	public int getRows() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getRows: " + new Date());
		return m_Rows;
	}

	//
	// LineDisplay Methods
	//
	public void clearDescriptors() throws JposException {
		if (d_f)
			System.err.println(" ld --- in clearDescriptors: " + new Date());
	}

	public void clearText() throws JposException {
		if (d_f)
			System.err.println(" ld --- in clearText: " + new Date());
		// Same check order as displayText: JPOS_E_CLOSED, then JPOS_E_NOTCLAIMED, then
		// JPOS_E_DISABLED.
		if (m_Opened != true)
			throw new JposException(JposConst.JPOS_E_CLOSED);
		if (m_Claimed != true)
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
		if (m_Enabled != true)
			throw new JposException(JposConst.JPOS_E_DISABLED);
			
		if (send("") != 0)
			throw new JposException(JposConst.JPOS_E_FAILURE);
		// The cursor is reset only after the clear command succeeded.
		m_CursorColumn = m_CursorRow = 0;
	}

	public void createWindow(
	int viewportRow,
	int viewportColumn,
	int viewportHeight,
	int viewportWidth,
	int windowHeight,
	int windowWidth)
	throws JposException {
		if (d_f)
			System.err.println(" ld --- in createWindow: " + new Date());
	}

	public void destroyWindow() throws JposException {
		if (d_f)
			System.err.println(" ld --- in destroyWindow: " + new Date());
	}

	public void displayText(String s, int a) throws JposException {

		String ss;
		byte bb[];
		byte prefix[] = {}, postfix[] = {};
		
		if (d_f)
			System.err.println(" ld --- in displayText: " + new Date());
		if (m_Opened != true)
			throw new JposException(JposConst.JPOS_E_CLOSED);
		if (m_Claimed != true)
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
		if (m_Enabled != true)
			throw new JposException(JposConst.JPOS_E_DISABLED);
		
		if (pd76_f == true) {
			postfix[3] = 0x1F;
			prefix[3] = 0x1F;
			postfix[4] = 0x66;
			prefix[4] = 0x66;
		}
			
		// lang is sent before the length check, so even an empty string reasserts the character
		// set before returning; a null s throws NullPointerException after that write.
		if (send(lang) != 0)
			throw new JposException(JposConst.JPOS_E_FAILURE);
		if (d_f)
			System.err.println(" ld --- attr=" + a + "" + jp_f
					+ ", data=" + s + "|");
		if (s.length() < 1) {
			return;
		}

		// Attribute commands go out only when brightness is nonzero, and attribute values other
		// than 0 and 1 send nothing here.
		if (m_DeviceBrightness != 0) {
			if (a == 1) {
				if (send("") != 0)
					throw new JposException(JposConst.JPOS_E_FAILURE);
			} else if (a == 0) {
				if (send("") != 0)
					throw new JposException(JposConst.JPOS_E_FAILURE);
				if (pd302_f)
					send("");
			}
		}

		if (send(curoff) != 0)
			throw new JposException(JposConst.JPOS_E_FAILURE);

		// cursor position command: pd76 is zero-based, other models one-based
		if (pd76_f == true) {
			// Example: column 0, row 0 is sent as characters 0 and 0 on pd76 and as 1 and 1 on
			// other models.
			ss = "" +
			String.valueOf((char)m_CursorColumn) +
			String.valueOf((char)m_CursorRow);
		} else {
			ss = "" +
			String.valueOf((char)(m_CursorColumn + 1)) +
			String.valueOf((char)(m_CursorRow + 1));
		}
		if (send(ss) != 0)
			throw new JposException(JposConst.JPOS_E_FAILURE);

		// Always computed, but sent only in jp_f mode; it also feeds the hex trace below.
		bb = PortObj.s2ba(s);
		if (d_f) {
			int i;
			System.err.println("" + jp_f);
			for (i = 0; i < bb.length; i++) {
				// Adding 0x100 and dropping the first hex digit yields two padded digits, e.g.
				// 0x0A becomes "10a" then "0a". A newline follows indices 22, 44 and so on, so the
				// first line holds 23 bytes.
				System.err.print(" " +
				Integer.toString((bb[i] & 0xff) + 0x100, 16).substring(1));
				if (i > 0 && (i % 22) == 0)
					System.err.println();
			}
			System.err.println();
		}
		debugShow(s);
		int ret = 1; // stays 1 when the text can't be encoded
		if (jp_f == true) {
			ret = send(bb);
		} else {
			try {
				// Without m_ecode the platform default charset is used. An unsupported name throws
				// inside the try and is caught, so ret stays 1 and JPOS_E_FAILURE follows.
				if (m_ecode == null)
					ret = send(s.getBytes());
				else
					ret = send(s.getBytes(m_ecode));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (ret != 0)
			throw new JposException(JposConst.JPOS_E_FAILURE);

		int n, i;
		// In jp_f mode the cursor advances once per encoded byte, otherwise once per char.
		if (jp_f == true)
			n = bb.length;
		else
			n = s.length();

		// Wraps at m_Columns and clamps at the last row instead of scrolling. On 20 by 2, column
		// 18 row 1 plus 5 chars ends at column 3 row 1. With m_CursorUpdate false the loop breaks
		// on its first pass.
		for (i = 0; i < n; i++) {
			if (m_CursorUpdate != true)
				break;
			m_CursorColumn++;
			if (m_CursorColumn >= m_Columns) {
				m_CursorColumn = 0;
				m_CursorRow++;
			}
			if (m_CursorRow >= m_Rows) {
				m_CursorRow = m_Rows - 1;
			}
		}

		if (d_f)
			System.err.println(" ld --- out displayText: cc=" + m_CursorColumn + "" +
					m_CursorRow + "" + new Date());
	}

	public void displayTextAt(int r, int c, String st, int a) throws JposException {
		if (d_f)
			System.err.println(" ld --- in displayTextAt: row=" + r +
					", col=" + c + "" + new Date());
		// No bounds check, and the cursor stays moved even if displayText then throws.
		m_CursorColumn = c;
		m_CursorRow = r;
		displayText(st, a);
	}

	public void refreshWindow(int w) throws JposException {
		if (d_f)
			System.err.println(" ld --- in refreshWindow: " + new Date());
	}

	public void scrollText(int dir, int units) throws JposException {
		if (d_f)
			System.err.println(" ld --- in scrollText: " + new Date());
	}

	public void setDescriptor(int descriptor, int attribute) throws JposException {
		if (d_f)
			System.err.println(" ld --- in setDescriptor: " + new Date());
	}

	//
	// Extend properties and methodes
	//
	//
	// Common Properties
	//
	public int getCapPowerReporting() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getCapPowerReporting: " + new Date());
		// Power reporting is fixed: none, disabled and unknown, and setPowerNotify ignores its
		// argument.
		return JposConst.JPOS_PR_NONE;
	}

	public int getPowerNotify() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getPowerNotify: " + new Date());
		return JposConst.JPOS_PN_DISABLED;
	}

	public void setPowerNotify(int n) throws JposException {
		if (d_f)
			System.err.println(" ld --- in setPowerNotify: " + new Date());
	}

	public int getPowerState() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getPowerState: " + new Date());
		return JposConst.JPOS_PS_UNKNOWN;
	}

	//
	// LineDisplay Properties
	//
	public boolean getCapBlinkRate() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getCapBlinkRate: " + new Date());
		if (pd76_f == true)
			return false;
		else
			return true;
	}

	public int getCapCursorType() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getCapCursorType: " + new Date());
		return 0;
	}

	public boolean getCapCustomGlyph() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getCapCustomGlyph: " + new Date());
		return false;
	}

	public int getCapReadBack() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getCapReadBack: " + new Date());
		return 0;
	}

	public int getCapReverse() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getCapReverse: " + new Date());
		if (pd76_f == true)
			return LineDisplayConst.DISP_CR_REVERSEEACH;
		else
			return LineDisplayConst.DISP_CR_NONE;
	}

	public int getBlinkRate() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getBlinkRate: " + new Date());
		return m_BlinkRate;
	}

	public void setBlinkRate(int n) throws JposException {
		if (d_f)
			System.err.println(" ld --- in setBlinkRate: " + n + ", " + new Date());
		// Checked before the pd76 test, so a negative rate throws on every model.
		if (n < 0)
			throw new JposException(JposConst.JPOS_E_ILLEGAL);
		if (pd76_f == true)
			return;
		m_BlinkRate = n;
		// The rate is cast to a single char, so only its low 16 bits reach the command; pd302 gets
		// an extra command for rate 0. Write results are ignored.
		send("" + String.valueOf((char)m_BlinkRate));
		if (m_BlinkRate == 0 && pd302_f == true)
			send("");
	}

	public int getCursorType() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getCursorType: " + new Date());
		return 0;
	}

	public void setCursorType(int t) throws JposException {
		if (d_f)
			System.err.println(" ld --- in setCursorType: " + new Date());
	}

	public String getCustomGlyphList() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getCustomGlyphList: " + new Date());
		return "";
	}

	public int getGlyphHeight() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getGlyphHeight: " + new Date());
		return 0;
	}

	public int getGlyphWidth() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getGlyphWidth: " + new Date());
		return 0;
	}

	//
	// LineDisplay Methods
	//
	public void defineGlyph(int n, byte[] b) throws JposException {
		if (d_f)
			System.err.println(" ld --- in defineGlyph: " + new Date());
	}

	public void readCharacterAtCursor(int p[]) throws JposException {
		if (d_f)
			System.err.println(" ld --- in readCharAtCursor: " + new Date());
		// Needs p to have at least one element; 0 is written without reading the device.
		p[0] = 0;
	}

	//
	// Extensible Graphical Line Display Properties
	//
	public boolean getCapBitmap() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getCapBitmap: " + new Date());
		// Graphical members report no bitmap, screen mode or mapping support, and their setters
		// and display calls only log.
		return false;
	}

	public boolean getCapScreenMode() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getCapScreenMode: " + new Date());
		return false;
	}

	public boolean getCapMapCharacterSet() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getCapMapCharSet: " + new Date());
		return false;
	}

	public boolean getMapCharacterSet() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getMapCharSet: " + new Date());
		return false;
	}

	public void setMapCharacterSet(boolean b) throws JposException {
		if (d_f)
			System.err.println(" ld --- in setMapCharSet: " + new Date());
	}

	public int getMaximumX() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getMaximumX: " + new Date());
		return 0;
	}

	public int getMaximumY() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getMaximumY: " + new Date());
		return 0;
	}

	public int getScreenMode() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getScreenMode: " + new Date());
		return 0;
	}

	public void setScreenMode(int n) throws JposException {
		if (d_f)
			System.err.println(" ld --- in setScreenMode: " + new Date());
	}

	public String getScreenModeList() throws JposException {
		if (d_f)
			System.err.println(" ld --- in getScreenModeList: " + new Date());
		return "";
	}

	//
	// Extensible Graphical Line Display Methods
	//
	public void displayBitmap(String sa, int x, int a, int s) throws JposException {
		if (d_f)
			System.err.println(" ld --- in displayBitmap: " + new Date());
	}

	public void setBitmap(int x, String sa, int w, int a, int d) throws JposException {
		if (d_f)
			System.err.println(" ld --- in setBitmap: " + new Date());
	}
}
