package braverex.jpos;

/**
 * Barcode reader service, as far as PortObj, BrRead and DeFire use it: a queue of scans like
 * MrService's, and the flags DeFire reads.
 */
public class BrService extends DeviceService {

    static final int BLMT = 3 * 1024;
    volatile boolean m_DataEvent, m_AutoDisable;
    volatile int qEnd, qStart;
    volatile StringBuffer kbuf;
    /**
     * Only slots 0 to 250 are used, because both indexes wrap after 250. qStart == qEnd means the
     * queue is empty.
     */
    StringBuffer qBuf[] = new StringBuffer [ 256];

    public BrService () {
        for ( int i = 0; i < 256; i++) qBuf [ i] = new StringBuffer ( BLMT);
    }

    void addQue ( StringBuffer sb) {
        qBuf [ qEnd].setLength ( 0);
        // The scan is copied into the slot, so the caller may reuse sb.
        qBuf [ qEnd].append ( sb.toString ());
        if ( ++qEnd > 250) qEnd = 0;
        if ( d_f ) System.err.println (" br --- in addQue, " + qStart + ", " + qEnd);
    }

    void getQue () {
        if ( qStart == qEnd) return;
        // kbuf is the slot itself and is null until the first successful getQue.
        kbuf = qBuf [ qStart];
        if ( ++qStart > 250) qStart = 0;
    }

    // the length of the scan getQue took, which DeFire hands on as the DataEvent status
    int allTracks () {
        return kbuf.length ();
    }
}
