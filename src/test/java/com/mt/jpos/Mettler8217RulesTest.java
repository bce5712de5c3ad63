package com.mt.jpos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import jpos.JposConst;
import jpos.JposException;
import jpos.Scale;

import org.junit.jupiter.api.Test;

/** The rules under the 8217 jobs, with the test playing the scale on the pty. */
class Mettler8217RulesTest implements MettlerScaleConst {

	/** Answers E, F, C, T and Z as a scale at rest; each W gets the next frame, if any. */
	static Function<String, String> scale(Queue<String> frames, String statusByte) {
		return command -> {
			if (command.startsWith("T") && !command.endsWith("\r"))
				return null;
			switch (command.charAt(0)) {
			case 'E':
			case 'F':
				return STX + command + CR;
			case 'W':
				String frame = frames.poll();
				return frame == null ? "" : STX + frame + CR;
			default:
				return STX + "?" + statusByte + CR;
			}
		};
	}

	@Test
	void weightFramesAndStatusBytesGiveUnitValueOrError() throws Exception {
		String[] frames = {"01.250", "01.250N", "01.25", "01.25N", "012.50", "?\u0001", "?E", "?C", "?B", "?@", "ab"};
		int[][] expected = {{0, KG, 1250}, {0, KG, 1250}, {0, POUND, 125}, {0, POUND, 125}, {0, OZ, 125},
				{SCALE_REMOVE_WEIGHT}, {SCALE_LESS_ZERO}, {SCALE_IN_MOTION}, {SCALE_OVER_WEIGHT}, {SCALE_PROTOCOL_ERROR},
				{SCALE_PROTOCOL_ERROR}};
		try (ScaleRig rig = ScaleRig.serial()) {
			rig.play(scale(new ConcurrentLinkedQueue<String>(List.of(frames)), "@"));
			MettlerScale8217Protocol protocol = new MettlerScale8217ProtocolImp("COM");
			assertEquals(SUCCESS, protocol.open("rules", 1000, rig.params(2)));
			protocol.setDeviceEnabled(true);
			for (int i = 0; i < frames.length; i++) {
				MettlerScaleDataAnswer answer = new MettlerScaleDataAnswer();
				assertEquals(expected[i][0], protocol.readWeight(300, answer), frames[i]);
				if (expected[i][0] == SUCCESS) {
					assertEquals(expected[i][1], answer.getMeasureUnit(), frames[i]);
					assertEquals(expected[i][2], answer.getWeightValue(), frames[i]);
				}
			}
			protocol.close();
		}
	}

	@Test
	void theMetricServiceConvertsPoundAndOunceFramesToGrams() throws Exception {
		try (ScaleRig rig = ScaleRig.serial()) {
			rig.play(scale(new ConcurrentLinkedQueue<String>(List.of("01.25", "012.50")), "@"));
			Scale scale = rig.open("Scale8217");
			LinkedBlockingQueue<Integer> weights = new LinkedBlockingQueue<Integer>();
			scale.addDataListener(e -> weights.add(e.getStatus()));
			scale.claim(1000);
			scale.setDeviceEnabled(true);
			scale.setAsyncMode(true);
			for (int grams : new int[] {566, 354}) {
				scale.setDataEventEnabled(true);
				scale.readWeight(new int[1], 1000);
				assertEquals(grams, weights.poll(5, TimeUnit.SECONDS));
			}
			scale.close();
		}
	}

	@Test
	void zeroScaleAwayFromTheCentreOfZeroHasItsOwnCode() throws Exception {
		// '@': not at the centre of zero; 'X': at the centre but outside the zero capture range
		String[] statusBytes = {"@", "X"};
		int[] codes = {SCALE_NOT_CENTER_ZERO, SCALE_OUTSIDE_ZERO_RANGE};
		for (int i = 0; i < codes.length; i++) {
			try (ScaleRig rig = ScaleRig.serial()) {
				rig.play(scale(new ConcurrentLinkedQueue<String>(), statusBytes[i]));
				Scale scale = rig.open("Scale8217");
				scale.claim(1000);
				scale.setDeviceEnabled(true);
				try {
					scale.zeroScale();
					throw new AssertionError("zeroScale passed");
				} catch (JposException e) {
					assertEquals(JposConst.JPOS_E_EXTENDED, e.getErrorCode());
					assertEquals(codes[i], e.getErrorCodeExtended());
				} finally {
					scale.close();
				}
			}
		}
	}

	@Test
	void bothServicesConvertTheScaleUnitsToThousandthsOfAPound() {
		Mettler8217RS232ScaleService rs232 = new Mettler8217RS232ScaleService();
		assertEquals(3306, rs232.getConvertedWeight(1500, KG));
		assertEquals(2500, rs232.getConvertedWeight(250, POUND));
		assertEquals(1200, rs232.getConvertedWeight(12, OZ));
		assertEquals(0, rs232.getConvertedWeight(-5, KG));
		MettlerL2SCScaleService l2sc = new MettlerL2SCScaleService();
		List<Integer> converted = new ArrayList<Integer>();
		for (int[] weight : new int[][] {{256, POUND_1_8}, {150, POUND_1_10}, {300, POUND_1_500}, {1500, KG}, {100, 9}})
			converted.add(l2sc.getConvertedWeight(weight[0], weight[1]));
		assertEquals(List.of(2000, 1500, 1500, 3306, 0), converted);
	}
}
