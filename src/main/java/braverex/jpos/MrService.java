/*
 * Implements a JavaPOS magnetic stripe reader service that receives card data as a character
 * string. addQue and getQue pass these strings through a ring of preallocated buffers. allTracks
 * splits one string into up to four tracks, using start and end sentinel characters taken from
 * m_lecode. ParseData then splits tracks 1 and 2 into name, account, expiration, service code and
 * discretionary fields, which the getters return as stored. Calls must run in the order open,
 * which reads the JIS2 and timeout properties, then claim, which creates po and de, then
 * setDeviceEnabled; release and close undo these steps.
 */
package braverex.jpos;

import java.util.Date;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.EventCallbacks;
import jpos.services.MSRService17;

public class MrService extends DeviceService implements MSRService17{
	/**
	 * Starting capacity, in characters, of each queue slot; addQue clears up to BLMT - 1
	 * characters of a slot before refilling it.
	 */
	static final int BLMT = 3 * 1024;
	int m_ErrorLevel, m_ErrorStation, m_ResultCode, m_ResultCodeExtended;
	String m_ErrorString, m_CheckHealthText;
	/**
	 * m_TracksToRead is a bit mask tested by getTrack: 1, 2, 4 and 8 select tracks 1, 2, 3 and 4.
	 * For example, 3 reads tracks 1 and 2 only.
	 */
	int m_TracksToRead, m_ErrorReportingType, m_DataCount;
	volatile boolean m_DecodeData, m_ParseDecodeData, m_TransmitSentinels;
	volatile boolean m_DataEvent, m_AutoDisable;
	byte[] m_Track1Data, m_Track2Data, m_Track3Data, m_Track4Data;
	byte[] m_Track1DiscretionaryData = new byte[0];
	byte[] m_Track2DiscretionaryData = new byte[0];
	String m_AccountNumber, m_ExpirationDate, m_FirstName, m_MiddleInitial;
	String m_Title, m_Surname, m_Suffix, m_ServiceCode;
	int m_pmode;
	boolean run_f[] = new boolean[32];
	boolean jis2_f;
	PortObj po;
	DeFire de;
	int DataCnt;
	/**
	 * Points at the queue slot that getQue handed out last, not at a copy, so its contents change
	 * when addQue later wraps around to that slot.
	 */
	volatile StringBuffer kbuf;
	/**
	 * qEnd is the next slot to write and qStart the next slot to read; the queue is empty when
	 * they are equal.
	 */
	volatile int qEnd, qStart;
	/**
	 * All 256 slots are allocated, but both indexes wrap to 0 after 250, so only slots 0 to 250
	 * are used.
	 */
	volatile StringBuffer qBuf[] = new StringBuffer[256];
	long m_timeout;
	boolean m_dataOk;

	/**
	 * 0 clears the flag and 1 sets it; any other argument, such as -1, just reads the current
	 * value.
	 */
	boolean isDataOk(int i) {
		if (i == 0)
			m_dataOk = false;
		if (i == 1)
			m_dataOk = true;
		return m_dataOk;
	}

	/**
	 * The caller's text is copied into the slot, so sb can be reused after this returns. Nothing
	 * checks for a full ring: writing past qStart makes qEnd equal qStart, and the queue then
	 * reads as empty.
	 */
	void addQue(StringBuffer sb) {
		qBuf[qEnd].delete(0, BLMT - 1);
		qBuf[qEnd].append(sb.toString());
		qEnd++;
		if (qEnd > 250)
			qEnd = 0;
		if (d_f)
			System.err.println(" mr --- in addQue, " + qStart + ", " + qEnd);
	}

	/**
	 * An empty queue leaves kbuf at its previous value, so callers cannot tell from kbuf alone
	 * whether a new entry arrived.
	 */
	void getQue() {
		if (qStart == qEnd)
			return;
		kbuf = qBuf[qStart];
		qStart++;
		if (qStart > 250)
			qStart = 0;
		if (d_f)
			System.err.println(" mr --- in getQue, " + qStart + ", " + qEnd);
	}

	/**
	 * Resets claim, enable, error and parsing state for open and release, but leaves TracksToRead,
	 * TransmitSentinels, AutoDisable and DataEventEnabled as they were.
	 */
	void initvar() {
		m_Claimed = m_Enabled = m_Freezed = false;
		m_Health = "Good!";
		m_ResultCode = JposConst.JPOS_E_NOTCLAIMED;
		m_ResultCodeExtended = 0;
		m_State = JposConst.JPOS_S_IDLE;
		m_ErrorLevel = 0;
		m_ErrorStation = 0;
		m_ErrorString = "";
		m_DataCount = 0;
		m_Track1DiscretionaryData = new byte[0];
		m_Track2DiscretionaryData = new byte[0];
		m_ParseDecodeData = m_DecodeData = true;
		return;
	}

	/**
	 * Codes below 0x80 pass through unchanged; the listed codes at or above 0x80 are mapped
	 * through a fixed table, and any other code passes through unchanged.
	 */
	char trans1(int ka) {
		if (ka < 0x80)
			return (char) ka;
		switch (ka) {
		case 0xbb:
			ka = 0x3d;
			break;
		case 0xbc:
			ka = 0x2c;
			break;
		case 0xc0:
			ka = 0x60;
			break;
		case 0xba:
			ka = 0x3b;
			break;
		case 0xdb:
			ka = 0x5b;
			break;
		case 0xdc:
			ka = 0x5c;
			break;
		case 0xdd:
			ka = 0x5d;
			break;
		case 0xde:
			ka = 0x27;
			break;
		case 0xbd:
			ka = 0x2d;
			break;
		case 0xbe:
			ka = 0x2e;
			break;
		case 0xbf:
			ka = 0x2f;
			break;
		}
		return (char) ka;
	}

	/**
	 * Same shape as trans1 but with a different table; getTrack uses it when jp_f is set.
	 */
	char trans2(int ka) {
		if (ka < 0x80)
			return (char) ka;
		switch (ka) {
		case 0xbb:
			ka = 0x3b;
			break;
		case 0xbc:
			ka = 0x2c;
			break;
		case 0xc0:
			ka = 0x5b;
			break;
		case 0xba:
			ka = 0x27;
			break;
		case 0xdb:
			ka = 0x5d;
			break;
		case 0xdc:
			ka = 0x60;
			break;
		case 0xdd:
			ka = 0x5c;
			break;
		case 0xde:
			ka = 0x3d;
			break;
		case 0xbd:
			ka = 0x2d;
			break;
		case 0xbe:
			ka = 0x2e;
			break;
		case 0xbf:
			ka = 0x2f;
			break;
		}
		return (char) ka;
	}

	/**
	 * Unlike trans1 and trans2, this table also remaps some codes below 0x80, so plain characters
	 * can change too; getTrack uses it when eu_f is set.
	 */
	char trans3(int ka) {
		switch (ka) {
		case 0xd1:
			ka = 0x3b;
			break;
		case 0x206:
			ka = 0x3d;
			break;
		case 0xa1:
			ka = 0x3d;
			break;
		case 0xf1:
			ka = 0x3b;
			break;
		case 0x5f:
			ka = 0x3f;
			break;
		case 0xc3b1:
			ka = 0x3b;
			break;
		case 0xc2a1:
			ka = 0x3d;
			break;
		case 0x27:
			ka = 0x2d;
			break;
		case 0x2d:
			ka = 0x2f;
			break;
		case 0x26:
			ka = 0x5e;
			break;
		case 0x3d:
			ka = 0x29;
			break;
		case 0x29:
			ka = 0x28;
			break;
		}
		return (char) ka;
	}

	/**
	 * Returns the four track lengths packed one per byte: track 1 in bits 0-7, track 2 in 8-15,
	 * track 3 in 16-23 and track 4 in 24-31. For example, lengths 10 and 20 on tracks 1 and 2 give
	 * 10 + 20*256 = 5130. The packing holds only while each length is under 256.
	 */
	int allTracks(StringBuffer sb) {
		if (d_f)
			System.err.println(" mr --- in alltks: " + new Date());
		// The state is busy while tracks are extracted and returns to idle at the end, also
		// when a buffer with no data returns early.
		m_State = JposConst.JPOS_S_BUSY;
		// DataCnt is shared with getTrack, which uses it as the scan limit, so getTrack is only
		// meaningful after this assignment.
		DataCnt = sb.length();
		if (d_f)
			System.err.println(" DataCnt=" + DataCnt);
		if (d_f)
			System.err.println(" MsrData=" + sb);
		if (DataCnt < 1) {
			m_State = JposConst.JPOS_S_IDLE;
			return 0;
		}
		if (d_f)
			System.err.println(" m_TracksToRead=" + m_TracksToRead + ", jis2="
					+ jis2_f);
		int tk = 0;

		// getTrack zeroes every character it consumes. Extracting track 4 first, when it is
		// requested or jis2_f is set, removes its characters before tracks 1-3 scan the same
		// buffer.
		if ((m_TracksToRead&8)==0&&!jis2_f) {
			tk += (getTrack(1,sb));
			tk += (getTrack(2,sb) << 8);
			tk += (getTrack(4,sb) << 16);
			tk += (getTrack(8,sb) << 24);
		}else{
			tk += (getTrack(8,sb) << 24);
			tk += (getTrack(1,sb));
			tk += (getTrack(2,sb) << 8);
			tk += (getTrack(4,sb) << 16);
		}
		
		
		if (d_f)
			System.err.println(" ---------------- ");
		// Cleared before parsing because ParseData only overwrites a field when it finds a
		// non-empty value. Middle initial and suffix are not filled by ParseData and stay empty.
		m_AccountNumber = m_ExpirationDate = m_Title = m_FirstName = "";
		m_MiddleInitial = m_Surname = m_Suffix = m_ServiceCode = "";
		if (m_ParseDecodeData)
			this.ParseData();
		m_State = JposConst.JPOS_S_IDLE;
		if (d_f)
			System.err.println(" tks: " + tk);
		return tk;
	}

	/**
	 * Extracts one track from sb and stores it as bytes in the matching m_TrackNData field,
	 * returning its length. Characters it consumes are overwritten with 0 in sb, and later calls
	 * skip zeros, so each character goes to at most one track.
	 */
	int getTrack(int tn, StringBuffer sb) {
		char lc, ec;
		char kk, tt;
		int i, j, k;
		int tk = 0;
		//tn will be 1, 2, 4, 8	
		if((m_TracksToRead&tn)==0){
			switch (tn) {
			case 1:
				m_Track1Data = new byte[0];
				m_Track1DiscretionaryData = new byte[0];
				break;
			case 2:
				m_Track2Data = new byte[0];
				m_Track2DiscretionaryData = new byte[0];
				break;
			case 4:
				m_Track3Data = new byte[0];
				break;
			case 8:
				m_Track4Data = new byte[0];
			}
			return 0;
		}

		// tk indexes the sentinel pair in m_lecode: 0/1 for track 1, 2/3 for track 2, 4/5 for
		// track 3 and 6/7 for track 4.
		switch (tn) {
		case 1:
			tk = 0;
			break;
		case 2:
			tk = 2;
			break;
		case 4:
			tk = 4;
			break;
		case 8:
			tk = 6;
			break;
		default:
			if (d_f)
				System.err.println(" mr --- tn=" + tn + ", error! ");
			return 0;
		}
		
		lc = m_lecode.charAt(tk);
		ec = m_lecode.charAt(tk + 1);
		// track 2 uses the sentinels at 8/9 when track 4 is read
		if (tn == 2 && (m_TracksToRead & 8)!=0){
			lc = m_lecode.charAt(8);
			ec = m_lecode.charAt(9);
		}
		
		if (d_f)
			System.err.println(" mr --- lc=" + lc + ", ec=" + ec + " ");
		boolean end_f = false;
		StringBuffer ss = new StringBuffer(512);
		k = 0;
		for (i = 0; i < DataCnt; i++) {
			tt = sb.charAt(i);
			if (tt == 0)
				continue;// skip

			// Each character is translated before it is compared, so lc and ec must be given in
			// translated form. The translated characters, not the raw ones, are stored.
			if (jp_f)
				tt = trans2(tt);
			else if (eu_f)
				tt = trans3(tt);
			else
				tt = trans1(tt);

			if (d_f)
				System.err.println(" mr --- tt1=" + tt + ", " + (int) tt);
			// Worked example, with start S and end E: "xS123Ey" gives "123" when sentinels are off
			// and "S123E" when on. Only the characters from S through E are zeroed, so x and y
			// stay for other tracks.
			if (tt == lc) {
				// When sentinels are transmitted, the start character is not skipped here; the
				// inner loop then appends it as its first character.
				if (!m_TransmitSentinels) {
					sb.setCharAt(i, (char) 0);
					i++;
				}
				for (j = i; j < DataCnt; j++) {
					kk = sb.charAt(j);
					if (kk == 0)
						continue;// skip
					sb.setCharAt(j, (char) 0);
					if (jp_f)
						tt = trans2(kk);
					else if (eu_f)
						tt = trans3(kk);
					else
						tt = trans1(kk);
					if (d_f)
						System.err.println(" mr --- tt2=" + tt + ", "
								+ (int) tt);
					if (tt == ec) {
						end_f = true;
						if (m_TransmitSentinels)
							ss.append(tt);
						break;
					} else
						ss.append(tt);
				}
				break;// over for
			}
		}
		if (d_f)
			System.err.println(" mr --- tn=" + tn + ", end_f=" + end_f + ", ss="
					+ ss + "|");

		// A start sentinel with no matching end discards everything collected, so the track is
		// empty. Those characters were still zeroed in sb.
		if (!end_f)
			ss = new StringBuffer(0);
		k = ss.length();
		if (d_f)
			System.err.println(" mr --- k=" + k);

		switch (tn) {
		case 1:
			// getBytes uses the platform default charset.
			if (k > 0)
				m_Track1Data = ss.toString().getBytes();
			else
				m_Track1Data = new byte[0];
			break;
		case 2:
			if (k > 0)
				m_Track2Data = ss.toString().getBytes();
			else
				m_Track2Data = new byte[0];
			break;
		case 4:
			if (k > 0)
				m_Track3Data = ss.toString().getBytes();
			else
				m_Track3Data = new byte[0];
			break;
		case 8:
			if (k > 0)
				m_Track4Data = ss.toString().getBytes();
			else
				m_Track4Data = new byte[0];
			break;
		default:
			break;
		}
		return k;
	}

	/**
	 * Return values: 0 on success; 1-4 name the point where track 1 ran out (1 no '^' after a
	 * leading B, 2 no end to the surname, 3 or 4 no end to the first name or title); 1 also means
	 * track 2 has no '='. An early return skips everything after it, including track 2. allTracks
	 * ignores the result.
	 */
	int ParseData() {
		int i, j, k;
		char tt;

		if (d_f)
			System.err.println(" tk1: " + (new String(m_Track1Data)) + ", "
					+ m_Track1Data.length);
		if (d_f)
			System.err.println(" tk2: " + (new String(m_Track2Data)) + ", "
					+ m_Track2Data.length);
		if ((m_Track1Data != null) && (m_Track1Data.length > 0)) {
			StringBuffer ms = new StringBuffer(new String(m_Track1Data));
			k = ms.length();
			i = 0;
			// With sentinels transmitted, the first and last characters are sentinels, so the
			// range [i, k) excludes them.
			if (m_TransmitSentinels) {
				i++;
				k--;
			}
			// A leading B or b marks a prefix that is skipped through the first '^', so the
			// surname starts after it.
			if ((ms.charAt(i) == 'B') || (ms.charAt(i) == 'b')) {
				for (; i < k; i++) {
					tt = ms.charAt(i);
					if (tt == '^') {
						i++;
						break;
					}
				}
				if (i >= k)
					return 1;
			}
			// Example "B123^DOE/JOHN^2512101xyz": surname DOE stops at '/', first name JOHN at
			// '^', the title is absent, expiration 2512, service code 101, discretionary data xyz.
			// Each name field is capped at 100 characters.
			StringBuffer sb = new StringBuffer(128);
			for (j = 0; (i < k) && (j < 100); i++, j++) {
				tt = ms.charAt(i);
				if ((tt == '/') || (tt == '^'))
					break;
				sb.append(tt);
			}
			if (i >= k)
				return 2;
			if (sb.length() > 0)
			{
				m_Surname = sb.toString();
			}
			sb = new StringBuffer(128);
			tt = ms.charAt(i);
			if (tt == '/') {
				i++;
				for (j = 0; (i < k) && (j < 100); i++, j++) {
					tt = ms.charAt(i);
					if ((tt == '=') || (tt == '^'))
						break;
					sb.append(tt);
				}
				if (i >= k)
					return 3;
			}
			if (sb.length() > 0)
			{
				m_FirstName = sb.toString();
			}
			sb = new StringBuffer(128);
			tt = ms.charAt(i);
			if (tt == '=') {
				i++;
				for (j = 0; (i < k) && (j < 100); i++, j++) {
					tt = ms.charAt(i);
					if ((tt == '=') || (tt == '^'))
						break;
					sb.append(tt);
				}
				if (i >= k)
					return 4;
			}
			if (sb.length() > 0)
			{
				m_Title = sb.toString();
			}
			// Skips the separator in front of the expiration date: two characters after a title
			// that ended at '=', one otherwise.
			tt = ms.charAt(i);
			if (tt == '=')
				i += 2;
			else
				i++;
			sb = new StringBuffer(128);
			for (j = 0; (i < k) && (j < 4); i++, j++) {
				sb.append(ms.charAt(i));
			}
			if (sb.length() > 0)
			{
				m_ExpirationDate = sb.toString();
			}
			sb = new StringBuffer(128);
			for (j = 0; (i < k) && (j < 3); i++, j++) {
				sb.append(ms.charAt(i));
			}
			if (sb.length() > 0)
			{
				m_ServiceCode = sb.toString();
			}
			sb = new StringBuffer(128);
			for (j = 0; (i < k) && (j < 100); i++, j++)
				sb.append(ms.charAt(i));
			m_Track1DiscretionaryData = (sb.toString()).getBytes();
		}

		// Example "1234567890=25121010000" gives account 1234567890, expiration 2512, service code
		// 101 and discretionary data 0000. When both tracks are present, track 2's expiration and
		// service code replace those from track 1.
		if ((m_Track2Data != null) && (m_Track2Data.length > 0)) {
			StringBuffer sb = new StringBuffer(new String(m_Track2Data));
			k = sb.length();
			i = 0;
			if (m_TransmitSentinels) {
				i++;
				k--;
			}
			StringBuffer ms = new StringBuffer(128);
			for (j = 0; (i < k) && (j < 100); i++, j++) {
				tt = sb.charAt(i);
				if (tt == '=')
					break;
				ms.append(tt);
			}
			if (i >= k)
				return 1;
			if (ms.length() > 0)
			{
				m_AccountNumber = ms.toString();
			}
			tt = sb.charAt(i);
			if (tt == '=')
				i++;
			ms = new StringBuffer(128);
			for (j = 0; (i < k) && (j < 4); i++, j++)
				ms.append(sb.charAt(i));
			if (ms.length() > 0)
			{
				m_ExpirationDate = ms.toString();
			}
			ms = new StringBuffer(128);
			for (j = 0; (i < k) && (j < 3); i++, j++)
				ms.append(sb.charAt(i));
			if (ms.length() > 0)
			{
				m_ServiceCode = ms.toString();
			}
			ms = new StringBuffer(128);
			for (j = 0; (i < k) && (j < 100); i++, j++)
				ms.append(sb.charAt(i));
			m_Track2DiscretionaryData = (ms.toString()).getBytes();
		}
		return 0;
	}

	public MrService() {
		int i;
		if (d_f)
			System.err.println(" mr --- in MrService cntr : " + qBuf[0]
					+ ", dt=" + new Date());
		// Slots are allocated once here and reused by addQue, so a slot's StringBuffer object
		// never changes.
		for (i = 0; i < 256; i++)
			qBuf[i] = new StringBuffer(BLMT);
		if (d_f)
			System.err.println(" mr --- MrService cntr : " + this + ", "
					+ (qBuf[0].length()));
		// Default timeout; open replaces it from the "timeout" property when present.
		m_timeout = 400;
		m_dataOk = false;
	}

	public String getDeviceServiceDescription() throws JposException {
		return "Braverex JavaPOS MSR Service";
	}

	public int getDeviceServiceVersion() throws JposException {
		return 1007000;
	}

	public String getPhysicalDeviceDescription() throws JposException {
		return "Braverex KB MSR";
	}

	public String getPhysicalDeviceName() throws JposException {
		return "Braverex MR2x/3x";
	}

	public void setDeviceEnabled(boolean b) throws JposException {
		if (d_f)
			System.err.println(" mr --- in setDeviceEnabled, " + b);
		// po only exists after claim. Enabling or disabling an unclaimed device returns without
		// any error and leaves m_Enabled unchanged.
		if(!m_Claimed) return;
		m_Enabled = b;
		if(m_Enabled)
			po.hookKB(this,1);
		else
			po.unhookKB(1);
		return;
	}

	public boolean getFreezeEvents() throws JposException {
		return m_Freezed;
	}

	public void setFreezeEvents(boolean b) throws JposException {
		if (d_f)
			System.err.println(" mr --- in setFreezeEvents, " + b);
		m_Freezed = b;
		return;
	}

	public void claim(int i) throws JposException {
		if (d_f)
			System.err.println(" mr --- in claim : " + new Date());
		if (!m_Opened)
			throw new JposException(JposConst.JPOS_E_CLOSED);
		// A second claim on a claimed device is a no-op and does not create po and de again.
		if (m_Claimed)
			return;
		// PortObj and DeFire are created before the port error is checked. On failure, claim
		// throws JPOS_E_TIMEOUT and m_Claimed stays false.
		po = new PortObj(null, null, m_port, m_baud, m_mode);
		de = new DeFire(this, null);
		if (po.error())
			throw new JposException(JposConst.JPOS_E_TIMEOUT);
		// Passes the same m_lecode that getTrack reads its sentinels from.
		po.setle(m_lecode);
		m_Claimed = true;
		return;
	}

	public void close() throws JposException {
		if (d_f)
			System.err.println(" mr --- in close : " + this);
		// release throws when the device is not claimed, so it is only called here for a claimed
		// device.
		if (m_Claimed)
			release();
		m_Opened = false;
		if (d_f)
			System.err.println(" mr --- closed : " + this);
	}

	public void checkHealth(int i) throws JposException {
		// The text stays "Not Complete" unless the opened, claimed and enabled checks all pass, in
		// that order.
		m_CheckHealthText = "External Helath Check: Not Complete";
		if (!m_Opened)
			throw new JposException(JposConst.JPOS_E_CLOSED);
		if (!m_Claimed)
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED);
		if (!m_Enabled)
			throw new JposException(JposConst.JPOS_E_DISABLED);
		m_CheckHealthText = "External Health Check: Complete";
		return;
	}

	public void directIO(int i, int[] ia, Object o) throws JposException {
		return;
	}

	public void open(String str, EventCallbacks ecb) throws JposException {
		String t = "";
		if (d_f)
			System.err.println(" mr --- in open: " + this);
		// A second open returns at once and leaves the earlier callbacks and properties in place.
		if (m_Opened)
			return;
		super.open(str, ecb);
		try {
			t = (String) jposEntry.getPropertyValue("JIS2");
		} catch (Exception e) {
			System.err.println(" mr --- get JIS2 failed!");
		}
		if (d_f)
			System.err.println(" mr --- JIS2: " + t);
		// Only the exact, case-sensitive value YES sets jis2_f. A failed read leaves t as "",
		// which gives false. jis2_f makes allTracks take track 4 first.
		if ((t != null) && (t.length() >= 1) && t.equals("YES"))
			jis2_f = true;
		else
			jis2_f = false;

		try {
			t = (String) jposEntry.getPropertyValue("timeout");
		} catch (Exception e) {
			System.err.println(" mr --- get timeout failed!");
			t = null;
		}
		if (d_f)
			System.err.println(" mr --- timeout=" + t);
		// A non-empty timeout must be a decimal number, otherwise Long.parseLong throws
		// NumberFormatException. A missing property, or one that can't be read, falls back to 400.
		if ((t != null) && (t.length() >= 1))
			m_timeout = Long.parseLong(t, 10);
		else
			m_timeout = 400;
		
		initvar();
		// ecb is stored before m_Opened is set, so any code that checks m_Opened sees the
		// callbacks already in place.
		this.ecb = ecb;
		m_Opened = true;
		return;
	}

	public void release() throws JposException {
		if (d_f)
			System.err.println(" mr --- in release : " + new Date());
		if (!m_Claimed)
			throw new JposException(JposConst.JPOS_E_ILLEGAL);
		// Disabling must run while m_Claimed is still true, because setDeviceEnabled returns early
		// for an unclaimed device; initvar below clears m_Claimed.
		if (m_Enabled)
			setDeviceEnabled(false);
		de.clrsvo(true, false);
		initvar();
		if (d_f)
			System.err.println(" mr --- released! ");
		return;
	}

	public boolean getCapISO() throws JposException {
		return true;
	}

	public boolean getCapJISOne() throws JposException {
		return true;
	}

	public boolean getCapJISTwo() throws JposException {
		return true;
	}

	public String getAccountNumber() throws JposException {
		if (d_f)
			System.err.println(" mr --- in getAccNum : " + this);
		return m_AccountNumber;
	}

	public boolean getAutoDisable() throws JposException {
		return m_AutoDisable;
	}

	public void setAutoDisable(boolean b) throws JposException {
		if (d_f)
			System.err.println(" mr --- in setAutoDisable, " + b);
		m_AutoDisable = b;
		return;
	}

	public int getDataCount() throws JposException {
		return m_DataCount;
	}

	public boolean getDataEventEnabled() throws JposException {
		return m_DataEvent;
	}

	public void setDataEventEnabled(boolean b) throws JposException {
		if (d_f)
			System.err.println(" mr --- in setDataEventEnabled, " + b);
		m_DataEvent = b;
		return;
	}

	public boolean getDecodeData() throws JposException {
		// Always reports true, whatever setDecodeData stored in m_DecodeData.
		return true;
	}

	public void setDecodeData(boolean b) throws JposException {
		if (d_f)
			System.err.println(" mr --- in setDecodeData: " + b);
		m_DecodeData = b;
		return;
	}

	public int getErrorReportingType() throws JposException {
		return m_ErrorReportingType;
	}

	public void setErrorReportingType(int n) throws JposException {
		if (d_f)
			System.err.println(" mr --- in setErrorReportingType: " + n);
		m_ErrorReportingType = n;
		return;
	}
	public String getExpirationDate() throws JposException {
		return m_ExpirationDate;
	}
	public String getFirstName() throws JposException {
		return m_FirstName;
	}
	public String getMiddleInitial() throws JposException {
		return m_MiddleInitial;
	}
	public boolean getParseDecodeData() throws JposException {
		return m_ParseDecodeData;
	}
	/**
	 * Turning parsing on also turns decoding on. Turning it off leaves m_DecodeData as it was.
	 */
	public void setParseDecodeData(boolean b) throws JposException {
		if (d_f)
			System.err.println(" mr --- in setParseDecodeData: " + b);
		m_ParseDecodeData = b;
		if (m_ParseDecodeData)
			m_DecodeData = true;
		return;
	}
	public String getServiceCode() throws JposException {
		return m_ServiceCode;
	}
	public String getSuffix() throws JposException {
		return m_Suffix;
	}
	public String getSurname() throws JposException {
		return m_Surname;
	}
	public String getTitle() throws JposException {
		return m_Title;
	}
	public byte[] getTrack1Data() throws JposException {
		return m_Track1Data;
	}
	public byte[] getTrack1DiscretionaryData() throws JposException {
		return m_Track1DiscretionaryData;
	}
	public byte[] getTrack2Data() throws JposException {
		return m_Track2Data;
	}
	public byte[] getTrack2DiscretionaryData() throws JposException {
		return m_Track2DiscretionaryData;
	}
	public byte[] getTrack3Data() throws JposException {
		return m_Track3Data;
	}
	
	public int getTracksToRead() throws JposException {
		return m_TracksToRead;
	}
	
	/**
	 * The value is stored without any range check. Bits other than 1, 2, 4 and 8 have no effect in
	 * getTrack.
	 */
	public void setTracksToRead(int n) throws JposException {
		if (d_f)
			System.err.println(" mr --- in setTracksToRead: " + n);
		m_TracksToRead = n;
		return;
	}
	
	/**
	 * Resetting both indexes makes the queue read as empty without touching slot contents; the
	 * next addQue overwrites slot 0.
	 */
	public void clearInput() throws JposException {
		if (d_f)
			System.err.println(" mr --- in clearInput : " + new Date());
		qStart = 0;
		qEnd = 0;
		return;
	}

	public int getCapPowerReporting() throws JposException {
		return JposConst.JPOS_PR_NONE;
	}
	public int getPowerNotify() throws JposException {
		return JposConst.JPOS_PN_DISABLED;
	}
	public void setPowerNotify(int n) throws JposException {
		if (d_f)
			System.err.println(" mr --- in setPowerNotify: " + n);
		return;
	}
	/**
	 * Reports the fixed value 0 whatever the device does, in line with power reporting being
	 * unsupported above.
	 */
	public int getPowerState() throws JposException {
		if (d_f)
			System.err.println(" mr --- in getPowerState, dt=" + new Date());
		return 0;
	}
	
	public boolean getCapTransmitSentinels() throws JposException {
		return true;
	}
	public byte[] getTrack4Data() throws JposException {
		return m_Track4Data;
	}
	
	public boolean getTransmitSentinels() throws JposException {
		return m_TransmitSentinels;
	}
	
	public void setTransmitSentinels(boolean b) throws JposException {
		if (d_f)
			System.err.println(" mr --- in setTransSentinels: " + b);
		m_TransmitSentinels = b;
		return;
	}
}
