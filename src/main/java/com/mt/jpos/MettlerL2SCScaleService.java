package com.mt.jpos;

import com.mt.jpos.utils.Semaphore;
import com.mt.jpos.utils.Tracer;
import com.mt.jpos.utils.WeightConvert;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Objects;
import java.util.Vector;
import java.util.zip.CRC32;

import jpos.JposConst;
import jpos.JposException;
import jpos.ScaleConst;
import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceLoader;
import jpos.services.EventCallbacks;
import jpos.services.ScaleService18;

/**
 * JavaPOS scale service. It talks to the device through a protocol layer over a serial port or a
 * pair of pipe files, and queues results as DataEvents and ErrorEvents. On open it checks its own
 * jar against a configured checksum.
 */
public class MettlerL2SCScaleService implements ScaleService18, JposServiceInstance, JposConst, ScaleConst {
	
	/* BEGIN PRIVATE MEMBERS*/	
	
	/* fields used to implement JPOS specifications	*/
	private final int VERSION_NUMBER = 1008030;		/** Current version of the service */
	private boolean blnAutoDisable = false;
	private String strCheckHealth = "";
	private boolean blnClaimed = false;
	private int iCapPowerReporting = JPOS_PR_NONE;
	/**
	 * Counts only data events in the queue.
	 */
	private int iDataCount = 0;
	private boolean blnDataEventEnabled = false;
	private boolean blnDeviceEnabled = false;
	/**
	 * 1008030 follows the JavaPOS version layout major*1000000 + minor*1000 + build, i.e. 1.8.30.
	 */
	private int iDeviceServiceVersion = VERSION_NUMBER;
	private String strDeviceServiceDescr = "";
	private final String strDefaultDeviceServiceDescr = "Contoso Scale Service, version {?}, (c) 2008 Contoso"; /** Default service information - will be set only if could not read from configuration */
	private boolean blnFreezeEvents = false;
	private String strPhysicalDeviceDescription = "";
	private String strPhysicalDeviceName = "";
	private final String strDefaultPhysicalDescription = "Contoso RS232 Scale L2-SCx"; /** Default device information - will be set only if could not read from configuration */
	private String strCommunicationType;
	private String strPipeInputFile;
	private String strPipeOutputFile;
	private int iPowerState;
	private int iPowerNotify = JPOS_PN_DISABLED;
	private int iState = JPOS_S_CLOSED;
	
	/* scale specific fields - used to implement service specific methods*/
	private boolean blnAsyncMode;
	private boolean blnCapDisplay;
	private boolean blnCapDisplayText;
	private boolean blnCapPriceCalculating;
	private boolean blnCapTareWeight;
	private boolean blnCapZeroScale;
	private int iMaxDisplayTextChars;
	private int iMaximumWeight;
	/**
	 * lSalesPrice and lUnitPrice are held in cents.
	 */
	private long lSalesPrice;
	private int iTareWeight;
	private long lUnitPrice;
	private int iWeightUnit;
	
	/* used for statistics methods */
	private boolean blnCapStatisticReporting;
	private boolean blnCapUpdateStatistics;
	
	private boolean blnIsOpen;				/* True -> the service is open (following a call to open), otherwise false. Initially False */
	private boolean blnIsMetric;			/* True -> weights are reported in kilogram units, otherwise in pound units */
	private boolean blnIsTracing;
	private String strTracingOutput;		// Tracing output passed to the tracer
	private MettlerScaleParams commParams = null;	
	/**
	 * Shared by caller threads and the reader thread, so adds and removals synchronize on the
	 * vector itself. It holds data events (type 1) and error events (type 2).
	 */
	private Vector eventsQueue = null;		/** Collection used to hold events (DataEvent or ErrorEvent) scheduled for delivery to application */
	EventCallbacks eventCallbacks = null;	/** Intermediary used to notify application about DataEvent and ErrorEvent */
	private MettlerScaleD06 protocolLayer = null;	/** Instance implementing dialogue 06 protocol used for communication with scale */
	private MettlerL2SCScaleService.AsyncReaderThread asyncReader = null;	//Thread used for asynchronous reading
	private Tracer tracer = null;		/** Used to dump activity of the instance to trace files - for debugging*/
	
	private boolean blnAsyncRetry;
	/**
	 * The request and timeout of the last asynchronous read, kept for an ER_RETRY response.
	 */
	private MettlerScaleDataRequest lastRequest = null;
	private int lastTimeout = 0;
	
	/* END PRIVATE MEMBERS*/
	
	/******************************************************
	 * BEGIN Constructor
	 */
	public MettlerL2SCScaleService() {
		blnAutoDisable = false;
		strCheckHealth = "";
		blnClaimed = false;
		iCapPowerReporting = JPOS_PR_NONE;
		iDataCount = 0;
		blnDataEventEnabled = false;
		blnDeviceEnabled = false;
		iDeviceServiceVersion = VERSION_NUMBER;
		strDeviceServiceDescr = "";
		blnFreezeEvents = false;
		strPhysicalDeviceDescription = "";
		strPhysicalDeviceName = "";
		iPowerNotify = 	JPOS_PN_DISABLED;
		iPowerState = JPOS_PS_UNKNOWN;
		iState = JPOS_S_CLOSED;
		
		blnAsyncMode = false;
		blnCapDisplay = false;
		blnCapDisplayText = false;
		blnCapPriceCalculating = false;
		blnCapTareWeight = false;
		blnCapZeroScale = false;
		iMaxDisplayTextChars = 0;
		iMaximumWeight = 0;
		lSalesPrice = 0;
		iTareWeight = 0;
		lUnitPrice = 0;
		iWeightUnit = 0;
		
		blnCapStatisticReporting = false;
		blnCapUpdateStatistics = false;
		
		strCommunicationType = "";
		strPipeInputFile = "";
		strPipeOutputFile = "";
		
		blnIsOpen = false;
		blnIsMetric = false;
		
		eventsQueue = new Vector();
		
		blnIsTracing = false;
		strTracingOutput = "";
		tracer = null;
		
		lastRequest = null;
		blnAsyncRetry = false;
	}
	/* END Constructor */

	/******************************************************
	 * BEGIN implementation methods
	 * */
	
	/* LEVEL_1 Methods */
	public void checkHealth(int pLevel) throws JposException {
		// Levels other than 1, 2 and 3 leave the previous health text unchanged. No level does any
		// device I/O.
		switch (pLevel) {
			case JPOS_CH_INTERNAL:
				strCheckHealth = "Internal Health Check: Successful";
				break;
			case JPOS_CH_EXTERNAL:
				strCheckHealth = "External Health Check: Not Supported";
				break;
			case JPOS_CH_INTERACTIVE:
				strCheckHealth = "Interactive Health Check: Not Supported";
				break;
		}
	}
	
	public void claim(int pTimeout) throws JposException {
		String prefix = "[MettlerL2SCScaleService->claim]";
		int returnCode = 0;
		
		
		if (iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		}
		// -1 is the only negative timeout accepted.
		if (pTimeout < 0 && pTimeout != JPOS_FOREVER) {
			throw new JposException(JPOS_E_ILLEGAL, "Invalid timeout parameter");
		}
		
		
		// Be sure protocolLayer is instanced and opened
		
		if (blnClaimed) {
			/* nothing to do because is already claimed */ 
			return;
		}

		// Create implementation of the protocol
		if (protocolLayer == null) {
			// open normally creates the layer; it is created here only if none exists.
			protocolLayer = new MettlerScaleD06Imp(strCommunicationType);
			writeTrace(prefix, "Created new instance of MettlerScaleD06");
		}
		
		if(blnIsTracing && (tracer != null)){
			protocolLayer.setTracerInstance(tracer);
		}
		
		// Finally open communication with the device using the protocol instance
		returnCode = protocolLayer.open(Thread.currentThread().getName(),pTimeout, commParams);
		writeTrace(prefix, "Executed open on instance implementing Dialogue06 protocol. Return code (0 meaning Succes) = " + returnCode);
		
		switch (returnCode) {
		// Each successful open of the layer starts a new reader thread. release kills it and sets
		// the field to null.
		case 0: 	//Success
			/* Following open action the device is claimed.*/
			blnClaimed = true;		
			
			// also be sure that a thread for asynchronous reading is instanced and running
			asyncReader = new AsyncReaderThread();
			writeTrace(prefix, "Created and Started thread for asynchronous reading from scale device.");
			
			break;
		case MettlerScaleConst.ERR_CONN_ALREADY_OPEN: 	//Already claimed
			blnClaimed = true;
			break;
		case MettlerScaleConst.ERR_PORT_IN_USE: 	//Device claimed by other application
			blnClaimed = false;
			// A device held by another application is reported as JPOS_E_TIMEOUT, not as a generic
			// failure.
			throw new JposException(JPOS_E_TIMEOUT, "Device claimed by another application");
		case MettlerScaleConst.ERR_INVALID_PORT: 	//Invalid communication port
			blnClaimed = false;
			throw new JposException(JPOS_E_ILLEGAL, "Invalid communication port: " + commParams.strCOMPort);
		case MettlerScaleConst.ERR_INVALID_PARAMETER: 	//Errors on arguments
			blnClaimed = false;
			throw new JposException(JPOS_E_ILLEGAL, "Invalid configuration or parameter value");
		default: 	//Unknown error
			blnClaimed = false;
			throw new JposException(JPOS_E_FAILURE, "Could not establish a connection to the service");
		}
	}
	
	public void clearInput() throws JposException {
		String prefix = "[MettlerL2SCScaleService->clearInput]";
		
		//First stop eventual asynchronous reads
		if(asyncReader != null && asyncReader.isRunning()){
			// Only a read in progress is told to stop; an idle reader is left alone.
			asyncReader.stopRead();
			writeTrace(prefix, "Stop asynchrounous reading");
		}
		
		//Clear the events buffer including DataEvents prepared for the application
		synchronized (eventsQueue) {
			eventsQueue.clear();
			// This is always 0 after the clear, and queued error events are dropped together with
			// the data.
			iDataCount = eventsQueue.size();
		}
		writeTrace(prefix, "Cleared events queue");
		
		/* Finally, place the service in IDLE mode and forget the last request */
		if(blnIsOpen){
			// State and retry data are reset only while open. Before open only the queue is
			// touched.
			setState(JPOS_S_IDLE);
			blnAsyncRetry = false;
			lastRequest = null;
		}
	}
	
	public void close() throws JposException {
		String prefix = "[MettlerL2SCScaleService->close]";
		
		//The Disabling of the device should be performed ONLY if was claimed
		if(getClaimed()){
			if(getDeviceEnabled()){
				//Disable the device
				writeTrace(prefix, "Disable device");
				setDeviceEnabled(false);
			}
			
			//Close internal protocol layer and release the associated communication port
			writeTrace(prefix, "Release device and the connection to serial port");
			release();			
		}
		// Set directly, so close ends in the closed state even when nothing was claimed.
		iState = JPOS_S_CLOSED;
	}
	
	public void directIO(int pCommand, int[] pData, Object pAuxData) throws JposException {
		int timeout = 0;
		String strItemDesc = "";
		String prefix = "[MettlerL2SCScaleService->directIO]";
		
		if (!blnIsOpen || (iState == JPOS_S_CLOSED)) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		}
		
		if (!blnClaimed) {
			throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
		}
		
		if (iState == JPOS_S_ERROR) {
			throw new JposException(JPOS_E_FAILURE, "Device is in error state");
		}
		
		if (asyncReader.isRunning()) {
			throw new JposException(JPOS_E_ILLEGAL, "Asynchronous read in progress");
		}
		
		/*
		 * Direct I/O Command Number 1 is used to retrieve the weight value along with an item description
		 * 
		 * Commands 2 and 3 are not supported
		 * 
		 * Direct I/O Command Number 4 is used to ask the scale for displaying its protocol version
		 * 
		 * Direct I/O Command Number 5 is used to set off the showing of scale's protocol version
		 */
		switch (pCommand) {
		case 1:	//Get Weight command
			writeTrace(prefix, "Command to get weight for an item and to display its description");
			// pData[0] carries the timeout in and the weight out, and -1 is the only negative
			// timeout accepted. In async mode the value written back is 0.
			if(pData == null || (pData[0] < 0  && pData[0] != -1)){
				throw new JposException(JPOS_E_ILLEGAL, "Invalid timeout parameter");
			}
			timeout =  pData[0];
			//pData[0] holds the timeout, pAuxData the item description
			if(pAuxData != null && pAuxData instanceof String){
				strItemDesc = (String)pAuxData;
				writeTrace(prefix, "Item description: " + strItemDesc);
			}
			
			blnAsyncRetry = false;
			pData[0] = doRead(timeout, strItemDesc);
			
			break;
		case 4:		//Show version instruction to scale device
			writeTrace(prefix, "Command to show scale's protocol version");
			// Commands 4 and 5 do nothing when there is no protocol layer. Any nonzero result is
			// reported as a communication error.
			if(protocolLayer != null){
				int resultOn = protocolLayer.showVersion(true);
				if(resultOn != 0){
					throw new JposException(JPOS_E_FAILURE, "Communication error");
				}
			}
			
			break;
		case 5:		//Stop showing version instruction to scale device
			writeTrace(prefix, "Command to stop showing scale's protocol");
			if(protocolLayer != null){
				int resultOff = protocolLayer.showVersion(false);
				if(resultOff != 0){
					throw new JposException(JPOS_E_FAILURE, "Communication error");
				}
			}
			
			break;
			
		default:
			throw new JposException(JPOS_E_ILLEGAL, "Unrecognized DirectIO command");
		}
	}
	
	
	/*PROPERTIES*/
	
	public boolean getAsyncMode() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return blnAsyncMode;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		}
	}

	public boolean getAutoDisable() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return blnAutoDisable;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		}
	}

	public boolean getCapDisplay() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return blnCapDisplay;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		}
	}

	public boolean getCapDisplayText() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return blnCapDisplayText;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		}
	}

	public int getCapPowerReporting() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return iCapPowerReporting;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		}
	}

	public boolean getCapPriceCalculating() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return blnCapPriceCalculating;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		}
	}

	public boolean getCapTareWeight() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return blnCapTareWeight;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		}
	}

	public boolean getCapZeroScale() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return blnCapZeroScale;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		}
	}

	public String getCheckHealthText() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return strCheckHealth;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		}
	}

	public boolean getClaimed() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return blnClaimed;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		}
	}

	public int getDataCount() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return iDataCount;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		}
	}

	public boolean getDataEventEnabled() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return blnDataEventEnabled;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		}
	}

	public boolean getDeviceEnabled() throws JposException {
		// Unlike the other getters this also requires a claim. postDataEvent and postErrorEvent
		// rely on its exception to drop events.
		if (iState != JPOS_S_CLOSED && blnClaimed) {
			return blnDeviceEnabled;
		} else {
			if (iState == JPOS_S_CLOSED) {
				throw new JposException(JPOS_E_CLOSED, "Device is closed");
			} else {
				throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
			}
		}
	}

	public String getDeviceServiceDescription() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return strDeviceServiceDescr;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		}
	}

	public int getDeviceServiceVersion() throws JposException {
		// Answered even when the service is closed.
		return iDeviceServiceVersion;
	}

	public boolean getFreezeEvents() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return blnFreezeEvents;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		}
	}

	public int getMaxDisplayTextChars() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return iMaxDisplayTextChars;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		}
	}

	public int getMaximumWeight() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return iMaximumWeight;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		}
	}

	public String getPhysicalDeviceDescription() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return strPhysicalDeviceDescription;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		}
	}

	public String getPhysicalDeviceName() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return strPhysicalDeviceName;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		}
	}

	public int getPowerNotify() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return iPowerNotify;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		}
	}

	public int getPowerState() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return iPowerState;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		}
	}

	public long getSalesPrice() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return lSalesPrice;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		}
	}

	public int getState() throws JposException {
		return iState;
	}

	public int getTareWeight() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return iTareWeight;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		}
	}

	public long getUnitPrice() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return lUnitPrice;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		}
	}

	public int getWeightUnit() throws JposException {
		if (iState != JPOS_S_CLOSED) {
			return iWeightUnit;
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		}
	}
	
	public void open(String logicalName, EventCallbacks pEventCallbacks)
			throws JposException {
		String prefix = "[MettlerL2SCScaleService->open]";
		
		if (blnIsOpen) {
			writeTrace(prefix, "Detected that Device Service is already apen");
			throw new JposException(JPOS_E_ILLEGAL, "Scale Device already open");
		}
		// Verify if the configuration file could be loaded
		JposEntryRegistry entryRegistry = JposServiceLoader.getManager().getEntryRegistry();

		if (entryRegistry == null) {
			writeTrace(prefix, "Not found configuration registry");
			throw new JposException(JPOS_E_NOSERVICE, "Configuration information not found");
		}
		
		JposEntry jposEntry = entryRegistry.getJposEntry(logicalName);
		
		// The service stays closed until the very end. Any exception thrown below leaves it closed
		// with blnIsOpen false.
		blnIsOpen = false;
		setState(JPOS_S_CLOSED);

		// Verify if the current device info is defined in the configuration file
		if (jposEntry == null) {
			throw new JposException(JPOS_E_NOEXIST, "Device configuration not found");
		} else {


			// Product and Service Information: productDescription property.
			//In case productDescription property does not exists in configuration,
			//a default description is used.
			if (jposEntry.hasPropertyWithName("productDescription")) {
				Object objValue = jposEntry
						.getPropertyValue("productDescription");
				if (objValue != null) {
					strDeviceServiceDescr = (String) objValue;
				} else {
					strDeviceServiceDescr = strDefaultDeviceServiceDescr.replace("{?}", String.valueOf(VERSION_NUMBER));
				}
			} else {
				strDeviceServiceDescr = strDefaultDeviceServiceDescr.replace("{?}", String.valueOf(VERSION_NUMBER));
			}
			
			
			// Tracing flag
			if(jposEntry.hasPropertyWithName("tracing")){
				Object objValue = jposEntry.getPropertyValue("tracing");
				if(objValue != null){
					String strTracing = (String)objValue;
					if(strTracing.equalsIgnoreCase("true")){
						blnIsTracing = true;
					}		
				}
			}
			// Tracing Output indicator File
			if(jposEntry.hasPropertyWithName("tracingOutputFile") && blnIsTracing){
				// Tracing needs both tracing=true and a non-null tracingOutputFile. If the tracer
				// cannot be created, tracing stays off for the whole session.
				Object objValue = jposEntry.getPropertyValue("tracingOutputFile");
				if(objValue != null){
					strTracingOutput = ((String)objValue).trim();
					try {
						tracer = new Tracer(strTracingOutput);
					} catch (Exception genEx) {
						tracer = null;
						blnIsTracing = false;	//To avoid tracing invoking during runtime, if there's been impossible to initialize tracer
					}
				}else{
					//Empty tracingOutputFile property -> setting tracing off
					blnIsTracing = false;
				}
			}else{
				blnIsTracing = false;
			}
			
			if(tracer != null){
				// The level is applied before configLogger. An unrecognised level is only logged,
				// and the tracer's level is left unchanged.
				if(jposEntry.hasPropertyWithName("tracingLevel")){
					Object objValue = jposEntry.getPropertyValue("tracingLevel");
					if(objValue != null){
						String strTracingLevel = (String)objValue;
						if(strTracingLevel.equals("DEBUG")){
							tracer.setTraceLevel(Tracer.LEVEL_DEBUG);
						}else if(strTracingLevel.equals("INFO")){
							tracer.setTraceLevel(Tracer.LEVEL_INFO);
						}else{
							writeTrace(prefix, "Invalid tracing level :" + strTracingLevel + "; Accepted values INFO/DEBUG");
						}
					}
				}
			}
			
			if(Objects.nonNull(tracer) && blnIsTracing){
				tracer.setTraceEnabled(blnIsTracing);
				tracer.configLogger();
			}
			
			// Device info: physicalDeviceName property
			if (jposEntry.hasPropertyWithName("physicalDeviceName")) {
				Object objValue = jposEntry
						.getPropertyValue("physicalDeviceName");
				if (objValue != null) {
					strPhysicalDeviceName = (String) objValue;
				} else {
					strPhysicalDeviceName = strDefaultPhysicalDescription;
				}
			}
			
			// Device info: physicalDeviceDescription property
			if (jposEntry.hasPropertyWithName("physicalDeviceDescription")) {
				Object objValue = jposEntry
						.getPropertyValue("physicalDeviceDescription");
				if (objValue != null) {
					strPhysicalDeviceDescription = (String) objValue;
				} else {
					strPhysicalDeviceDescription = strDefaultPhysicalDescription;
				}
			}
			
			// JAR Checksum verification procedure
			String strTargetCRC32 = "";
			if(jposEntry.hasPropertyWithName("deviceServiceChecksum")){
				Object objValue = jposEntry.getPropertyValue("deviceServiceChecksum");
				if(objValue != null){
					strTargetCRC32 = ((String)objValue).trim();
				}
			}
			
			// A missing or blank checksum fails with extended code 1002; a mismatch or a failed
			// computation fails with 1001.
			if(strTargetCRC32.equals("")){
				throw new JposException(JPOS_E_NOSERVICE, 1002, "DeviceService Checksum property is missing or is empty");
			}else{
				if(!isJarChecksumCorrect(strTargetCRC32)){
					throw new JposException(JPOS_E_NOSERVICE, 1001, "DeviceService Checksum computed at runtime differs from declared checksum or failed computing it");
				}
			}
			
			
			
			// Reset State properties including initialization of state machine
			blnAutoDisable = false;
			strCheckHealth = "";
			blnClaimed = false;
			iCapPowerReporting = JPOS_PR_NONE;
			eventsQueue.clear();
			iDataCount = 0;
			blnDataEventEnabled = false;
			blnDeviceEnabled = false;
			iDeviceServiceVersion = VERSION_NUMBER;
			blnFreezeEvents = false;
			iPowerNotify = JPOS_PN_DISABLED;
			iPowerState = JPOS_PS_UNKNOWN;
			
			blnCapStatisticReporting = false;
			blnCapUpdateStatistics = false;
			
			//Reset State fields from ScaleService
			blnAsyncMode = false;
			// Display, price calculation and tare are reported as supported for every
			// configuration. Zeroing is switched on only in the PIPE branch below.
			blnCapDisplay = true;
			blnCapDisplayText = false;
			blnCapPriceCalculating = true;
			blnCapTareWeight = true;
			blnCapZeroScale = false;
			iMaxDisplayTextChars = 0;
			lSalesPrice = 0;
			iTareWeight = 0;
			lUnitPrice = 0;
			
			blnIsMetric = false;
			
			if (jposEntry.hasPropertyWithName("metricUnit")) {
				Object objValue = jposEntry.getPropertyValue("metricUnit");
				if (objValue != null) {
					String strMetric = (String) objValue;
					if(strMetric.equalsIgnoreCase("true")){
						//Configuration prescribes working with metric units only
						blnIsMetric = true;
					}
				}
			}
			
			if(blnIsMetric){
				// Weights are reported in thousandths of this unit, so kilogram values are grams.
				iWeightUnit = SCAL_WU_KILOGRAM;
			}else{
				iWeightUnit = SCAL_WU_POUND;
			}
			
			//Read maximum weight from configuration
			if (jposEntry.hasPropertyWithName("maximumWeight")) {
				Object objValue = jposEntry.getPropertyValue("maximumWeight");
				if (objValue != null) {
					String strMaximumWeight = (String) objValue;
					try {
						// A non-numeric value falls back to 0, which selects the default below.
						iMaximumWeight = Integer.parseInt(strMaximumWeight);
					} catch (Exception ex) {
						iMaximumWeight = 0;
					}
				}
			}
			
			//If failed to extract maximum weight from configuration ====> using default 15kg (or a corresponding weight value expressed in pounds)
			if(iMaximumWeight == 0){
				// The default is 15 kg. It is stored as grams for metric, otherwise converted to
				// thousandths of a pound.
				if(blnIsMetric){
					iMaximumWeight = 15000;			//15000 grams (15kg)
				}else{
					iMaximumWeight = (int) (WeightConvert.fromGramsToPounds(15000) * 1000);			//15kg expressed in pounds multiplied to 1000 
				}
			}
			
			writeTrace(prefix, "Final maximumWeight value = " + iMaximumWeight);
			
			//Now read from configuration information about the communication protocol and the corresponding parameters
			if (jposEntry.hasPropertyWithName("communicationType")) {
				Object objValue = jposEntry.getPropertyValue("communicationType");
				if (objValue != null) {
					strCommunicationType = ((String)objValue).trim();
					
					if(strCommunicationType.equals("")){
						//Error because property is empty
						throw new JposException(JPOS_E_NOEXIST, "Device configuration incorrect or inconsistent");
					}else{
						writeTrace(prefix, "Found in configuration: communication type = " + strCommunicationType);
					}
				}else{
					//Error because property has no value
					throw new JposException(JPOS_E_NOEXIST, "Device configuration incorrect or inconsistent");
				}
			}else{
				throw new JposException(JPOS_E_NOEXIST, "Device configuration incorrect or inconsistent");
			}
			
			//Create and set common default values for comm parameters of the service
			//Corresponding values will override the defaults depending to the communication type
			commParams = new MettlerScaleParams();
			
			// Defaults are set first, so every serial setting missing from configuration still has
			// a value.
			setDefaultScaleParams(commParams);
			
			// The type must be exactly "COM" or "PIPE" after trimming. Case matters, and any other
			// value fails open.
			if(strCommunicationType.equals("COM")){
				//Check the communication port properties
				if (jposEntry.hasPropertyWithName("port")) {
					Object objValue = jposEntry.getPropertyValue("port");
					if (objValue != null) {
						String localStringValue = ((String) objValue).trim();
						if(localStringValue.equals("")){
							//Port empty ==> Error 	
							throw new JposException(JPOS_E_NOEXIST, "Device configuration incorrect or inconsistent");
						}else{
							
							commParams.setComPort(localStringValue);
							writeTrace(prefix, "Found in configuration: serial port = " + localStringValue);
						}
					} else {
						//Property has no value
						throw new JposException(JPOS_E_NOEXIST, "Device configuration incorrect or inconsistent");
					}
				}else{
					throw new JposException(JPOS_E_NOEXIST, "Device configuration incorrect or inconsistent");
				}
				
				//baudrate
				if (jposEntry.hasPropertyWithName("baudrate")) {
					Object objValue = jposEntry.getPropertyValue("baudrate");
					if (objValue != null) {
						try {
							int localValue = Integer.parseInt((String)objValue);
							// A serial value overrides its default only when it parses as an
							// integer greater than 0. Anything else silently keeps the default.
							if(localValue > 0){
								commParams.setBaudrate(localValue);
							}
						} catch (Exception ex) {
							//the default value will be used instead
						}
					}
				}
				
				//databits
				if (jposEntry.hasPropertyWithName("databits")) {
					Object objValue = jposEntry.getPropertyValue("databits");
					if (objValue != null) {
						try {
							int localValue = Integer.parseInt((String)objValue);
							if (localValue > 0) {
								commParams.setDataBits(localValue);
							}
						} catch (Exception ex) {
							//the default value will be used instead
						}
					}
				}
				
				//parity
				if (jposEntry.hasPropertyWithName("parity")) {
					Object objValue = jposEntry.getPropertyValue("parity");
					if (objValue != null) {
						try {
							int localValue = Integer.parseInt((String)objValue);
							if (localValue > 0) {
								commParams.setParity(localValue);
							}
						} catch (Exception ex) {
							//the default value will be used instead
						}
					}
				}
				
				//stopbits
				if (jposEntry.hasPropertyWithName("stopbits")) {
					Object objValue = jposEntry.getPropertyValue("stopbits");
					if (objValue != null) {
						try {
							int localValue = Integer.parseInt((String)objValue);
							if (localValue > 0) {
								commParams.setStopBits(localValue);
							}
						} catch (Exception ex) {
							//the default value will be used instead
						}
					}
				}
				
				// refresh serial connection
				if (jposEntry.hasPropertyWithName("refreshSerialConnection")) {
					Object objValue = jposEntry.getPropertyValue("refreshSerialConnection");
					if (objValue != null) {
						try {
							int localValue = Integer.parseInt((String)objValue);
							if (localValue > 0) {
								commParams.setRefreshInterval(localValue);
							}
						} catch (Exception ex) {
							//the default value will be used instead
						}
					}
				}									
			}else if(strCommunicationType.equals("PIPE")){
				//Zeroing is supported on PIPE communication
				blnCapZeroScale = true;
				
				//Check the pipe properties
				if (jposEntry.hasPropertyWithName("pipeInputFile")) {
					Object objValue = jposEntry.getPropertyValue("pipeInputFile");
					if (objValue != null) {
						// Both pipe paths are required and must be non-blank. They are stored on
						// the parameters object, not on this class's own pipe fields.
						commParams.strPipeInputFile = ((String) objValue).trim();
						if(commParams.strPipeInputFile.equals("")){
							//File path empty ==> Error 	
							throw new JposException(JPOS_E_NOEXIST, "Device configuration incorrect or inconsistent");
						}else{
							writeTrace(prefix, "Found in configuration: strPipeInputFile = " + commParams.strPipeInputFile);
						}
					} else {
						//Property has no value
						throw new JposException(JPOS_E_NOEXIST, "Device configuration incorrect or inconsistent");
					}
				}else{
					throw new JposException(JPOS_E_NOEXIST, "Device configuration incorrect or inconsistent");
				}
				
				if (jposEntry.hasPropertyWithName("pipeOutputFile")) {
					Object objValue = jposEntry.getPropertyValue("pipeOutputFile");
					if (objValue != null) {
						commParams.strPipeOutputFile = ((String) objValue).trim();
						if(commParams.strPipeOutputFile.equals("")){
							//File path empty ==> Error 	
							throw new JposException(JPOS_E_NOEXIST, "Device configuration incorrect or inconsistent");
						}else{
							writeTrace(prefix, "Found in configuration: strPipeOutputFile = " + commParams.strPipeOutputFile);
						}
					} else {
						//Property has no value
						throw new JposException(JPOS_E_NOEXIST, "Device configuration incorrect or inconsistent");
					}
				}else{
					throw new JposException(JPOS_E_NOEXIST, "Device configuration incorrect or inconsistent");
				}
				
			}else{
				//Invalid communication type which means the service is unable to function properly with current chosen device parameters
				throw new JposException(JPOS_E_NOEXIST, "Device configuration incorrect or inconsistent. Unknown communication type.");
			}
			
			if(protocolLayer == null){
				protocolLayer = new MettlerScaleD06Imp(strCommunicationType);
				writeTrace(prefix, "Created new instance of MettlerScaleD06");
			}
			
			if(blnIsTracing && (tracer != null)){
				protocolLayer.setTracerInstance(tracer);
			}

			// Memorize the object that will fire events and error events to
			// application
			eventCallbacks = pEventCallbacks;
			// Open completes only here. The stored callbacks are needed by every event fired
			// later.
			iState = JPOS_S_IDLE;
			
			blnIsOpen = true;

		}
	}
	/**
	 * Reads the weight
	 */
	public void readWeight(int[] pWeight, int pTimeout) throws JposException {
		
		if(iState == JPOS_S_CLOSED){
			throw new JposException(JPOS_E_CLOSED,	"Device is closed");
		}
		if(!blnClaimed){
			throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
		}
		if(!blnDeviceEnabled){
			throw new JposException(JPOS_E_DISABLED, "Device is disabled");
		}
		if(iState == JPOS_S_ERROR){
			throw new JposException(JPOS_E_FAILURE,"Device is in error state");
		}
		if(pWeight == null){
			throw new JposException(JPOS_E_ILLEGAL, "Array parameter for weight value is null");
		}
		// -1 is accepted; every other negative value is rejected.
		if(pTimeout < -1){
			throw new JposException(JPOS_E_ILLEGAL, "Invalid timeout parameter");
		}
		if (asyncReader.isRunning()) {
			throw new JposException(JPOS_E_ILLEGAL, "Asynchronous read in progress");
		}
		
		blnAsyncRetry = false;
		// In async mode this writes 0, and the weight arrives later as a DataEvent.
		pWeight[0] = doRead(pTimeout, "");		
	}
	
	
	public void release() throws JposException {
		String prefix = "[MettlerL2SCScaleService->release]";
		
		if(!blnClaimed){
			throw new JposException(JPOS_E_ILLEGAL, "Device not claimed");
		}
		
		//Be sure that there is no more asynchronous reading
		if(asyncReader != null){
			writeTrace(prefix, "Stop eventual asynchronous reading and stop the thread-reader too");
			// The reader is told to stop and end before the port is closed below.
			asyncReader.stopRead();
			try{
				asyncReader.interrupt();
				asyncReader.kill();
				asyncReader = null;
				writeTrace(prefix, "Asynchronous reader set to NULL");
			}catch(Exception ex){
				//do nothing
			}			
		}
		
		writeTrace(prefix, "Command for releasing Device");
		blnClaimed = false;
		if(blnDeviceEnabled){
			//DeviceEnabled should be reset
			blnDeviceEnabled = false;
		}
		
		/* Be sure to close connection to the serial port, 
		 * even if the device was not disabled before */
		if(protocolLayer != null){
			writeTrace(prefix, "Close communication connecton to the serial port");
			protocolLayer.close();
		}
		
		/* all events in the input queue are deleted */
		writeTrace(prefix, "Clear events queue");
		// clearInput also returns an open service to idle and forgets the last request.
		clearInput();
		
		blnAsyncRetry = false;
		lastRequest = null;
		setState(JPOS_S_IDLE);
	}
	
	//Properties below have a special setter method
	public void setAsyncMode(boolean pMode) throws JposException {
		String prefix = "[MettlerL2SCScaleService->setAsyncMode]";
		if (iState != JPOS_S_CLOSED) {
			blnAsyncMode = pMode;
			writeTrace(prefix, "Set AsyncMode to: " + pMode);
			// Leaving async mode drops any pending retry, so a later async read starts from a new
			// request.
			if(!blnAsyncMode){
				blnAsyncRetry = false;
				lastRequest = null;
			}
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		}
	}

	public void setAutoDisable(boolean flag) throws JposException {
		String prefix = "[MettlerL2SCScaleService->setAutoDisable]";
		if (iState != JPOS_S_CLOSED) {
			blnAutoDisable = flag;
			writeTrace(prefix, "Set AutoDisable to: " + flag);
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		}
	}

	public void setDataEventEnabled(boolean flag) throws JposException {
		String prefix = "[MettlerL2SCScaleService->setDataEventEnabled]";
		blnDataEventEnabled = flag;
		writeTrace(prefix, "Set DataEventEnabled to: " + flag);
		// Enabling with events queued and not frozen delivers only the oldest one right away.
		if(blnDataEventEnabled && !getFreezeEvents() && eventsQueue.size() > 0){
			//Start sending events
			writeTrace(prefix, "Try to send events");
			sendEvent();
		}
	}

	public void setDeviceEnabled(boolean flag) throws JposException {
		String prefix = "[MettlerL2SCScaleService->setDeviceEnabled]";
		
		if(iState == JPOS_S_CLOSED){
			throw new JposException(JPOS_E_CLOSED, "Device is closed");		//if device is not opened
		}
		if(!blnClaimed){
			throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");	//if device is not claimed for exclusive access
		}
		
		blnDeviceEnabled = flag;
		
		// The flag is also forwarded to the protocol layer, which receives disables as well as
		// enables.
		if(protocolLayer != null){
			protocolLayer.setDeviceEnabled(flag);
			writeTrace(prefix, "Forwarded the command to setDeviceEnable to: " + flag);
		}
	}

	public void setFreezeEvents(boolean flag) throws JposException {
		String prefix = "[MettlerL2SCScaleService->setFreezeEvents]";
		blnFreezeEvents = flag;
		
		// Unfreezing delivers only the oldest queued event, and only when data events are enabled.
		if(!blnFreezeEvents && getDataEventEnabled() && eventsQueue.size() > 0){
			//Start sending events
			writeTrace(prefix, "Try to send events");
			sendEvent();
		}
	}

	public void setPowerNotify(int param) throws JposException {
		if (iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed"); //if device is not opened
		}

		if (blnDeviceEnabled) {
			throw new JposException(JPOS_E_ILLEGAL,"Device is already enabled"); //if device is enabled
		}
		
		if (iCapPowerReporting == JPOS_PR_NONE) {
			throw new JposException(JPOS_E_ILLEGAL, "Power Notification not supported");
		}else{
			iPowerNotify = JPOS_PN_DISABLED;
		}
	}
	
	public void deleteInstance() throws JposException {
	}
	
	public void setTareWeight(int pTareWeight) throws JposException {
		String prefix = "[MettlerL2SCScaleService->setTareWeight]";
		
		if (iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		}
		if (!blnCapTareWeight) {
			throw new JposException(JPOS_E_ILLEGAL, "Setting Tare value functionality not supported");
		}
		// The weight request carries the tare in TAREDIGITS digits.
		if (pTareWeight < 0 || pTareWeight > MettlerScaleConst.MAX_TARE_WEIGHT) {
			throw new JposException(JPOS_E_ILLEGAL, "Invalid Tare Weight value");
		}
		if (iState == JPOS_S_ERROR) {
			throw new JposException(JPOS_E_FAILURE, "Device is in error state");
		}
		// Sent to the scale with the next weight request.
		iTareWeight = pTareWeight;
		writeTrace(prefix, "Set TareWeight to: " + pTareWeight);
	}
	
	public void setUnitPrice(long pUnitPrice) throws JposException {
		String prefix = "[MettlerL2SCScaleService->setUnitPrice]";
		
		if (iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		}
		if (!blnCapPriceCalculating) {
			throw new JposException(JPOS_E_ILLEGAL, "Price Calculating functionality not supported");
		}
		// In cents; the weight request carries it in whole units in PRICEDIGITS digits.
		if (pUnitPrice < 0 || pUnitPrice > MettlerScaleConst.MAX_UNIT_PRICE) {
			throw new JposException(JPOS_E_ILLEGAL, "Invalid value for unit price");
		}
		if (iState == JPOS_S_ERROR) {
			throw new JposException(JPOS_E_FAILURE, "Device is in error state");
		}
		lUnitPrice = pUnitPrice;
		writeTrace(prefix, "Set UnitPrice to: " + pUnitPrice);
	}
	
	public void displayText(String text) throws JposException {
		String prefix = "[MettlerL2SCScaleService->displayText]";
		
		if (!blnIsOpen || (iState == JPOS_S_CLOSED)) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		}
		if (!blnClaimed) {
			throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
		}
		if (iState == JPOS_S_ERROR) {
			throw new JposException(JPOS_E_FAILURE, "Device is in error state");
		}
		if (asyncReader.isRunning()) {
			throw new JposException(JPOS_E_ILLEGAL, "Asynchronous read in progress");
		}
		if (protocolLayer == null) {
			throw new JposException(JPOS_E_FAILURE, "Unable to perform action on device");
		}
		
		writeTrace(prefix, "Forwarding text to the scale's display: " + text);
		switch (protocolLayer.writeToScaleDisplay(text)) {
			case 0:
				return;
			case MettlerScaleConst.SCALE_DISABLE:
				throw new JposException(JPOS_E_DISABLED, "Device is disabled");
			case MettlerScaleConst.SCALE_XMIT:
				throw new JposException(JPOS_E_FAILURE, "Communication error");
			case MettlerScaleConst.SCALE_NODATA:
				throw new JposException(JPOS_E_TIMEOUT, "No response from scale");
			default:
				throw new JposException(JPOS_E_FAILURE, "Generic error");
		}
	}
	
	
	/*Private Methods*/
	/**
	 * Synchronized method to set a new state
	 * @param pState	Can be one of the following: JPOS_S_CLOSED, JPOS_S_IDLE, JPOS_S_BUSY, JPOS_S_ERROR
	 */
	private synchronized void setState(int pState){
		// Only 1 to 4 (JPOS_S_CLOSED, JPOS_S_IDLE, JPOS_S_BUSY, JPOS_S_ERROR) are stored; any
		// other value is ignored.
		if(pState >= JPOS_S_CLOSED && pState <= JPOS_S_ERROR){
			iState = pState;
		}
	}
	
	
	private void setDefaultScaleParams(MettlerScaleParams params){
		if(params == null){
			return;
		}
		
		/* Configuration parameters below can be overridden by the corresponding 
		 * parameters coming from the jpos.xml configuration. */
		params.setBaudrate(MettlerScaleConst.DEFAULT_BAUDRATE);
		params.setDataBits(MettlerScaleConst.DEFAULT_DATABITS);
		params.setParity(MettlerScaleConst.DEFAULT_PARITY);
		params.setStopBits(MettlerScaleConst.DEFAULT_STOPBITS);
		
		params.setFlowControlMode(MettlerScaleConst.DEFAULT_FLOWCONTROL);
	}
	
	
	/**
	 * Adds a MettlerScaleDataAnswer as internal event and try to send it. 
	 * Applies to FIFO model, which means that the oldest DataEvent 
	 * will be the one sent first (if possible).
	 * @param pData the data read from the scale
	 */
	public void postDataEvent(MettlerScaleDataAnswer pData){
		String prefix = "[MettlerL2SCScaleService->postDataEvent]";
		if(eventsQueue == null || pData == null){
			return;
		}
		
		try{
			// Events that arrive while the device is disabled are dropped. When the device is
			// closed or unclaimed, getDeviceEnabled throws and the catch below drops the event as
			// well.
			if(getDeviceEnabled()){
				MettlerScaleInternalEvent internalEvent = new MettlerScaleInternalEvent(1, pData);	//data event
				writeTrace(prefix, "Prepared internal event using information from MettlerScaleDataAnswer");
				//Begin add internal event to DataEvents collection
				synchronized (eventsQueue) {
					// Appended at the tail, so data events are delivered oldest first.
					eventsQueue.add(internalEvent);
					iDataCount ++;
				}
				//End add internal event to DataEvents collection
				writeTrace(prefix, "Added internal event to the queue");
				
				//Start send DataEvent to application
				if(!getFreezeEvents() && getDataEventEnabled()){
					writeTrace(prefix, "Try to send event");
					//Sending event means also remove it from the events list && decrement dataCounter
					sendEvent();
					// AutoDisable applies only when the event was delivered at once. An event that
					// stays queued leaves the device enabled.
					if(getAutoDisable()){
						writeTrace(prefix, "Disable device");
						setDeviceEnabled(false);
					}
				}
			}else{
				writeTrace(prefix, "Device is disabled, so discard event");
			}
		}catch(JposException ex){
			writeTrace(prefix, "Exception occured: " + ex.getMessage());
		}
	}
	
	/**
	 * Adds an ErrorEvent as internal event and try to send it. An ErrorEvent of locus
	 * JPOS_EL_INPUT_DATA is placed first in the queue and followed by an ErrorEvent of
	 * locus JPOS_EL_INPUT with response JPOS_ER_CLEAR; other ErrorEvents are added at the end.
	 * @param pEvent the error event to post
	 */
	public void postErrorEvent(ErrorEvent pEvent){
		String prefix = "[MettlerL2SCScaleService->postErrorEvent]";
		if(eventsQueue == null || pEvent == null){
			return;
		}
		
		try{
			if(!getDeviceEnabled()){
				//Device disabled - event discarded
				writeTrace(prefix, "Device disabled, event discarded");
				return;
			}
		}catch(JposException ex){
			//Device closed or not claimed, so event will be discarded
			writeTrace(prefix, "Device closed or not claimed, event discarded");
			return;
		}
		
		MettlerScaleInternalEvent internalEvent = new MettlerScaleInternalEvent(2, pEvent);	//error event
		writeTrace(prefix, "Prepared internal event corresponding to the error event");
		//Begin add internal event to ErrorEvents collection
		synchronized (eventsQueue) {
			if(pEvent.getErrorLocus() == JPOS_EL_INPUT_DATA){
				writeTrace(prefix, "Error Event with locus INPUT_DATA added first in queue");
				// Placed at index 0 so it overtakes pending data events; sendEvent always removes
				// index 0.
				eventsQueue.add(0, internalEvent);	//add it as the first element
				
				/* A follow-up error is added too, which clears the input */
				ErrorEvent auxErrEvent = new ErrorEvent(pEvent.getSource(), pEvent.getErrorCode(), pEvent.getErrorCodeExtended(), JPOS_EL_INPUT, JPOS_ER_CLEAR);
				MettlerScaleInternalEvent auxInternEvent = new MettlerScaleInternalEvent(2, auxErrEvent);
				
				// The follow-up keeps the error code and extended code but uses locus INPUT with
				// response CLEAR, and it goes to the tail. It is delivered after the INPUT_DATA
				// error and the pending data, and its CLEAR empties whatever is left.
				eventsQueue.add(auxInternEvent);		//add it at the end
				writeTrace(prefix, "Aux Error Event with locus INPUT_DATA added");				
			}else{
				eventsQueue.add(internalEvent);
			}
			
		}
		
		writeTrace(prefix, "("  + System.currentTimeMillis() + ")(" + Thread.currentThread().getName() + ": " + Thread.currentThread().hashCode() +")Added event to the queue");
		
		try{
			//Start send ErrorEvent to application
			if(!getFreezeEvents() && getDataEventEnabled()){
				writeTrace(prefix, "Try to send event");
				sendEvent();
				
				// As with data events, AutoDisable follows only an immediate delivery.
				if(getAutoDisable()){
					writeTrace(prefix, "Auto Disable device");
					setDeviceEnabled(false);
				}
			}
		}catch(JposException ex){
			//Device not enabled - event discarded
		}
	}
	
	
	/**
	 * Sends the oldest internal event to the application, as DataEvent (type 1)
	 * or ErrorEvent (type 2). An ErrorEvent with response JPOS_ER_CLEAR clears the input,
	 * one with response JPOS_ER_RETRY and locus JPOS_EL_INPUT retries the last read.
	 */
	private void sendEvent(){
		String prefix = "[MettlerL2SCScaleService->sendEvent]";
		MettlerScaleInternalEvent iEv = null;
		if(eventsQueue.size() > 0){
			writeTrace(prefix, "There are events in the queue");
			synchronized(eventsQueue){
				// Another thread may have taken the last event since the check above.
				if(eventsQueue.isEmpty()){
					return;
				}
				writeTrace(prefix, "("  + eventsQueue.size() + ") events in the queue");
				// Only the oldest event is removed and delivered per call. setDataEventEnabled and
				// setFreezeEvents call this again when events become deliverable.
				iEv = (MettlerScaleInternalEvent)eventsQueue.remove(0);
			}
			
			//extract information from internal event
			Object temp = iEv.getInfo();
						
			switch(iEv.getType()){		
				case 1:	//data event

					if(temp != null){
						writeTrace(prefix, "Prepare DataEvent to send");
						MettlerScaleDataAnswer data = (MettlerScaleDataAnswer)temp;
						
						long originalWeight = data.getWeightValue();
						int weight = getConvertedWeight(originalWeight, data.getMeasureUnit());
						
						DataEvent dataEvent = new DataEvent(eventCallbacks.getEventSource(), weight);
						
						if(blnCapPriceCalculating){
							// The sales price arrives in units and is stored in cents: a reported
							// 3 becomes 300.
							lSalesPrice = data.getSalesPrice() * 100L;
						}						
						
						try{
							writeTrace(prefix, "Disable Data Event");
							// Data events are disabled before every delivered DataEvent. The
							// application must set DataEventEnabled to true again, in its handler
							// or later, to get the next queued one, and that setter then delivers it.
							setDataEventEnabled(false);
						}catch(Exception ex){
							// Already set to disable state
						}
						
						eventCallbacks.fireDataEvent(dataEvent);
						
						writeTrace(prefix, "DataEvent sent");
						
						// iDataCount counts only data events; delivering an error event never
						// changes it. It changes under the queue lock, as in postDataEvent.
						synchronized (eventsQueue) {
							iDataCount --;
						}
					}
					
					break;
				case 2:	//error event
					
					if(temp != null){
						ErrorEvent event = (ErrorEvent)temp;
						eventCallbacks.fireErrorEvent(event);
						
						writeTrace(prefix, "ErrorEvent sent");
						
						if(event.getErrorResponse() == JPOS_ER_CLEAR){
							try{
								// A CLEAR response stops a running asynchronous read, empties the
								// queue, returns an open service to idle and forgets the last
								// request.
								clearInput();
								setDataEventEnabled(false);
							}catch(Exception e){
								//Do nothing
							}
						}else if(event.getErrorResponse() == JPOS_ER_RETRY && event.getErrorLocus() == JPOS_EL_INPUT){	//Retry the reading operation
							
							try{
								//Before retry, be sure that the device is enabled
								if(!getDeviceEnabled()){
									writeTrace(prefix, "Found device disabled");
									return;
								}
							}catch(Exception ex){
								//device is disabled -> return without retrying
								writeTrace(prefix, "Found device disabled (with exception)");
								return;
							}
							
							// The reader thread put the service into the error state when the read
							// failed. It is set back to idle here before the same request is
							// repeated.
							setState(JPOS_S_IDLE);
							// Marks the next doRead as a retry, so it resends lastRequest with
							// lastTimeout instead of building a new request. doRead clears the
							// flag once the retry has been handed to the reader thread.
							blnAsyncRetry = true;
							writeTrace(prefix, ">>> Try to retry async read");
							
							try{
								if(getDeviceEnabled()){
									doRead(lastTimeout, "");
								}
							}catch(Exception ex){
								//Do nothing
							}
						}
					}
					
					break;
				default:
					break;
			}
		}
	}
	
	
	/**
	 * Converts the weight reported by the scale to the weight unit used by the service.
	 * @param originalWeight The weight value reported by the scale
	 * @param originalUnit	The unit reported by the scale (0: 1/128 pound, 1: 0.01 pound, 2: 0.005 pound, 3: grams)
	 * @return	The weight in grams when the weight unit is kilogram, otherwise in thousandths of a pound; 0 for non positive weights
	 */
	protected int getConvertedWeight(long originalWeight, int originalUnit){
		
		int weight = 0;	// the value that will be returned
		
		// Zero, negative weights and unknown unit codes all yield 0. Results are in thousandths of
		// the service weight unit: grams for kilograms, thousandths of a pound for pounds.
		if(originalWeight > 0){
			switch (originalUnit) {
			case 0:		//1/128 pound steps
				if(iWeightUnit == SCAL_WU_KILOGRAM){
					weight = (int) WeightConvert.fromPoundsToGrams(originalWeight / 128.0F);
				}else{
					// For example, 256 steps of 1/128 lb: 256 * 1000 / 128 = 2000, i.e. 2.000 lb.
					// The multiplication is done first in long arithmetic, so only the final
					// division truncates: 1 step gives 7.
					weight = (int) (originalWeight * 1000 / 128);	//pounds multiplied to 1000
				}
				break;
			case 1:		//0.01 pound steps
				if(iWeightUnit == SCAL_WU_KILOGRAM){
					weight = (int) WeightConvert.fromPoundsToGrams(originalWeight * 0.01F);
				}else{
					// For example, 150 steps of 0.01 lb = 1.50 lb = 1500 thousandths.
					weight = (int) (originalWeight * 10);	//pounds multiplied to 1000
				}
				break;
			case 2:		//0.005 pound steps
				if(iWeightUnit == SCAL_WU_KILOGRAM){
					weight = (int) WeightConvert.fromPoundsToGrams(originalWeight * 0.005F);
				}else{
					// For example, 300 steps of 0.005 lb = 1.500 lb = 1500 thousandths.
					weight = (int) (originalWeight * 5);	//pounds multiplied to 1000
				}
				break;
			case 3:		//grams
				if(iWeightUnit == SCAL_WU_KILOGRAM){
					// Grams already are thousandths of a kilogram.
					weight = (int) originalWeight;	//grams are already computed
				}else{
					weight = (int) (WeightConvert.fromGramsToPounds(originalWeight) * 1000.0F);	//pounds multiplied to 1000
				}
				break;	
			default:
				break;
			}
		}
		return weight;
	}
	
	/**
	 * <b>Private method doRead</b><br>
	 * Executes a weighting operation for an item having <i>itemText</i> (if different from empty string) as description.<br>
	 * In async mode the reading is handed over to the reader thread and 0 is returned.
	 * @param timeout - the timeout of the read operation (-1 means no timeout)
	 * @param itemText - description of the item weighted or empty
	 * @return int weight value after weight measuring or 0 in async mode
	 */
	private int doRead(int timeout, String itemText)  throws JposException{
		
		MettlerScaleDataRequest dataRequest = null;
		MettlerScaleDataAnswer dataAnswer = null;
		
		String prefix = "[MettlerL2SCScaleService->doRead]";
		
		//Begin inner instances setup
		if(blnAsyncMode && blnAsyncRetry && lastRequest != null){
			// The stored request is reused only in async mode, only when a retry is flagged and
			// only if a request exists. Otherwise a new request is built from the current tare,
			// item text and unit price.
			writeTrace(prefix, "Retry last weighing request");
			dataRequest = lastRequest;
		}else{
			writeTrace(prefix, "Prepare MettlerScaleDataRequest instance");
			//Set-up the request instance on which the exchange of info will be carried out
			dataRequest = new MettlerScaleDataRequest();
			dataRequest.setTare(iTareWeight);
			dataRequest.setItemText(itemText);
			// The unit price is kept in cents and sent in whole units. Integer division drops the
			// remainder, so 1299 becomes 12. A zero or negative price is not sent at all.
			if(lUnitPrice > 0){
				//Price per unit should be converted from CENTS to UNITS
				dataRequest.setUnitPrice(lUnitPrice / 100);
			}
		}		
		
		/* In case of ASYNC mode reading will be instructed to the 
		 * thread instance previously created */
		if(blnAsyncMode){
			// In async mode the call returns 0 at once. The weight arrives later as a DataEvent,
			// or a failure as an ErrorEvent, from the reader thread. The request and timeout are
			// kept so an ER_RETRY response can repeat them.
			if(asyncReader != null){
				writeTrace(prefix, "Start asynchronous reading");
				asyncReader.startRead(timeout, dataRequest);
				lastRequest = dataRequest;
				lastTimeout = timeout;
				blnAsyncRetry = false;
				return 0;
			}else{
				throw new JposException(JPOS_E_FAILURE, "Unable to start asynchronous read");
			}
		}else if(protocolLayer == null){
			throw new JposException(JPOS_E_FAILURE, "Unable to start reading from device");
		}
		
		//Create instance used to be the destination of data read from scale
		dataAnswer = new MettlerScaleDataAnswer();
		//End inner instances setup
		
		writeTrace(prefix, "Start synchronous reading");
		int returnCode = protocolLayer.readWeight(timeout, dataRequest, dataAnswer);
		
		writeTrace(prefix, "Weight reading operation completed with the result code (0 meaning SUCCES) = " + returnCode);
		
		// Several failure codes pass returnCode on as the extended code so the caller can tell
		// them apart. 10006 maps to the standard JPOS_ESCAL_OVERWEIGHT instead.
		switch (returnCode) {
		case 0:
			// The sales price is updated only after a successful read, and only while price
			// calculation is reported as capable. Units become cents: 5 becomes 500.
			if(blnCapPriceCalculating){
				lSalesPrice = dataAnswer.getSalesPrice() * 100L;		//Setting Sales Price property converting it from Units to Cents
			}
			
			return getConvertedWeight(dataAnswer.getWeightValue(), dataAnswer.getMeasureUnit());
		case MettlerScaleConst.SCALE_ERROR:
			throw new JposException(JPOS_E_FAILURE, "Scale protocol error");
		case MettlerScaleConst.SCALE_DISABLE:
			throw new JposException(JPOS_E_DISABLED, "Device is disabled");
		case MettlerScaleConst.SCALE_XMIT:
			throw new JposException(JPOS_E_FAILURE, "Communication error");
		case MettlerScaleConst.SCALE_NODATA:
			throw new JposException(JPOS_E_TIMEOUT, returnCode, "No weight data available");
		case MettlerScaleConst.SCALE_RESPONSE_ERROR:
			throw new JposException(JPOS_E_FAILURE, returnCode, "Unexpected response from scale");
		case MettlerScaleConst.SCALE_NO_ACK:
			throw new JposException(JPOS_E_FAILURE, returnCode, "NAK response from scale");
		case MettlerScaleConst.SCALE_OVER_WEIGHT:
			throw new JposException(JPOS_E_EXTENDED, JPOS_ESCAL_OVERWEIGHT, "Weight is over Scale's Maximum Weight");
		case MettlerScaleConst.SCALE_REMOVE_WEIGHT:
			throw new JposException(JPOS_E_FAILURE, returnCode, "Scale wasn\u2019t in motion since last operation");
		case MettlerScaleConst.SCALE_BAD_CHECKSUM:
			throw new JposException(JPOS_E_FAILURE, returnCode,  "BAD CHECKSUM error reported by scale's protocol");
		case MettlerScaleConst.SCALE_IN_MOTION:
			throw new JposException(JPOS_E_FAILURE, returnCode, "Scale is still in motion  ");
		case MettlerScaleConst.SCALE_WEIGHT_LOW:
			throw new JposException(JPOS_E_FAILURE, returnCode, "Weight is less than minimum weight");
		case MettlerScaleConst.SCALE_INVALID_UNITPRICE:
			throw new JposException(JPOS_E_ILLEGAL, "Invalid value for unit price");
		case MettlerScaleConst.SCALE_ILLEGAL_PARAM:
			throw new JposException(JPOS_E_ILLEGAL, "Invalid timeout parameter");
		case MettlerScaleConst.SCALE_INVALID_TARE:
			throw new JposException(JPOS_E_ILLEGAL, "Invalid value for tare");
		case MettlerScaleConst.SCALE_INVALID_TEXT:
			throw new JposException(JPOS_E_ILLEGAL, "Invalid text for item description");
		case MettlerScaleConst.SCALE_PRICE_HIGH:
			throw new JposException(JPOS_E_FAILURE, returnCode, "Computed sale price is too high");
		case MettlerScaleConst.SCALE_INVALID_WEIGHT:
			throw new JposException(JPOS_E_FAILURE, returnCode, "Invalid weight");
		case MettlerScaleConst.SCALE_ERROR_LOAD_CELL:
			throw new JposException(JPOS_E_FAILURE, returnCode, "Error on communication with load cell");
		case MettlerScaleConst.SCALE_MEASUREMENT_NOT_FINISHED:
			throw new JposException(JPOS_E_FAILURE, returnCode, "Measurement is not yet finished");
		case MettlerScaleConst.SCALE_LESS_ZERO:
			throw new JposException(JPOS_E_FAILURE, returnCode, "Scale is less than 0");
		default:
			throw new JposException(JPOS_E_FAILURE, "Generic error");
		}
	}
	
	/* END implementation methods*/
	
	
	/* scale specific methods */
	
	public void zeroScale() throws JposException {
		// The capability is checked before the state, so without it the result is JPOS_E_ILLEGAL
		// even on a closed service.
		if (!blnCapZeroScale) {
			throw new JposException(JPOS_E_ILLEGAL, "Programmatic zeroing not supported");
		}
		
		String prefix = "[MettlerL2SCScaleService->zeroScale]";
		
		if(iState == JPOS_S_CLOSED){
			throw new JposException(JPOS_E_CLOSED,	"Device is closed");
		}
		
		if(iState == JPOS_S_ERROR){
			throw new JposException(JPOS_E_FAILURE,"Device is in error state");
		}
		
		
		int result;
		
		if(protocolLayer != null){
			writeTrace(prefix, "Forwarding command <zeroScale> to scale using Dialog06 protocol");
			result = protocolLayer.zeroScale();
		}else{
			throw new JposException(JPOS_E_FAILURE, "Unable to perform action on device");
		}
		
		switch(result){
			case 0:
				return;
			// Codes 10021 to 10023 are specific to zeroing and become extended errors. The
			// protocol error here is 10011, not the 10000 used by doRead.
			case MettlerScaleConst.SCALE_NOT_CENTER_ZERO:		//Scale not at center of zero
				throw new JposException(JPOS_E_EXTENDED, result, "Scale not at center of zero");
			case MettlerScaleConst.SCALE_OUTSIDE_ZERO_RANGE:		//Weight outside the zero capture range
				throw new JposException(JPOS_E_EXTENDED, result, "Scale outside zero capture range");
			case MettlerScaleConst.SCALE_NET_WEIGHT_PRESENT:		//Tare is set on scale
				throw new JposException(JPOS_E_EXTENDED, result, "Tare Weight is set on scale");
			case MettlerScaleConst.SCALE_IN_MOTION:		//Scale still in motion
				throw new JposException(JPOS_E_FAILURE, result, "Scale is still in motion  ");
			case MettlerScaleConst.SCALE_DISABLE:
				throw new JposException(JPOS_E_DISABLED, "Device is disabled");
			case MettlerScaleConst.SCALE_XMIT:
				throw new JposException(JPOS_E_FAILURE, "Communication error");
			case MettlerScaleConst.SCALE_NODATA:
				throw new JposException(JPOS_E_TIMEOUT, "No response from scale");
			case MettlerScaleConst.SCALE_PROTOCOL_ERROR:
				throw new JposException(JPOS_E_FAILURE, "Scale protocol error");
			default:
				throw new JposException(JPOS_E_FAILURE, "Generic error");
		}
	}

public boolean getCapStatisticsReporting() throws JposException {
	if (iState != JPOS_S_CLOSED) {
		return blnCapStatisticReporting;
	} else {
		throw new JposException(JPOS_E_CLOSED, "Device is closed");
	}
}

public boolean getCapUpdateStatistics() throws JposException {
	if (iState != JPOS_S_CLOSED) {
		return blnCapUpdateStatistics;
	} else {
		throw new JposException(JPOS_E_CLOSED, "Device is closed");
	}
}

public void resetStatistics(String statisticsBuffer) throws JposException {
	throw new JposException(JPOS_E_ILLEGAL, "Reset Statistics operation not supported");
}

public void retrieveStatistics(String[] statisticsBuffer)
		throws JposException {
	throw new JposException(JPOS_E_ILLEGAL, "Retrieve Statistics operation not supported");
}

public void updateStatistics(String statisticsBuffer) throws JposException {
	throw new JposException(JPOS_E_ILLEGAL, "Update Statistics operation not supported");
}

/*
 * Releases the reader thread, the protocol layer and the events queue on finalization
 */
protected void finalize() throws Throwable {
	// This is the same teardown as release but without the claim check, so the port is closed even
	// if release was never called.
	if(asyncReader != null){
		try{
			if(asyncReader.isAlive()){
				asyncReader.interrupt();
			}
			asyncReader.kill();
			asyncReader = null;
		}catch(Exception ex){
			//do nothing
		}			
	}
	
	if(protocolLayer != null){
		protocolLayer.close();
	}
	
	eventsQueue.clear();
	
	super.finalize();
}

/**
 * Inner class used as reading thread while the service is executed in ASYNC mode.
 */
protected class AsyncReaderThread extends Thread{
	int[] weight = new int[1];
	long timeout;
	
	/**
	 * readWeight and directIO check this to refuse a second read while one is underway.
	 */
	boolean blnRunning = false;
	
	//used as Semaphore
	Semaphore objLocalSemaphore = new Semaphore(0);
	MettlerScaleDataRequest dataRequest;
	boolean blnQueue;
	
	boolean blnMustRead = false;
	boolean blnMustKillIt = false;
	
	/**
	 * The thread starts as soon as it is constructed. It then blocks on the semaphore, which
	 * starts with no permits, until startRead, stopRead or kill releases one.
	 */
	AsyncReaderThread(){
		start();
	}
	void startRead(long pTimeout, MettlerScaleDataRequest pRequest){
		timeout = pTimeout;
		dataRequest = pRequest;
		blnMustRead = true;
		objLocalSemaphore.release();
	}
	
	void stopRead(){
		blnMustRead = false;
		objLocalSemaphore.release();
	}
	
	public boolean isRunning(){
		return blnRunning;
	}
	
	public void kill(){
		blnMustKillIt = true;
		objLocalSemaphore.release();
	}
	
	/**
	 * Each permit wakes the loop once. A read happens only when blnMustRead is set and a request
	 * is present. After stopRead the wake-up does nothing, and after kill the loop ends.
	 * blnRunning is true only during a read and is reset after every pass, even if the read threw.
	 */
	public void run() {
		while(!blnMustKillIt){
			try{
				objLocalSemaphore.acquire();
				if(blnMustRead && dataRequest != null){
					blnRunning = true;
					
					MettlerScaleDataAnswer dataAnswer = new MettlerScaleDataAnswer();
					// Blocks on the protocol layer for up to the timeout. No caller is waiting, so
					// the outcome is turned into a DataEvent or an ErrorEvent rather than an
					// exception.
					int returnCode = protocolLayer.readWeight(timeout, dataRequest, dataAnswer);
					ErrorEvent errorEvent = null;
					switch (returnCode) {
					case 0:	//SUCCESS
						postDataEvent(dataAnswer);
						break;
					case MettlerScaleConst.SCALE_ERROR:	//Protocol error
					case MettlerScaleConst.SCALE_XMIT:	//Communication error
					case MettlerScaleConst.SCALE_RESPONSE_ERROR:	//Unexpected response
					case MettlerScaleConst.SCALE_NO_ACK:	//NAK response
					case MettlerScaleConst.SCALE_BAD_CHECKSUM:	//Bad checksum
						// Every failure branch puts the service into the error state. Only the
						// retry path in sendEvent, clearInput and release bring it back to idle.
						setState(JPOS_S_ERROR);			
						
						// If data events are still queued, the error gets locus INPUT_DATA and
						// response CONTINUEINPUT. postErrorEvent then puts it ahead of the pending
						// data. If nothing is queued, it gets locus INPUT and response CLEAR,
						// which empties the input once delivered.
						if(getDataCount() > 0){
							// 10011 is the extended code for every transport-level failure in this
							// group, whatever the protocol layer returned.
							errorEvent = new ErrorEvent(eventCallbacks.getEventSource(), JPOS_E_EXTENDED, MettlerScaleConst.SCALE_PROTOCOL_ERROR, JPOS_EL_INPUT_DATA, JPOS_ER_CONTINUEINPUT);
						}else{
							errorEvent = new ErrorEvent(eventCallbacks.getEventSource(), JPOS_E_EXTENDED, MettlerScaleConst.SCALE_PROTOCOL_ERROR, JPOS_EL_INPUT, JPOS_ER_CLEAR);
						}
						
						postErrorEvent(errorEvent);
						break;
					case MettlerScaleConst.SCALE_DISABLE:		//Device disabled
						setState(JPOS_S_ERROR);
						if(getDataCount() > 0){
							errorEvent = new ErrorEvent(eventCallbacks.getEventSource(), JPOS_E_DISABLED, 0, JPOS_EL_INPUT_DATA, JPOS_ER_CONTINUEINPUT);
						}else{
							errorEvent = new ErrorEvent(eventCallbacks.getEventSource(), JPOS_E_DISABLED, 0, JPOS_EL_INPUT, JPOS_ER_CLEAR);
						}
						
						postErrorEvent(errorEvent);
						
						break;
					case MettlerScaleConst.SCALE_NODATA:	//No response from scale
						setState(JPOS_S_ERROR);
						
						if(getDataCount() > 0){
							errorEvent = new ErrorEvent(eventCallbacks.getEventSource(), JPOS_E_TIMEOUT, 0, JPOS_EL_INPUT_DATA, JPOS_ER_CONTINUEINPUT);
						}else{
							errorEvent = new ErrorEvent(eventCallbacks.getEventSource(), JPOS_E_TIMEOUT, 0, JPOS_EL_INPUT, JPOS_ER_CLEAR);
						}
						
						postErrorEvent(errorEvent);
						
						break;
					case MettlerScaleConst.SCALE_OVER_WEIGHT:	//Over weight
						setState(JPOS_S_ERROR);
						
						if(getDataCount() > 0){
							errorEvent = new ErrorEvent(eventCallbacks.getEventSource(), JPOS_E_EXTENDED, JPOS_ESCAL_OVERWEIGHT, JPOS_EL_INPUT_DATA, JPOS_ER_CONTINUEINPUT);
						}else{
							errorEvent = new ErrorEvent(eventCallbacks.getEventSource(), JPOS_E_EXTENDED, JPOS_ESCAL_OVERWEIGHT, JPOS_EL_INPUT, JPOS_ER_CLEAR);
						}
						
						postErrorEvent(errorEvent);
						
						break;
					case MettlerScaleConst.SCALE_REMOVE_WEIGHT:		//Scale was not in motion since last operation
					case MettlerScaleConst.SCALE_IN_MOTION:		//Scale still in motion
					case MettlerScaleConst.SCALE_WEIGHT_LOW:		//Weight under minimum limit
					case MettlerScaleConst.SCALE_PRICE_HIGH:		//Sale price too high
					case MettlerScaleConst.SCALE_INVALID_WEIGHT:		//Invalid weight
					case MettlerScaleConst.SCALE_ERROR_LOAD_CELL:		//Load cell communication error
					case MettlerScaleConst.SCALE_MEASUREMENT_NOT_FINISHED:		//Measurement not yet finished
						setState(JPOS_S_ERROR);
						
						if(getDataCount() > 0){
							errorEvent = new ErrorEvent(eventCallbacks.getEventSource(), JPOS_E_EXTENDED, returnCode, JPOS_EL_INPUT_DATA, JPOS_ER_CONTINUEINPUT);
						}else{
							errorEvent = new ErrorEvent(eventCallbacks.getEventSource(), JPOS_E_EXTENDED, returnCode, JPOS_EL_INPUT, JPOS_ER_CLEAR);
						}
						
						postErrorEvent(errorEvent);
						
						break;
					default:
						setState(JPOS_S_ERROR);
						
						if(getDataCount() > 0){
							errorEvent = new ErrorEvent(eventCallbacks.getEventSource(), JPOS_E_EXTENDED, returnCode, JPOS_EL_INPUT_DATA, JPOS_ER_CONTINUEINPUT);
						}else{
							errorEvent = new ErrorEvent(eventCallbacks.getEventSource(), JPOS_E_EXTENDED, returnCode, JPOS_EL_INPUT, JPOS_ER_CLEAR);
						}
						
						postErrorEvent(errorEvent);
						
						break;
					}
					
				}
			}catch(Exception ex){
				//ignored, the thread keeps waiting for the next read
			}
			blnRunning = false;
		}
	}
	
}
	/* END scale specific methods*/
	
	/* BEGIN Tracing Methods*/
	
	private void writeTrace(String prefix, String message){
		// Without a tracer nothing is written, so this can be called before open configures one.
		if(tracer == null){
			return;
		}
		
		tracer.write(prefix, message);
		
	}
	/* END Tracing Methods*/

	private final long getCurrentJarCRC32() throws SecurityException, IOException, NoSuchAlgorithmException {
		// -1 means "not computed". It is returned when the code is not loaded from a file ending
		// in ".jar". isJarChecksumCorrect then rejects the checksum, so open fails when the
		// service does not run from a jar.
		long lCurrentCrc = -1;
		CRC32 crcHandler = new CRC32();
		
		final String prefix = "[MettlerL2SCScaleService->getCurrentJarCRC32()]";
		
		// The code source location is a URL path, so it is decoded first. Otherwise an escape such
		// as %20 for a space would stay in the path and File would not find the jar.
		String jarPath = URLDecoder.decode(this.getClass().getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");
		writeTrace(prefix, "Found the current jar on path: " + jarPath);
		if(jarPath.endsWith(".jar") == false){
			//Not running from a jar -> return unset -1 CRC
			return lCurrentCrc;
		}
		
		File jarFile = new File(jarPath);
		FileInputStream input = new FileInputStream(jarFile);
		
		// The CRC32 is taken over the SHA digest of the jar, not over the raw jar bytes. The
		// configured checksum has to be produced by the same two steps.
		MessageDigest msgDigest = MessageDigest.getInstance("SHA");
		// Reads in 256-byte chunks while available() reports bytes left. Only the bytes actually
		// read are fed to the digest.
		while(input.available() > 0){
			byte[] buffer = new byte[256];
			int readBytes = input.read(buffer, 0, buffer.length);
			if(readBytes > 0){
				msgDigest.update(buffer, 0, readBytes);
			}
		}
		input.close();
		
		byte[] msgDigestContent = msgDigest.digest();
		crcHandler.update(msgDigestContent);
		lCurrentCrc = crcHandler.getValue();
		
		return lCurrentCrc;
	}
	
	/**
	 * Open accepts the jar only when this returns true. The configured text, trimmed and compared
	 * ignoring case, must equal the uppercase hex of the value from getCurrentJarCRC32.
	 * Long.toHexString drops leading zeros: 0x0ABCDEF0 prints as "ABCDEF0", so a configured
	 * "0ABCDEF0" does not match. A null or blank target, a failed computation and a result of -1
	 * all give false.
	 */
	private final boolean isJarChecksumCorrect(String targetCRC){
		final String prefix = "[MettlerL2SCScaleService->isJarChecksumCorrect]";
		boolean response = false;
		
		long currentCRC = -1;
       	
       	if(targetCRC == null){
       		return response;
       	}else{
       		if(targetCRC.trim().equals("")){
       			return response;
       		}
       	}
       	
       	try{
       		currentCRC = getCurrentJarCRC32();	
       	}catch(Exception ex){
       		writeTrace(prefix, "Exception occured while trying to compute current CRC32: " + ex.getMessage());
       	}
       	
       	if(currentCRC != -1){
       		String strCurrentCRC = Long.toHexString(currentCRC).toUpperCase();
       		System.out.println("CRC32->strCurrentCRC: " + strCurrentCRC);
       		if(strCurrentCRC.equalsIgnoreCase(targetCRC.trim())){
       			response = true;
       		}
       	}else{
       		writeTrace(prefix, "Failed to compute current CRC32.");
       	}		
       	return response;
	}


} //end class definition
