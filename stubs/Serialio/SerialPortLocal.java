// Replacement for the Serialio serial port (not served), with the members PortObj, PpRead and BrRead
// call, handed on to jSerialComm.
package Serialio;

import com.fazecast.jSerialComm.SerialPort;
import java.io.IOException;

public class SerialPortLocal {

    SerialPort port;
    SerialConfig config;

    // jSerialComm opens any port by its name, so there is no list of names to add to.
    public static void addPortName(String name) {
    }

    public SerialPortLocal(SerialConfig cfg) throws IOException {
        config = cfg;
        port = SerialPort.getCommPort(cfg.name);
        port.setComPortParameters(75 << cfg.bitRate, cfg.dataBits + 5,
            cfg.stopBits == 0 ? SerialPort.ONE_STOP_BIT : SerialPort.TWO_STOP_BITS, cfg.parity);
        port.setFlowControl(cfg.handshake == 2
            ? SerialPort.FLOW_CONTROL_RTS_ENABLED | SerialPort.FLOW_CONTROL_CTS_ENABLED
            : SerialPort.FLOW_CONTROL_DISABLED);
        if (!port.openPort()) throw new IOException("cannot open " + cfg.name);
    }

    public void setDTR(boolean on) {
        if (on) port.setDTR(); else port.clearDTR();
    }

    public void setRTS(boolean on) {
        if (on) port.setRTS(); else port.clearRTS();
    }

    void setTimeouts(int rx, int tx) {
        port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, rx, tx);
    }

    public void setTimeoutRx(int ms) {
        setTimeouts(ms, port.getWriteTimeout());
    }

    public void setTimeoutTx(int ms) {
        setTimeouts(port.getReadTimeout(), ms);
    }

    public int getTimeoutRx() {
        return port.getReadTimeout();
    }

    public int getTimeoutTx() {
        return port.getWriteTimeout();
    }

    public int getHandshake() {
        return config.handshake;
    }

    public boolean sigDSR() {
        return port.getDSR();
    }

    public boolean sigCTS() {
        return port.getCTS();
    }

    public boolean sigRing() {
        return port.getRI();
    }

    public int txBufCount() {
        return port.bytesAwaitingWrite();
    }

    public void close() {
        port.closePort();
    }
}
