/*
 * Replacement of the gnu.nrjs.io serial library, which no registry serves; the serial work is
 * handed on to jSerialComm. Thrown when the port could not be opened.
 */
package gnu.nrjs.io;

public class PortInUseException extends Exception {
	public PortInUseException(String message) {
		super(message);
	}
}
