/*
 * Replacement of the gnu.nrjs.io serial library, which no registry serves; the serial work is
 * handed on to jSerialComm. Names a serial port by its device path and opens it.
 */
package gnu.nrjs.io;

import java.io.File;

public class CommPortIdentifier {
	public static final int PORT_SERIAL = 1;

	private final String portName;

	private CommPortIdentifier(String portName) {
		this.portName = portName;
	}

	public static CommPortIdentifier getPortIdentifier(String portName) throws NoSuchPortException {
		if (!new File(portName).exists())
			throw new NoSuchPortException("No such port: " + portName);
		return new CommPortIdentifier(portName);
	}

	public int getPortType() {
		return PORT_SERIAL;
	}

	/** Opens the port, trying again for up to timeout milliseconds while it is held elsewhere.
	 */
	public SerialPort open(String owner, int timeout) throws PortInUseException {
		com.fazecast.jSerialComm.SerialPort port = com.fazecast.jSerialComm.SerialPort.getCommPort(portName);
		long end = System.currentTimeMillis() + timeout;
		while (!port.openPort()) {
			if (System.currentTimeMillis() >= end)
				throw new PortInUseException("Port " + portName + " could not be opened for " + owner);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new PortInUseException("Interrupted while opening " + portName);
			}
		}
		return new SerialPort(port);
	}
}
