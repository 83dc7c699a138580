// Replacement for the Serialio serial port settings (not served), with the members PortObj calls.
// The setting codes are the ones PortObj passes; SerialPortLocal hands them on to jSerialComm.
package Serialio;

public class SerialConfig {

    String name;
    int bitRate, dataBits, stopBits, parity, handshake;

    public SerialConfig(String portName) {
        name = portName;
    }

    // 6 = 4800, 7 = 9600, 8 = 19200, 9 = 38400: each code doubles the rate, 0 = 75
    public void setBitRate(int code) {
        bitRate = code;
    }

    // 3 = 8 bits, 0 = 5 bits
    public void setDataBits(int code) {
        dataBits = code;
    }

    // 0 = one stop bit
    public void setStopBits(int code) {
        stopBits = code;
    }

    // 0 = none, 1 = odd, 2 = even
    public void setParity(int code) {
        parity = code;
    }

    // 2 = RTS/CTS, 0 = none
    public void setHandshake(int code) {
        handshake = code;
    }
}
