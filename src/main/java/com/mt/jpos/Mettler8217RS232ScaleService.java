/*
 * Implements a JavaPOS scale service that drives a serial scale through a protocol-layer object
 * and reports weights either as return values or as queued events. open reads the device's
 * jpos.xml entry (tracing, units, maximum weight, serial settings), claim opens the serial
 * connection and starts an idle reader thread, and setDeviceEnabled checks the link with an echo
 * and clears the tare once per claim. readWeight either polls the scale in the caller's thread
 * until an acceptable weight arrives, or wakes the reader thread, which keeps polling while
 * live-weight reporting is active and turns each changed result into data, error and status
 * events. All events share one queue: the post methods add to it and sendEvent delivers one event
 * per call through EventCallbacks, honouring FreezeEvents, DataEventEnabled and AutoDisable.
 * iState, the previous-weight pair and the power state are shared between caller threads and the
 * reader thread.
 */
package com.mt.jpos;

import com.mt.jpos.statistics.ScaleStatistics;
import com.mt.jpos.utils.Semaphore;
import com.mt.jpos.utils.Tracer;
import com.mt.jpos.utils.WeightConvert;

import java.util.Objects;
import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.ScaleConst;
import jpos.config.JposEntry;
import jpos.config.JposEntryRegistry;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceLoader;
import jpos.services.EventCallbacks;
import jpos.services.ScaleService114;

public class Mettler8217RS232ScaleService implements ScaleService114, JposServiceInstance, JposConst, ScaleConst {
	// constants for version
	private static final int 	VERSION_NUMBER =	1014000;
	
	/**
	 * Property flags; the constructor sets all of them to false, and open then sets the capability
	 * values this service reports, such as CapTareWeight and CapZeroScale true and
	 * CapPriceCalculating false.
	 */
	private boolean blnAutoDisable,
			blnCapStatisticsReporting,
			blnCapUpdateStatistics,
			blnClaimed,
			blnDataEventEnabled,
			blnDeviceEnabled,
			blnFreezeEvents,
			blnCapDisplay,
			blnCapDisplayText, // the value of this property will be false
			blnCapPriceCalculating, //it will be false.
			blnCapTareWeight,
			blnCapZeroScale,
			blnIsOpen,
			blnIsMetric,
			blnIsTracing,
			blnAsyncMode;
	/**
	 * Set true only in sendEvent, when an input error event comes back from the application with a
	 * RETRY response; readWeight, clear tare, clearInput, release, doRead and choosing synchronous
	 * mode all set it back to false.
	 */
	private boolean blnAsyncRetry;
	
	/**
	 * Serial settings built in open from fixed defaults plus jpos.xml overrides, and handed to the
	 * protocol layer when claim opens the connection.
	 */
	private MettlerScaleParams commParams = null;
	/**
	 * Shared queue of internal events (type 1 data, 2 error, 3 status), filled by the reader
	 * thread and by caller threads; every add and remove happens inside synchronized(eventsQueue),
	 * and iDataCount counts the queued data events.
	 */
	private Vector eventsQueue = null;
	
	/**
	 * Timeout of the last asynchronous read started by doRead; liveWeightThreadRunner and the
	 * RETRY path in sendEvent reuse it, and it stays 0 until the first asynchronous readWeight.
	 */
	private int lastTimeout = 0;
	
	/**
	 * iState holds the JavaPOS state and gates almost every method; iWeightUnit starts from
	 * metricUnit in open and is overwritten by each successful synchronous read with the unit the
	 * scale reported.
	 */
	private int iDeviceServiceVersion,
			iCapPowerReporting,
			iDataCount,
			iMaxDisplayTextChars,
			iMaximumWeight,
			iPowerNotify,
			iPowerState,
			iStatusNotify,
			iState,
			iTareWeight,
			iWeightUnit;
	
	private long lSalesPrice,
			lUnitPrice;

    /**
     * Last stable converted weight seen by the reader thread or by readLiveWeightWithTare; the
     * reader resets it to 0 whenever it sees a non-stable status.
     */
    private int scaleLiveWeight;

    
	private String strCommunicationType,
			strCheckHealth,
			strDeviceServiceDescr,
			strPhysicalDeviceDescription,
			strPhysicalDeviceName;
	
	private final String strDefaultDeviceServiceDescr = "Mettler-Toledo RS232 Scale 8217 Protocol - Scale Service, version {?}, (c) 2008 Mettler-Toledo";
	private final String strDefaultPhysicalDescription = "Mettler-Toledo RS232 Scale 8217 Protocol";
	
	/**
	 * Supplied by the JavaPOS layer in open; every event is delivered through it, and it also
	 * supplies the event source for each event built here.
	 */
	EventCallbacks eventCallbacks = null;
	/**
	 * Created by open, or by claim if still absent, and kept across release, which only closes its
	 * connection.
	 */
	private MettlerScale8217Protocol protocolLayer = null;
	/**
	 * Exists from a claim whose open returned 0 until release or finalize; otherwise null, so
	 * callers check it before use.
	 */
	private AsyncReaderThread asyncReader = null;
	
	/**
	 * Null unless open found tracing=true and a usable tracingOutputFile; writeTrace drops
	 * messages while it is null.
	 */
	private Tracer tracer = null;
	private String strTracingOutput = "";

	private final int DEFAULT_MAX_DISPLAYTEXT_CHARS = 0;
	private final int DEFAULT_MAX_WEIGHT = 6000;
    /**
     * Set true by open; readLiveWeightWithTare refuses to run while it is false.
     */
    private boolean blnCapReadLiveWeightWithTare;
    private boolean blnCapStatusUpdate;
    /**
     * The last weight and result code the reader thread acted on; -1 means nothing seen yet, so
     * the next reading always produces events. Tare changes, explicit reads and power-state
     * changes reset both to -1 for that reason.
     */
    private int previousWeight = -1;
    private int previousWeightStatus = -1;
    /**
     * When false, a reading of exactly zero is turned into SCALE_ZERO_WEIGHT instead of being
     * returned as a weight; see checkZeroValid.
     */
    private boolean blnZeroValid;
    /**
     * Set by readStableWeight and read by getErrorCode, which reports weight-condition failures as
     * timeouts once the caller's time ran out.
     */
    private boolean isTimeoutElapsed = false;
    /**
     * True means the next successful enable must clear the scale's tare; claim, release and close
     * set it, and a clearTare returning 0 during enable clears it.
     */
    private boolean blnClearTare = true;
    /**
     * Logical name from the last open call; used as the key for the ScaleStatistics counters in
     * doRead, the reader thread and retrieveStatistics.
     */
    private String currentLogicalName = "";

	/**
	 * Set by open from supportCustomErrorCodes; while false, suppressErrorEvent drops error events
	 * whose extended code is not one of the three standard scale codes.
	 */
	private boolean supportCustomErrorCodes = false;
	
	/**
	 * Public void constructor
	 */
	public Mettler8217RS232ScaleService() {
		// Everything starts as for a closed device: iState CLOSED makes most getters throw
		// JPOS_E_CLOSED until open succeeds, and open overwrites most of these values anyway.
		this.iDeviceServiceVersion = VERSION_NUMBER;
		this.iCapPowerReporting = JPOS_PR_NONE;
		this.iDataCount = 0;
		this.iMaxDisplayTextChars = 0;
		this.iMaximumWeight = 0;
		this.iPowerNotify = JPOS_PN_DISABLED;
		this.iPowerState = JposConst.JPOS_PS_UNKNOWN;
		this.iStatusNotify = 0;
		this.iState = JPOS_S_CLOSED;
		this.iTareWeight = 0;
		this.iWeightUnit = 0;
		this.lSalesPrice = 0L;
		this.lUnitPrice = 0L;

		this.strCommunicationType = "";
		this.strCheckHealth = "";
		this.strPhysicalDeviceDescription = "";
		this.strPhysicalDeviceName = "";
		this.strDeviceServiceDescr = "";

		this.blnAutoDisable = false;
		this.blnCapDisplay = false;
		this.blnCapDisplayText = false;
		this.blnCapPriceCalculating = false;
		this.blnCapStatisticsReporting = false;
		this.blnCapTareWeight = false;
		this.blnCapUpdateStatistics = false;
		this.blnCapZeroScale = false;
		this.blnCapStatusUpdate = false;
		this.blnAsyncMode = false;
		this.blnClaimed = false;
		this.blnDataEventEnabled = false;
		this.blnDeviceEnabled = false;
		this.blnFreezeEvents = false;
		this.blnIsOpen = false;
		this.blnIsMetric = false;
		
		// The queue is created once here and afterwards only cleared, so every synchronized block
		// locks the same object for the whole life of the service.
		eventsQueue = new Vector();
		
		this.blnIsTracing = false;
		this.strTracingOutput = "";
		
		tracer = null;
		
		blnAsyncRetry = false;
	}

	/**
	 * Check health of scale
	 */
	public void checkHealth(int pLevel) throws JposException {
		
		// Only records the text later returned by getCheckHealthText; no command is sent to the
		// scale, no state is checked, and a level outside the three constants leaves the previous
		// text in place.
		switch (pLevel) {
		case JPOS_CH_INTERNAL:
			// internal health check
			this.strCheckHealth = "Internal Health Check: Successful";
			break;
		case JPOS_CH_EXTERNAL:
			// external health check
			this.strCheckHealth = "External Health Check: Not Supported";
			break;
		case JPOS_CH_INTERACTIVE:
			// interactive health check
			this.strCheckHealth = "Interactive Health Check: Not Supported";
			break;
		}
		
	}

	/**
	 * Used to gain exclusive access.
	 */
	public void claim(int pTimeout) throws JposException {
        // A closed device fails before the timeout is checked, and JPOS_FOREVER (-1) is the only
        // negative timeout accepted, so for example -5 gives JPOS_E_ILLEGAL.
        String prefix = "[Mettler8217RS232ScaleService->claim]";
        int returnCode = 0;

        // first check if the system is open
        if (this.iState == JPOS_S_CLOSED) {
            throw new JposException(JPOS_E_CLOSED, "Device is closed");
        } else if (pTimeout < 0 && pTimeout != JPOS_FOREVER) { // check if
            // timeout
            // valid
            throw new JposException(JPOS_E_ILLEGAL, "Invalid timeout parameter");
        }

        // if already claimed
        if (this.blnClaimed) {
            // A second claim while already claimed returns without touching the connection or the
            // reader thread.
            return;
        }

        // open normally creates the protocol layer already; this covers a layer that is missing at
        // claim time.
        if (protocolLayer == null) {
            protocolLayer = new MettlerScale8217ProtocolImp(this.strCommunicationType);
            writeTrace(prefix, "Created new instance of MettlerScale8217Protocol");
        }
        
        //if tracing log is set to true then set same in the protocol layer
        if (this.blnIsTracing && tracer != null) {
            protocolLayer.setTracerInstance(tracer);
        }
        // try to open a connection with the scale
        returnCode = protocolLayer.open(Thread.currentThread().getName(), pTimeout, this.commParams);
        writeTrace(prefix, "Executed open on instance implementing 8217 protocol. Return code (0 meaning Succes) = "
                + returnCode);
        switch (returnCode) {
        case 0:
            // open successful -> create asynchronous reader
            this.blnClaimed = true;
            // setting the initialization value for the auto clear tare if value is true then only tare value will be cleared.
            this.blnClearTare = true;
            // The reader thread starts at once but blocks until startRead is called; it is created
            // only on result 0, so after ERR_CONN_ALREADY_OPEN the asyncReader field keeps
            // whatever it held.
            asyncReader = new AsyncReaderThread();
            writeTrace(prefix, "Created and Started thread for asynchronous reading from scale device.");
            break;
        case MettlerScaleConst.ERR_CONN_ALREADY_OPEN:
            // open already executed
            this.blnClaimed = true;
            break;
        case MettlerScaleConst.ERR_PORT_IN_USE:
            // device already claimed by another application
            this.blnClaimed = false;
            // A port held by another owner is reported as JPOS_E_TIMEOUT, as a claim that could
            // not be obtained.
            throw new JposException(JPOS_E_TIMEOUT, "Device claimed by another application");
        case MettlerScaleConst.ERR_INVALID_PORT:
            // invalid COM port
            this.blnClaimed = false;
            throw new JposException(JPOS_E_ILLEGAL, "Invalid communication port: " + this.commParams.strCOMPort);
        case MettlerScaleConst.ERR_INVALID_PARAMETER:
            // invalid configuration of protocol
            this.blnClaimed = false;
            throw new JposException(JPOS_E_ILLEGAL, "Invalid configuration or parameter value");
        default:
            this.blnClaimed = false;
            throw new JposException(JPOS_E_FAILURE, "Could not establish a connection to the service");
        }
	}

	/**
	 * Clears the output queue.
	 */
	public void clearInput() throws JposException {
        String prefix = "[Mettler8217RS232ScaleService->clearInput]";
        
        // first check if the asynchronous reader is running
        if (asyncReader != null && asyncReader.isRunning()) {
            asyncReader.stopRead();
            writeTrace(prefix, "Stop asynchrounous reading");
        }
        // clear the events queue
        synchronized (eventsQueue) {
            eventsQueue.clear();
            // DataCount is taken from the queue under the same lock, so it is 0 after the clear.
            this.iDataCount = eventsQueue.size();
        }
        writeTrace(prefix, "Cleared events queue");
        // Returning to IDLE lets a device left in ERROR by an input error read again; the state is
        // untouched while the service is not open.
        if (this.blnIsOpen) {
            this.setState(JPOS_S_IDLE);
            this.blnAsyncRetry = false;
        }
	}

	/**
	 * Terminates communications and close the port.
	 */
	public void close() throws JposException {
		
        String prefix = "[Mettler8217RS232ScaleService->close]";
        
        // getClaimed throws JPOS_E_CLOSED when the service is already closed, so a second close
        // fails here before any cleanup runs.
        if (getClaimed()) {
            if (getDeviceEnabled()) {
                writeTrace(prefix, "Disable device");
                setDeviceEnabled(false);
            }
            writeTrace(prefix, "Release device and the connection to serial port");
            // release also stops and kills the reader thread, closes the serial connection and
            // empties the event queue.
            release();
        }

        // the tare is cleared again on the next enable
        ScaleStatistics.getInstance().serializeMap();
        this.blnClearTare=true;
        this.iState = JPOS_S_CLOSED;
	}

	/**
	 * Executes a device specific command: 6 clears the tare, 7 sets the automatic tare, 8 runs the confidence test.
	 */
	public void directIO(int pCommand, int[] pData, Object pAuxData) throws JposException {
		
		String prefix = "[Mettler8217RS232ScaleService->directIO]";
		
		// Requires an open, claimed service that is not in the ERROR state; DeviceEnabled is not
		// checked here, and refusals from the scale come back as result codes mapped below.
		if ((!this.blnIsOpen) || (this.iState == JPOS_S_CLOSED)) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else if (!this.blnClaimed) {
			throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
		} else if (this.iState == JPOS_S_ERROR) {
			throw new JposException(JPOS_E_FAILURE, "Device is in error state");
		}
		
		switch (pCommand) {
		case 8:
			/**
			 *	Scale to perform confidence zero test and get result
			 */
			writeTrace(prefix, "Command to perform Confidence Test");
			if (protocolLayer != null) {
				
				// The confidence test has two steps: start it, then fetch the result only if the
				// start returned 0; otherwise the start's code selects the exception. Each step's
				// code also goes through triggerScaleStatusUpdate, which may post a power-state
				// event.
				int resultCode = protocolLayer.startConfidenceTest();
				triggerScaleStatusUpdate(resultCode);
                if (resultCode == 0) {
					
					resultCode = protocolLayer.getConfidenceTestResult();
					triggerScaleStatusUpdate(resultCode);
				}
				switch (resultCode) {
				case MettlerScaleConst.PROTOCOL8217_STATUS_ALL_OK:
                    // pData must have at least one element; on success it receives
                    // PROTOCOL8217_STATUS_ALL_OK.
                    pData[0] = MettlerScaleConst.PROTOCOL8217_STATUS_ALL_OK;
                    return;
				case MettlerScaleConst.SCALE_DISABLE:
					// scale is disabled
					throw new JposException(JPOS_E_DISABLED, "Device is disabled");
				case MettlerScaleConst.SCALE_XMIT:
					// communication error
					throw new JposException(JPOS_E_FAILURE, "Communication error");
				case MettlerScaleConst.SCALE_NODATA:
					// no response
					throw new JposException(JPOS_E_TIMEOUT, "No response from scale");
				case MettlerScaleConst.SCALE_PROTOCOL_ERROR:
					// protocol error
					throw new JposException(JPOS_E_FAILURE, "Scale protocol error");
				case MettlerScaleConst.SCALE_ERROR:
					// confidence test failed
					throw new JposException(JPOS_E_FAILURE, "Scale Confidence Test failed");
				default:
					throw new JposException(JPOS_E_FAILURE, "Generic error");
				}
				
			} else {
				throw new JposException(JPOS_E_FAILURE, "Unable to perform action on device");
			}
			
		case 6:
			/*
			 * Command to Clear the Tare
			 */
			writeTrace(prefix, "Command to CLEAR TARE ");
			blnAsyncRetry = false;
			
			if (protocolLayer != null) {
				int resultCode = protocolLayer.clearTare();
				triggerScaleStatusUpdate(resultCode);
				switch (resultCode) {
				case 0:
					// The cached tare and the previous-weight pair change only after the scale
					// confirms with 0, so the next live reading is reported even if its weight
					// equals the last one.
					this.iTareWeight = 0;
					previousWeight = -1;
        			previousWeightStatus = -1;
					return;
				case MettlerScaleConst.SCALE_DISABLE:
					// scale is disabled
					throw new JposException(JPOS_E_DISABLED, "Device is disabled");
				case MettlerScaleConst.SCALE_XMIT:
					// communication error
					throw new JposException(JPOS_E_FAILURE, "Communication error");
				case MettlerScaleConst.SCALE_NODATA:
					// no response
					throw new JposException(JPOS_E_TIMEOUT, "No response from scale");
				case MettlerScaleConst.SCALE_PROTOCOL_ERROR:
					// protocol error
					throw new JposException(JPOS_E_FAILURE, "Scale protocol error");
				default:
					throw new JposException(JPOS_E_FAILURE, "Generic error");
				}
			} else {
				throw new JposException(JPOS_E_FAILURE, "Unable to perform action on device");
			}
		case 7:
			writeTrace(prefix, "Command to SET AUTOMATIC TARE");
			if (protocolLayer != null) {
				// Unlike clear tare, a successful automatic tare leaves iTareWeight and the
				// previous-weight pair unchanged.
				int resultCode = protocolLayer.setAutomaticTare();
				triggerScaleStatusUpdate(resultCode);
				
				switch (resultCode) {
				case 0:
					return;
				case MettlerScaleConst.SCALE_DISABLE:
					// scale is disabled
					throw new JposException(JPOS_E_DISABLED, "Device is disabled");
				case MettlerScaleConst.SCALE_XMIT:
					// communication error
					throw new JposException(JPOS_E_FAILURE, "Communication error");
				case MettlerScaleConst.SCALE_NODATA:
					// no response
					throw new JposException(JPOS_E_TIMEOUT, "No response from scale");
				case MettlerScaleConst.SCALE_IN_MOTION:
					// scale still in motion
					throw new JposException(JPOS_E_FAILURE, resultCode, "Scale is still in motion  ");
				case MettlerScaleConst.SCALE_PROTOCOL_ERROR:
					// protocol error
					throw new JposException(JPOS_E_FAILURE, "Scale protocol error");
				default:
					throw new JposException(JPOS_E_FAILURE, "Generic error");
				}
			} else {
				throw new JposException(JPOS_E_FAILURE, "Unable to perform action on device");
			}
		// Reached only after the open, claim and error-state checks pass, so a closed device
		// reports JPOS_E_CLOSED even for an unknown command.
		default:
			// unknown direct I/O command
			throw new JposException(JPOS_E_ILLEGAL, "Unrecognized DirectIO command");
		}
	}

	/**
	 * Displays text on an attached display
	 */
	public void displayText(String text) throws JposException {
		// capDisplayText is false, so we raise an exception
		throw new JposException(JPOS_E_ILLEGAL, "Extra Text display not supported");
	}

	/**
	 * Determines whether asynchronous events occur.
	 */
	public boolean getAsyncMode() throws JposException {
		if (this.iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			return blnAsyncMode;
		}
	}

	/**
	 * When an error occurs with AutoDisable == true, the device is disabled after the error event is passed to the
	 * application.
	 */
	public boolean getAutoDisable() throws JposException {
		if (this.iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			return blnAutoDisable;
		}
	}

	/**
	 * Device capabilities to handle an attached display.
	 */
	public boolean getCapDisplay() throws JposException {
		if (this.iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			return blnCapDisplay;
		}
	}

	public boolean getCapDisplayText() throws JposException {
		if (this.iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			return blnCapDisplayText;
		}
	}

	/**
	 * Reports whether the Service can provide power information to the Application.
	 */
	public int getCapPowerReporting() throws JposException {
		if (this.iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			return iCapPowerReporting;
		}
	}

	/**
	 * The device posts back the final sales price in response to SetUnitPrice or the pre--defined unit price stored in the
	 * device.
	 */
	public boolean getCapPriceCalculating() throws JposException {
		if (this.iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			return blnCapPriceCalculating;
		}
	}

	/**
	 * Reports whether the device supports setting a Tare Weight.
	 */
	public boolean getCapTareWeight() throws JposException {
		if (this.iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			return blnCapTareWeight;
		}
	}

	/**
	 * Reports whether the device can perform a 'zero' function.
	 */
	public boolean getCapZeroScale() throws JposException {
		if (this.iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			return blnCapZeroScale;
		}
	}

	/**
	 * Information on last CheckHealth call execution.
	 */
	public String getCheckHealthText() throws JposException {
		if (this.iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			return strCheckHealth;
		}
	}

	/**
	 * Will always contain a value of FALSE for a shared device and a value of TRUE for an exclusive-use device.
	 */
	public boolean getClaimed() throws JposException {
		if (this.iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			return blnClaimed;
		}
	}

	/**
	 * Number of weight readings in POS Application's input queue.
	 */
	public int getDataCount() throws JposException {
		if (this.iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			return iDataCount;
		}
	}

	/**
	 * Determines whether DataEvents will occur.
	 */
	public boolean getDataEventEnabled() throws JposException {
		if (this.iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			return blnDataEventEnabled;
		}
	}

	/**
	 * Returns whether the service is enabled.
	 */
	public boolean getDeviceEnabled() throws JposException {
		// Unlike the other getters this also requires a claim; postDataEvent, postErrorEvent and
		// postStatusEvent rely on the exception or false result to discard events after release.
		if (this.iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else if (!this.blnClaimed) {
			throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
		} else {
			return blnDeviceEnabled;
		}
	}

	/**
	 * Returns a description for the Device Service provided.
	 */
	public String getDeviceServiceDescription() throws JposException {
		if (this.iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			return strDeviceServiceDescr;
		}
	}

	/**
	 * Service's implementation and specification back versions.
	 */
	public int getDeviceServiceVersion() throws JposException {
		// Answers even while closed, because the version is fixed at construction and reset to the
		// same constant by open.
		return iDeviceServiceVersion;
	}

	/**
	 * Determines whether events are held in the queue.
	 */
	public boolean getFreezeEvents() throws JposException {
		if (this.iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			return blnFreezeEvents;
		}
	}

	/**
	 * Maximum number of characters that can be shown on the display.
	 */
	public int getMaxDisplayTextChars() throws JposException {
		if (this.iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			// The constant is returned rather than iMaxDisplayTextChars; both are 0, matching
			// CapDisplayText being false.
			return DEFAULT_MAX_DISPLAYTEXT_CHARS;
		}
	}

	public int getMaximumWeight() throws JposException {
		if (this.iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			// Comes from maximumWeight in jpos.xml or from the unit-dependent default computed in
			// open; setTareWeight uses it as the inclusive upper bound for a tare.
			return iMaximumWeight;
		}
	}

	/**
	 * Returns a description for the physical device itself.
	 */
	public String getPhysicalDeviceDescription() throws JposException {
		if (this.iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			return strPhysicalDeviceDescription;
		}
	}

	/**
	 * Name of the physical device - reflects manufacturer and model.
	 */
	public String getPhysicalDeviceName() throws JposException {
		if (this.iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			return strPhysicalDeviceName;
		}
	}

	/**
	 * The device's power notify setting.
	 */
	public int getPowerNotify() throws JposException {
		if (this.iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			return iPowerNotify;
		}
	}

	/**
	 * The device's power state as reported by the device itself.
	 */
	public int getPowerState() throws JposException {
		if (this.iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			return iPowerState;
		}
	}

	/**
	 * Sales price of the item on the scale; read-only.
	 */
	public long getSalesPrice() throws JposException {
		if (this.iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			return lSalesPrice;
		}
	}

	/**
	 * Current state of the device. (JPOS_S_IDLE, ...)
	 */
	public int getState() throws JposException {
		// Never throws, so the state can be read in every state including CLOSED.
		return iState;
	}

	/**
	 * Device's current stored tare weight.
	 */
	public int getTareWeight() throws JposException {
		if (this.iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			return iTareWeight;
		}
	}

	/**
	 * Initial unit price per weight unit for the item on the scale
	 */
	public long getUnitPrice() throws JposException {
		if (this.iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			return lUnitPrice;
		}
	}

	/**
	 * Initial weight unit.
	 */
	public int getWeightUnit() throws JposException {
		if (this.iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			// Starts from metricUnit in open and may change after each successful synchronous
			// read, which copies the unit the scale reported.
			return iWeightUnit;
		}
	}

    /**
     * Used to initialize a device and its internal state, which prepares the
     * device for later manipulation by the application.
     */
    public void open(String logicalName, EventCallbacks pEventCallbacks)
            throws JposException {
        String prefix = "[Mettler8217RS232ScaleService->open]";
        currentLogicalName = logicalName;
        // A second open on an open service is rejected before any configuration is read.
        if (this.blnIsOpen) {
            // cannot open since device already open
            writeTrace(prefix, "Detected that Device Service is already apen");
            throw new JposException(JPOS_E_ILLEGAL, "Scale Device already open");
        }

        JposEntry jposEntry; // current jpos entry for the service in
        // initialization
        JposEntryRegistry entryRegistry = JposServiceLoader.getManager()
                .getEntryRegistry();

        if (entryRegistry == null) {
            // registry not acquired
            writeTrace(prefix, "Not found configuration registry");
            throw new JposException(JPOS_E_NOSERVICE, "Configuration information not found");
        }

        // Get and save a reference to my configuration entry
        jposEntry = entryRegistry.getJposEntry(logicalName);
        // The service stays CLOSED until the very last steps, so any exception while reading the
        // configuration leaves it unusable and the getters keep throwing JPOS_E_CLOSED.
        this.blnIsOpen = false;
        this.setState(JPOS_S_CLOSED);

        if (jposEntry == null) {
            // entry not found
            throw new JposException(JPOS_E_NOEXIST, "Device configuration not found");
        }
        // Statistics are bound to this entry before any optional property is parsed, so a later
        // configuration error still leaves them set.
        ScaleStatistics.getInstance().setStatistics(jposEntry);
        if (jposEntry.hasPropertyWithName("productDescription")) {
            Object objValue = jposEntry.getPropertyValue("productDescription");
            if (objValue != null) {
                this.strDeviceServiceDescr = (String) objValue;
            } else {
                // Without a productDescription value, {?} in the default text is replaced by the
                // version number, giving "... version 1014000, ...".
                this.strDeviceServiceDescr = strDefaultDeviceServiceDescr.replaceFirst("\\{\\?\\}", String
                        .valueOf(VERSION_NUMBER));
            }
        } else {
            this.strDeviceServiceDescr = strDefaultDeviceServiceDescr.replaceFirst("\\{\\?\\}", String
                    .valueOf(VERSION_NUMBER));
        }

        /*
         * TRACING parameters
         */

        if (jposEntry.hasPropertyWithName("tracing")) {
            Object objValue = jposEntry.getPropertyValue("tracing");
            if (objValue != null) {
                // Only the text true, in any case, turns tracing on; any other value leaves it as
                // it was.
                if (((String) objValue).equalsIgnoreCase("true"))
                    this.blnIsTracing = true;
            }
        }
        // A trace file is needed as well: with no tracingOutputFile, a null value, or a Tracer
        // that cannot be created, tracing is switched off again.
        if (jposEntry.hasPropertyWithName("tracingOutputFile") && this.blnIsTracing) {
            Object objValue = jposEntry.getPropertyValue("tracingOutputFile");
            if (objValue != null) {
                this.strTracingOutput = ((String) objValue).trim();
                try {
                    tracer = new Tracer(this.strTracingOutput);
                } catch (Exception genEx) {
                    tracer = null;
                    this.blnIsTracing = false;
                }
            } else {
                this.blnIsTracing = false;
            }
        } else {
            this.blnIsTracing = false;
        }
        // The level accepts exactly DEBUG or INFO, case-sensitive; any other value is only
        // reported through writeTrace and leaves the Tracer's own level.
        if (tracer != null && jposEntry.hasPropertyWithName("tracingLevel")) {
            Object objValue = jposEntry.getPropertyValue("tracingLevel");
            if (objValue != null) {
                String strTracingLevel = (String) objValue;
                if (strTracingLevel.equals("DEBUG")) {
                    tracer.setTraceLevel(Tracer.LEVEL_DEBUG);
                } else if (strTracingLevel.equals("INFO")) {
                    tracer.setTraceLevel(Tracer.LEVEL_INFO);
                } else
                    writeTrace(prefix, "Invalid tracing level :" + strTracingLevel + "; Accepted values INFO/DEBUG");
            }
        }
        // Tracing is enabled after the level is chosen, and the statistics helper then writes
        // through the same Tracer.
        if(Objects.nonNull(tracer) && this.blnIsTracing) {
			tracer.setTraceEnabled(this.blnIsTracing);
            tracer.configLogger();
			ScaleStatistics.getInstance().setTracer(tracer);
		}
        // Counterpart of the serializeMap calls in close and in the shutdown hook registered at
        // the end of open.
        ScaleStatistics.getInstance().deSerializeMap();
        // Without this property the name keeps its previous value, empty after construction; the
        // default text is used only when the property exists with a null value. The description
        // below follows the same rule.
        if (jposEntry.hasPropertyWithName("physicalDeviceName")) {
            Object objValue = jposEntry.getPropertyValue("physicalDeviceName");
            if (objValue != null) {
                this.strPhysicalDeviceName = (String) objValue;
            } else {
                this.strPhysicalDeviceName = this.strDefaultPhysicalDescription;
            }
        }
        if (jposEntry.hasPropertyWithName("physicalDeviceDescription")) {
            Object objValue = jposEntry.getPropertyValue("physicalDeviceDescription");
            if (objValue != null) {
                this.strPhysicalDeviceDescription = (String) objValue;
            } else {
                this.strPhysicalDeviceDescription = this.strDefaultPhysicalDescription;
            }
        }
        
        if(jposEntry.hasPropertyWithName("supportCustomErrorCodes")) {
        	Object objValue = jposEntry.getPropertyValue("supportCustomErrorCodes");
        	// Objects.toString turns a null value into the empty default, so only a value equal to
        	// true, ignoring case, turns custom codes on.
        	if(Objects.toString(objValue, "").equalsIgnoreCase("true")) {
        	  this.supportCustomErrorCodes = true;
        	}

        }

        /*
         * Initialize and declare the policy according to the specification and jpos.xml properties
         */
        this.blnAutoDisable = false;
        // Every open resets the properties to the values this service reports, whatever an earlier
        // session set; CapPowerReporting becomes STANDARD, so offline results map to
        // JPOS_PS_OFF_OFFLINE in triggerScaleStatusUpdate.
        this.strCheckHealth = "";
        this.blnClaimed = false;
        this.iCapPowerReporting = JPOS_PR_STANDARD;
        this.eventsQueue.clear();
        this.iDataCount = 0;
        this.blnDataEventEnabled = false;
        this.blnDeviceEnabled = false;
        this.iDeviceServiceVersion = VERSION_NUMBER;
        this.blnFreezeEvents = false;
        this.iMaxDisplayTextChars = 0;
        this.iPowerNotify = JPOS_PN_DISABLED;
        this.iPowerState = JPOS_PS_UNKNOWN;
        this.iStatusNotify = SCAL_SN_DISABLED;
        // Status updates are always offered, but StatusNotify starts DISABLED, so live-weight
        // polling needs setStatusNotify(SCAL_SN_ENABLED) before the device is enabled.
        this.blnCapStatusUpdate = true;
        this.blnZeroValid=false;

        this.blnAsyncMode = false;
        this.blnCapDisplay = true;
        this.blnCapDisplayText = false;
        this.blnCapPriceCalculating = false;
        this.blnCapTareWeight = true;
        this.blnCapZeroScale = true;
        this.lSalesPrice = 0;
        this.iTareWeight = 0;
        this.lUnitPrice = 0;
        this.blnCapStatisticsReporting = true;
        this.blnCapUpdateStatistics = false;
        this.blnIsMetric = false;
        this.blnCapReadLiveWeightWithTare = true;
        
        if (jposEntry.hasPropertyWithName("metricUnit")) {
            Object objValue = jposEntry.getPropertyValue("metricUnit");
            if (objValue != null && ((String) objValue).equalsIgnoreCase("true")) {
                this.blnIsMetric = true;
            }
        }
        // metricUnit=true reports kilograms and otherwise pounds; this choice decides which units
        // getConvertedWeight produces until a synchronous read overwrites it.
        if (this.blnIsMetric) {
            this.iWeightUnit = SCAL_WU_KILOGRAM;
        } else {
            this.iWeightUnit = SCAL_WU_POUND;
        }
        // assigning value to maximumweight
        if (jposEntry.hasPropertyWithName("maximumWeight")) {
            Object objValue = jposEntry.getPropertyValue("maximumWeight");
            if (objValue != null) {
                try {
                    // A value that is not an integer falls back to 0, which triggers the default
                    // below; a negative number is kept as given.
                    this.iMaximumWeight = Integer.parseInt((String) objValue);
                } catch (Exception ex) {
                    this.iMaximumWeight = 0;
                }

            }
        }
        // The default capacity is 6000 in metric mode; in pound mode the same 6000 goes through
        // fromGramsToPounds and is multiplied by 1000, the scaling getConvertedWeight applies to
        // gram readings in pound mode.
        if (this.iMaximumWeight == 0) {
            if (this.blnIsMetric)
                this.iMaximumWeight = DEFAULT_MAX_WEIGHT;
            else
                this.iMaximumWeight = (int) (WeightConvert.fromGramsToPounds(DEFAULT_MAX_WEIGHT) * 1000);
        }

        writeTrace(prefix, "Final maximumWeight value = " + this.iMaximumWeight);

        /**
         * the Communication type is fixed (strCommunication value was set to COM) no need to retrieve it again
         */
        this.strCommunicationType = "COM";
        writeTrace(prefix, "Communication type is Serial - RS232");
        
        // assign default parameters for serial communication
        this.commParams = new MettlerScaleParams();
        // Defaults go in first; each serial property below replaces its default only when it
        // parses to a positive integer, and an unparsable value is ignored without an error.
        this.setDefaultScaleParams(this.commParams);

        // retrieve jpos.xml properties for serial communication port
        if (this.strCommunicationType.equals("COM")) {
            // port is the one mandatory serial setting: absent, null or blank, it fails open with
            // JPOS_E_NOEXIST and the service stays closed.
            if (jposEntry.hasPropertyWithName("port")) {
                Object objValue = jposEntry.getPropertyValue("port");

                if (objValue != null) {
                    String localStringValue = ((String) objValue).trim();

                    if (localStringValue.equals("")) {
                        // no communication port specified
                        throw new JposException(JPOS_E_NOEXIST, "Device configuration incorrect or inconsistent");
                    } else {
                        this.commParams.setComPort(localStringValue);
                        writeTrace(prefix, "Found in configuration: serial port = " + localStringValue);
                    }
                } else {
                    throw new JposException(JPOS_E_NOEXIST, "Device configuration incorrect or inconsistent");
                }
            } else {
                throw new JposException(JPOS_E_NOEXIST, "Device configuration incorrect or inconsistent");
            }

            // Baudrate
            if (jposEntry.hasPropertyWithName("baudrate")) {
                Object objValue = jposEntry.getPropertyValue("baudrate");

                if (objValue != null) {
                    try {
                        int localValue = Integer.parseInt((String) objValue);
                        if (localValue > 0) {
                            this.commParams.setBaudrate(localValue);
                        }
                    } catch (Exception ex) {
                    }
                }
            }

            // DataBits
            if (jposEntry.hasPropertyWithName("databits")) {
                Object objValue = jposEntry.getPropertyValue("databits");

                if (objValue != null) {
                    try {
                        int localValue = Integer.parseInt((String) objValue);
                        if (localValue > 0) {
                            this.commParams.setDataBits(localValue);
                        }
                    } catch (Exception ex) {
                    }
                }
            }

            // Parity
            if (jposEntry.hasPropertyWithName("parity")) {
                Object objValue = jposEntry.getPropertyValue("parity");

                if (objValue != null) {
                    try {
                        int localValue = Integer.parseInt((String) objValue);
                        if (localValue > 0) {
                            this.commParams.setParity(localValue);
                        }
                    } catch (Exception ex) {
                    }
                }
            }

            // Stopbits
            if (jposEntry.hasPropertyWithName("stopbits")) {
                Object objValue = jposEntry.getPropertyValue("stopbits");

                if (objValue != null) {
                    try {
                        int localValue = Integer.parseInt((String) objValue);
                        if (localValue > 0) {
                            this.commParams.setStopBits(localValue);
                        }
                    } catch (Exception ex) {
                    }
                }
            }

            // refreshSerialConnection
            if (jposEntry.hasPropertyWithName("refreshSerialConnection")) {
                Object objValue = jposEntry.getPropertyValue("refreshSerialConnection");
                if (objValue != null) {
                    try {
                        int localValue = Integer.parseInt((String) objValue);
                        if (localValue > 0) {
                            // A positive refreshSerialConnection value is passed to the params;
                            // without one they keep whatever interval the params object starts
                            // with.
                            this.commParams.setRefreshInterval(localValue);
                        }
                    } catch (Exception ex) {
                    }
                }
            }

        } else {
            throw new JposException(JPOS_E_NOEXIST, "Device configuration incorrect or inconsistent. Unknown communication type.");
        }

        // The protocol layer is created here so claim can reuse it; a layer left from an earlier
        // session is kept.
        if (protocolLayer == null) {
            protocolLayer = new MettlerScale8217ProtocolImp(this.strCommunicationType);
            writeTrace(prefix, "Created new instance of MettlerScale8217Protocol");
        }
        
        //  if tracing log is set to true then set same in ProtocolLayer.
        if (this.blnIsTracing && tracer != null) {
            protocolLayer.setTracerInstance(tracer);
        }
        
        eventCallbacks = pEventCallbacks;
        // The state becomes IDLE and blnIsOpen true only after every configuration check has
        // passed.
        this.iState = JPOS_S_IDLE;
        this.blnIsOpen = true;
        // Statistics are also written when the JVM exits, covering applications that never call
        // close; each successful open registers another hook.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> ScaleStatistics.getInstance().serializeMap()));
    }

	/**
	 * Reads the next item from the scale.
	 */
	public void readWeight(int[] pWeight, int pTimeout) throws JposException {
		
		// first check if the system is open
		if (this.iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else if (!this.blnClaimed) {
			throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
		} else if (!blnDeviceEnabled) {
			throw new JposException(JPOS_E_DISABLED, "Device is disabled");
		} else if (this.iState == JPOS_S_ERROR) {
			throw new JposException(JPOS_E_FAILURE, "Device is in error state");
		} else if (pWeight == null) {
			throw new JposException(JPOS_E_ILLEGAL, "Array parameter for weight value is null");
		} else if (pTimeout < -1) {
			throw new JposException(JPOS_E_ILLEGAL, "Invalid timeout parameter");
		}
		// Resetting the previous-weight pair makes the next reading count as changed, so an
		// explicit read produces events even for an unchanged weight.
		blnAsyncRetry = false;
		previousWeight = -1;
        previousWeightStatus = -1;
        
		// In synchronous mode this blocks until an acceptable reading or the timeout and stores
		// the converted weight; in asynchronous mode doRead only wakes the reader thread and
		// returns 0, and the weight arrives later as a DataEvent.
		pWeight[0] = doRead(pTimeout);
	}

	/**
	 * Release the port
	 */
	public void release() throws JposException {
        String prefix = "[Mettler8217RS232ScaleService->release]";
        
        // at first check if claimed 
        if (!blnClaimed) {
            // Unlike claim, release on an unclaimed device throws; close avoids that by checking
            // getClaimed first.
            throw new JposException(JPOS_E_ILLEGAL, "Device not claimed");
        }
        // check if any asynchronous reading is in progress -> stop it
        if (asyncReader != null) {
            writeTrace(prefix, "Stop eventual asynchronous reading and stop the thread-reader too");
            // The thread is told to stop reading, interrupted out of any wait or sleep, then
            // killed so its loop ends; an exception here is ignored so release can still close the
            // connection.
            asyncReader.stopRead();
            try {
                asyncReader.interrupt();
                asyncReader.kill();
                asyncReader = null;
                previousWeight = -1;
                previousWeightStatus = -1;
                writeTrace(prefix, "Asynchronous reader set to NULL");
            } catch (Exception ex) {
            }
        }

        
        writeTrace(prefix, "Command for releasing Device");

        // release the device
        blnClaimed = false;
  
        
        // if enabled disable
        if (blnDeviceEnabled) {
            // Disabling here bypasses setDeviceEnabled, so nothing is sent to the scale before its
            // connection closes.
            blnDeviceEnabled = false;
            iPowerState = JposConst.JPOS_PS_UNKNOWN;
        }
        
        // close the connection to the serial port
        if (protocolLayer != null) {
            writeTrace(prefix, "Close communication connecton to the serial port");
            protocolLayer.close();
        }
        // clear events queue
        writeTrace(prefix, "Clear events queue");
        // asyncReader is already null here, so clearInput only empties the queue and, since the
        // service is open, returns the state to IDLE.
        clearInput();
        blnAsyncRetry = false;
        blnClearTare = true;
        this.setState(JPOS_S_IDLE);
	}

	/**
	 * This method turns asynchronous processing on or off.
	 */
	public void setAsyncMode(boolean pMode) throws JposException {
		
		String prefix = "[Mettler8217RS232ScaleService->setAsyncMode]";
		
		// The mode is stored first, then liveWeightThreadRunner starts or stops live polling
		// according to the new value together with DeviceEnabled and StatusNotify.
		if (this.iState != JPOS_S_CLOSED) {
			blnAsyncMode = pMode;
			writeTrace(prefix, "Set AsyncMode to: " + pMode);
			
			if (!blnAsyncMode) {
				// if choosing synchronous reading, mark that no automatic retry is necessary
				blnAsyncRetry = false;
			}

			liveWeightThreadRunner();
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		}
	}

    /**
     * Starts the reader's polling when isAsync holds, using the last asynchronous timeout, and
     * otherwise interrupts a running read. Called after every change to AsyncMode, DeviceEnabled
     * or StatusNotify, so polling follows all three.
     */
    private void liveWeightThreadRunner() throws JposException {
        String prefix = "[Mettler8217RS232ScaleService->liveWeightThreadRunner]";
        if (isAsync()) {
            writeTrace(prefix, "Start asynchronous LiveWeight reading");
            asyncReader.startRead(lastTimeout);
        } else
            threadInterrupt();
       }

    /**
     * Live polling needs all three conditions; for example enabled and async with StatusNotify
     * DISABLED gives false, so only the single reads requested by readWeight run and the thread
     * does not re-arm itself.
     */
    private boolean isAsync() {
        return blnDeviceEnabled && blnAsyncMode && this.iStatusNotify == SCAL_SN_ENABLED;
    }

    /**
	 * Sets the AutoDisable property.
	 */
	public void setAutoDisable(boolean flag) throws JposException {
		String prefix = "[Mettler8217RS232ScaleService->setAutoDisable]";
		if (this.iState != JPOS_S_CLOSED) {
			blnAutoDisable = flag;
			writeTrace(prefix, "Set AutoDisable to: " + flag);
		} else {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		}
	}

	/**
	 * Enables or disables event processing.
	 */
	public void setDataEventEnabled(boolean flag) throws JposException {
		String prefix = "[Mettler8217RS232ScaleService->setDataEventEnabled]";
		// Stored before any check; enabling with events waiting and not frozen delivers exactly
		// one queued event, and because delivering a data event turns this flag off again, each
		// re-enable releases the next one.
		blnDataEventEnabled = flag;
		writeTrace(prefix, "Set DataEventEnabled to: " + flag);
		
		// if enabling and events are not frozen ans some exist in queue then send them
		if (blnDataEventEnabled && (!getFreezeEvents()) && this.eventsQueue.size() > 0) {
			writeTrace(prefix, "Try to send events.");
			sendEvent(); // send events
		}
	}

	/**
	 * Enable the device
	 */
	public void setDeviceEnabled(boolean deviceEnable) throws JposException {
        String prefix = "[Mettler8217RS232ScaleService->setDeviceEnabled]";

        if (this.iState == JPOS_S_CLOSED) {
            throw new JposException(JPOS_E_CLOSED, "Device is closed");
        } else if (!this.blnClaimed) {
            throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
        }
        // The flag is set before talking to the scale, so getDeviceEnabled below sees the new
        // value; a failed echo puts it back to false.
        this.blnDeviceEnabled = deviceEnable;

        if (!blnDeviceEnabled) {
            iPowerState = JposConst.JPOS_PS_UNKNOWN;
        }

        // if protocolLayer is not null
        if (protocolLayer != null) {
            int returnCode;
            // Disabling is only forwarded to the protocol layer; the echo and tare steps run for
            // enabling alone.
            protocolLayer.setDeviceEnabled(deviceEnable);
            writeTrace(prefix, "Forwarded the command to setDeviceEnable to: " + deviceEnable);
            if(getDeviceEnabled()) {
            	// An echo checks the link; any non-zero code fails the enable with JPOS_E_OFFLINE
            	// and leaves the device disabled.
            	returnCode = protocolLayer.sendEcho();
            triggerScaleStatusUpdate(returnCode);
            if (returnCode != 0) {
                this.blnDeviceEnabled = false;

                throw new JposException(JPOS_E_OFFLINE, "Error in communication with scale");
            }
            else if (blnClearTare) {
        			// The tare is cleared once per claim: blnClearTare stays true until a
        			// clearTare returns 0, so a failed clear is tried again on the next enable
        			// without failing this one.
        			returnCode = protocolLayer.clearTare();
        			triggerScaleStatusUpdate(returnCode);
        			if(returnCode==0)
        				blnClearTare = false;
        		}
            }
        }
        // Runs for enable and disable alike, so enabling starts live polling when AsyncMode and
        // StatusNotify allow it, and disabling interrupts a read in progress.
        liveWeightThreadRunner();
    }

	/**
	 * When EventFreeze is true the event queue is frozen, when EventFreeze is set to false the event queue is thawed.
	 */
	public void setFreezeEvents(boolean flag) throws JposException {
		String prefix = "[Mettler8217RS232ScaleService->setFreezeEvents]";
		// Thawing with data events enabled delivers one queued event and resets the
		// previous-weight pair, so the reader reports its next reading even if unchanged;
		// getDataEventEnabled throws when closed.
		blnFreezeEvents = flag;
		
		// try to send events if any are present
		if (!blnFreezeEvents && getDataEventEnabled() && this.eventsQueue.size() > 0) {
			writeTrace(prefix, "Try to send events..");
			previousWeight = -1;
			previousWeightStatus = -1;
			sendEvent();
		}
	}

	/**
	 * Use this property to turn generating power state reporting on (JPOS_PN_ENABLED) or off (JPOS_PN_DISABLED).
	 */
	public void setPowerNotify(int param) throws JposException {
		// Only allowed while disabled and with power reporting available, which open makes
		// STANDARD; triggerScaleStatusUpdate acts only while the stored value is JPOS_PN_ENABLED.
		if (this.iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else if (blnDeviceEnabled) {
			throw new JposException(JPOS_E_ILLEGAL, "Device is already enabled");
		} else if (iCapPowerReporting == JPOS_PR_NONE) {
			throw new JposException(JPOS_E_ILLEGAL, "Power Notification not supported");
		} else {
			iPowerNotify = param;
		}
	}

	/**
	 * Sets the device's tare weight to the supplied value.
	 */
	public void setTareWeight(int pTareWeight) throws JposException {
        // Checks run in the order closed, capability, range, error state; the range is 0 to
        // MaximumWeight inclusive, so with the metric default of 6000 a tare of 6001 fails before
        // anything is sent.
        String prefix = "[Mettler8217RS232ScaleService->setTareWeight]";
        
        if (this.iState == JPOS_S_CLOSED) {
            throw new JposException(JPOS_E_CLOSED, "Device is closed");
        } else if (!blnCapTareWeight) {
            throw new JposException(JPOS_E_ILLEGAL, "Setting Tare value functionality not supported");
        } else if (pTareWeight < 0 || pTareWeight>iMaximumWeight) {
            throw new JposException(JPOS_E_ILLEGAL, "Invalid Tare Weight value");
        } else if (iState == JPOS_S_ERROR) {
            throw new JposException(JPOS_E_FAILURE, "Device is in error state");
        } else {
            if (protocolLayer != null) {
                writeTrace(prefix, "Forwarding command to setTareWeight to value = " + pTareWeight);

                // The scale is asked first; iTareWeight changes only when it answers 0, and every
                // code also updates the power state.
                int result = protocolLayer.setPresetTare(pTareWeight);
                triggerScaleStatusUpdate(result);
                switch (result) {
                case 0:
                    iTareWeight = pTareWeight;
                    // keep the tare value cached in the protocol layer
                    protocolLayer.setCacheTare(iTareWeight);
                    // Reset so the next live reading, now measured against the new tare, is
                    // reported as changed.
                    previousWeight = -1;
        			previousWeightStatus = -1;
                    return;
                case MettlerScaleConst.SCALE_DISABLE:
                    // scale is disabled
                    throw new JposException(JPOS_E_DISABLED, "Device is disabled");
                case MettlerScaleConst.SCALE_XMIT:
                    // communication error
                    throw new JposException(JPOS_E_FAILURE, "Communication error");
                case MettlerScaleConst.SCALE_NODATA:
                    // no response
                    throw new JposException(JPOS_E_TIMEOUT, "No response from scale");
                case MettlerScaleConst.SCALE_IN_MOTION:
                    // scale still in motion
                    throw new JposException(JPOS_E_FAILURE, result, "Scale is still in motion  ");
                case MettlerScaleConst.SCALE_PROTOCOL_ERROR:
                    // protocol error
                    throw new JposException(JPOS_E_FAILURE, "Scale protocol error");
                case MettlerScaleConst.SCALE_ILLEGAL_PARAM:
                    // invalid tare weight
                    throw new JposException(JPOS_E_ILLEGAL, "Invalid Tare Weight value");
                default:
                    // generic error
                    throw new JposException(JPOS_E_FAILURE, "Generic error");
                }
            } else {
                throw new JposException(JPOS_E_FAILURE, "Unable to perform action on device");
            }
        }
	}

	/**
	 * Set the unit price property of the attached scale device
	 */
	public void setUnitPrice(long pUnitPrice) throws JposException {
		// Price Calculating is not supported, so raise an exception
		throw new JposException(JPOS_E_ILLEGAL, "Price Calculating functionality not supported");
	}

	/**
	 * this method cannot be implemented in JAVAPOS.
	 */
	public void deleteInstance() throws JposException {
		// will not be implemented in JAVAPOS
	}

	/**
	 * Sets the current weight reading of the scale to zero.
	 */
	public void zeroScale() throws JposException {
		// The capability is tested before the state; claim and DeviceEnabled are not checked here,
		// and refusals from the scale come back as result codes.
		if (!blnCapZeroScale){
			throw new JposException(JPOS_E_ILLEGAL, "Programmatic zeroing not supported");
		}
		else{
			String prefix = "[Mettler8217RS232ScaleService->zeroScale]";
			if (iState == JPOS_S_CLOSED) {
				throw new JposException(JPOS_E_CLOSED, "Device is closed");
			} else if (iState == JPOS_S_ERROR) {
				throw new JposException(JPOS_E_FAILURE, "Device is in error state");
			} else {
				if (protocolLayer != null) {
					writeTrace(prefix, "Forwarding command <zeroScale> to scale using 8217 protocol");
					// Every outcome first feeds triggerScaleStatusUpdate, which may post a
					// power-state event before the exception below is thrown.
					int result = protocolLayer.zeroScale();
					triggerScaleStatusUpdate(result);
					switch (result) {
					case 0:
					return;
                        case MettlerScaleConst.SCALE_DISABLE:
                            // scale is disabled
                            throw new JposException(JPOS_E_DISABLED, "Device is disabled");
                        case MettlerScaleConst.SCALE_XMIT:
                            // communication error
                            throw new JposException(JPOS_E_FAILURE, "Communication error");
                        case MettlerScaleConst.SCALE_NODATA:
                            // no response
                            throw new JposException(JPOS_E_TIMEOUT, "No response from scale");
                        case MettlerScaleConst.SCALE_IN_MOTION:
                            // scale still in motion
                            throw new JposException(JPOS_E_FAILURE, result, "Scale is still in motion  ");
                        case MettlerScaleConst.SCALE_PROTOCOL_ERROR:
                            // invalid protocol method
                            throw new JposException(JPOS_E_FAILURE, "Scale protocol error");
                        // Zero-specific refusals use JPOS_E_EXTENDED with the protocol code as the
                        // extended code, so the application can tell the three cases apart.
                        case MettlerScaleConst.SCALE_NOT_CENTER_ZERO:
                            // not at center of zero
                            throw new JposException(JPOS_E_EXTENDED,
                                    MettlerScaleConst.SCALE_NOT_CENTER_ZERO, "Scale not at center of zero");
                        case MettlerScaleConst.SCALE_OUTSIDE_ZERO_RANGE:
                            // outside zero capture
                            throw new JposException(JPOS_E_EXTENDED,
                                    MettlerScaleConst.SCALE_OUTSIDE_ZERO_RANGE, "Scale outside zero capture range");
						case MettlerScaleConst.SCALE_NET_WEIGHT_PRESENT:
							// Tare weight must be zero to zero scale
							throw new JposException(JPOS_E_EXTENDED,
									MettlerScaleConst.SCALE_NET_WEIGHT_PRESENT, "Tare Weight is set on scale");
                        default:
                            // generic error
                            throw new JposException(JPOS_E_FAILURE, "Generic error");
                    }
				} else {
					throw new JposException(JPOS_E_FAILURE, "Unable to perform action on device");
				}
			}
		}
	}

	/**
	 * Device capabilities to have statistics reporting. If ture the statistics can be reported.
	 */
	public boolean getCapStatisticsReporting() throws JposException {
		if (this.iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			return blnCapStatisticsReporting;
		}
	}

	/**
	 * Device capability to update statistics.
	 */
	public boolean getCapUpdateStatistics() throws JposException {
		if (this.iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			return blnCapUpdateStatistics;
		}
	}

	/**
	 * Resets the Service's statistical counters to zero.
	 */
	public void resetStatistics(String statisticsBuffer) throws JposException {
		// reset statistics is not supported, raise an exception
		throw new JposException(JPOS_E_ILLEGAL, "Reset Statistics operation not supported");
	}

	/**
	 * Returns the Service's statistical counters according to the statistic category inputs requested and retrieved.
	 */
  public void retrieveStatistics(String[] statisticsBuffer) throws JposException {
    if (!this.blnCapStatisticsReporting) {
      // retrieve statistics is not supported, raise an exception
      throw new JposException(
          JPOS_E_ILLEGAL, "Retrieve Statistics operation not supported");
    } else if (this.iState == JPOS_S_CLOSED) {
      throw new JposException(JPOS_E_CLOSED, "Device is closed");
    } else {
      // Counters come from the shared ScaleStatistics instance under this service's logical name,
      // the same key used for GoodWeightReadCount on each good read.
      ScaleStatistics.getInstance().retrieveStatistics(statisticsBuffer, currentLogicalName);
    }
  }

	/**
	 * Updates the Service's statistical counters.
	 */
	public void updateStatistics(String statisticsBuffer) throws JposException {
		// update statistcs is not supported, raise an exception
		throw new JposException(JPOS_E_ILLEGAL, "Update Statistics operation not supported");
	}

	/**
	 * Finalize instance
	 */
	protected void finalize() throws Throwable {
        // Mirrors release without its claim check: when the object is collected the reader is
        // interrupted and killed, the connection closed and the queue emptied.
        if (asyncReader != null) {
            try {
                if (asyncReader.isAlive()) {
                    asyncReader.interrupt();
                    previousWeight = -1;
                    previousWeightStatus = -1;
                }
                asyncReader.kill();
                asyncReader = null;
            } catch (Exception ex) {
            }
        }

        if (protocolLayer != null) {
            protocolLayer.close();
        }

        eventsQueue.clear();
        super.finalize();
    }

    /**
	 * Sets the internal state of the service
	 */
	private synchronized void setState(int pState) {
		// Values outside the CLOSED to ERROR range are ignored; open, close and the constructor
		// assign iState directly instead of calling this.
		if (pState >= JPOS_S_CLOSED && pState <= JPOS_S_ERROR) {
			this.iState = pState;
		}
	}

    /**
     * Sets the default scale params
     */
    private void setDefaultScaleParams(MettlerScaleParams params) {
        // These values apply whenever jpos.xml gives no positive override for the matching
        // setting; a null params object is ignored.
        if (params != null) {
            params.setBaudrate(9600);
            params.setDataBits(7);
            params.setParity(2);
            params.setStopBits(1);
            params.setFlowControlMode(12);
        }
    }

	/**
	 * Adds a weight reading event (successful weight reading) to the internal events queue. After queuing the event an
	 * sending of events is tried.
	 */
	public void postDataEvent(MettlerScaleDataAnswer pData) {
		
		String prefix = "[Mettler8217RS232ScaleService->postDataEvent]";
		// Called from the reader thread; a disabled, closed or unclaimed device drops the reading,
		// because getDeviceEnabled returns false or throws and the exception is only traced.
		if ((this.eventsQueue != null) && (pData != null)) {
			try {
				if (getDeviceEnabled()) {
					// internal event type 1: data event
					MettlerScaleInternalEvent internalEvent = new MettlerScaleInternalEvent(1, pData);
					
					writeTrace(prefix, "Prepared internal event using information from MettlerScaleDataAnswer");
					
					// DataCount is raised under the same lock that sendEvent uses for the
					// decrement, so add and count change together.
					synchronized (this.eventsQueue) {
						this.eventsQueue.add(internalEvent);
						this.iDataCount++;
					}
					
					writeTrace(prefix, "Added internal event to the queue");
					
					// if events not frozen and data events enabled, try to send events
					if (!getFreezeEvents() && getDataEventEnabled()) {
						writeTrace(prefix, "Try to send events...");
						sendEvent();

						// sendEvent sends the head of the queue, which may be an older event than
						// this one; AutoDisable then disables the device, which also stops live
						// polling.
						if (this.getAutoDisable()) {
							writeTrace(prefix, "Disable device");
							setDeviceEnabled(false);
						}
					}
				} else {
					writeTrace(prefix, "Device is disabled, so discard event");
				}
			} catch (JposException ex) {
				writeTrace(prefix, "Exception occured: " + ex.getMessage());
			}
		}
	}

    /**
     * Adds an error event (full information about the event) to the internal
     * events queue. After queuing the event an sending of events is tried.
     */
    public void postErrorEvent(ErrorEvent pEvent) {

        String prefix = "[Mettler8217RS232ScaleService->postErrorEvent]";
        if ((this.eventsQueue != null) && (pEvent != null)) {
            try {
                // Like data events, errors are dropped when the device is disabled, closed or not
                // claimed.
                if (!getDeviceEnabled()) {
                    writeTrace(prefix, "Device disabled, event discarded");
                    return;
                }
            } catch (JposException ex) {
                writeTrace(prefix, "Device closed or not claimed, event discarded");
                return;
            }
            
            // Filtering happens before queuing, so a suppressed error neither reaches the
            // application nor leaves the device in ERROR.
            if(suppressErrorEvent(pEvent))
            	return;
            
            // internal event type 2: error event
            MettlerScaleInternalEvent internalEvent = new MettlerScaleInternalEvent(2, pEvent);
            writeTrace(prefix, "Prepared internal event corresponding to the error event");

            synchronized (this.eventsQueue) {
                // An INPUT_DATA error goes ahead of queued data so the application sees it first,
                // and a copy with locus INPUT and response CLEAR is appended behind the data.
                // Example: two data events queued, then an overweight error: the order becomes
                // error, data, data, clear-error, and delivering the last one clears input.
                if (pEvent.getErrorLocus() == JposConst.JPOS_EL_INPUT_DATA) {
                    writeTrace(prefix, "Error Event with locus INPUT_DATA added first in queue");
                    this.eventsQueue.add(0, internalEvent);
                    ErrorEvent auxErrEvent = new ErrorEvent(pEvent
                            .getSource(), pEvent.getErrorCode(), pEvent
                            .getErrorCodeExtended(),
                            JposConst.JPOS_EL_INPUT,
                            JposConst.JPOS_ER_CLEAR);
                    MettlerScaleInternalEvent auxInternEvent = new MettlerScaleInternalEvent(2,
                            auxErrEvent);
                    this.eventsQueue.add(auxInternEvent);

                    writeTrace(prefix, "Aux Error Event with locus INPUT_DATA added");
                } else {
                    this.eventsQueue.add(internalEvent);
                }
            }
            writeTrace(prefix, "(" + System.currentTimeMillis() + ")("
                    + Thread.currentThread().getName() + ": "
                    + Thread.currentThread().hashCode() + ")Added event to the queue");

            try {
                // Error events wait for DataEventEnabled just as data events do; only status
                // events skip that test.
                if (!getFreezeEvents() && getDataEventEnabled()) {
                    writeTrace(prefix, "Try to send events....");
                    sendEvent(); // try to send events

                    if (this.getAutoDisable()) {
                        writeTrace(prefix, "Auto Disable device");
                        setDeviceEnabled(false);
                    }
                }
            } catch (JposException ex) {}

        }
    }

    /**
     * Filter the error event coming from scale protocol layer based on device configuration
     */
	private boolean suppressErrorEvent(ErrorEvent pEvent) {
		
		boolean isErrorEventToBeSuppressed = false;
		
		// With custom codes off, only errors whose extended code is UNDER_ZERO, OVERWEIGHT or
		// SAME_WEIGHT pass; the timeout and disabled events, built with extended code 0, are
		// dropped.
		if(!this.supportCustomErrorCodes) {

			// Not supportCustomErrorCodes then error event should not contain custom error code and
			// suppress same based on flag isErrorEventToBeSuppressed to be true.
			 
			if (JPOS_ESCAL_UNDER_ZERO != pEvent.getErrorCodeExtended() &&
			    JPOS_ESCAL_OVERWEIGHT != pEvent.getErrorCodeExtended() &&
			    JPOS_ESCAL_SAME_WEIGHT != pEvent.getErrorCodeExtended())
			{
				isErrorEventToBeSuppressed =true;
				
				// The reader thread sets ERROR before posting, so dropping the event also returns
				// the state to IDLE; otherwise readWeight and directIO would keep failing with
				// "Device is in error state".
				upateStatePostCustomErrorEvent();
			}
		}
		 	 
		return isErrorEventToBeSuppressed;
	}

    
    /**
     * Update the device state in case of suppressing custom error event.
     */
	private void upateStatePostCustomErrorEvent() {
		 if (this.iState == JPOS_S_ERROR) {
			 this.setState(JPOS_S_IDLE);
		 }	
	}

    /**
     * Adds a status update event (full information about status) to the
     * internal events queue. After queuing the event an sending of events is
     * tried.
     */
    public void postStatusEvent(StatusUpdateEvent pEvent) {

        String prefix = "[Mettler8217RS232ScaleService->postStatusEvent]";
        if ((this.eventsQueue != null) && (pEvent != null)) {
            try {
                if (!getDeviceEnabled()) {
                    writeTrace(prefix, "Device disabled, event discarded");
                    return;
                }
                // Status events need CapStatusUpdate, which open sets true; they are never counted
                // in DataCount.
                if (!getCapStatusUpdate()) {
                    writeTrace(prefix, "CapStatusUpdate is false, event discarded");
                    return;
                }
            } catch (JposException ex) {
                writeTrace(prefix, "Device closed or not claimed, event discarded");
                return;
            }
            // internal event type 3: status update event
            MettlerScaleInternalEvent internalEvent = new MettlerScaleInternalEvent(3, pEvent);
            writeTrace(prefix, "Prepared internal event corresponding to the status event");

            synchronized (this.eventsQueue) {
                this.eventsQueue.add(internalEvent);

            }
            writeTrace(prefix, "(" + System.currentTimeMillis() + ")("
                    + Thread.currentThread().getName() + ": "
                    + Thread.currentThread().hashCode() + ")Added event to the queue");

            try {
                // Unlike data and error events, status events do not wait for DataEventEnabled;
                // only FreezeEvents holds them back.
                if (!getFreezeEvents()) {
                    writeTrace(prefix, "Try to send events.....");
                    sendEvent(); // try to send events

                    // AutoDisable also applies after a status delivery, so with AutoDisable on, a
                    // power or live-weight status change disables the device.
                    if (this.getAutoDisable()) {
                        writeTrace(prefix, "Auto Disable device");
                        setDeviceEnabled(false);
                    }
                }
            } catch (JposException ex) {
                if (tracer != null) {
                    tracer.info(prefix, "Error while sending event. Message: " + ex.toString());
                }
            }

        }

    }

    /**
     * Sends the first event from the events queue, makes it private so that no
     * other methods can call this. Events can be queued without restrictions;
     * however the methods of the Service object can send only one event at a
     * time (and are responsible for the queue).
     */
    private void sendEvent() {

        String prefix = "[Mettler8217RS232ScaleService->sendEvent]";
        MettlerScaleInternalEvent internalEvent = null;
        // The unlocked size check is repeated inside the lock because another thread may empty the
        // queue in between; only the head is removed per call.
        if (this.eventsQueue.size() > 0) {
            writeTrace(prefix, "There are events in the queue");
            int type = 0;
            synchronized (this.eventsQueue) {
                // Another thread may have taken the last event since the check above.
                if (this.eventsQueue.isEmpty())
                    return;

                writeTrace(prefix, "(" + this.eventsQueue.size()
                        + ") events in the queue");

                internalEvent = (MettlerScaleInternalEvent) this.eventsQueue
                        .remove(0);
            }
            // The event is delivered outside the lock, so the application's callback can call back
            // into this service without blocking threads that queue events.
            Object temp = internalEvent.getInfo();
            // check the first event type

            switch ((type = internalEvent.getType())) {
            case 1:
                // data event
                if (temp != null) {
                    writeTrace(prefix, "Prepare DataEvent to send");
                    MettlerScaleDataAnswer data = (MettlerScaleDataAnswer) temp;
                    // construct DataEvent to send based on MettlerScaleDataAnswer information
                    long originalWeight = data.getWeightValue();
                    // The weight is converted with the WeightUnit current at delivery time, not at
                    // read time.
                    int weight = getConvertedWeight(originalWeight, data
                            .getMeasureUnit());
                    DataEvent dataEvent = new DataEvent(eventCallbacks
                            .getEventSource(), weight);

                    // set dataEventEnabled to false while sending event and fire the event
                    try {
                        writeTrace(prefix, "Disable Data Event");
                        // DataEventEnabled is turned off before firing, so nothing more is sent
                        // until the application sets it true again; that re-enable delivers the
                        // next queued event.
                        setDataEventEnabled(false);
                    } catch (Exception ex) {
                    }

                    eventCallbacks.fireDataEvent(dataEvent);
                    writeTrace(prefix, "DataEvent sent");
                    // Decremented only after the callback returns, so DataCount read during the
                    // callback still includes this event; under the queue lock, as the increment is.
                    synchronized (this.eventsQueue) {
                        this.iDataCount--;
                    }

                }

                break;
            case 2:
                // error event
                if (temp != null) {
                    ErrorEvent event = (ErrorEvent) temp;
                    eventCallbacks.fireErrorEvent(event);
                    writeTrace(prefix, "ErrorEvent sent");
                    // if ErrorReponse == CLEAR
                    if (event.getErrorResponse() == JposConst.JPOS_ER_CLEAR) {
                        try {
                            clearInput();
                        } catch (Exception e) {
                        }
                    } // else if response is RETRY and locus is INPUT
                    else if (event.getErrorResponse() == JposConst.JPOS_ER_RETRY
                            && event.getErrorLocus() == JposConst.JPOS_EL_INPUT) {
                        try {
                            if (!this.getDeviceEnabled()) {
                                writeTrace(prefix, "Found device disabled");
                                break;
                            }
                        } catch (Exception ex) {
                            writeTrace(prefix, "Found device disabled (with exception)");
                            break;
                        }
                        // retry async reading
                        this.setState(JPOS_S_IDLE);
                        blnAsyncRetry = true;
                        writeTrace(prefix, ">>> Try to retry async read");
                        try {
                            if (this.getDeviceEnabled()) {
                                this.doRead(lastTimeout);
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
                break;
            case 3:
                // status update event
                if ((temp instanceof StatusUpdateEvent)) {
                    StatusUpdateEvent event = (StatusUpdateEvent) temp;
                    eventCallbacks.fireStatusUpdateEvent(event);
                    writeTrace(prefix, "StatusEvent sent with status: " + event.getStatus());
                }
                break;
            default:
                // Unknown types are only traced; the event has already been removed, so it is
                // lost.
                writeTrace(prefix, "Invalid Event type: " + type);
            }
        }
    }

	/**
	 * Returns the weight converted to the appropriate weight unit
	 */
	protected int getConvertedWeight(long originalWeight, int originalUnit) {
		
		// The result is in grams when iWeightUnit is SCAL_WU_KILOGRAM. Otherwise grams are
		// converted to pounds and multiplied by 1000, pound values (hundredths) are multiplied by
		// 10, and ounce values (tenths) by 100. Zero, negative input and unknown units give 0. The
		// int cast truncates.
		int weight = 0;
		
		if (originalWeight > 0) {
			
			switch (originalUnit) {
			case MettlerScaleConst.KG:
				// grams
				if (iWeightUnit == SCAL_WU_KILOGRAM) {

					// Grams pass through unchanged in metric mode: 1500 from the scale gives 1500.
					weight = (int) originalWeight;

				} else {
					weight = (int) (WeightConvert
							.fromGramsToPounds(originalWeight) * 1000);
				}
				break;
			case MettlerScaleConst.POUND:
				// pounds
				if(iWeightUnit == SCAL_WU_KILOGRAM) {
					// The scale reports hundredths of a pound, so 125 is 1.25 lb, about 567 g. In
					// non-metric mode they become thousandths: 250 from the scale becomes 2500.
					weight = (int) WeightConvert.fromPoundsToGrams(originalWeight / 100.0F);	
				}else { weight = (int) (originalWeight * 10); }
				
				break;
			case MettlerScaleConst.OZ:
				// ounces
				if(iWeightUnit == SCAL_WU_KILOGRAM) {
					// The scale reports tenths of an ounce, so 125 is 12.5 oz, about 354 g. In
					// non-metric mode they become thousandths: 12 from the scale becomes 1200.
					weight = (int) WeightConvert.fromOuncesToGrams(originalWeight / 10.0F);
				}else { weight = (int) (originalWeight * 100); }
				
				break;
			default:
					
				break;
			}

		} 	
		return weight;
	}

	/**
	 * Reads stable weight from scale Synchronous if async mode is disabled, Asynchronous if async mode is true
	 */
	private int doRead(int pTimeout) throws JposException {
		
		MettlerScaleDataAnswer dataAnswer = null;
		String prefix = "[Mettler8217RS232ScaleService->doRead]";
		
		// AsyncMode, not isAsync, chooses the path, so an asynchronous read works even without
		// live polling; the thread then reads once unless isAsync lets it re-arm itself.
		if(blnAsyncMode) {
			// if async -> start thread to read weight
			if(asyncReader != null) {
				writeTrace(prefix, "Start asynchronous reading");
				asyncReader.startRead(pTimeout);
				// Saved so liveWeightThreadRunner and a RETRY response reuse the same timeout.
				lastTimeout = pTimeout;
				
				// mark that no automatic retry is required
				blnAsyncRetry = false;
				
			} else {
				throw new JposException(JPOS_E_FAILURE, "Unable to start asynchronous read");
			}	
			
		} else { // if synchronous
			
			if(protocolLayer != null) {
				
				//start reading in current thread
				dataAnswer = new MettlerScaleDataAnswer();
				writeTrace(prefix, "Start synchronous reading");
				// readStableWeight retries until success or timeout, and only its final code
				// decides the outcome.
				int returnCode = this.readStableWeight(pTimeout, dataAnswer);
				triggerScaleStatusUpdate(returnCode);
				writeTrace(prefix, "Weight reading operation completed with the result code (0 meaning SUCCES) = " + returnCode);

				// The previous-weight pair is reset after every synchronous read, so the reader
				// thread, if it polls later, reports its first reading.
				this.previousWeight = -1;
				this.previousWeightStatus = -1;
				
				if (returnCode == 0) {

					// Only good reads are counted, with the raw value from the scale.
					ScaleStatistics.getInstance()
						.updateGoodCountStatistics(currentLogicalName, "GoodWeightReadCount", dataAnswer.getWeightValue());
					setSalesPrice(dataAnswer);
					// in this case set the value of iWeightUnit field based on measure unit read from scale
					switch (dataAnswer.getMeasureUnit()) {
					case MettlerScaleConst.KG:
						this.iWeightUnit = SCAL_WU_KILOGRAM;
						break;
					case MettlerScaleConst.POUND:
						this.iWeightUnit = SCAL_WU_POUND;
						break;
					case MettlerScaleConst.OZ:
						this.iWeightUnit = SCAL_WU_OUNCE;
						break;
					}

					return getConvertedWeight(dataAnswer.getWeightValue(), dataAnswer.getMeasureUnit());
				} else {
					// The final code maps through getErrorCode and getErrorMsg; for example
					// SCALE_IN_MOTION after an elapsed timeout becomes JPOS_E_TIMEOUT with "Scale
					// is still in motion".
					throw new JposException(getErrorCode(returnCode), getErrorMsg(returnCode));
				}
			} else {
				throw new JposException(JPOS_E_FAILURE, "Unable to start reading from device");
			}
		}
		
		// Reached only in asynchronous mode, where the weight is delivered later by event.
		return 0;
	}
	
	/**
	 * Called by doRead after each good read; it has no body, matching CapPriceCalculating being
	 * false.
	 */
	private void setSalesPrice(MettlerScaleDataAnswer dataAnswer) {
		// price calculating is not supported
	}
	
	/**
	 * Maps a protocol result to a JposException code. Weight-condition codes depend on
	 * isTimeoutElapsed: SCALE_IN_MOTION gives JPOS_E_TIMEOUT when the last readStableWeight ran
	 * out its time and JPOS_E_FAILURE otherwise, and overweight gives TIMEOUT or EXTENDED the same
	 * way. Unlisted codes give JPOS_E_FAILURE.
	 */
	private int getErrorCode(int returnCode) {
		
		int errorCode;
		switch (returnCode) {
	      case MettlerScaleConst.SCALE_DISABLE: 
		    errorCode = JposConst.JPOS_E_DISABLED;
		    break; 
		  case MettlerScaleConst.SCALE_NODATA:
		    errorCode = JposConst.JPOS_E_TIMEOUT;
		    break;
		  case MettlerScaleConst.SCALE_OVER_WEIGHT:
          	errorCode = isTimeoutElapsed() ? JposConst.JPOS_E_TIMEOUT
			  : JposConst.JPOS_E_EXTENDED;
              break;
		  case MettlerScaleConst.SCALE_REMOVE_WEIGHT:
		  case MettlerScaleConst.SCALE_IN_MOTION:
		  case MettlerScaleConst.SCALE_WEIGHT_LOW:
		  case MettlerScaleConst.SCALE_INVALID_WEIGHT:
		  case MettlerScaleConst.SCALE_LESS_ZERO:
		  case MettlerScaleConst.SCALE_ZERO_WEIGHT:
		    errorCode = isTimeoutElapsed() ? JposConst.JPOS_E_TIMEOUT
				: JposConst.JPOS_E_FAILURE;
		    break; 
		  case MettlerScaleConst.SCALE_INVALID_UNITPRICE:
		  case MettlerScaleConst.SCALE_ILLEGAL_PARAM:
		  case MettlerScaleConst.SCALE_INVALID_TARE:
		  case MettlerScaleConst.SCALE_INVALID_TEXT:
		    errorCode = JposConst.JPOS_E_ILLEGAL;
		    break; 
        default:
          errorCode = JposConst.JPOS_E_FAILURE;
          break;
		}
		
		return errorCode;
	}

    /**
     * getErrorMsg function maps the each errorcode to error message and returns errorMsg.
     * 
     */
    private String getErrorMsg(int returnCode) {
        String errorMsg;
        // Gives the message paired with getErrorCode; any code not listed, SCALE_PROTOCOL_ERROR
        // among them, falls to "Generic error".
        switch (returnCode) {
        case MettlerScaleConst.SCALE_DISABLE:
            errorMsg = "Device is disabled";
            break;
        case MettlerScaleConst.SCALE_INVALID_UNITPRICE:
            errorMsg = "Invalid value for unit price";
            break;
        case MettlerScaleConst.SCALE_PRICE_HIGH:
            errorMsg = "Computed sale price is too high";
            break;
        case MettlerScaleConst.SCALE_INVALID_TEXT:
            errorMsg = "Invalid text for item description";
            break;
        case MettlerScaleConst.SCALE_ILLEGAL_PARAM:
            errorMsg = "Invalid timeout parameter";
            break;
        case MettlerScaleConst.SCALE_XMIT:
            errorMsg = "Communication error";
            break;
        case MettlerScaleConst.SCALE_BAD_CHECKSUM:
            errorMsg = "BAD CHECKSUM error reported by scale's protocol";
            break;
        case MettlerScaleConst.SCALE_MEASUREMENT_NOT_FINISHED:
            errorMsg = "Measurement is not yet finished";
            break;
        case MettlerScaleConst.SCALE_IN_MOTION:
            errorMsg = "Scale is still in motion  ";
            break;
        case MettlerScaleConst.SCALE_REMOVE_WEIGHT:
            errorMsg = "Scale wasn\u2019t in motion since last operation";
            break;
        case MettlerScaleConst.SCALE_OVER_WEIGHT:
            errorMsg = "Weight is over Scale's Maximum Weight";
            break;
        case MettlerScaleConst.SCALE_INVALID_WEIGHT:
            errorMsg = "Invalid weight";
            break;
        case MettlerScaleConst.SCALE_LESS_ZERO:
            errorMsg = "Scale is less than 0";
            break;
        case MettlerScaleConst.SCALE_NODATA:
            errorMsg = "No weight data available";
            break;
        case MettlerScaleConst.SCALE_ERROR_LOAD_CELL:
            errorMsg = "Error on communication with load cell";
            break;
        case MettlerScaleConst.SCALE_INVALID_TARE:
            errorMsg = "Invalid value for tare";
            break;
        case MettlerScaleConst.SCALE_WEIGHT_LOW:
            errorMsg = "Weight is less than minimum weight";
            break;
        case MettlerScaleConst.SCALE_ZERO_WEIGHT:
            errorMsg = "Scale is in Zero Weight";
            break;
        case MettlerScaleConst.SCALE_NO_ACK:
            errorMsg = "NAK response from scale";
            break;
        case MettlerScaleConst.SCALE_RESPONSE_ERROR:
            errorMsg = "Unexpected response from scale";
            break;
        case MettlerScaleConst.SCALE_ERROR:
            errorMsg = "Scale protocol error";
            break;
        default:
            errorMsg = "Generic error";
            break;
        }
        return errorMsg;
    }

    /**
     * Reads the weight repeatedly until a valid weight is returned or the
     * timeout elapses.
     * 
     * @param timeOut
     *            the timeout in milliseconds for the read operation, -1 to
     *            wait forever
     * @param dataOut
     *            the MettlerScaleDataAnswer object that will hold the output
     *            data from the read operation
     * @return the return code of the last read operation
     */
    public int readStableWeight(long timeOut, MettlerScaleDataAnswer dataOut)
            throws JposException {
		// The clock starts before the first attempt, and each attempt asks the protocol layer for
		// one reading with its own 300 ms timeout, independent of the caller's timeout.
		long startTime = System.currentTimeMillis(); 
		int returnCode = 0;
		// The loop ends on success or once a timeout other than -1 has elapsed; 0 gives exactly
		// one attempt and -1 retries until success. Example: 1000 with the scale in motion keeps
		// retrying for about a second and returns SCALE_IN_MOTION.
		do {
			returnCode = protocolLayer.readWeight(300, dataOut);
			triggerScaleStatusUpdate(returnCode);
			if(returnCode != 0) {
            	// read unsuccesful delay thread before retrying
            	try {
                    // A failed attempt waits 200 ms before the next; an interrupt ends the wait
                    // early and the interrupt flag is restored for the caller.
                    Thread.sleep(200);
                } catch (InterruptedException e) { 
                	Thread.currentThread().interrupt();
                    writeTrace("[Mettler8217RS232ScaleService->readStableWeight]",
                            "Exception while Sleeping the Thread: " + e.toString());
                }
			} else if(checkZeroValid(dataOut)) {
                // A zero reading with ZeroValid false becomes SCALE_ZERO_WEIGHT, so the loop keeps
                // reading until the weight leaves zero or time runs out.
                returnCode = MettlerScaleConst.SCALE_ZERO_WEIGHT;    
            }
		} while (returnCode != 0 && (timeOut == -1L || System.currentTimeMillis() - startTime < timeOut));

		// Records whether the caller's time ran out so getErrorCode can report JPOS_E_TIMEOUT; a
		// zero timeout explicitly clears the flag.
		if ((System.currentTimeMillis() - startTime >= timeOut) && (timeOut != 0)) {
			setTimeoutElapsed(true);
		} else if (timeOut == 0) {
			setTimeoutElapsed(false);
		}

		return returnCode;
    }

    /**
     * Checks whether current weight value is zero based on zero valid property value.
     */
    private boolean checkZeroValid(MettlerScaleDataAnswer dataAnswer) throws JposException {
        // getZeroValid throws JPOS_E_CLOSED when the service is closed, which the reader thread's
        // general catch then only traces.
        return(dataAnswer.getWeightValue() == 0 && !getZeroValid());
    }

    /**
     * Writes a trace message when tracing is configured.
     */
    private void writeTrace(String prefix, String message) {
        // Messages are dropped without error when open set up no Tracer.
        if (this.tracer == null) {
            return;
        }

        this.tracer.write(prefix, message);
    }

    /**
	 * AsyncReaderThread is a thread that waits until a new weight has been read asynchronously. When an AsyncReaderThread
	 * instance is created it starts running immediately and waits until a new reading has been asynchronously initialized.
	 */
	protected class AsyncReaderThread extends Thread {
		
		// weights read by the thread
		int weight[] = new int[1];
		
		/**
		 * Set by startRead and reused when the thread re-arms itself, so live polling keeps the
		 * timeout of the read that started it.
		 */
		long timeout;
		
		// flag that indicates if a reading is running
		boolean blnRunning = false;
		
		// initial semaphore has to 0
		Semaphore objLocalSemaphore = new Semaphore(0);
		
		boolean blnQueue;
		
		/**
		 * Read request flag: startRead sets it, stopRead clears it, and a wake-up performs a read
		 * only while it is true.
		 */
		boolean blnMustRead = false;
		
		/**
		 * Set by kill; the run loop tests it after each pass, so the thread ends once the
		 * semaphore is released.
		 */
		boolean blnMustKillIt = false;
		/**
		 * AsyncReaderThread constructor that starts the thread
		 */
		AsyncReaderThread() {
			// start the thread which will wait until a weight has to be read
			this.start();
		}

		/**
		 * Requests a reading with the given timeout and wakes up the thread.
		 */
		void startRead(long pTimeout) {
			// The timeout and the flag are stored before the release so the woken thread sees the
			// new request.
			timeout = pTimeout;
			blnMustRead = true;
			objLocalSemaphore.release();
		}

		/**
		 * Mark that a stop reading request has been sent
		 */
		void stopRead() {
			blnMustRead = false;
			objLocalSemaphore.release();
		}

		/**
		 * Indicated if the thread is still reading or waiting
		 */
		public boolean isRunning() {
			return blnRunning;
		}

		public void kill() {
			// The release wakes a thread blocked in acquire so it can see the flag and leave the
			// loop.
			blnMustKillIt = true;
			objLocalSemaphore.release();
		}

		public void run() {
			int returnCode;
			// Each pass waits for a release, performs at most one read, and marks itself not
			// running at the end whatever happened.
			while (!blnMustKillIt) {
				try {
					objLocalSemaphore.acquire();
					if (blnMustRead) {
						blnRunning = true;
						MettlerScaleDataAnswer dataAnswer = new MettlerScaleDataAnswer();
						// The caller's timeout goes straight to a single protocol call, unlike the
						// retry loop of readStableWeight.
						returnCode = protocolLayer.readWeight(timeout, dataAnswer);
						
	                    // Same zero rule as the synchronous path; SCALE_ZERO_WEIGHT then falls to
	                    // the default error branch below.
	                    if ((returnCode == 0) && (checkZeroValid(dataAnswer))) {
	                    	returnCode = MettlerScaleConst.SCALE_ZERO_WEIGHT;
	                    }
	                    
                        triggerScaleStatusUpdate(returnCode);
						// handle the return code first
						if (Mettler8217RS232ScaleService.this.previousWeightStatus != returnCode
								|| (returnCode == 0 && Mettler8217RS232ScaleService.this.previousWeight != dataAnswer
										.getWeightValue())) {
							// Events come only when the code changed or, for a good reading, the
							// weight changed. Example: previous 0 with 1500, new 0 with 1500
							// produces nothing; new 0 with 1520 posts a status and a data event; a
							// repeated SCALE_IN_MOTION is ignored.
							processLiveWeightStatusUpdate(returnCode, dataAnswer);						
							switch (returnCode) {
							// weight process success
							case 0:
    							ScaleStatistics.getInstance()
    								.updateGoodCountStatistics(currentLogicalName, "GoodWeightReadCount", dataAnswer.getWeightValue());
								// postDataEvent drops the reading if the device was disabled in
								// the meantime.
								postDataEvent(dataAnswer);
								break;	
							// weight over maximum
							case MettlerScaleConst.SCALE_OVER_WEIGHT:
								// Every error branch sets ERROR first and picks the locus from
								// DataCount: with data still queued, INPUT_DATA with CONTINUEINPUT
								// lets the queued weights be delivered first; with none, INPUT
								// with CLEAR.
								setState(JPOS_S_ERROR);
								ErrorEvent errorEvent;
								if (getDataCount() > 0) {
									errorEvent = new ErrorEvent(eventCallbacks.getEventSource(),
											JPOS_E_EXTENDED, JPOS_ESCAL_OVERWEIGHT, JPOS_EL_INPUT_DATA, JPOS_ER_CONTINUEINPUT);
								} else {
									errorEvent = new ErrorEvent(eventCallbacks.getEventSource(),
											JPOS_E_EXTENDED, JPOS_ESCAL_OVERWEIGHT, JPOS_EL_INPUT, JPOS_ER_CLEAR);
								}
								postErrorEvent(errorEvent);
								break;	
							// not motion
							case MettlerScaleConst.SCALE_REMOVE_WEIGHT:
								setState(JPOS_S_ERROR);
								ErrorEvent sameWeightEvent;
								if (getDataCount() > 0) {
									sameWeightEvent = new ErrorEvent(eventCallbacks.getEventSource(),
											JPOS_E_EXTENDED, JPOS_ESCAL_SAME_WEIGHT, JPOS_EL_INPUT_DATA, JPOS_ER_CONTINUEINPUT);
								} else {
									sameWeightEvent = new ErrorEvent(eventCallbacks.getEventSource(),
											JPOS_E_EXTENDED, JPOS_ESCAL_SAME_WEIGHT, JPOS_EL_INPUT, JPOS_ER_CLEAR);
								}
								postErrorEvent(sameWeightEvent);
								break;
							case MettlerScaleConst.SCALE_IN_MOTION:
							case MettlerScaleConst.SCALE_INVALID_WEIGHT:
							case MettlerScaleConst.SCALE_ERROR_LOAD_CELL:
								setState(JPOS_S_ERROR);
								ErrorEvent scaleErrorEvent;
								if (getDataCount() > 0) {
									scaleErrorEvent = new ErrorEvent(eventCallbacks.getEventSource(),
											JPOS_E_EXTENDED, returnCode, JPOS_EL_INPUT_DATA, JPOS_ER_CONTINUEINPUT);
								} else {
									scaleErrorEvent = new ErrorEvent(eventCallbacks.getEventSource(),
											JPOS_E_EXTENDED, returnCode, JPOS_EL_INPUT, JPOS_ER_CLEAR);
								}
								postErrorEvent(scaleErrorEvent);
								break;
							case MettlerScaleConst.SCALE_WEIGHT_LOW:
							case MettlerScaleConst.SCALE_LESS_ZERO:
								setState(JPOS_S_ERROR);
								ErrorEvent underZeroEvent;
								if (getDataCount() > 0) {
									underZeroEvent = new ErrorEvent(eventCallbacks.getEventSource(),
											JPOS_E_EXTENDED, JPOS_ESCAL_UNDER_ZERO, JPOS_EL_INPUT_DATA, JPOS_ER_CONTINUEINPUT);
								} else {
									underZeroEvent = new ErrorEvent(eventCallbacks.getEventSource(),
											JPOS_E_EXTENDED, JPOS_ESCAL_UNDER_ZERO, JPOS_EL_INPUT, JPOS_ER_CLEAR);
								}
								postErrorEvent(underZeroEvent);
								break;	
							case MettlerScaleConst.SCALE_ERROR:
							case MettlerScaleConst.SCALE_XMIT:
							case MettlerScaleConst.SCALE_RESPONSE_ERROR:
								// protocol error or communication error -> set state to error and post an error event
								setState(JPOS_S_ERROR);
								ErrorEvent protocolErrorEvent;
								if (getDataCount() > 0) {
									protocolErrorEvent = new ErrorEvent(eventCallbacks.getEventSource(),
											JPOS_E_EXTENDED, MettlerScaleConst.SCALE_PROTOCOL_ERROR, JPOS_EL_INPUT_DATA, JPOS_ER_CONTINUEINPUT);
								} else {
									protocolErrorEvent = new ErrorEvent(eventCallbacks.getEventSource(),
											JPOS_E_EXTENDED, MettlerScaleConst.SCALE_PROTOCOL_ERROR, JPOS_EL_INPUT, JPOS_ER_CLEAR);
								}
								postErrorEvent(protocolErrorEvent);
								break;
							// device disabled
							case MettlerScaleConst.SCALE_DISABLE: 
								setState(JPOS_S_ERROR);
								ErrorEvent disabledEvent;
								if (getDataCount() > 0) {
									disabledEvent = new ErrorEvent(eventCallbacks.getEventSource(),
											JPOS_E_DISABLED, 0, JPOS_EL_INPUT_DATA, JPOS_ER_CONTINUEINPUT);
								} else {
									disabledEvent = new ErrorEvent(eventCallbacks.getEventSource(),
											JPOS_E_DISABLED, 0, JPOS_EL_INPUT, JPOS_ER_CLEAR);
								}
								postErrorEvent(disabledEvent);
								break;
							// timeout
							case MettlerScaleConst.SCALE_NODATA:
								// A read that ran out of time is reported as JPOS_E_TIMEOUT with
								// extended code 0, which suppressErrorEvent drops while custom
								// error codes are off.
								setState(JPOS_S_ERROR);
								ErrorEvent timeoutEvent;
								if (getDataCount() > 0) {
									timeoutEvent = new ErrorEvent(eventCallbacks.getEventSource(),
											JPOS_E_TIMEOUT, 0, JPOS_EL_INPUT_DATA, JPOS_ER_CONTINUEINPUT);
								} else {
									timeoutEvent = new ErrorEvent(eventCallbacks.getEventSource(),
											JPOS_E_TIMEOUT, 0, JPOS_EL_INPUT, JPOS_ER_CLEAR);
								}
								postErrorEvent(timeoutEvent);
								break;
                            default:
                                // default case: set device state to error and post
                                // generic error
                                setState(JPOS_S_ERROR);
                                ErrorEvent otherErrorEvent;
                                if (getDataCount() > 0) {
                                    otherErrorEvent = new ErrorEvent(eventCallbacks
                                            .getEventSource(), JPOS_E_EXTENDED,
                                            returnCode, JPOS_EL_INPUT_DATA,
                                            JPOS_ER_CONTINUEINPUT);
                                } else {
                                    otherErrorEvent = new ErrorEvent(eventCallbacks
                                            .getEventSource(), JPOS_E_EXTENDED,
                                            returnCode, JPOS_EL_INPUT,
                                            JPOS_ER_CLEAR);
                                }
                                postErrorEvent(otherErrorEvent);
                                break;
                            }
                        }
                    }
                    // Pauses 200 ms between reads and re-arms only while isAsync holds; an
                    // interrupt during this sleep skips the re-arm, which is how threadInterrupt
                    // stops live polling.
                    Thread.sleep(200);
                    if (isAsync()) {
                        startRead(timeout);
                    }
                } catch (InterruptedException ie) {
                    writeTrace("[AsyncReaderThread->run]", "Thread interrupted: " + ie.toString());
                } catch (Exception genEx) {
                    // Other failures, such as a JposException from a closed service, are only
                    // traced, and the loop goes back to waiting for the next release.
                    writeTrace("[AsyncReaderThread->run]",
                            "General Exception: " + genEx.toString());
                }
                blnRunning = false;
            }
        }
    }

    /**
     * Posts a live-weight StatusUpdateEvent when the reading differs from the stored pair,
     * updating the pair and ScaleLiveWeight: a stable reading stores its converted weight and any
     * other status stores 0. The reader thread calls it before posting the matching data or error
     * event, so the status event is queued first.
     */
    public void processLiveWeightStatusUpdate(int returnCode, MettlerScaleDataAnswer dataAnswer) throws JposException {
        int scaleStatus = getScaleStatus(returnCode);
        if ((this.previousWeight != dataAnswer.getWeightValue() || this.previousWeightStatus != returnCode)) {
            this.previousWeightStatus = returnCode;
            this.previousWeight = (int) dataAnswer.getWeightValue();
            if (scaleStatus == ScaleConst.SCAL_SUE_STABLE_WEIGHT) {
                setScaleLiveWeight(getConvertedWeight(dataAnswer.getWeightValue(), dataAnswer.getMeasureUnit()));
            } else {
                setScaleLiveWeight(0);
            }
            StatusUpdateEvent sue = new StatusUpdateEvent(eventCallbacks.getEventSource(), scaleStatus);
            postStatusEvent(sue);
        }
    }

    /**
     * returns Scale status.
     */
    public int getScaleStatus(int returnCode) {
        String prefix = "[Mettler8217RS232ScaleService->getScaleStatus]";
        // Maps a protocol result to a SCAL_SUE live-weight status, for example SCALE_IN_MOTION to
        // SCAL_SUE_WEIGHT_UNSTABLE and SCALE_LESS_ZERO to SCAL_SUE_WEIGHT_UNDER_ZERO; an unmapped
        // code is returned as it is, so the status event carries the raw protocol code.
        switch (returnCode) {
        case 0:
            return ScaleConst.SCAL_SUE_STABLE_WEIGHT;
        case MettlerScaleConst.SCALE_ERROR:
        case MettlerScaleConst.SCALE_DISABLE:
        case MettlerScaleConst.SCALE_XMIT:
        case MettlerScaleConst.SCALE_NODATA:
        case MettlerScaleConst.SCALE_RESPONSE_ERROR:
        case MettlerScaleConst.SCALE_REMOVE_WEIGHT:
        case MettlerScaleConst.SCALE_BAD_CHECKSUM:
        case MettlerScaleConst.SCALE_INVALID_TARE:
        case MettlerScaleConst.SCALE_INVALID_TEXT:
        case MettlerScaleConst.SCALE_ERROR_LOAD_CELL:
        	return ScaleConst.SCAL_SUE_NOT_READY;
        case MettlerScaleConst.SCALE_OVER_WEIGHT:
            return ScaleConst.SCAL_SUE_WEIGHT_OVERWEIGHT;
        case MettlerScaleConst.SCALE_IN_MOTION:
        case MettlerScaleConst.SCALE_MEASUREMENT_NOT_FINISHED:
            return ScaleConst.SCAL_SUE_WEIGHT_UNSTABLE;
        case MettlerScaleConst.SCALE_WEIGHT_LOW:
            return ScaleConst.SCAL_SUE_WEIGHT_UNDERWEIGHT;
        case MettlerScaleConst.SCALE_INVALID_WEIGHT:
        case MettlerScaleConst.SCALE_LESS_ZERO:
            return ScaleConst.SCAL_SUE_WEIGHT_UNDER_ZERO;
        case MettlerScaleConst.SCALE_ZERO_WEIGHT:
            return ScaleConst.SCAL_SUE_WEIGHT_ZERO;
        default:
            writeTrace(prefix, "Scale Status update event status not updated.");
            return returnCode;
        }
    }

    /**
     * Trigger Scale status update based on power reporting capabilities.
     */
    private void triggerScaleStatusUpdate(int scaleStatus) {
        String prefix = "[Mettler8217RS232ScaleService->triggerScaleStatusUpdate]";

        // Only while PowerNotify is ENABLED: success maps to ONLINE, link and protocol failures to
        // offline, and weight conditions still to ONLINE. Offline becomes OFF_OFFLINE under
        // STANDARD reporting, the value open sets, and OFFLINE under ADVANCED.
        if ((this.iPowerNotify == JposConst.JPOS_PN_ENABLED)) {
            switch (scaleStatus) {
            case 0:
            case MettlerScaleConst.PROTOCOL8217_STATUS_ALL_OK:
                // online
                statusUpdateEvent(JposConst.JPOS_PS_ONLINE);
            	break;
            case MettlerScaleConst.SCALE_ERROR:
                // scale protocol error
            case MettlerScaleConst.SCALE_DISABLE:
                // scale is disabled
            case MettlerScaleConst.SCALE_XMIT:
                // communication error
            case MettlerScaleConst.SCALE_NODATA:
                // no weight data
            case MettlerScaleConst.SCALE_RESPONSE_ERROR:
                // unexpected response
            case MettlerScaleConst.SCALE_PROTOCOL_ERROR:
                // protocol error
            case MettlerScaleConst.SCALE_NO_ACK:
                // NAK
            case MettlerScaleConst.SCALE_ILLEGAL_PARAM:
                // invalid timeout
            case MettlerScaleConst.SCALE_INVALID_TEXT:
                // invalid string
                if (this.iCapPowerReporting == JposConst.JPOS_PR_STANDARD) {
					statusUpdateEvent(JposConst.JPOS_PS_OFF_OFFLINE);
				}
				else if (this.iCapPowerReporting == JposConst.JPOS_PR_ADVANCED){
					statusUpdateEvent(JposConst.JPOS_PS_OFFLINE);
				}
                break;            
            case MettlerScaleConst.SCALE_OVER_WEIGHT:
                // maximum weight reached
            case MettlerScaleConst.SCALE_REMOVE_WEIGHT:
                // not in motion
            case MettlerScaleConst.SCALE_BAD_CHECKSUM: // bad checksum
            case MettlerScaleConst.SCALE_IN_MOTION:
                // still in motion
            case MettlerScaleConst.SCALE_WEIGHT_LOW:
                // minimum weight
            case MettlerScaleConst.SCALE_INVALID_UNITPRICE:
                // invalid unit price
            case MettlerScaleConst.SCALE_INVALID_WEIGHT:
                // invalid weight
            case MettlerScaleConst.SCALE_ERROR_LOAD_CELL:
                // load cell error
            case MettlerScaleConst.SCALE_MEASUREMENT_NOT_FINISHED:
                // measurement not yet finished
            case MettlerScaleConst.SCALE_LESS_ZERO:
                // weight less than zero
            case MettlerScaleConst.SCALE_NOT_CENTER_ZERO:
                // not at center of zero
            case MettlerScaleConst.SCALE_OUTSIDE_ZERO_RANGE:
                // outside automatic zero
				// range
            case MettlerScaleConst.SCALE_NET_WEIGHT_PRESENT:
                // tare scale mode failed -
                // tare weight set
            case MettlerScaleConst.SCALE_ZERO_WEIGHT: // zero weight
				statusUpdateEvent(JposConst.JPOS_PS_ONLINE);
				break;
            // Unknown codes are only traced and leave the power state unchanged.
            default:
                writeTrace(prefix, "Invalid scale status: " + scaleStatus);
            }
        }
    }

    /**
     * Called to send status event after adding it into event queue.
     */
    private void statusUpdateEvent(int powerState) {
        String prefix = "[Mettler8217RS232ScaleService->statusUpdateEvent]";

        // Only a change of power state posts an event, so repeated offline results send nothing
        // further.
        if (powerState != this.iPowerState) {
            writeTrace(prefix, "Previous power state: " + this.iPowerState + " New Power state: " + powerState);
            this.iPowerState = powerState;
            StatusUpdateEvent statusUpdateEvent = new StatusUpdateEvent(eventCallbacks.getEventSource(), powerState);
            this.postStatusEvent(statusUpdateEvent);
            // A power change resets the previous-weight pair so the first reading after it is
            // reported, and tells the protocol layer to reconnect while the state is not ONLINE.
            this.previousWeight = -1;
            this.previousWeightStatus = -1;
            protocolLayer.setReconnect((powerState != JposConst.JPOS_PS_ONLINE));
        }
    }

    /**
     * Indicates whether this service supports status update events.
     */
    public boolean getCapStatusUpdate() throws JposException {
        if (this.iState == JPOS_S_CLOSED) {
            throw new JposException(JPOS_E_CLOSED, "Device is closed");
        } else {
            return blnCapStatusUpdate;
        }
    }

    /**
     * Gets the current status notify setting.
     */
    public int getStatusNotify() throws JposException {
        String prefix = "[Mettler8217RS232ScaleService->getStatusNotify]";
        if (this.iState == JPOS_S_CLOSED) {
            throw new JposException(JPOS_E_CLOSED, "Device is closed");
        } else {
            writeTrace(prefix, "GET Status Notify value is " + this.iStatusNotify);
            return this.iStatusNotify;
        }
    }

    /**
     * Sets the current status notify setting.
     */
    public void setStatusNotify(int statusNotify) throws JposException {
        String prefix = "[Mettler8217RS232ScaleService->setStatusNotify]";
        if (this.iState == JPOS_S_CLOSED) {
            throw new JposException(JPOS_E_CLOSED, "Device is closed");
        } else if (this.blnDeviceEnabled) {
            throw new JposException(JPOS_E_ILLEGAL, "Device is already enabled");
        } else if (!this.blnCapStatusUpdate) {
            throw new JposException(JPOS_E_ILLEGAL, "CapStatusUpdate is false");
        } else {
            this.iStatusNotify = statusNotify;
            writeTrace(prefix, "SET Status Notify value is " + this.iStatusNotify);
            handleStatusNotify();
        }

    } 

    /**
     * Handles the status notify value.
     */
    private void handleStatusNotify() throws JposException {
        String prefix = "[Mettler8217RS232ScaleService->HandleStatusNotify]";
        // DISABLED interrupts a running read at once. ENABLED calls liveWeightThreadRunner, but
        // the device must be disabled to reach here, so isAsync is false; polling starts on the
        // next setDeviceEnabled(true) with AsyncMode on.
        switch (iStatusNotify) {
        case ScaleConst.SCAL_SN_DISABLED:
            threadInterrupt();
            break;
        case ScaleConst.SCAL_SN_ENABLED:
            writeTrace(prefix, "Live weight thread will be enable when async is true.");
            liveWeightThreadRunner();
            break;
        default:
            writeTrace(prefix, "Status notify value could not be mapped. value: " + (
                    iStatusNotify));
            break;
        }
    }

    /**
     * Method to interrupt the live weight thread.
     */
    private void threadInterrupt() throws JposException {
        String prefix = "[Mettler8217RS232ScaleService->threadInterrupt]";
        try {
            // Acts only while a read is running: clearInput stops the read request and empties the
            // queue, then the interrupt breaks the thread out of its wait or sleep so it does not
            // re-arm. A JposException from clearInput is rethrown as JPOS_E_ILLEGAL.
            if (Objects.nonNull(asyncReader) && this.asyncReader.isRunning()) {
                writeTrace(prefix, "Interrupting live Weight thread");
                this.clearInput();
                asyncReader.interrupt();
                this.previousWeight = -1;
                this.previousWeightStatus = -1;
            }
        } catch (JposException je) {
            throw new JposException(JPOS_E_ILLEGAL, "Exception occured while Live weight thread interrupt");
        }
    }

    /**
     * Gets Current Weight from Scale.
     */
    public int getScaleLiveWeight() throws JposException {
        if (this.iState == JPOS_S_CLOSED) {
            throw new JposException(JPOS_E_CLOSED, "Device is closed");
        } else {
            return this.scaleLiveWeight;
        }
    }

    /**
     * Sets the live weight to current live weight.
     */
    public void setScaleLiveWeight(int liveWeight) throws JposException {
        // Throws when closed, which aborts a live-status update running in the reader thread.
        if (this.iState == JPOS_S_CLOSED) {
            throw new JposException(JPOS_E_CLOSED, "Device is closed");
        } else {
            this.scaleLiveWeight = liveWeight;
        }
    }

    /**
     * Reads both tare and the current weight values from the device.
     */
    public void readLiveWeightWithTare(int[] pWeight, int[] pTare, int pTimeout) throws JposException {
        if (this.iState == JPOS_S_CLOSED) {
            throw new JposException(JPOS_E_CLOSED, "Device is closed");
        } else if (!this.blnClaimed) {
            throw new JposException(JPOS_E_NOTCLAIMED, "Device not claimed");
        } else if (!blnDeviceEnabled) {
            throw new JposException(JPOS_E_DISABLED, "Device is disabled");
        } else if (this.iState == JPOS_S_ERROR) {
            throw new JposException(JPOS_E_FAILURE, "Device is in error state");
        } else if (pWeight == null) {
            throw new JposException(JPOS_E_ILLEGAL, "Array parameter for weight value is null");
        } else if (pTare == null) {
            throw new JposException(JPOS_E_ILLEGAL, "Array parameter for tare value is null");
        } else if (pTimeout < -1) {
            throw new JposException(JPOS_E_ILLEGAL, "Invalid timeout parameter");
        } else if (!this.getCapReadLiveWeightWithTare()) {
            throw new JposException(JPOS_E_ILLEGAL, "CapReadLiveWeightWithTare is false");
        }
        // In asynchronous mode both outputs are 0 and nothing is read; the weight reaches the
        // application through events.
        this.blnAsyncRetry = false;
        if (this.getAsyncMode()) {
            pWeight[0] = 0;
            pTare[0] = 0;
        } else {
            // The tare is the cached iTareWeight, not read from the scale; the weight comes from a
            // synchronous doRead with the caller's timeout and is also stored as ScaleLiveWeight.
            pTare[0] = getTareWeight();
            pWeight[0] = doRead(pTimeout);
            setScaleLiveWeight(pWeight[0]);
        }
    }

    /**
     * Gets current weight zero valid flag value.
     */
    public boolean getZeroValid() throws JposException {
        if (this.iState == JPOS_S_CLOSED) {
            throw new JposException(JPOS_E_CLOSED, "Device is closed");
        } else {
            return this.blnZeroValid;
        }
    }

    /**
     * Sets the current weight zero zalid flag value.
     */
    public void setZeroValid(boolean zeroValid) throws JposException {
        if (this.iState == JPOS_S_CLOSED) {
            throw new JposException(JPOS_E_CLOSED, "Device is closed");
        } else {
            // Takes effect on the next reading in either path; no command is sent to the scale.
            this.blnZeroValid = zeroValid;
        }
    }

    // Methods and properties not supported
	public void compareFirmwareVersion(String versionName, int[] result) throws JposException {
		// This and the firmware, price and special-tare members below report the closed state
		// first and otherwise refuse the call or report false.
		if (iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			throw new JposException(JPOS_E_ILLEGAL, "compareFirmwareVersion not supported");
		}
	}

	public boolean getCapCompareFirmwareVersion() throws JposException {
		if (iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			return false;
		}
	}

	public boolean getCapUpdateFirmware() throws JposException {
		if (iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			return false;
		}
	}

	public void updateFirmware(String firmwareName) throws JposException {
		if (iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			throw new JposException(JPOS_E_ILLEGAL, "updateFirmware not supported");
		}
	}

	/**
	 * These capability queries throw JPOS_E_ILLEGAL instead of returning false, unlike the two
	 * firmware capabilities above.
	 */
	public boolean getCapFreezeValue() throws JposException {
		if (iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			throw new JposException(JPOS_E_ILLEGAL, "CapFreezeValue not supported");
		}
	}

	public boolean getCapSetPriceCalculationMode() throws JposException {
		if (iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			throw new JposException(JPOS_E_ILLEGAL, "CapSetPriceCalculationMode not supported");
		}
	}

	public boolean getCapSetUnitPriceWithWeightUnit() throws JposException {
		if (iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			throw new JposException(JPOS_E_ILLEGAL, "CapSetUnitPriceWithWeightUnit not supported");
		}
	}

	public boolean getCapSpecialTare() throws JposException {
		if (iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			throw new JposException(JPOS_E_ILLEGAL, "CapSpecialTare not supported");
		}
	}

	public boolean getCapTarePriority() throws JposException {
		if (iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			throw new JposException(JPOS_E_ILLEGAL, "CapTarePriority not supported");
		}
	}

	public int getMinimumWeight() throws JposException {
		if (iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			throw new JposException(JPOS_E_ILLEGAL, "MinimumWeight not supported");
		}
	}

	/**
	 * None of the arrays are read; a closed device fails with JPOS_E_CLOSED and an open one with
	 * JPOS_E_ILLEGAL.
	 */
	public void doPriceCalculating(int[] items, int[] counts, long[] unitPrices, long[] salesPrices, int[] weights, int[] tares, int[] weightUnits, long[] prices, int count) throws JposException {
		if (iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			throw new JposException(JPOS_E_ILLEGAL, "doPriceCalculating not supported");
		}
	}

	public void freezeValue(int value, boolean freeze) throws JposException {
		if (iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			throw new JposException(JPOS_E_ILLEGAL, "freezeValue not supported");
		}
	}

	public void setPriceCalculationMode(int mode) throws JposException {
		if (iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			throw new JposException(JPOS_E_ILLEGAL, "PriceCalculationMode not supported");
		}
	}

	public void setSpecialTare(int tareType, int tareValue) throws JposException {
		if (iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			throw new JposException(JPOS_E_ILLEGAL, "SpecialTare not supported");
		}
	}

	public void setTarePrioity(int priority) throws JposException {
		if (iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			throw new JposException(JPOS_E_ILLEGAL, "TarePrioity not supported");
		}
	}

	public void setUnitPriceWithWeightUnit(long unitPrice, int weightUnit, int decimalPlaces, int roundMode) throws JposException {
		if (iState == JPOS_S_CLOSED) {
			throw new JposException(JPOS_E_CLOSED, "Device is closed");
		} else {
			throw new JposException(JPOS_E_ILLEGAL, "UnitPriceWithWeightUnit not supported");
		}
	}

    /**
     * Returns the blnCapReadLiveWeightWithTare set or not.
     */
    public boolean getCapReadLiveWeightWithTare() throws JposException {
        if (this.iState == JPOS_S_CLOSED) {
            throw new JposException(JPOS_E_CLOSED, "Device is closed");
        } else {
            return this.blnCapReadLiveWeightWithTare;
        }
    }

    /**
     * Returns isTimeoutElapsed
     */
    public boolean isTimeoutElapsed() {
        // Reflects the most recent readStableWeight that set it; getErrorCode reads it right after
        // that call in doRead.
        return isTimeoutElapsed;
    }

    /**
     * Sets the value of isTimeoutElapsed based on timeoutElapsed
     */
    public void setTimeoutElapsed(boolean timeoutElapsed) {
        this.isTimeoutElapsed = timeoutElapsed;
    }

}
