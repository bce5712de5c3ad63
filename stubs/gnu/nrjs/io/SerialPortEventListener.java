/*
 * Replacement of the gnu.nrjs.io serial library, which no registry serves; the serial work is
 * handed on to jSerialComm. Receives the events of an open serial port.
 */
package gnu.nrjs.io;

import java.util.EventListener;

public interface SerialPortEventListener extends EventListener {
	public void serialEvent(SerialPortEvent ev);
}
