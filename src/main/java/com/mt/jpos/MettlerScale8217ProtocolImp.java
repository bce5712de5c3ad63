package com.mt.jpos;

import com.mt.jpos.utils.Tracer;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Objects;

/**
 * This class is the protocol implementation of the service
 * with the Mettler Toledo Scale (8217 protocol).
 */

public class 
	MettlerScale8217ProtocolImp 
	implements
		MettlerScale8217Protocol,
		MettlerScaleConst,
		BaseCommunicationEventCallback
{
	private String communicationType = null;
	private MettlerBaseCommunicationFactory communicationFactory = null;
	private MettlerBaseCommunication communicationInstance = null;
	
	/**
	 * Field initializers such as eventCallback = this and the null defaults run before this body
	 * even though they appear after it, so the instance created here is kept. setTracerInstance
	 * relies on communicationInstance being set here.
	 */
	public MettlerScale8217ProtocolImp(String type) {
		communicationType = type;
		System.out.println(">>MettlerScale8217ProtocolImp::communicationType{}" +communicationType);
		communicationFactory = new  MettlerBaseCommunicationFactory(communicationType);
		communicationInstance = communicationFactory.createInstance();
	}
	
	// This instance is passed as Event Callback reference
	private BaseCommunicationEventCallback eventCallback = this;

	// The default delimiter , can be changed based on scale command
	private String delimiters = "F"+CR;
	// Flag to indicate if device is enabled or disabled
	private boolean deviceEnabled = false;
	// trace variable
	private Tracer tracer = null;
	// It is wait for data flag
	private boolean waitForData = false;
	// New Data is available

	private boolean isDataAvailable = false;
	// variable to reconnect
	private boolean reconnect = false;
	// tareValue stored in cache
	private int cacheTare = 0;


	private static final String RECEIVED_RESPONSE_TIME = "Received response after number of milliseconds: ";

	/**
	 * Disables the device, stops any pending wait for data and closes the connection.
	 *
	 *  @return result of the lower layer close.
	 *              0  - success  
	 *              !0 - error case
	 *
	 */
	@Override
	public int close()
	{
		//variable used in trace
		String TRACE_PREFIX =  "[MettlerScale8217ProtocolImp->close]";
		// Order matters. Disabling first makes readResponse return null at its next check,
		// clearing waitForData then ends its busy wait, and only then is the port closed.
		int returnValue = 0;
		
		// disable device
		setDeviceEnabled(false);
		trace(TRACE_PREFIX, "Disabled device");


		// set waitFor data flag to false, we don't expect data anymore
		// Stops any waiting threads
		setWaitForData(false);
		trace(TRACE_PREFIX, "Set waitForData to FALSE");

		// close the port
		trace(TRACE_PREFIX, "Close port");
		returnValue = communicationInstance.closeConnection();
		return returnValue;
	}

	/**
	 * Called by the communication layer through the callback registered in open(). Only event type
	 * 1 releases a waiting reader: clearing waitForData ends the poll in readResponse, and
	 * isDataAvailable tells readResponse or consumeUnwantedData that bytes are pending. Other
	 * types are only traced.
	 */
	@Override
	synchronized public void fireBaseSerialEvent(BaseSerialEvent event) {

		String TRACE_PREFIX = "[MettlerScale8217ProtocolImp->fireBaseSerialEvent]";
	
	    // is data transfer , it is the only case supported
		if (event.getEventType() == 1) {
			debug(TRACE_PREFIX, "New data is available at timestamp = " + System.currentTimeMillis() );

			debug(TRACE_PREFIX, " Flag waitForData = " + getWaitForData());

			// new data is available, then do appropriate steps
			// set waitForData flag to false
			// notify the reader
			
			setWaitForData(false);
			// set the data available flag
			setIsDataAvailable(true);
			
		}
		else {
			trace(TRACE_PREFIX, "Event Type : " + event.getEventType());
		}
	}

	// Left pads the value with zeros up to fieldLen; returns an empty string if the value is longer
	private String formatValue(long value, int fieldLen)
	{
		// Example: (42, 5) gives "00042"; (123456, 5) gives "" because six digits exceed the
		// field.
		String TRACE_PREFIX = "[MettlerScale8217ProtocolImp->formatValue]";
		String target = new String();
		String valueString = Long.toString(value);
		if(valueString.length() <= fieldLen)
		{
			for(int i=0; i<fieldLen-valueString.length(); i++)
			{
				target = target +  "0";
			}
			target = target + valueString;
		}
		debug(TRACE_PREFIX, " Value is "  + (target));
		return target;	
	}




	/**
	 *Decorator for the lower layer (open port handler)open interface 
	 * <p> 
	 * Retries the open until it succeeds, or the thread is interrupted, when timeout is -1
	 *   
	 *  @param   name the jpos logical name
	 *  @param   timeout the timeout in mSec used by the open interface
	 *  @param   configParams  the configuration parameters
	 *  @return result it is the jpos code about the command.
	 *              0  - success  
	 *              !0 - error case
	 *
	 */

	@Override
	public int open(String name, int timeout,MettlerScaleParams configParams) {
		//variable used in trace
		String TRACE_PREFIX =  "[MettlerScale8217ProtocolImp->open]";
		int returnValue = 0;
		

		if(communicationInstance == null)
		{
			trace(TRACE_PREFIX, "null communicationInstance - shouldn't get here !!!");
			// here start connection, and new communication Instance should be created
			communicationInstance = communicationFactory.createInstance();  	
		}

		// try to open repeatly , until open is success
		do
		{
			// Each attempt first applies configParams; a failure closes the connection and sleeps
			// 100 ms. With timeout -1 the loop repeats until both steps return 0 or the thread is
			// interrupted. Any other timeout allows one attempt and returns its code.
			trace(TRACE_PREFIX, "Try to set connection parameters");

			returnValue = communicationInstance.setConnectionParameters(configParams);
			if ( returnValue != 0)
			{
				communicationInstance.closeConnection();
			}
			if(returnValue != 0) {
				// delay and retry
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					// an interrupted thread stops retrying
					Thread.currentThread().interrupt();
					return returnValue;
				}
			}
			else {
				
					trace(TRACE_PREFIX, "Connection Parameters set with success");
					
					trace(TRACE_PREFIX, "Try to open connection " + configParams.strCOMPort);
					// Same Thread will consume the port, therefore get current thread name
					
					
					String threadName = Thread.currentThread().getName();
					
					// open connection
					returnValue = communicationInstance.openConnection(threadName, timeout, eventCallback);
					if(returnValue != 0) {
					
						trace(TRACE_PREFIX, "Return code " + returnValue);
					}
					if(returnValue != 0) {
						try {
								// wait the 100 mSec before to be retry an new open
								Thread.sleep(100);
							} catch (InterruptedException e) {
								Thread.currentThread().interrupt();
								return returnValue;
							}
							
					}
					else {
							
							trace(TRACE_PREFIX, "Communication channel opened with success");
							
							try {
								// One read right after opening; its bytes are discarded and a
								// failure is only traced, so it does not change the result.
								communicationInstance.readContent();
							}
							catch(Exception ex) {
								trace(TRACE_PREFIX, "Exception occured: ReadContent Error:" + ex.getMessage());
							}
					}
			}
		}
		while( ((returnValue != 0) && (timeout == -1)));
		return returnValue;
	}


	/**
	 *This class process the weight for weight command
	 * <p> 
	 * Not implemented for this protocol; always returns 0.
	 *  @param   dataOut the answer data
	 *               
     *  @return status - always 0
	 *
	 */
	@Override
	public int processWeigthRecord(MettlerScaleDataAnswer dataOut)
	{
		int returnValue = 0;

		return returnValue;
		
	}
	
	
	
	
	/**
	 * Response - read a message from the scale.
	 * 
	 * This function will wait for the message to be received, until one of
	 * the delimiter characters is found in the received data.
	 *             
	 * @param timeout -       this is the timeout to read, in miliseconds
	 * @param delimiter -     the characters that end a response
	 *
	 * @return byte buffer with the received message or null in case error happened
	 * 
	 */
	private byte[] readResponse(long timeout, final String delimiter)
	{
		String TRACE_PREFIX = "[MettlerScale8217ProtocolImp->readResponse]";
		int endOfResponse = 0;
		boolean receiveComplete = false;
		String buHexa = "";
		String buffer = new String();
		String tmp = "";

		long startTime = 0L;
		boolean timeoutCccurred = false;

		while (receiveComplete == false) {
	
	
			// check if device is still enabled
			if (deviceEnabled == false) {
				trace(TRACE_PREFIX, "Device is disabled, therefore return null at timestamp = " + System.currentTimeMillis());
				return null;
			}
			else {
				// device is enabled
				debug(TRACE_PREFIX, "Device is enabled");
			}
			
			// get current time
			// this is the start time, from when we wait for data 
			startTime = System.currentTimeMillis();
			debug(TRACE_PREFIX, "Start waiting for data at timestamp = " + startTime );
	
			debug(TRACE_PREFIX, " Flag waitForData = " + getWaitForData());
	
			// The loop below polls without sleeping until an event callback clears waitForData or
			// the timeout passes. startTime is taken again on every outer pass, so the timeout
			// bounds each wait for an event, not the whole call: a reply arriving in three chunks
			// can take longer than the timeout.
			debug(TRACE_PREFIX, " TimeOut = " + timeout);
			// continuous loop until the event callback sets the
			// waitData flag to false, and this notifies that data is now available to be read
			// or that timeout occured 
			while((timeoutCccurred == false) && (getWaitForData() == true))
			{
				// check timeout
				if( (System.currentTimeMillis() - startTime ) > timeout) {
					// time out occured
					trace(TRACE_PREFIX, "Time out occurred at timestamp = " + System.currentTimeMillis());
					timeoutCccurred = true;
				}
	
			}
	
			if (timeoutCccurred ) {
				// timeout occured
				trace(TRACE_PREFIX, "Time out signaled, therefore return null at timestamp = " + System.currentTimeMillis());
				
				// buffer holds whatever partial data was gathered before the timeout; it is traced
				// and discarded.
				trace(TRACE_PREFIX, "Received but ignored : "+ Arrays.toString(buffer.getBytes()));
				return null;
			}
	
			// check if device is still enabled
			if (deviceEnabled == false) {
				// close() clears deviceEnabled and then waitForData. This second check turns that
				// release into a null result instead of a read on a closing port.
				trace(TRACE_PREFIX, "Device is disabled, therefore return null at timestamp = " + System.currentTimeMillis());
				return null;
			}
	
			// here get data from serial port
			try
			{
				// Cleared before reading, so that only an event arriving during or after this read
				// marks more data. Clearing it after the read could lose that event.
				setIsDataAvailable(false);
	
				byte[] tempBuff = communicationInstance.readContent();
	
				if(tempBuff != null)
				{
					buffer = buffer + new String(tempBuff);
					debug(TRACE_PREFIX, "Read from serial port and current buffer content lenght = "+buffer.length());	
					debug(TRACE_PREFIX, "Data : "+ Arrays.toString(tempBuff));
				}	
			}
			catch(IOException ex1) {
				trace(TRACE_PREFIX, "IOException occured: " + ex1.getMessage());
			}
			catch(Exception gen) {
				trace(TRACE_PREFIX, "Generic Exception occured: " + gen.getMessage());
			}
		
			// An event that arrived during the read has set isDataAvailable again. In that case
			// waitForData stays false and the next pass reads at once; otherwise the next pass
			// waits for a new event.
			// Checked and raised under the lock that the data event takes, so an event cannot
			// clear waitForData between the two.
			synchronized (this) {
				if(getIsDataAvailable() == false) {
					// means necessary to wait
					setWaitForData(true);
				}
			}

			// search for end of response character in the read value
			// if found write the buffer with the value read, until end of response (end of response char included)
			// otherwise continue the read.
			 for (int i = 0; i < delimiter.length(); i++) 
			 {
				debug(TRACE_PREFIX, "Search for expected delimiter: "+Integer.toHexString(delimiter.charAt(i)&0XFF));
				// Delimiters are tried in string order, each against the whole buffer. With the
				// default "F" plus CR, an 'F' anywhere wins over an earlier CR. Bytes after the
				// delimiter are dropped, not kept for the next response.
				endOfResponse = buffer.indexOf(delimiter.charAt(i));
				if (endOfResponse != -1) 
				{
					// found end of response in the time frame
					// cut the string based on the index, end of response char included
					buffer = buffer.subSequence(0, (endOfResponse + 1)).toString();
					debug(TRACE_PREFIX, "Response is "+buffer);
					receiveComplete = true;
					break;
				}

			}
		}

			

		// the whole response is received, now trace it in hex format
		buHexa += '[';
		for (int i = 0; i < buffer.length(); i++) 
		{
			
			tmp = Integer.toHexString(buffer.charAt(i)&0XFF);
			buHexa += tmp + ", ";

		}
		// buffer is never empty here because a delimiter was found in it, so the substring that
		// strips the final ", " stays in range.
		debug(TRACE_PREFIX, "Response : "+ScaleMessageFormatter.format(buffer.getBytes())+"Response hex: "+buHexa.substring(0,buHexa.length()-2) + "]Response dec: "+Arrays.toString(buffer.getBytes()));

		return  buffer.getBytes();
	}

	
	/**
	 * This class process the weight for weight command
	 * <p> 
	 * 
	 * This is the simplest of commands - weigh material placed on platter.
	 * <br>
	 * This request has no sequence number
	 * <br>
	 * Received response either is accepted or returns error message.
	 * <br>
	 *               
     * @param timeout the read timeout in mSec (-1 for the default)
     * @param dataOut is used to contain the information about the transaction like Weight, Unit Weight etc
     *        dataOut.weightValue -- use this field to return the measured product weight.
     *        dataOut.measureUnit - use this field to return the scale unit weight
     *        
     *  @return status - processed 
     *				( 0 = success)
     *               or not processed
     *				( !0 - with error code)
	 *
	 */
	@Override
	public int readWeight(long timeout, MettlerScaleDataAnswer dataOut)
	{
		String TRACE_PREFIX =  "[MettlerScale8217ProtocolImp->readWeight]";
		
		// Check if device is enabled first
		if (deviceEnabled == false)
			return SCALE_DISABLE;		// device is disabled

		long startTime = 0L;
		
		int returnValue = 0;
		long localReadTimeout = 0L;

		if(timeout < -1L)
			return SCALE_ILLEGAL_PARAM;
		else if(dataOut == null)
			return SCALE_ERROR;
		
		if (deviceEnabled == false)
			return SCALE_DISABLE;		// device is disabled

		// Example: -1 becomes 10000 ms, 50 becomes 300 ms and 2000 stays 2000 ms. Values below -1
		// were already rejected with 10013.
		if(timeout == -1L)
			localReadTimeout = 10000L;		// 10 seconds master timeout used when the specified timeout is -1.
		else if(timeout < 300L)
		{
			// WEIGHT command might need some time to wait until weight is stable
			localReadTimeout = 300L;	// master timeout is minimum 0.3 seconds if the specified timeout is less than 0.3 seconds
		}
		else
		{
			localReadTimeout = timeout;	// use specified time out value
		}


		String sendBuffer = new String();
		byte[] receiveBuffer = null;


			sendBuffer += 'W';

			/**
			 * Weight command (non-sequence command)
			 *
			 */
			returnValue = 0;

			// dump unwanted data from port
			consumeUnwantedData();

			startTime = System.currentTimeMillis();
			debug(TRACE_PREFIX, "Start getWeight sequence at timestamp: " + startTime);

			if(writeCommnad(sendBuffer) == 0)
			{
				long lExtractedWeightValue=0;

				// A null reply while the device is still enabled gets one retry: refresh the
				// connection, drop stale bytes and resend the same 'W'. A second null falls
				// through to 10003. A failed resend returns 10002 at once and skips the tare
				// restore below.
				receiveBuffer = readResponse(localReadTimeout, delimiters);
				if( (receiveBuffer == null) && (deviceEnabled == true)){
					debug(TRACE_PREFIX, "Resend command");
					communicationInstance.refreshConnection();
					consumeUnwantedData();
					trace(TRACE_PREFIX, "Start getWeight sequence at timestamp: " + startTime);
					if(writeCommnad(sendBuffer) == 0){
					receiveBuffer = readResponse(localReadTimeout, delimiters);
					}else {
						return SCALE_XMIT;
					}
				}
				if(receiveBuffer != null)
				{
					// The weight branches below are matched in order and several patterns overlap,
					// so order decides the unit. A seven-byte frame with 'N' (78) at index 5 is
					// taken as grams net before the generic seven-byte ounce test. An eight-byte
					// frame with '.' (46) at index 3 is grams net only if index 6 is 'N'.
					debug(TRACE_PREFIX, RECEIVED_RESPONSE_TIME + (System.currentTimeMillis() - startTime));
					if((receiveBuffer.length == 4) && (receiveBuffer[0] == STX) && (receiveBuffer[1] == '?') && (receiveBuffer[3] == CR))
					{
						// bad command response
						if((receiveBuffer[2] & 0x40) == 0x00)
						{
							// A four-byte STX '?' status CR frame carries a status byte. Its bits
							// are tested in this order, so when several are set the first match
							// decides the code; 0x40 clear gives 10007 whatever else is set.
							trace(TRACE_PREFIX, "Receive SCALE_REMOVE_WEIGHT");
							returnValue = SCALE_REMOVE_WEIGHT;	// No weight change detected
						}
						else if((receiveBuffer[2] & 0x04) > 0)
						{
							trace(TRACE_PREFIX, "Receive SCALE_LESS_ZERO");
							returnValue = SCALE_LESS_ZERO;	// Weight under zero flag is set. Error introduced by the protocol
						}
						else if((receiveBuffer[2] & 0x01) > 0)
						{
							trace(TRACE_PREFIX, "Receive SCALE_IN_MOTION");
							returnValue = SCALE_IN_MOTION;	// Weight in motion flag is set
						}
						else if( (receiveBuffer[2] & 0x02) > 0)
						{
							trace(TRACE_PREFIX, "Receive SCALE_OVER_WEIGHT");
							returnValue = SCALE_OVER_WEIGHT;	// Weight over capacity set
						}
						else
						{
							returnValue = SCALE_PROTOCOL_ERROR;	// Received bad response
						}
					}
					else if(	((receiveBuffer.length == 7) && (receiveBuffer[0] == STX) && (receiveBuffer[3] == 46) && (receiveBuffer[6] == CR)) ||
							 	((receiveBuffer.length == 6) && (receiveBuffer[0] == STX) && (receiveBuffer[5] == CR))	)
					{
						// weight data response gr
						dataOut.measureUnit = POUND;	// Weight scale mode
						lExtractedWeightValue=0;
						lExtractedWeightValue = extractWeightValue(receiveBuffer);
						// extractWeightValue returns -1 for anything it cannot parse, and a parsed
						// negative value is refused here too. Only values of zero and above reach
						// dataOut.
						if(lExtractedWeightValue >= 0)
						{
							dataOut.weightValue = lExtractedWeightValue;
							returnValue = 0;

						}
						else
						{
							returnValue = SCALE_PROTOCOL_ERROR;
						}

					}


					else if(	((receiveBuffer.length == 8) && (receiveBuffer[0] == STX) && (receiveBuffer[3] == 46) && (receiveBuffer[6] == 78) && (receiveBuffer[7] ==  CR))
					|| 			((receiveBuffer.length == 7) && (receiveBuffer[0] == STX) && (receiveBuffer[5] == 78) && (receiveBuffer[6] ==  CR))  ) 
					{
						// weight data response gr neto
						dataOut.measureUnit = POUND;	// Weight scale mode

						lExtractedWeightValue=0;

						lExtractedWeightValue = extractWeightValue(receiveBuffer);
						if(lExtractedWeightValue >= 0)
						{
							dataOut.weightValue = lExtractedWeightValue;
							returnValue = 0;

						}
						else
						{
							returnValue = SCALE_PROTOCOL_ERROR;
						}

					}

					else if((receiveBuffer.length == 8) && (receiveBuffer[0] == STX)  && (receiveBuffer[3] == 46) && (receiveBuffer[7] ==  CR) 
					|| 		(receiveBuffer.length == 7) && (receiveBuffer[0] == STX)  && (receiveBuffer[6] ==  CR)) 
					{
						// weight data response oz
						dataOut.measureUnit = KG;	// Weight scale mode

						// The condition above relies on && binding tighter than ||. It reads as
						// (length 8, STX, '.' at 3, CR at 7) or (length 7, STX, CR at 6).
						lExtractedWeightValue=0;
						lExtractedWeightValue = extractWeightValue(receiveBuffer);
						if(lExtractedWeightValue >= 0)
						{
							dataOut.weightValue = lExtractedWeightValue;
							returnValue = 0;

						}
						else
						{
							returnValue = SCALE_PROTOCOL_ERROR;
						}	

					}

					else if((receiveBuffer.length == 8) && (receiveBuffer[0] == STX)  && (receiveBuffer[4] == 46) && (receiveBuffer[7] ==  CR)) 
					{
						// weight data response lb
						dataOut.measureUnit = OZ;	// Weight scale mode

						lExtractedWeightValue=0;
						lExtractedWeightValue = extractWeightValue(receiveBuffer);
						if(lExtractedWeightValue >= 0)
						{
							dataOut.weightValue = lExtractedWeightValue;
							returnValue = 0;

						}
						else
						{
							returnValue = SCALE_PROTOCOL_ERROR;
						}	

					}
					else if	((receiveBuffer.length == 9)  && (receiveBuffer[0] == STX)  && (receiveBuffer[3] == 46) && (receiveBuffer[7] ==  78) && (receiveBuffer[8] ==  CR)) 
					{ // weight data response oz net
						dataOut.measureUnit = KG;	// Weight scale mode
						lExtractedWeightValue=0;
						lExtractedWeightValue = extractWeightValue(receiveBuffer);
						if(lExtractedWeightValue >= 0)
						{
							dataOut.weightValue = lExtractedWeightValue;
							returnValue = 0;

						}
						else
						{
							returnValue = SCALE_PROTOCOL_ERROR;
						}	

					}
					else if((receiveBuffer.length == 8)  && (receiveBuffer[0] == STX)  && (receiveBuffer[3] != 46)	&&  (receiveBuffer[6] == 0x4E) && (receiveBuffer[7] ==  CR) ) 
					{
						// weight data response oz net
						dataOut.measureUnit = KG;	// Weight scale mode
					
						lExtractedWeightValue=0;
						lExtractedWeightValue = extractWeightValue(receiveBuffer);
						if(lExtractedWeightValue >= 0)
						{
							dataOut.weightValue = lExtractedWeightValue;
							returnValue = 0;

						}
						else
						{
							returnValue = SCALE_PROTOCOL_ERROR;
						}	

					}
					else
					{
						// bad message
						returnValue = SCALE_PROTOCOL_ERROR;
					}
				}
				else
				{
					// error - null began retrieved
					returnValue = SCALE_NODATA;
				}
				
			}
			else
			{
				// error - could not send command to port
				return SCALE_XMIT;
			}

		// After every successful read the cached tare is sent again through setPresetTare, a
		// second exchange with the scale. Its result is ignored, and with the cache at 0 it sends
		// "T00000" and CR.
		if(returnValue == 0){
			setPresetTare(getCacheTare());
		}
		return returnValue;

	}	
	
	/**
	 * Keep the deviceEnabled private variable aligned with the DeviceEnabled property
	 * 
	 * This function will keep the local flag with the value set in the
	 * control property and trace the change
	 * 
	 * @param state - this is the state we need to set the properties
	 *
	 */
	@Override
	public void setDeviceEnabled(boolean state)
	{
	    String TRACE_PREFIX =  "[MettlerScale8217ProtocolImp->setDeviceEnabled]";

	    if(state == true)
		{
			trace(TRACE_PREFIX, "Set device enable");
			deviceEnabled = true;
		}
		else
		{
			trace(TRACE_PREFIX, "Set device disable");
			deviceEnabled = false;
		}

	}		

	@Override
	public void setTracerInstance(Tracer tracer)
	{
		this.tracer = tracer;
		// Also hands the tracer to the communication object. trace and debug write nothing until
		// this is called.
		communicationInstance.setTracer(tracer);
	}
	
	/**
	 * This class clear the tara value 
	 * <p> 
	 * 
	 * This is the simplest of commands, zeroes the tare offset
	 * <br>
	 * This request has no sequence number
	 * <br>
	 * Received response either is accepted or returns error message.
	 * <br>
	 *               
 	 *  @return status - processed 
     *				( 0 = success)
     *               or not processed
     *				( !0 - with error code)
	 *
	 */
	@Override
	public int clearTare() 
	{
		String TRACE_PREFIX =  "[MettlerScale8217ProtocolImp->clearTare]";

		// Check if device is enabled first
		if (deviceEnabled == false)
			return SCALE_DISABLE;		// device is disabled

		long startTime = 0L;
		int returnValue = 0;
		long localReadTimeout = 0L;

		localReadTimeout = 1500L;
		
		String sendBuffer = new String();
		byte[] receiveBuffer = null;


			sendBuffer += 'C';


			/**
			 * Clear tare command (non-sequence command)
			 *
			 */
			returnValue = 0;

			// dump unwanted data from port
			consumeUnwantedData();

			startTime = System.currentTimeMillis();
			trace(TRACE_PREFIX, "Start Clear Tare sequence at timestamp: " + startTime);

			
			if(writeCommnad(sendBuffer) == 0)
			{
				receiveBuffer = this.readResponse(localReadTimeout, delimiters);

				if(receiveBuffer != null)
				{
					trace(TRACE_PREFIX, "Received response after number of milliseconds: " + (System.currentTimeMillis() - startTime));
					// Only a status frame is accepted. Bit 0x40 clear means failure (10011) and
					// bit 0x01 means motion (10009); any other status byte counts as success.
					if((receiveBuffer.length == 4) && (receiveBuffer[0] == STX) && (receiveBuffer[1] == '?') && (receiveBuffer[3] == CR))
					{
						// status byte response
						if((receiveBuffer[2] & 0x40) == 0x00)
						{
							trace(TRACE_PREFIX, "Receive BAD-COMMAND/NO WEIGHT CHANGE in status byte");
							// No weight change detected
							returnValue = SCALE_PROTOCOL_ERROR;	 
						}
						else if((receiveBuffer[2] & 0x01) > 0)
						{
							trace(TRACE_PREFIX, "Receive SCALE IN MOTION flag in status byte");
							returnValue = SCALE_IN_MOTION;	// Weight in motion flag is set - busy
						}
						else
							returnValue = 0;
					}
					else
					{
						trace(TRACE_PREFIX, "Received unexpected response");
						// bad message
						returnValue = SCALE_PROTOCOL_ERROR;
					}
				}
				else
				{
					trace(TRACE_PREFIX, "Received NULL response after number of milliseconds: " + (System.currentTimeMillis() - startTime));
					returnValue = SCALE_NODATA;
				}
			}
			else
			{
				// error - could not send command to port
				return SCALE_XMIT;
			}
			

		// The cached tare is reset to 0 after any reply, including errors and a timeout. It is not
		// reset when the write fails, since that path returns earlier.
		clearCache();

		return returnValue; 

	}	
	

	/**
	 * This class get confidence test result 
	 * <p> 
	 * 
	 * This is the simplest of commands, gets last confidence test status byte response.
	 * <br>
	 * This request has no sequence number
	 * <br>
	 * Received response either is accepted or returns error message.
	 * <br>
	 *               
 	 *  @return status - 64 if all tests passed, otherwise an error code
	 *
	 */
	@Override
	public int getConfidenceTestResult() 
	{
		String TRACE_PREFIX =  "[MettlerScale8217ProtocolImp->getConfidencetestResult]";

		// Check if device is enabled first
		if (deviceEnabled == false)
			return SCALE_DISABLE;		// device is disabled

		long startTime = 0L;
		int returnValue = 0;
		long localReadTimeout = 0L;

		localReadTimeout = 300;
		
		String sendBuffer = new String();
		byte[] receiveBuffer = null;


			sendBuffer += 'B';


			/**
			 * Get confidence test result command (non-sequence command)
			 *
			 */
			returnValue = 0;

			// dump unwanted data from port
			consumeUnwantedData();

			startTime = System.currentTimeMillis();
			trace(TRACE_PREFIX, "Start Get Confidence Test Result sequence at timestamp: " + startTime);

			
			if(writeCommnad(sendBuffer) == 0)
			{
				receiveBuffer = this.readResponse(localReadTimeout, delimiters);

				if(receiveBuffer != null)
				{
					trace(TRACE_PREFIX, "Received response after number of milliseconds: " + (System.currentTimeMillis() - startTime));
					// Success returns the status byte itself, 64 (0x40), not 0. Java bytes are
					// signed, so status values 0x80 and above compare as negative and end in 10003
					// like values below 0x40.
					if((receiveBuffer.length == 4) && (receiveBuffer[0] == STX) && (receiveBuffer[1] == '?') && (receiveBuffer[3] == CR))
					{
						// status byte response
						if(receiveBuffer[2] == PROTOCOL8217_STATUS_ALL_OK)
						{
							trace(TRACE_PREFIX, "Receive ALL TESTS OK value in status byte");
							// all tests passed
							returnValue = receiveBuffer[2];	 
						}
						else if( receiveBuffer[2] > PROTOCOL8217_STATUS_ALL_OK)
						{
							trace(TRACE_PREFIX, "Receive status byte indicating some test failed");
							returnValue = SCALE_ERROR;	// some test failed
						}
						else {
							returnValue = SCALE_NODATA;
						}
					}
					else
					{
						trace(TRACE_PREFIX, "Received unexpected response");
						// bad message
						returnValue = SCALE_PROTOCOL_ERROR;
					}
				}
				else
				{
					trace(TRACE_PREFIX, "Received NULL response after number of milliseconds: " + (System.currentTimeMillis() - startTime));
					returnValue = SCALE_NODATA;
				}
			}
			else
			{
				// error - could not send command to port
				return SCALE_XMIT;
			}
			

		return returnValue; 

	}

	
	/**
	 * This class set the automatic tare ooffset
	 * <p> 
	 * 
	 * This is the simplest of commands - sends the tare command without a preset value
	 * <br>
	 * This request has no sequence number
	 * <br>
	 * Received response either is accepted or returns error message.
	 * <br>
	 *               
 	 *  @return status - processed 
     *				( 0 = success)
     *               or not processed
     *				( !0 - with error code)
	 *
	 */
	@Override
	public int setAutomaticTare() 
	{
		String TRACE_PREFIX =  "[MettlerScale8217ProtocolImp->setAutomaticTare]";

		// Check if device is enabled first
		if (deviceEnabled == false)
			return SCALE_DISABLE;		// device is disabled

		long startTime = 0L;
		int returnValue = 0;
		long localReadTimeout = 0L;

		localReadTimeout = 1500L;
		
		String sendBuffer = new String();
		byte[] receiveBuffer = null;


			sendBuffer += 'T';
			// With no digits after 'T' this is the plain tare; setPresetTare sends 'T' with five
			// digits instead.
			sendBuffer += CR;

			/**
			 * Tare command (non-sequence command)
			 *
			 */
			returnValue = 0;

			// dump unwanted data from port
			consumeUnwantedData();

			startTime = System.currentTimeMillis();
			trace(TRACE_PREFIX, "Start setAutomaticTare sequence at timestamp: " + startTime);

			
			if(writeCommnad(sendBuffer) == 0)
			{
				receiveBuffer = this.readResponse(localReadTimeout, delimiters);

				if(receiveBuffer != null)
				{
					trace(TRACE_PREFIX, "Received response after number of milliseconds: " + (System.currentTimeMillis() - startTime));
					if((receiveBuffer.length == 4) && (receiveBuffer[0] == STX) && (receiveBuffer[1] == '?') && (receiveBuffer[3] == CR))
					{
						// status byte response
						if((receiveBuffer[2] & 0x40) == 0x00)
						{
							trace(TRACE_PREFIX, "Receive BAD-COMMAND/NO WEIGHT CHANGE in status byte");
							// No weight change detected
							returnValue = SCALE_PROTOCOL_ERROR;	 
						}
						else if((receiveBuffer[2] & 0x01) > 0)
						{
							trace(TRACE_PREFIX, "Receive SCALE IN MOTION flag in status byte");
							returnValue = SCALE_IN_MOTION;	// Weight in motion flag is set - busy
						}
						else
							returnValue = 0;
					}
					else
					{
						trace(TRACE_PREFIX, "Received unexpected response");
						// bad message
						returnValue = SCALE_PROTOCOL_ERROR;
					}
				}
				else
				{
					trace(TRACE_PREFIX, "Received NULL response after number of milliseconds: " + (System.currentTimeMillis() - startTime));
					returnValue = SCALE_NODATA;
				}
			}
			else
			{
				// error - could not send command to port
				return SCALE_XMIT;
			}
			

		return returnValue; 

	}
	
	
	
	/**
	 * This class set tare offset with preset value received as input
	 * <p> 
	 * 
	 * This is the simplest of commands,  Enter preset tare.
	 * <br>
	 * This request has no sequence number
	 * <br>
	 * Received response either is accepted or returns error message.
     * 
 	 * @param tareValue gets the value of tare which should be in range 0 to 99999.
     *               or not processed -- return illegal error code.
	 *               
 	 *  @return status - processed 
     *				( 0 = success)
     *               or not processed
     *				( !0 - with error code)
	 *
	 */
	@Override
	public int setPresetTare(int tareValue) 
	{
		// Range is 0 to 99999: a sixth digit fails the length check, so formatValue always fits
		// the five-digit field. This method never changes cacheTare.
		String TRACE_PREFIX =  "[MettlerScale8217ProtocolImp->setPresetTare]";

		// Check if device is enabled first
		if (deviceEnabled == false)
			return SCALE_DISABLE;		// device is disabled
		// check if data is not negative
		if(tareValue < 0)
		{
			return SCALE_ILLEGAL_PARAM;
		}  
		// check maximum length = 5
		if(String.valueOf(tareValue).length() > 5){
			return SCALE_ILLEGAL_PARAM;	
		}
		
		
		
		long startTime = 0L;
		int returnValue = 0;
		long localReadTimeout = 0L;

		localReadTimeout = 1500L;
		
		String sendBuffer = new String();
		byte[] receiveBuffer = null;


			// Example: 250 is sent as 'T', "00250", CR.
			sendBuffer += 'T';
			sendBuffer += formatValue(tareValue,5);
			sendBuffer += CR;


			/**
			 * Preset tare command (non-sequence command)
			 *
			 */
			returnValue = 0;

			// dump unwanted data from port
			consumeUnwantedData();

			startTime = System.currentTimeMillis();
			trace(TRACE_PREFIX, "Start setPresetTare sequence at timestamp: " + startTime);

			
			if(writeCommnad(sendBuffer) == 0)
			{
				receiveBuffer = this.readResponse(localReadTimeout, delimiters);

				if(receiveBuffer != null)
				{
					trace(TRACE_PREFIX, "Received response after number of milliseconds: " + (System.currentTimeMillis() - startTime));
					if((receiveBuffer.length == 4) && (receiveBuffer[0] == STX) && (receiveBuffer[1] == '?') && (receiveBuffer[3] == CR))
					{
						// status byte response
						if((receiveBuffer[2] & 0x40) == 0x00)
						{
							trace(TRACE_PREFIX, "Receive BAD-COMMAND/NO WEIGHT CHANGE in status byte");
							// No weight change detected
							returnValue = SCALE_PROTOCOL_ERROR;	 
						}
						else if((receiveBuffer[2] & 0x01) > 0)
						{
							trace(TRACE_PREFIX, "Receive SCALE IN MOTION flag in status byte");
							returnValue = SCALE_IN_MOTION;	// Weight in motion flag is set - busy
						}
						else
							returnValue = 0;
					}
					else
					{
						trace(TRACE_PREFIX, "Received unexpected response");
						// bad message
						returnValue = SCALE_PROTOCOL_ERROR;
					}
				}
				else
				{
					trace(TRACE_PREFIX, "Received NULL response after number of milliseconds: " + (System.currentTimeMillis() - startTime));
					returnValue = SCALE_NODATA;
				}
			}
			else
			{
				// error - could not send command to port
				return SCALE_XMIT;
			}
			

		return returnValue; 

	}

	

	/**
	 * Initiate test confidence command
	 *	This is the simplest of commands - runs self tests.
	 * <br>
	 * This request has no sequence number
	 * <br>
	 *               
 	 *  @return status - processed - success
     *               or not processed
     *				( !0 - with error code)
	 *
	 */
	@Override
	public int startConfidenceTest() 
	{
		String TRACE_PREFIX =  "[MettlerScale8217ProtocolImp->startConfidenceTest]";

		// Check if device is enabled first
		if (deviceEnabled == false)
			return SCALE_DISABLE;		// device is disabled

		long startTime = 0L;
		int returnValue = 0;
		long localReadTimeout = 0L;

		localReadTimeout = 300;
		
		String sendBuffer = new String();
		byte[] receiveBuffer = null;


			sendBuffer += 'A';


			/**
			 * Initiate confidence test command (non-sequence command)
			 *
			 */
			returnValue = 0;

			// dump unwanted data from port
			consumeUnwantedData();

			startTime = System.currentTimeMillis();
			trace(TRACE_PREFIX, "Start InitiateConfidenceTest sequence at timestamp: " + startTime);

			
			if(writeCommnad(sendBuffer) == 0)
			{
				receiveBuffer = this.readResponse(localReadTimeout, delimiters);

				if(receiveBuffer != null)
				{
					trace(TRACE_PREFIX, "Received response after number of milliseconds: " + (System.currentTimeMillis() - startTime));
					// The only accepted reply is the two bytes STX CR; the test outcome comes from
					// getConfidenceTestResult ('B').
					if((receiveBuffer.length == 2) && (receiveBuffer[0] == STX)  && (receiveBuffer[1] == CR))
					{
						trace(TRACE_PREFIX, "InitiatetestConfidence Command accepted");
						returnValue = 0;
					}
					else
					{
						trace(TRACE_PREFIX, "Received unexpected response");
						// bad message
						returnValue = SCALE_PROTOCOL_ERROR;
					}
				}
				else
				{
					trace(TRACE_PREFIX, "Received NULL response after number of milliseconds: " + (System.currentTimeMillis() - startTime));
					returnValue = SCALE_NODATA;
				}
			}
			else
			{
				// error - could not send command to port
				return SCALE_XMIT;
			}
			

		return returnValue; 

	}
	

	/**
	 * This class zero the scale Offset of the weight measured.
	 * <p> 
	 * 
	 * This is the simplest of commands - Zero Scale
	 * <br>
	 * This request has no sequence number
	 * <br>
	 * Received response either is accepted or returns error message.
	 * <br>
	 *               
 	 *  @return status - processed 
     *				( 0 = success)
     *               or not processed
     *				( !0 - with error code)
	 *
	 */
	@Override
	public int zeroScale() {
		String TRACE_PREFIX =  "[MettlerScale8217ProtocolImp->zeroScale]";

		// Check if device is enabled first
		if (deviceEnabled == false)
			return SCALE_DISABLE;		// device is disabled

		long startTime = 0L;
		int returnValue = 0;
		long localReadTimeout = 0L;

		localReadTimeout = 1500L;
		
		String sendBuffer = new String();
		byte[] receiveBuffer = null;


			sendBuffer += 'Z';


			/**
			 * Zero scale command (non-sequence command)
			 *
			 */
			returnValue = 0;

			// dump unwanted data from port
			consumeUnwantedData();

			startTime = System.currentTimeMillis();
			trace(TRACE_PREFIX, "Start zeroScale sequence at timestamp: " + startTime);

			
			if(writeCommnad(sendBuffer) == 0)
			{
				receiveBuffer = this.readResponse(localReadTimeout, delimiters);

				if(receiveBuffer != null)
				{
					trace(TRACE_PREFIX, "Received response after number of milliseconds: " + (System.currentTimeMillis() - startTime));
					// Status bits are checked in this order: 0x40 clear, net 0x20 set, center of
					// zero 0x10 clear, outside capture range 0x08 set, motion 0x01 set. Only a
					// byte passing all five counts as success.
					if((receiveBuffer.length == 4) && (receiveBuffer[0] == STX) && (receiveBuffer[1] == '?') && (receiveBuffer[3] == CR))
					{
						// status byte response
						if((receiveBuffer[2] & 0x40) == 0x00)
						{
							trace(TRACE_PREFIX, "Receive BAD-COMMAND/NO WEIGHT CHANGE in status byte");
							// No weight change detected
							returnValue = SCALE_PROTOCOL_ERROR;	 
						}
						else if((receiveBuffer[2] & 0x20) > 0)
						{
							trace(TRACE_PREFIX, "Receive NET WEIGHT flag in status byte");
							returnValue = SCALE_NET_WEIGHT_PRESENT; // SCALE has in Net weight
						}
						else if( (receiveBuffer[2] & 0x10) == 0)
						{
							trace(TRACE_PREFIX, "Receive NOT AT CENTER OF ZERO flag in status byte");
							returnValue = SCALE_NOT_CENTER_ZERO;	// Scale zero value is not at center
						}
						else if((receiveBuffer[2] & 0x08) > 0)
						{
							trace(TRACE_PREFIX, "Receive OUTSIDE ZERO CAPTURE RANGE flag in status byte");
							returnValue = SCALE_OUTSIDE_ZERO_RANGE; // Scale internal value ahead of zero range
						}
						else if((receiveBuffer[2] & 0x01) > 0)
						{
							trace(TRACE_PREFIX, "Receive SCALE IN MOTION flag in status byte");
							returnValue = SCALE_IN_MOTION;	// Weight in motion flag is set - busy
						}
						else
							returnValue = 0;
					}
					else
					{
						trace(TRACE_PREFIX, "Received unexpected response");
						// bad message
						returnValue = SCALE_PROTOCOL_ERROR;
					}
				}
				else
				{
					trace(TRACE_PREFIX, "Received NULL response after number of milliseconds: " + (System.currentTimeMillis() - startTime));
					returnValue = SCALE_NODATA;
				}
			}
			else
			{
				// error - could not send command to port
				return SCALE_XMIT;
			}
			

		return returnValue; 

	}
	
	private void trace(String prefix, String text) {
		
		if(tracer == null) return;
		tracer.write(prefix, text);
		
	}

	private void debug(String prefix, String text) {

		if(tracer == null) return;
		tracer.debug(prefix, text);

	}

	
	/**
	 * This class send the content to the communication object which manage the scale I/O.
	 * <p> 
	 * Reconnects first if a reconnect was requested.
	 * <br>
	 * @param sendBuffer provides the payload buffer 
	 * 
 	 *  @return status - processed 
     *				( 0 = success)
     *               or not processed
     *				( !0 - with error code)
	 *
	 */
	private int writeCommnad(String sendBuffer) {
		int returnValue = 0;
		String buHexa = "";
		String tmp = "";
		String TRACE_PREFIX =  "[MettlerScale8217ProtocolImp->writeCommnad]";
		//verify the needed to Reconnect flag
		if(getReconnect()){
			// Status 1 aborts the send. Status 0 clears the flag and restores the cached tare. Any
			// other status leaves the flag set and sends anyway, so the reconnect is tried again
			// on the next command.
			int reconnectStatus = communicationInstance.reconnect();
			// reconnection failed: abort the sendCommand with error
            if(reconnectStatus == 1){
                    return SCALE_XMIT;
            }
            // reconnected: restore the cached tare
            if(reconnectStatus == 0){
                    // The flag is cleared before setPresetTare because that call sends through
                    // this method again. With the flag still set it would reconnect again and
                    // recurse.
                    setReconnect(false);
                    setPresetTare(getCacheTare());
            }
		}
		
		
		//translate the string to hexa value before send
		buHexa += '[';
		for (int i = 0; i < sendBuffer.length(); i++) 
		{
			tmp = Integer.toHexString(sendBuffer.charAt(i)&0XFF);
			buHexa += tmp + ", ";
		}
		// sendBuffer must not be empty: with only "[" the end index would be -1 and substring
		// throws. Example: "W" traces as [57].
		debug(TRACE_PREFIX, "Command hex: "+buHexa.substring(0,buHexa.length()-2) + "] Command dec: "+Arrays.toString(sendBuffer.getBytes())+" Command : "+ScaleMessageFormatter.format(sendBuffer.getBytes()));

		// send the command
		try
		{
			// set the flag waitForData - the data event sets it back to false.
			setWaitForData(true);
			
			// waitForData was raised just above, before this write, so that the event for a fast
			// reply, which clears it, is not overwritten afterwards.
			int res = communicationInstance.writeContent(sendBuffer.getBytes());
			if(res != 0)
			{
				// error - failed to send byte to port 
				debug(TRACE_PREFIX, "Send with error");	

				return SCALE_XMIT;

			}
		}
		// IO and Timeout exception
		catch(IOException e) 
		{
			debug(TRACE_PREFIX, "Send with error (" +e +")");	
			return SCALE_XMIT;

		}
		debug(TRACE_PREFIX, "Send with success");	
		return returnValue;
	}


	/**
	 * This class consumes the dame bytes from the comport
	 * <p>
	 * Removes the garbage bytes from Comport  stream if any.
	 *
	 */
	private void consumeUnwantedData()
	{
		// Reads at most once, and only when an event has flagged pending data; without such a flag
		// nothing is read. The flag is cleared even when the read throws.
		String TRACE_PREFIX =  "[MettlerScale8217ProtocolImp->consumeUnwantedData]";
		// check if data is available from port, and flag is set to true then
		// try to read the data out of port
		if(getIsDataAvailable() == true)
		{
			// read data from port and disregard it
			if(communicationInstance!=null)
			{
				try
				{
					byte[] tempBuff = communicationInstance.readContent();
					debug(TRACE_PREFIX, "Data : "+ Arrays.toString(tempBuff));
				}
				catch(IOException ioEx) {
					trace(TRACE_PREFIX, "IOException occured: " + ioEx.getMessage());
				}
				trace(TRACE_PREFIX, "Consumed unwanted data from port");
				setIsDataAvailable(false);	
			}

		}
	}


	private synchronized boolean getWaitForData(){
		return waitForData;
	}

	private synchronized void setWaitForData(boolean flag){
		waitForData = flag;
	}
	private synchronized void setIsDataAvailable(boolean flag){
		isDataAvailable = flag;
	}
	private synchronized boolean getIsDataAvailable(){
		return isDataAvailable;
	}	

	/**
	 * This is the utility class used to extract the measured weight value. 
	 * <p> 
	 * Takes the digits between STX and the end of response, dropping the
	 * decimal point and a trailing 'N' if present, and converts them to a long.
	 * 
	 * @param inputWeightResponseArray -  provides the measured weight value as the byte array
	 *
     *  @return - the measured weight value without decimal point, or -1 on error
	 */
	private long extractWeightValue(byte[] inputWeightResponseArray)
	{

		long returnValue = -1;
		boolean bDecimalPointPresent = false;
		
		String TRACE_PREFIX =  "[MettlerScale8217ProtocolImp->extractWeightValue]";
		
		if (inputWeightResponseArray != null)
		{
			debug(TRACE_PREFIX, "Input Weight string = " + new String(inputWeightResponseArray));
			// Length minus 2 drops the STX and the CR, so arrayUtilLenght is also the index of the
			// last character before CR, where a trailing 'N' sits.
			int arrayUtilLenght = inputWeightResponseArray.length-2;
			if(arrayUtilLenght > 0)
			{
				int targetFinalLenght = arrayUtilLenght;
				// check if last char is 'N'
				if(inputWeightResponseArray[arrayUtilLenght] == 'N')
				{
					targetFinalLenght--;
				}
				// The decimal point is looked for only when more than four characters sit between
				// STX and CR.
				if(arrayUtilLenght > 4)
				{
					if(inputWeightResponseArray[3] == '.')
					{
						targetFinalLenght--;
						bDecimalPointPresent = true;
					}
					else if(inputWeightResponseArray[4] == '.')
					{
						targetFinalLenght -=2;
						bDecimalPointPresent = true;
					}

				}
				
				if(targetFinalLenght > 0)
				{
					byte[] localArray =  new byte[targetFinalLenght];

					try
					{
						if(!bDecimalPointPresent)
						{
							// Example: STX "1234" CR (6 bytes) copies four digits from index 1 and
							// gives 1234. With a trailing 'N' (7 bytes) the length drops to 4 and
							// the 'N' is left out.
							System.arraycopy(inputWeightResponseArray, 1, localArray, 0, targetFinalLenght);;
						}
						else
						{
							if(inputWeightResponseArray[3] == '.')
							{
								// Example: STX "12.34" CR (7 bytes) gives arrayUtilLenght 5, and
								// the dot at index 3 cuts the length to 4. "12" and "34" are
								// joined and parsed as 1234.
								System.arraycopy(inputWeightResponseArray, 1, localArray, 0, 2);
								System.arraycopy(inputWeightResponseArray, 4, localArray, 2, targetFinalLenght-2);;
							}
							else if(inputWeightResponseArray[4] == '.')
							{
								System.arraycopy(inputWeightResponseArray, 1, localArray, 0, 3);
								System.arraycopy(inputWeightResponseArray, 5, localArray, 3, targetFinalLenght-3);;
							}

						}

						trace(TRACE_PREFIX, "Input Weight string = " + new String(inputWeightResponseArray));

						// Any non-digit left in the copy makes parseLong throw. The exception is
						// traced and -1 is returned.
						returnValue = Long.parseLong(new String(localArray));
					}
					catch (Exception ex) {
						trace(TRACE_PREFIX, "Exception occured:" + ex.getMessage());
					}

				}

			}
		}

		return returnValue;
	}

	/**
	 * Same handling as fireBaseSerialEvent for type 1; other event types are ignored without a
	 * trace.
	 */
	@Override
	public synchronized void fireBasePipeEvent(BasePipeEvent event) {
		String TRACE_PREFIX =  "[MettlerScale8217ProtocolImp->fireBasePipeEvent]";
		
		// is data transfer , it is the only case supported
		if (event.getEventType() ==  1) {

			// get the time stamp
			long lValue = System.currentTimeMillis();
			trace(TRACE_PREFIX, "New data is available at timestamp = " + lValue + "- "+ DateFormat.getTimeInstance().format(lValue));

			// new data is available, then do appropriate steps
			// set waitForData flag to false
			// notify the reader
			
			setWaitForData(false);
			// set the data available flag
			setIsDataAvailable(true);
			
		}
	}
	
	/**
	 * writeCommnad checks this before the next command and clears it once reconnect returns 0.
	 */
	@Override
	public void setReconnect(boolean reconnect) {
		this.reconnect = reconnect;
	}
	
	public boolean getReconnect()
	{
		return reconnect;
	}
	
	@Override
	public int sendEcho()
	{
		String tracePrefix = "[MettlerScale8217ProtocolImp->sendEcho]";
		// Two exchanges, 'E' then 'F'. A wrong or missing reply to 'E' is only traced; the result
		// depends on the write of 'E' and on the full 'F' exchange. No enabled check is made here:
		// when disabled, readResponse returns null and the result is 10003.
		int returnValue = 0;
		long startTime = 0L;
		String sendBuffer = "";
		byte[] receiveBuffer = null;
		long localReadTimeout = 0L;
		sendBuffer += 'E';
		consumeUnwantedData();
		
		startTime = System.currentTimeMillis();
		debug(tracePrefix, "Start sendEcho sequence at timestamp: " + startTime);
		
		//writeCommnad
		if(writeCommnad(sendBuffer) == 0){
			// localReadTimeout is set only here; the 'F' read below reuses the same 300 ms.
			localReadTimeout = 300;
			receiveBuffer = readResponse(localReadTimeout,delimiters);
			//verify
			if(Objects.nonNull(receiveBuffer)){
				if(receiveBuffer.length == 3 && receiveBuffer[0] == STX 
						&& receiveBuffer[1] == 0X45 && receiveBuffer[receiveBuffer.length-1] == 0X0D){
					debug(tracePrefix, "Received response after number of milliseconds: " + (System.currentTimeMillis() - startTime));
					
				}else{
					trace(tracePrefix, "Not Received E command Response.");
				}	
				
			}else {
				trace(tracePrefix, "Received NULL response after number of milliseconds: " + (System.currentTimeMillis() - startTime));
			}
		}else{
			return SCALE_XMIT;
		}
		
		sendBuffer = "";
		sendBuffer += 'F';
		consumeUnwantedData();
		
		startTime = System.currentTimeMillis();
		debug(tracePrefix, "Start endEcho sequence at timestamp: " + startTime);
		
		if(writeCommnad(sendBuffer) == 0){
			receiveBuffer = readResponse(localReadTimeout,delimiters);
			//verify
			if(Objects.nonNull(receiveBuffer)){
				// Checked without a trailing CR because 'F' is the first default delimiter, so
				// readResponse ends the frame at the 'F'.
				if(receiveBuffer.length == 2 && receiveBuffer[0] == STX 
						&& receiveBuffer[1] == 0X46){
					debug(tracePrefix, "Received response after number of milliseconds: " + (System.currentTimeMillis() - startTime));
					returnValue = 0;
				}else{
					trace(tracePrefix, "Not Received F command Response.");
					returnValue = SCALE_PROTOCOL_ERROR;
				}	
				
			}else {
				trace(tracePrefix, "Received NULL response after number of milliseconds: " + (System.currentTimeMillis() - startTime));
				returnValue = SCALE_NODATA;
			}
		}else{
			return SCALE_XMIT;
		}
		
		return returnValue;
	}

	private void clearCache(){
		this.setCacheTare(0);
	}
	
	/**
	 * cacheTare is reset only by clearTare and by setCacheTare. It is resent by readWeight after
	 * every successful read and by writeCommnad after a reconnect.
	 */
	@Override
	public int getCacheTare() {
		return cacheTare;
	}

	@Override
	public void setCacheTare(int tare) {
		cacheTare = tare;
	}
}
