package com.mt.jpos;

import com.mt.jpos.utils.Tracer;

import gnu.nrjs.io.CommPortIdentifier;
import gnu.nrjs.io.NoSuchPortException;
import gnu.nrjs.io.PortInUseException;
import gnu.nrjs.io.SerialPort;
import gnu.nrjs.io.SerialPortEvent;
import gnu.nrjs.io.SerialPortEventListener;
import gnu.nrjs.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.TooManyListenersException;

/** class: MettlerBaseSerialIO.java
 *
 *	The based connector using the serial communication
 */
public class MettlerBaseSerialIO implements MettlerBaseCommunication, SerialPortEventListener, MettlerScaleConst {


	/** private data fields
	 */
	private String ownerName;
    private int baudrate;
    private int dataBits;
    private int stopBits;
    private int parity;
    private int flowControlMode;
    private String portName;
    private boolean isOpen;
    private BaseCommunicationEventCallback callbackLink;
    private boolean communicationState;
    private int receiveTimeout;
    private CommPortIdentifier portIdentifier;
    private SerialPort serialPort;
    private OutputStream outputStream;
    private InputStream inputStream;
    private String strCOMPort;
    /**
     * Held in milliseconds. 0 turns off the periodic refresh in writeContent.
     */
    private long refreshInterval;
    private long lastCommTimestamp;
    private Tracer tracer = null;
    private int refreshConnectionCounter = 0;
    /**
     * Set once a reconnect's close succeeds and never cleared afterwards.
     */
    boolean isClosed = false;
	/** public constructor
	 */
	public MettlerBaseSerialIO() {
		ownerName = null;
		portName = null;
		isOpen = false;
		callbackLink = null;
		communicationState = true;
		// Used both as the port's receive timeout and as the open timeout when refreshConnection
		// reopens the port.
		receiveTimeout = 1000;
		portIdentifier = null;
		serialPort = null;
		outputStream = null;
		inputStream = null;
		setDefaultConnectionParameters();
	}

	/** Method: closeConnection, it will close the connection with the scale
	 */
	public int closeConnection() {
		if (!isOpen)
			return ERR_CONN_CLOSED;
		try {
			// Cleared first so read and write return early during teardown. If any step fails,
			// ERR_GENERIC is returned and serialPort keeps its reference.
			isOpen = false;
			portIdentifier = null;
			inputStream.close();
			outputStream.close();
			serialPort.notifyOnDataAvailable(false);
			serialPort.notifyOnDSR(false);
			serialPort.removeEventListener();
			serialPort.close();
			serialPort = null;
		}
		catch (Exception e) {
		  	traceDebug("closeConnection","Error closing connection:"+e.getMessage() );
			return ERR_GENERIC;
		}
		return SUCCESS;
	}

	/** method: finalize
	 */
    public void finalize() {
    	closeConnection();
    }

	/** method: getCommunicationState
	 */
	public boolean getCommunicationState () {
		return communicationState;
	}

	/** method: openConnection, it creates a connection with the specified parameters
	 *
	 * @param name , name of the caller
	 * @param timeout , communication timeout
	 * @param link , link with the callback for processing the non resolved events
	 */
	public int openConnection(String name, int timeout, BaseCommunicationEventCallback link) {
		// strCOMPort defaults to "COM1", so it is null only if a parameter set supplied null.
		// -1 (wait forever) is the only negative timeout accepted.
		if (name == null || strCOMPort == null || (timeout < 0 && timeout != -1) || link == null)
			return ERR_INVALID_PARAMETER;

		// Only a repeat open by the same owner is refused. Another name closes the port and opens
		// it again.
		if ( isOpen && ownerName != null ) {
			if (ownerName.equals(name))
				return ERR_CONN_ALREADY_OPEN;
			closeConnection();
		}
		isOpen = false;
		callbackLink = link;

		try {
			// check if only COM ports are used
			ownerName = new String (name);
			portName = new String (strCOMPort);
			portIdentifier = CommPortIdentifier.getPortIdentifier(portName);
			// Any non-serial port type is rejected before the port is opened.
			if (portIdentifier.getPortType() != CommPortIdentifier.PORT_SERIAL) {
				portIdentifier = null;
				return ERR_INVALID_PORT;
			}

			// if port is already in use
			// then an exception should be thrown here
			serialPort = (SerialPort) portIdentifier.open(ownerName,timeout);

			// add the current instance to the listener
			serialPort.addEventListener(this);

			// set the port parameters
			serialPort.setSerialPortParams (baudrate, dataBits, stopBits, parity);
			serialPort.setFlowControlMode(flowControlMode);
			serialPort.enableReceiveTimeout(receiveTimeout);

			// postion in a state where it expects to receive data
			serialPort.notifyOnDataAvailable(true);

			// enable DSR event notification
			serialPort.notifyOnDSR(true);

			// Create input and output streams
			inputStream = serialPort.getInputStream();
			outputStream = serialPort.getOutputStream();
		}
		catch (NoSuchPortException e) {
			// Raised before any port is opened, so there is nothing to release.
			return ERR_INVALID_PORT;
		}
		catch (PortInUseException e) {
			portIdentifier = null;
			return ERR_PORT_IN_USE;
		}
		catch (TooManyListenersException e) {
			// The port is already open at this point, so it is closed before returning.
			serialPort.close();
			portIdentifier = null;
			return ERR_GENERIC;
		}
		catch (UnsupportedCommOperationException e){
			serialPort.close();
			portIdentifier = null;
			return ERR_GENERIC;
		}
		catch (IOException e) {
			serialPort.close();
			portIdentifier = null;
			return ERR_GENERIC;
		}

		// These change only on success. A failed open leaves isOpen false.
		isOpen = true;
		communicationState = true;
		lastCommTimestamp = System.currentTimeMillis();
		return SUCCESS;
	}

	/** get the data from the scale
	 */
	public synchronized byte[] readContent() throws IOException {
	    int iNrOfReceivedBytes = 0;
		byte pcReceiveBuffer[] = null;

		if (!isOpen)
			return pcReceiveBuffer;

		if (!communicationState)
			return pcReceiveBuffer;

		// Reads exactly the count reported as available, one byte per call.
		if ( (iNrOfReceivedBytes = inputStream.available()) > 0 ) {
			pcReceiveBuffer = new byte[iNrOfReceivedBytes];
			for (int i=0;i<iNrOfReceivedBytes;i++)
			    pcReceiveBuffer[i] = (byte) inputStream.read();
		}

		return pcReceiveBuffer;
	}

	/** method: serialEvent
	 *
	 */
	public void serialEvent(SerialPortEvent ev) {
        String TRACE_PREFIX = "[MettlerBaseSerialIO->fireBaseSerialEvent]";

        try {

    		int evType = ev.getEventType();
    		// Every event except data arrival is traced.
    		if (evType != SerialPortEvent.DATA_AVAILABLE) {
    		  traceInfo(TRACE_PREFIX,"Received serial event of type "+evType);
    		}
    		/* We process all the events like data available, serial port open, break interrupt, ring indicator, frame error etc.
    		 */
    		switch (ev.getEventType()) {
    			case SerialPortEvent.BI:
                case SerialPortEvent.CD:
                case SerialPortEvent.CTS:
                case SerialPortEvent.FE:
                case SerialPortEvent.OE:
                case SerialPortEvent.OUTPUT_BUFFER_EMPTY:
                case SerialPortEvent.PE:
                case SerialPortEvent.RI:
                // Raw type 11 is handled with the ignored group.
                case 11:
                    // Ignored events drain pending input through logEvent, so those bytes never
                    // reach readContent.
                    logEvent(TRACE_PREFIX, "Event ["+evType+"] ignored : ", inputStream);
                    traceInfo(TRACE_PREFIX,"Other Serial Event Occured. Event Type: "+ev.getEventType()+" Old Value: "+ ev.getOldValue()+" New Value: "+ ev.getNewValue());
                    break;
                case SerialPortEvent.DATA_AVAILABLE:
    				// While disabled, the data is drained and dropped. While enabled, event 1
    				// tells the owner to call readContent.
    				if (!communicationState) {
    				   logEvent(TRACE_PREFIX, "CommunicationState=false Data available but ignored : ", inputStream);
    				}else {
     				   if (callbackLink != null) {
    						callbackLink.fireBaseSerialEvent(new BaseSerialEvent(this, 1));
    				   }
    				   traceDebug(TRACE_PREFIX,"EventType: "+ev.getEventType()+" Old VAlue:"+ev.getOldValue()+" NewValue:"+ev.getNewValue());
    				}
                    break;
                // Every DSR change raises event 2, whatever the new level.
                case SerialPortEvent.DSR:
                  if (callbackLink != null) {
                    callbackLink.fireBaseSerialEvent(new BaseSerialEvent(this, 2));
  		       }
     			   traceDebug(TRACE_PREFIX,"DSR Serial Event Occured. Values - DSR: "+ serialPort.isDSR()+ " EventType: "+ev.getEventType()+" OldVAlue: "+ev.getOldValue()+" newValue: "+ev.getNewValue());
           			System.out.println("DSR is "+serialPort.isDSR());

                }
    	  }catch(Exception e){
    	     // Exceptions stop here, so nothing propagates back into the serial library's event
    	     // notification.
    	     traceInfo(TRACE_PREFIX,"Exception occured : "+e.toString());
    	   }
 	}

	/** set the communication state
	 */
	public void setCommunicationState (boolean state) {
		if (state) {
			if (communicationState)
				return;
			else
				communicationState = true;
		}
		else
			communicationState = false;
	}

    /** set the communication params
	 *
	 * @param mettlerScaleParams , configuration parameters for the communication
	 */
	public int setConnectionParameters(MettlerScaleParams mettlerScaleParams) {
		/*check baudrate*/
		switch (mettlerScaleParams.baudRate) {
		// All checks run before any field is assigned, so a rejected set leaves every earlier
		// setting in place.
		case 110:
		case 300:
		case 600:
		case 1200:
		case 2400:
		case 4800:
		case 9600:
		case 14400:
		case 19200:
		case 38400:
		case 56000:
        case 57600:
        case 115200:
        case 128000:
        case 256000:
			break;

		default:
			/*bad baudrate*/
			return ERR_UNSUPORTED_PARAM;
		}

		/*check data bits*/
		switch(mettlerScaleParams.dataBits) {
		case 5:
		case 6:
		case 7:
		case 8:
			break;

        default:
			/*bad data bits*/
			return ERR_UNSUPORTED_PARAM;
		}

		/*check parity*/
		switch(mettlerScaleParams.parity) {
		case SerialPort.PARITY_NONE:
		case SerialPort.PARITY_EVEN:
		case SerialPort.PARITY_ODD:
		case SerialPort.PARITY_MARK:
		case SerialPort.PARITY_SPACE:
			break;

        default:
			/*bad parity*/
			return ERR_UNSUPORTED_PARAM;
		}

		/*check stop bits*/
		switch(mettlerScaleParams.stopBits) {
		case SerialPort.STOPBITS_1:
		case SerialPort.STOPBITS_2:
		case SerialPort.STOPBITS_1_5:
			break;

        default:
			/*bad stop bits*/
			return ERR_UNSUPORTED_PARAM;
		}

		/*check flow control mode*/
		int cBitFlag = 0x00000000;
		// Mask of all accepted flow-control bits. A mode with any other bit set is rejected, while
		// combinations of these flags pass.
		cBitFlag |= SerialPort.FLOWCONTROL_NONE;
		cBitFlag |= SerialPort.FLOWCONTROL_RTSCTS_IN;
		cBitFlag |= SerialPort.FLOWCONTROL_RTSCTS_OUT;
		cBitFlag |= SerialPort.FLOWCONTROL_XONXOFF_IN;
		cBitFlag |= SerialPort.FLOWCONTROL_XONXOFF_OUT;
		if (((mettlerScaleParams.flowControlMode) & ~cBitFlag) != 0)
			/*bad flow control mode*/
			return ERR_UNSUPORTED_PARAM;

		baudrate = mettlerScaleParams.baudRate;
		dataBits = mettlerScaleParams.dataBits;
		stopBits = mettlerScaleParams.stopBits;
		parity = mettlerScaleParams.parity;
		flowControlMode = mettlerScaleParams.flowControlMode;
		strCOMPort = mettlerScaleParams.strCOMPort;
		// Given in minutes, so a value of 5 becomes 300000 ms.
		refreshInterval = 60 * 1000*mettlerScaleParams.refreshInterval;
		/*if the port is already open, then set the parameters directly*/
		if (isOpen) {
			// An open port takes the line and flow settings at once. A new port name applies only
			// at the next open, and a new interval at the next write.
			try {
				serialPort.setSerialPortParams (mettlerScaleParams.baudRate, mettlerScaleParams.dataBits, mettlerScaleParams.stopBits, mettlerScaleParams.parity);
				serialPort.setFlowControlMode(mettlerScaleParams.flowControlMode);
			}
			catch (UnsupportedCommOperationException e){
				return ERR_GENERIC;
			}
		}
		return SUCCESS;
	}

	/** method: setDefaultConnectionParameters
	 */
	private void setDefaultConnectionParameters() {
		// These values hold until setConnectionParameters succeeds.
		baudrate = 9600;
		dataBits = 8;
		stopBits = SerialPort.STOPBITS_1;
		parity = SerialPort.PARITY_NONE;
		flowControlMode = 3;
		strCOMPort = "COM1";
		refreshInterval = 0;
		lastCommTimestamp = 0;
	}

	/** method: setReceiveTimeout
	 */
	public int setReceiveTimeout(int iTimeout) {
		// Stored even while closed, so it takes effect on the next open.
		receiveTimeout = iTimeout;
		try {
			if (isOpen) {
				traceDebug("[MettlerBaseSerialIO->setReceiveTimeout]","Receive Timeout set to "+iTimeout);
				serialPort.enableReceiveTimeout(iTimeout);
			}
		}
		catch (UnsupportedCommOperationException e) {
			return ERR_GENERIC;
		}
		return SUCCESS;
	}

	/** write the data to the scale
	 *
	 * @param pcContent bytes to be written
	 */
	public synchronized int writeContent(byte pcContent[]) throws IOException {
		/*check the connection*/
		if (!isOpen)
			return ERR_CONN_CLOSED;

		if (!communicationState)
			return ERR_CONN_DISABLED;

		long crtTimestamp = System.currentTimeMillis();

		// Refresh is due once more than refreshInterval ms have passed since the last open or
		// refresh, not since the last write. For example, with 300000 and an open at t, a write at
		// t+300001 refreshes first.
		if ((refreshInterval > 0) && (crtTimestamp > (lastCommTimestamp + refreshInterval))) {
			refreshConnection();
			// Set even when the refresh failed, so the next attempt waits a full interval.
			lastCommTimestamp = crtTimestamp;
		}
		// After a refresh, this is the stream of the reopened port.
		outputStream.write(pcContent);

 		return SUCCESS;
	}

	/**
	 * Drains the available bytes of the stream and traces them.
	 */
	private void logEvent(String prefix, String text, InputStream io) {
	    try {
            // Consumes the bytes it traces, so they cannot be read again.
            int iNrOfReceivedBytes = io.available();
            byte[] pcReceiveBuffer = new byte[iNrOfReceivedBytes];
            io.read(pcReceiveBuffer, 0, iNrOfReceivedBytes);
            traceDebug(prefix, text +  Arrays.toString(pcReceiveBuffer));
        }
        catch(IOException e) {}
	}

	/**
	 * method: refreshConnection
	 */
	public int refreshConnection() {
		String prefix = "[MettlerBaseSerialIO->refreshConnection]";
	    // Post-increment, so the first call logs 0.
	    traceInfo(prefix, "No of times refreshConnection called : "+ refreshConnectionCounter++ );
		traceInfo(prefix, "RefreshConnection at " + DateFormat.getTimeInstance().format( System.currentTimeMillis()));
		int ret;
		try {
			// Reopens only after a successful close. A port that is already closed returns
			// ERR_CONN_CLOSED and is not reopened.
			ret = closeConnection();
			if (ret == SUCCESS) {
				ret = openConnection(ownerName, receiveTimeout, callbackLink);
			}
		}
		catch(Exception t) {
		    traceInfo(prefix, "Failed during refresh connection: " + t.toString());
		    ret = ERR_CONN_CLOSED;
		}
		return ret;
	}
	
	/**
	 * method: setTracer
	 */
	public void setTracer(Tracer tracer) {
	  this.tracer = tracer;
	}
	
	/**
	 * method: reconnect
	 */
	public int reconnect() {
		// Reopens with receiveTimeout as the open timeout, as refreshConnection does.
		int connectionStatus = closeConnection();
		if (connectionStatus == SUCCESS) isClosed = true;
		// Because isClosed is never reset, later calls reopen even when close fails.
		if(isClosed) {
			connectionStatus = openConnection(ownerName, receiveTimeout, callbackLink);
		}
		return connectionStatus;		
	}

	private void traceInfo(String prefix, String message) {
	  // Tracing does nothing until setTracer supplies an instance.
	  if (tracer == null) return;
	  tracer.info(prefix, message);
	}

	private void traceDebug(String prefix, String message) {
	  if (tracer == null) return;
	  tracer.debug(prefix, message);
	}
}
