package com.mt.jpos;

import com.mt.jpos.utils.Tracer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** class: MettlerBasePipeIO.java
 *
 * The base connector using pipe as i/o files
 *
 */
public class MettlerBasePipeIO implements MettlerBaseCommunication,MettlerScaleConst{

	/**
	 * Polls the input pipe every waitingtime ms. When data is waiting and a callback is set, it
	 * suspends itself and fires event 1. readContent resumes it, so one event is raised per batch
	 * the owner reads.
	 */
	protected class PipeEventThread extends Thread {
		/** private data fields
		 */
		boolean bIsSuspended;
		boolean bIsAlive = true;/* not used */
		boolean bIsRunning;
		long waitingtime;

		PipeEventThread (){
			bIsSuspended = false;
			bIsRunning = true;
			waitingtime = 100;
			start();
		}

		synchronized void startThread() {
			bIsSuspended = false;
		}

		synchronized void stopThread() {
			bIsSuspended = true;
		}

		public synchronized  void kill(){
			this.bIsRunning = false;
		}

  		public void run (){
  			while(bIsRunning)
  			{
  				try {
	  				if (!bIsSuspended)
  					{
	  					// The stream is null before open and after close, so the loop polls at the
	  					// slower one-second rate.
	  					if (inStream == null)
	  						Thread.sleep (1000);
	  					else {
	  						int iNrOfReceivedByte = inStream.available();
	  						// While communication is disabled, arriving bytes are read and
	  						// discarded so they never reach readContent.
	  						if (!communicationState && iNrOfReceivedByte > 0) {
	  							byte readBytes[] = new byte[iNrOfReceivedByte];
	  							inStream.read(readBytes,0,iNrOfReceivedByte);
	  						}
	  						else if (iNrOfReceivedByte > 0 && callbackLink != null) {
	  							stopThread();
	  							callbackLink.fireBasePipeEvent(new BasePipeEvent(this, 1));
	  							Thread.yield();
	  						}
	  					}
	  				}
	  				// Runs even while suspended, so a suspended thread still wakes every
	  				// waitingtime ms to check its flags.
	  				Thread.sleep(waitingtime);
  				}
  				catch (InterruptedException e){}
				catch (Exception ge){}
  			}
  		}
	}

	/** private data fields
	 */
	private String ownerName = null;
	private boolean isOpen;
	private BaseCommunicationEventCallback callbackLink;
	private boolean communicationState;

	private String strPipeInputFile;
	private String strPipeOutputFile;
	private InputStream inStream;
	private OutputStream outStream;
	private PipeEventThread pipeEventThread = null;

	/** public constructor
	 */
	public MettlerBasePipeIO() {
		isOpen = false;
		callbackLink = null;
		communicationState = true;
		strPipeInputFile = null;
		strPipeOutputFile = null;
		inStream = null;
		outStream = null;
	}

	/** method: closeConnection, it will close the connection with the scale
	 */
	public synchronized int closeConnection() {
		if (!isOpen)
			return ERR_CONN_CLOSED;
		try {
			isOpen = false;
			if (pipeEventThread != null){
				try {
					// kill must come before interrupt so the woken loop sees bIsRunning false.
					// join then waits until the loop has exited.
					pipeEventThread.kill();
					if (pipeEventThread.isAlive())
						pipeEventThread.interrupt();
					pipeEventThread.join();
					pipeEventThread = null;
				}
				catch (InterruptedException e){}
				catch (Exception ge){}
			}
			// Runs after the thread has stopped, so the poller no longer reads a stream that is
			// being closed.
			inStream.close();
			outStream.close();
			inStream = null;
			outStream = null;
		}
		catch (Exception fe){
			return ERR_GENERIC;
		}

		return SUCCESS;
	}

	/** method: finalize
	 */
    public void finalize() {
    	closeConnection();
    }

	/** method: getCommunicationState, it will return the comunication state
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
	public int openConnection (String name, int timeout, BaseCommunicationEventCallback link) {
		// -1 (wait forever) is the only negative timeout accepted.
		if (name == null || (timeout < 0 && timeout != -1) || link == null)
			return ERR_INVALID_PARAMETER;

		// Only a repeat open by the same owner is refused. Any other name closes the current streams
		// and poller and opens new ones.
		if ( isOpen && ownerName != null ) {
			if (ownerName.equals(name))
				return ERR_CONN_ALREADY_OPEN;
			closeConnection();
		}
		isOpen = false;
		callbackLink = link;

		try {
			ownerName = new String (name);
			// Requires setConnectionParameters first. A null path makes the File constructor throw
			// NullPointerException, which is reported as ERR_GENERIC.
			inStream = new FileInputStream (new File (strPipeInputFile));
			outStream = new FileOutputStream(new File(strPipeOutputFile));
		}
		catch (FileNotFoundException fe){
			return ERR_INVALID_FILE;
		}
		catch (Exception fe){
			return ERR_GENERIC;
		}
		isOpen = true;
		communicationState = true;

		/*start pipe event*/
		pipeEventThread = new PipeEventThread();
		// Each open starts a new poller, and only closeConnection stops it.
		return SUCCESS;
	}

	/** get the data from the scale
	 */
	public synchronized byte[] readContent() throws IOException {

	    int iNrOfReceivedBytes;
		byte pcReceiveBuffer[] = null;

		// Returns null, not an empty array, when closed, disabled or nothing is waiting. Once open
		// and enabled, the poller is resumed even if nothing was read.
		if (!isOpen)
			return pcReceiveBuffer;

		if (!communicationState)
			return pcReceiveBuffer;

		if ( (iNrOfReceivedBytes = inStream.available()) > 0 ) {
			pcReceiveBuffer = new byte[iNrOfReceivedBytes];
			inStream.read(pcReceiveBuffer);
		}

		/*start thread again*/
		pipeEventThread.startThread();

		return pcReceiveBuffer;
	}

	/** set the communication state
	 */
	public void setCommunicationState (boolean state) {
		// The net effect is communicationState = state.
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
		strPipeInputFile = mettlerScaleParams.strPipeInputFile;
		strPipeOutputFile = mettlerScaleParams.strPipeOutputFile;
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

		outStream.write(pcContent);

		return SUCCESS;
	}

	/** method: refreshConnection, refresh the communication with the scale
	 */
	public int refreshConnection(){
		// Nothing to refresh for a pipe, so this always reports SUCCESS.
		return SUCCESS;
	}
	
	
	/** Sets tracer instance with the required parameters	 
	 */
	public void setTracer(Tracer tracer) {
	  // This method is empty as tracing is not provided for Pipe communication
	}
	
	/** Reconnect after disconnection	 
	 */
	public int reconnect() {
	 // This method is empty as reconnect functionality is not provided for Pipe communication
	 return SUCCESS;
	}
}
