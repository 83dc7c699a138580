// Replacement for the Serialio output stream (not served): writes the port through jSerialComm.
package Serialio;

import java.io.IOException;
import java.io.OutputStream;

public class SerOutputStream extends OutputStream {

    SerialPortLocal sp;

    public SerOutputStream(SerialPortLocal sp) {
        this.sp = sp;
    }

    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        if (sp.port.writeBytes(b, len, off) != len) throw new IOException("write timed out");
    }

    public void setWriteTimeout(int ms) {
        sp.setTimeoutTx(ms);
    }

    public int getWriteTimeout() {
        return sp.getTimeoutTx();
    }
}
