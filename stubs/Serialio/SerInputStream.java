// Replacement for the Serialio input stream (not served): reads the port through jSerialComm.
package Serialio;

import java.io.InputStream;

public class SerInputStream extends InputStream {

    SerialPortLocal sp;

    public SerInputStream(SerialPortLocal sp) {
        this.sp = sp;
    }

    public int available() {
        return sp.port.bytesAvailable();
    }

    public int read() {
        byte[] b = new byte[1];
        return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
    }

    public int read(byte[] b, int off, int len) {
        return sp.port.readBytes(b, len, off);
    }

    public void setRcvTimeout(int ms) {
        sp.setTimeoutRx(ms);
    }

    public int getRcvTimeout() {
        return sp.getTimeoutRx();
    }
}
