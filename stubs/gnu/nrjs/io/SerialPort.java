/*
 * Replacement of the gnu.nrjs.io serial library, which no registry serves; the serial work is
 * handed on to jSerialComm. An open serial port: line settings, flow control, receive timeout,
 * streams, DSR, and DATA_AVAILABLE / DSR events for one listener.
 */
package gnu.nrjs.io;

import com.fazecast.jSerialComm.SerialPortDataListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.TooManyListenersException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class SerialPort {
	public static final int PARITY_NONE = 0;
	public static final int PARITY_ODD = 1;
	public static final int PARITY_EVEN = 2;
	public static final int PARITY_MARK = 3;
	public static final int PARITY_SPACE = 4;
	public static final int STOPBITS_1 = 1;
	public static final int STOPBITS_2 = 2;
	public static final int STOPBITS_1_5 = 3;
	public static final int FLOWCONTROL_NONE = 0;
	public static final int FLOWCONTROL_RTSCTS_IN = 1;
	public static final int FLOWCONTROL_RTSCTS_OUT = 2;
	public static final int FLOWCONTROL_XONXOFF_IN = 4;
	public static final int FLOWCONTROL_XONXOFF_OUT = 8;

	private final com.fazecast.jSerialComm.SerialPort port;
	private SerialPortEventListener listener = null;
	private volatile boolean notifyData = false;
	private volatile boolean notifyDsr = false;
	private boolean dsr;
	private volatile int receiveTimeout = 0;
	/** Bytes jSerialComm has received and the input stream has not handed out yet. */
	private final LinkedBlockingQueue<Integer> received = new LinkedBlockingQueue<Integer>();

	/** Hands out the received bytes; read waits up to the receive timeout (0: no limit), then gives -1. */
	private final InputStream inputStream = new InputStream() {
		public int available() {
			return received.size();
		}

		public int read() throws IOException {
			try {
				Integer b = receiveTimeout > 0 ? received.poll(receiveTimeout, TimeUnit.MILLISECONDS) : received.take();
				return b == null ? -1 : b;
			} catch (InterruptedException e) {
				throw new InterruptedIOException("Interrupted while reading " + port.getSystemPortPath());
			}
		}
	};

	SerialPort(com.fazecast.jSerialComm.SerialPort port) {
		this.port = port;
		this.dsr = port.getDSR();
	}

	public void addEventListener(SerialPortEventListener eventListener) throws TooManyListenersException {
		if (listener != null)
			throw new TooManyListenersException();
		listener = eventListener;
		port.addDataListener(new SerialPortDataListener() {
			public int getListeningEvents() {
				// A pseudo-terminal has no modem lines, and while jSerialComm waits for DSR changes on
				// one it now and then leaves received bytes unreported; so DSR is watched on real ports.
				return com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_RECEIVED
						| (port.getSystemPortPath().startsWith("/dev/pts/") ? 0 : com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DSR);
			}

			public void serialEvent(com.fazecast.jSerialComm.SerialPortEvent event) {
				SerialPortEventListener target = listener;
				if ((event.getEventType() & com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DATA_RECEIVED) != 0) {
					for (byte b : event.getReceivedData())
						received.add(b & 0xFF);
					if (target != null && notifyData)
						target.serialEvent(new SerialPortEvent(SerialPort.this, SerialPortEvent.DATA_AVAILABLE, false, true));
				}
				if ((event.getEventType() & com.fazecast.jSerialComm.SerialPort.LISTENING_EVENT_DSR) != 0 && target != null && notifyDsr) {
					boolean old = dsr;
					dsr = port.getDSR();
					target.serialEvent(new SerialPortEvent(SerialPort.this, SerialPortEvent.DSR, old, dsr));
				}
			}
		});
	}

	public void removeEventListener() {
		port.removeDataListener();
		listener = null;
	}

	public void setSerialPortParams(int baudrate, int dataBits, int stopBits, int parity) throws UnsupportedCommOperationException {
		int mappedStopBits;
		switch (stopBits) {
		case STOPBITS_1:
			mappedStopBits = com.fazecast.jSerialComm.SerialPort.ONE_STOP_BIT;
			break;
		case STOPBITS_2:
			mappedStopBits = com.fazecast.jSerialComm.SerialPort.TWO_STOP_BITS;
			break;
		case STOPBITS_1_5:
			mappedStopBits = com.fazecast.jSerialComm.SerialPort.ONE_POINT_FIVE_STOP_BITS;
			break;
		default:
			throw new UnsupportedCommOperationException("Unsupported stop bits: " + stopBits);
		}
		// The parity values are the same in both libraries.
		if (!port.setComPortParameters(baudrate, dataBits, mappedStopBits, parity))
			throw new UnsupportedCommOperationException("Line settings refused by " + port.getSystemPortPath());
	}

	public void setFlowControlMode(int mode) throws UnsupportedCommOperationException {
		int flags = com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_DISABLED;
		if ((mode & FLOWCONTROL_RTSCTS_IN) != 0)
			flags |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_RTS_ENABLED;
		if ((mode & FLOWCONTROL_RTSCTS_OUT) != 0)
			flags |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_CTS_ENABLED;
		if ((mode & FLOWCONTROL_XONXOFF_IN) != 0)
			flags |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED;
		if ((mode & FLOWCONTROL_XONXOFF_OUT) != 0)
			flags |= com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED;
		if (!port.setFlowControl(flags))
			throw new UnsupportedCommOperationException("Flow control refused by " + port.getSystemPortPath());
	}

	public void enableReceiveTimeout(int timeout) throws UnsupportedCommOperationException {
		if (timeout < 0)
			throw new UnsupportedCommOperationException("Negative receive timeout: " + timeout);
		receiveTimeout = timeout;
	}

	public void notifyOnDataAvailable(boolean enable) {
		notifyData = enable;
	}

	public void notifyOnDSR(boolean enable) {
		notifyDsr = enable;
	}

	public InputStream getInputStream() throws IOException {
		return inputStream;
	}

	public OutputStream getOutputStream() throws IOException {
		return port.getOutputStream();
	}

	public boolean isDSR() {
		return port.getDSR();
	}

	public void close() {
		port.closePort();
	}
}
