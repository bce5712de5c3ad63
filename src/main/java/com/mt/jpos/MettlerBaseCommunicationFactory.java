/*
 * Picks the scale link implementation from a mode string: "COM" gives the serial connector, "PIPE"
 * the file-pipe connector, and createInstance returns null for anything else.
 */
package com.mt.jpos;

import jpos.JposConst;
import jpos.JposException;

public class MettlerBaseCommunicationFactory{

	private String communicationType;

	public MettlerBaseCommunicationFactory(String type){
		communicationType = type;
	}

	public MettlerBaseCommunication createInstance(){
		MettlerBaseCommunication communicationInstance = null;
		try {
			if (communicationType.equals("COM")) {
				communicationInstance = new MettlerBaseSerialIO();
			} else if (communicationType.equals("PIPE")) {
				communicationInstance = new MettlerBasePipeIO();
			} else {
				System.out.println(">> MettlerBaseCommunication instance failed !!!");
				// The exception is caught just below, so an unknown or null mode only prints a
				// message.
				throw new JposException(JposConst.JPOS_E_NOSERVICE, "Unknown mode communication");
			}
		} catch (Exception genEx){
			System.out.println(">>instance failed" + genEx);
		}
		return communicationInstance;
	}
}
