package com.mt.jpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.List;
import java.util.function.Function;

import jpos.JposConst;
import jpos.JposException;
import jpos.Scale;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/**
 * The L2SC service refuses to open from classes (its jar-checksum check stays in force), so its
 * jobs are tested from behind that check: the Dialog 06 layer as the service builds it, against
 * the stand-in scale on the pipe files and on a pty pair.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MettlerL2SCScaleServiceTest implements MettlerScaleConst {
	private ScaleRig pipes;
	private MettlerScaleD06 protocol;

	@BeforeAll
	void startScale() throws Exception {
		pipes = ScaleRig.pipes().standIn("D06", 2500);
	}

	@AfterAll
	void stopScale() throws Exception {
		pipes.close();
	}

	@BeforeEach
	void openPipes() throws Exception {
		pipes.type("still");
		pipes.type("2500");
		protocol = open("PIPE", pipes, 1000);
	}

	@AfterEach
	void closePipes() {
		protocol.close();
	}

	/** Opens and enables the Dialog 06 layer as claim and setDeviceEnabled do. */
	static MettlerScaleD06 open(String communicationType, ScaleRig rig, int timeout) {
		MettlerScaleD06 opened = new MettlerScaleD06Imp(communicationType);
		// Parity 1 is the service's default; the rig's params fill both the COM port and the pipe
		// file names, so one call serves both kinds of rig.
		assertEquals(SUCCESS, opened.open("l2sc", timeout, rig.params(1)));
		opened.setDeviceEnabled(true);
		return opened;
	}

	static MettlerScaleDataRequest request(int tare, long unitPrice, String itemText) {
		MettlerScaleDataRequest request = new MettlerScaleDataRequest();
		request.setTare(tare);
		request.setUnitPrice(unitPrice);
		request.setItemText(itemText);
		return request;
	}

	@Test
	void openRefusesAMissingOrAWrongChecksum() {
		JposException missing = assertThrows(JposException.class, () -> new Scale().open("ScaleL2SCNoChecksum"));
		assertEquals(JposConst.JPOS_E_NOSERVICE, missing.getErrorCode());
		assertEquals(DS_MISSING_DECLARED_CHECKSUM, missing.getErrorCodeExtended());
		JposException wrong = assertThrows(JposException.class, () -> new Scale().open("ScaleL2SCWrongChecksum"));
		assertEquals(JposConst.JPOS_E_NOSERVICE, wrong.getErrorCode());
		assertEquals(DS_INVALID_CHECKSUM, wrong.getErrorCodeExtended());
	}

	@Test
	void claimOverPipesWaitsForeverWhenToldAndRefusesOtherNegativeTimeouts() {
		// The layer from @BeforeEach is closed first so that two opens do not share the same
		// pipes.
		protocol.close();
		// JPOS_FOREVER must still return once the pipes connect; the preemptive timeout aborts the
		// test after 20 s instead of hanging.
		protocol = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> open("PIPE", pipes, JposConst.JPOS_FOREVER));
		MettlerBasePipeIO pipeIO = new MettlerBasePipeIO();
		// The cast works only while the layer also implements the callback interface; -2 is a
		// negative timeout other than FOREVER.
		assertEquals(ERR_INVALID_PARAMETER, pipeIO.openConnection("l2sc", -2, (BaseCommunicationEventCallback) protocol));
	}

	@Test
	void readWeightSendsTareUnitPriceAndTextAndParsesTheReply() {
		MettlerScaleDataAnswer answer = new MettlerScaleDataAnswer();
		assertEquals(SUCCESS, protocol.readWeight(1500, request(100, 15, "Apples"), answer));
		assertEquals(2400, answer.getWeightValue());
		assertEquals(KG, answer.getMeasureUnit());
		assertEquals(15, answer.unitPrice);
		assertEquals(36, answer.getSalesPrice());
		assertTrue(pipes.printed.contains("display: Apples"), pipes.printed.toString());
	}

	@Test
	void aRefusedWeightIsExplainedByTheScaleStatus() throws Exception {
		// Each state is typed on top of the previous one: "still" clears the motion from the first
		// case, and in the third case gross -10 with tare 0 gives a net below zero.
		String[][] states = {{"motion"}, {"still", "15001"}, {"-10"}};
		int[] codes = {SCALE_IN_MOTION, SCALE_OVER_WEIGHT, SCALE_LESS_ZERO};
		for (int i = 0; i < codes.length; i++) {
			for (String line : states[i])
				pipes.type(line);
			assertEquals(codes[i], protocol.readWeight(0, request(0, 0, ""), new MettlerScaleDataAnswer()), states[i][0]);
		}
	}

	@Test
	void zeroScaleZeroesNearTheFirstZeroOnly() throws Exception {
		MettlerScaleDataAnswer answer = new MettlerScaleDataAnswer();
		pipes.type("200");
		assertEquals(SUCCESS, protocol.readWeight(0, request(0, 0, ""), answer));
		// Gross 200 lies within 300 g of the first zero 0, so the zero point moves to 200 and 450
		// then reads as 250 net.
		assertEquals(SUCCESS, protocol.zeroScale());
		pipes.type("450");
		assertEquals(SUCCESS, protocol.readWeight(0, request(0, 0, ""), answer));
		assertEquals(250, answer.getWeightValue());
		pipes.type("2500");
		assertEquals(SCALE_NO_ACK, protocol.zeroScale());
		pipes.type("0");
		// Zeroing at 0 succeeds and puts the shared zero point back to 0, which the over-capacity
		// and sales-price checks in other tests rely on.
		assertEquals(SUCCESS, protocol.zeroScale());
	}

	@Test
	void theScaleShowsItsVersionAndTheDisplayText() throws Exception {
		assertEquals(SUCCESS, protocol.showVersion(true));
		assertTrue(pipes.await("protocol version shown"));
		assertEquals(SUCCESS, protocol.showVersion(false));
		assertTrue(pipes.await("protocol version no longer shown"));
		assertEquals(SUCCESS, protocol.writeToScaleDisplay("Pears 2.99"));
		assertTrue(pipes.await("display: Pears 2.99"));
		// A null text is expected to clear the display rather than send an empty one.
		assertEquals(SUCCESS, protocol.writeToScaleDisplay(null));
		assertTrue(pipes.await("display cleared"));
	}

	@Test
	void theDisplayTextAndTheItemTextFillTheirWholeFields() throws Exception {
		try (ScaleRig serial = ScaleRig.serial()) {
			// The played scale answers each ENQ with a fixed 750 g weight frame and each
			// ETX-terminated frame with ACK; a null reply means the command is incomplete.
			List<String> commands = serial.play(command -> command.endsWith(String.valueOf(ENQ))
					? STX + "02" + ESC + "3" + ESC + "00750" + ESC + "000000" + ESC + "000000" + ETX
					: command.endsWith(String.valueOf(ETX)) ? String.valueOf(ACK) : null);
			MettlerScaleD06 com = open("COM", serial, 1000);
			assertEquals(SUCCESS, com.writeToScaleDisplay("Pears"));
			assertEquals(SUCCESS, com.readWeight(1500, request(0, 0, "Apples"), new MettlerScaleDataAnswer()));
			com.close();
			// The first recorded command starts with the EOT sent ahead of its frame; the display
			// text fills 21 characters, followed by blank fields of 6 and 8.
			assertEquals("" + EOT + STX + "80" + ESC + String.format("%-21s", "Pears") + ESC + " ".repeat(6) + ESC + " ".repeat(8) + ETX,
					commands.get(0));
			// endsWith is used because bytes sent before the item frame fall into the same
			// recorded command; the item text fills 13 characters.
			assertTrue(commands.get(1).endsWith(STX + "04" + ESC + "000000" + ESC + String.format("%-13s", "Apples") + ETX), commands.get(1));
		}
	}

	@Test
	void theSerialLineCarriesTheSameExchange() throws Exception {
		try (ScaleRig serial = ScaleRig.serial().standIn("D06", 1200)) {
			MettlerScaleD06 com = open("COM", serial, 1000);
			MettlerScaleDataAnswer answer = new MettlerScaleDataAnswer();
			assertEquals(SUCCESS, com.readWeight(1500, request(0, 250, ""), answer));
			assertEquals(1200, answer.getWeightValue());
			// Sales price 1200 g * 250 / 1000 = 300.
			assertEquals(300, answer.getSalesPrice());
			assertEquals(SUCCESS, com.close());
		}
	}

	@Test
	void aScaleAskingForTheChecksumGetsItBeforeTheWeight() throws Exception {
		// the 16-bit rotations of 0x4711 and 0xF336, done on the value doubled to 32 bits
		String checksum = STX + "10" + ESC + hex(Integer.rotateLeft(0x47114711, 3)) + hex(Integer.rotateRight(0xF336F336, 5)) + ETX;
		// Stage 0: the first frame is answered with a "11" status of 235; 2: the expected checksum
		// has been seen; 3: ENQ now gets the weight. Before stage 3, every ENQ gets a "11" status
		// of 0.
		int[] stage = {0};
		Function<String, String> scale = command -> {
			if (!command.endsWith(String.valueOf(ETX)) && !command.endsWith(String.valueOf(ENQ)))
				return null;
			if (command.endsWith(String.valueOf(ENQ)))
				return stage[0] == 2 && ++stage[0] == 3 ? STX + "11" + ESC + "1" + ETX
						: stage[0] == 3 ? STX + "02" + ESC + "3" + ESC + "00750" + ESC + "000000" + ESC + "0" + ETX
						: STX + "11" + ESC + "0" + ETX;
			// Only the first ETX frame gets the status reply; later frames get ACK.
			if (stage[0] == 0 && ++stage[0] == 1)
				return STX + "11" + ESC + "235" + ETX;
			// With the rotations worked out, the frame ends in "388A" followed by "B799".
			if (command.endsWith(checksum))
				stage[0] = 2;
			return String.valueOf(ACK);
		};
		try (ScaleRig serial = ScaleRig.serial()) {
			List<String> commands = serial.play(scale);
			MettlerScaleD06 com = open("COM", serial, 1000);
			MettlerScaleDataAnswer answer = new MettlerScaleDataAnswer();
			assertEquals(SUCCESS, com.readWeight(3000, request(0, 0, ""), answer));
			assertEquals(750, answer.getWeightValue());
			assertTrue(commands.stream().anyMatch(c -> c.endsWith(checksum)), commands.toString());
			com.close();
		}
	}

	/**
	 * Keeps the low 16 bits and writes them in upper-case hex without zero padding, so a value
	 * under 0x1000 would give fewer than four digits.
	 */
	static String hex(int rotated) {
		return Integer.toHexString(rotated & 0xFFFF).toUpperCase();
	}
}
