package braverex.jpos;

/**
 * Printer service, as far as the port threads (PpRead, PpWrite, CrRead) use it: its status flags,
 * the list of data packs PpWrite sends, and the writes through its PortObj.
 */
public class PpService extends DeviceService {

    volatile boolean m_CoverOpen, m_RecEmpty;
    boolean m_vcom;
    PortObj po;
    DataList dl = new DataList ();

    /**
     * po has no default, so a write before it is set throws NullPointerException.
     */
    int wComm ( String s) {
        return po.wComm ( s, 1);
    }

    int wComm ( byte[] bb) {
        return po.wComm ( bb, m_sleep, 1);
    }
}
