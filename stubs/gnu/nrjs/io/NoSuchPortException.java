/*
 * Replacement of the gnu.nrjs.io serial library, which no registry serves; the serial work is
 * handed on to jSerialComm. Thrown when no port of that name exists.
 */
package gnu.nrjs.io;

public class NoSuchPortException extends Exception {
	public NoSuchPortException(String message) {
		super(message);
	}
}
