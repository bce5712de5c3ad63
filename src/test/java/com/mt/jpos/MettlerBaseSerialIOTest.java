/*
 * Tests the serial connection class directly against the rig's 8217 scale, with an 8217 protocol
 * object as its event callback. Each test sets the connection parameters, opens the connection,
 * and after a reconnect or a repeated open checks that a W command still returns the frame 01.250
 * between STX and CR.
 */
package com.mt.jpos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The serial connection under every COM job, against the stand-in scale on a pty pair. */
class MettlerBaseSerialIOTest implements MettlerScaleConst {

	@Test
	void reconnectReopensThePortAfterACloseThatFailed() throws Exception {
		try (ScaleRig rig = ScaleRig.serial().standIn("8217", 1250)) {
			// A one-element array lets the test switch the overridden close result between runs.
			boolean[] failClose = {false};
			// a close whose teardown fails part way: the port is closed, the result says ERR_GENERIC
			MettlerBaseSerialIO io = new MettlerBaseSerialIO() {
				public int closeConnection() {
					int result = super.closeConnection();
					return failClose[0] ? ERR_GENERIC : result;
				}
			};
			assertEquals(SUCCESS, io.setConnectionParameters(rig.params(2)));
			MettlerScale8217ProtocolImp events = new MettlerScale8217ProtocolImp("COM");
			assertEquals(SUCCESS, io.openConnection("reconnect", 1000, events));
			assertEquals(SUCCESS, io.reconnect());
			failClose[0] = true;
			// With closeConnection now reporting ERR_GENERIC, reconnect must still return SUCCESS
			// and leave a port that answers W.
			assertEquals(SUCCESS, io.reconnect());
			assertEquals(STX + "01.250" + CR, weigh(io));
			failClose[0] = false;
			io.closeConnection();
		}
	}

	@Test
	void anOpenByAnotherOwnerClosesThePortAndOpensItAgain() throws Exception {
		try (ScaleRig rig = ScaleRig.serial().standIn("8217", 1250)) {
			MettlerBaseSerialIO io = new MettlerBaseSerialIO();
			assertEquals(SUCCESS, io.setConnectionParameters(rig.params(2)));
			MettlerScale8217ProtocolImp events = new MettlerScale8217ProtocolImp("COM");
			assertEquals(SUCCESS, io.openConnection("first", 1000, events));
			// A second open under another name while the first is open must succeed, and the port
			// must still answer W.
			assertEquals(SUCCESS, io.openConnection("second", 1000, events));
			assertEquals(STX + "01.250" + CR, weigh(io));
			assertEquals(SUCCESS, io.closeConnection());
			assertEquals(SUCCESS, io.openConnection("third", 1000, events));
			io.closeConnection();
		}
	}

	/** Sends W and gathers the reply up to its CR. */
	static String weigh(MettlerBaseSerialIO io) throws Exception {
		io.writeContent("W".getBytes());
		String reply = "";
		// Reads for up to 200 rounds of 10 ms until the reply ends in CR; a null from readContent
		// means nothing has arrived yet.
		for (int i = 0; i < 200 && !reply.endsWith(String.valueOf(CR)); i++) {
			Thread.sleep(10);
			byte[] received = io.readContent();
			reply += received == null ? "" : new String(received);
		}
		return reply;
	}
}
