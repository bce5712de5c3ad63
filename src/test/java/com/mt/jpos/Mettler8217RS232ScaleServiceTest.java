/*
 * Runs the 8217 RS-232 service end to end through jpos.Scale against a ScaleRig serial rig whose
 * scale a test steers by typing lines such as "still", "motion" or a weight. With the PER_CLASS
 * lifecycle one rig serves every test. Before each test the scale is reset to still with 1250 on
 * it and "Scale8217" is opened. After each test the device is closed unless the test already
 * closed it. Every data, error and status event lands in events, which awaitEvent polls.
 * rig.printed and rig.await check the command and reply lines the rig logs.
 */
package com.mt.jpos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jpos.JposConst;
import jpos.JposException;
import jpos.Scale;
import jpos.ScaleConst;
import jpos.events.DataEvent;
import jpos.events.ErrorEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceLoader;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;

/** The 8217 service as the JavaPOS loader creates it, through jpos.Scale, against the stand-in scale on a pty pair. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class Mettler8217RS232ScaleServiceTest implements JposConst, ScaleConst {
	private ScaleRig rig;
	private Scale scale;
	/**
	 * Listeners run on the service's event delivery while the test thread reads, so the list is
	 * synchronized, and iterating it must hold its lock.
	 */
	final List<Object> events = Collections.synchronizedList(new ArrayList<Object>());

	@BeforeAll
	void startScale() throws Exception {
		// One rig and one scale for the whole class; later tests stop and restart only the scale,
		// not the rig.
		rig = ScaleRig.serial().standIn("8217", 1250);
	}

	@AfterAll
	void stopScale() throws Exception {
		rig.close();
	}

	@BeforeEach
	void openScale() throws Exception {
		// Earlier tests leave the scale in motion or at other weights, so each test starts from
		// still at 1250.
		rig.type("still");
		rig.type("1250");
		scale = open("Scale8217");
	}

	@AfterEach
	void closeScale() throws Exception {
		// Several tests close the scale themselves or replace it, and closing it twice would
		// throw.
		if (scale.getState() != JPOS_S_CLOSED)
			scale.close();
	}

	Scale open(String logicalName) throws JposException {
		// Clearing before the listeners are added keeps events of an earlier device out of this
		// test's list.
		events.clear();
		Scale opened = rig.open(logicalName);
		opened.addDataListener(events::add);
		opened.addErrorListener(events::add);
		opened.addStatusUpdateListener(events::add);
		return opened;
	}

	void enable() throws JposException {
		scale.claim(1000);
		scale.setDeviceEnabled(true);
	}

	int read(int timeout) throws JposException {
		// Starting at -1 shows whether the service wrote the out-value at all; the async test
		// expects it to become 0.
		int[] weight = {-1};
		scale.readWeight(weight, timeout);
		return weight[0];
	}

	/** Waits for an event of the type that matches; fails after five seconds. */
	<T> T awaitEvent(Class<T> type, Predicate<T> matches) throws InterruptedException {
		// 500 rounds of 10 ms give the five-second limit.
		for (int i = 0; i < 500; i++) {
			synchronized (events) {
				for (Object event : events)
					if (type.isInstance(event) && matches.test(type.cast(event)))
						return type.cast(event);
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + type.getSimpleName() + " among " + events);
	}

	static int goodReads(Scale scale) throws JposException {
		String[] stats = {""};
		scale.retrieveStatistics(stats);
		// Pulls the GoodWeightReadCount value out of the XML statistics text; the whole text is
		// the failure message when it is absent.
		Matcher value = Pattern.compile("GoodWeightReadCount</Name>\\s*<Value>(\\d+)<").matcher(stats[0]);
		assertTrue(value.find(), stats[0]);
		return Integer.parseInt(value.group(1));
	}

	@Test
	void openReadsItsEntryAndRefusesOneWithoutPort() throws Exception {
		assertEquals("8217 under test", scale.getDeviceServiceDescription());
		assertEquals("Test scale 8217", scale.getPhysicalDeviceName());
		assertEquals("Stand-in scale on a pty", scale.getPhysicalDeviceDescription());
		// The maximum weight and the kilogram unit come from the logical device's entry, as the
		// trace test also checks for 15000.
		assertEquals(15000, scale.getMaximumWeight());
		assertEquals(SCAL_WU_KILOGRAM, scale.getWeightUnit());
		// An entry without a port already fails at open with NOEXIST, before any claim.
		JposException noPort = assertThrows(JposException.class, () -> new Scale().open("Scale8217NoPort"));
		assertEquals(JPOS_E_NOEXIST, noPort.getErrorCode());
	}

	@Test
	void claimOpensThePortReleaseClosesItAndAMissingPortFails() throws Exception {
		// JPOS_FOREVER would block with no bound if the port never opened, so the claim runs under
		// a 20-second preemptive limit.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> scale.claim(JPOS_FOREVER));
		assertTrue(scale.getClaimed());
		scale.release();
		assertFalse(scale.getClaimed());
		enable();
		assertEquals(1250, read(1000));
		scale.close();

		// The entry now names a port that does not exist: open still works, and only claim, which
		// opens the port, fails with ILLEGAL.
		JposServiceLoader.getManager().getEntryRegistry().getJposEntry("Scale8217Standard")
				.modifyPropertyValue("port", rig.dir.resolve("no-such-port").toString());
		scale = new Scale();
		scale.open("Scale8217Standard");
		assertEquals(JPOS_E_ILLEGAL, assertThrows(JposException.class, () -> scale.claim(1000)).getErrorCode());
	}

	@Test
	void enableEchoesAndClearsTheTareOrReportsTheScaleOffline() throws Exception {
		// Clearing the log first makes the awaits see only what enabling sends, here E, F and C in
		// that order of checks.
		rig.printed.clear();
		enable();
		assertTrue(rig.await("<- E") && rig.await("<- F") && rig.await("<- C"), rig.printed.toString());
		scale.close();

		// This rig has no scale playing, so enabling gets no answer, fails with OFFLINE and leaves
		// DeviceEnabled false.
		try (ScaleRig noScale = ScaleRig.serial()) {
			scale = noScale.open("Scale8217");
			scale.claim(1000);
			JposException offline = assertThrows(JposException.class, () -> scale.setDeviceEnabled(true));
			assertEquals(JPOS_E_OFFLINE, offline.getErrorCode());
			assertFalse(scale.getDeviceEnabled());
			scale.close();
		}
	}

	@Test
	void readWeightReturnsTheGramsOnThePlatter() throws Exception {
		enable();
		int before = goodReads(scale);
		assertEquals(1250, read(1000));
		// Each successful read adds exactly one to GoodWeightReadCount.
		assertEquals(before + 1, goodReads(scale));
		rig.type("14999");
		// 14999 is just under the entry's maximum of 15000, so it still reads.
		assertEquals(14999, read(1000));
	}

	@Test
	void readWeightRefusesMotionOverloadUnderZeroAndZero() throws Exception {
		enable();
		rig.type("motion");
		// With the scale in motion, a read allowed 500 ms keeps failing until the time runs out,
		// giving TIMEOUT; the message keeps its two trailing spaces.
		JposException motion = assertThrows(JposException.class, () -> read(500));
		assertEquals(JPOS_E_TIMEOUT, motion.getErrorCode());
		assertEquals("Scale is still in motion  ", motion.getMessage());
		// a single attempt that fails is not a timeout
		assertEquals(JPOS_E_FAILURE, assertThrows(JposException.class, () -> read(0)).getErrorCode());
		rig.type("still");
		// 15001 is one over the 15000 maximum, so the read fails with EXTENDED and the overweight
		// text.
		rig.type("15001");
		JposException over = assertThrows(JposException.class, () -> read(0));
		assertEquals(JPOS_E_EXTENDED, over.getErrorCode());
		assertEquals("Weight is over Scale's Maximum Weight", over.getMessage());
		rig.type("-20");
		assertEquals("Scale is less than 0", assertThrows(JposException.class, () -> read(0)).getMessage());
		rig.type("0");
		assertEquals("Scale is in Zero Weight", assertThrows(JposException.class, () -> read(400)).getMessage());
		// Zero is refused as a weight until ZeroValid is true; after that the same read returns 0.
		scale.setZeroValid(true);
		assertEquals(0, read(400));
	}

	@Test
	void asyncReadDeliversDataAndErrorEventsAndRetries() throws Exception {
		enable();
		scale.setAsyncMode(true);
		scale.setDataEventEnabled(true);
		// In async mode the call returns at once with 0 in the out-value, and the weight arrives
		// as the DataEvent status.
		assertEquals(0, read(1000));
		assertEquals(1250, awaitEvent(DataEvent.class, e -> true).getStatus());

		rig.type("motion");
		// This listener runs after events::add, so on the first error events already holds one
		// ErrorEvent; only that error makes the scale still and answers RETRY.
		scale.addErrorListener(e -> {
			if (e.getErrorLocus() == JPOS_EL_INPUT && events.stream().filter(ErrorEvent.class::isInstance).count() == 1) {
				try {
					rig.type("still");
				} catch (Exception typing) {
					throw new IllegalStateException(typing);
				}
				e.setErrorResponse(JPOS_ER_RETRY);
			}
		});
		events.clear();
		// A delivered DataEvent turns DataEventEnabled off, so it is set again before the next
		// read.
		scale.setDataEventEnabled(true);
		read(1000);
		ErrorEvent error = awaitEvent(ErrorEvent.class, e -> true);
		assertEquals(JPOS_E_EXTENDED, error.getErrorCode());
		assertEquals(10009, error.getErrorCodeExtended());
		assertEquals(JPOS_EL_INPUT, error.getErrorLocus());
		// RETRY read the scale again, which is still by now
		assertEquals(1250, awaitEvent(DataEvent.class, e -> true).getStatus());
	}

	@Test
	void errorsOutsideTheStandardCodesAreDroppedUnlessCustomCodesAreSupported() throws Exception {
		scale.close();
		// Scale8217Standard reports only the standard error codes: the motion error is dropped
		// with no ErrorEvent and the state returns to IDLE, while overweight maps to
		// JPOS_ESCAL_OVERWEIGHT.
		scale = open("Scale8217Standard");
		enable();
		scale.setAsyncMode(true);
		scale.setDataEventEnabled(true);
		rig.type("motion");
		read(300);
		Thread.sleep(1000);
		assertFalse(events.stream().anyMatch(ErrorEvent.class::isInstance), events.toString());
		assertEquals(JPOS_S_IDLE, scale.getState());
		rig.type("still");
		rig.type("15001");
		read(300);
		assertEquals(JPOS_ESCAL_OVERWEIGHT, awaitEvent(ErrorEvent.class, e -> true).getErrorCodeExtended());
	}

	@Test
	void anInputDataErrorGoesFirstAndItsClearCopyLast() throws Exception {
		enable();
		scale.setAsyncMode(true);
		// Frozen events stay queued: the first read leaves one DataEvent counted in DataCount, and
		// the motion read then puts the device into the error state.
		scale.setFreezeEvents(true);
		read(1000);
		for (int i = 0; i < 500 && scale.getDataCount() == 0; i++)
			Thread.sleep(10);
		rig.type("motion");
		read(300);
		for (int i = 0; i < 500 && scale.getState() != JPOS_S_ERROR; i++)
			Thread.sleep(10);
		scale.setFreezeEvents(false);
		List<Object> delivered = new ArrayList<Object>();
		// Each round enables data events to let the next queued event through, and collects new
		// non-status events in order, up to six rounds or three events.
		for (int i = 0; i < 6 && delivered.size() < 3; i++) {
			scale.setDataEventEnabled(true);
			synchronized (events) {
				events.stream().filter(e -> !(e instanceof StatusUpdateEvent)).filter(e -> !delivered.contains(e)).forEach(delivered::add);
			}
		}
		// Expected order: an INPUT_DATA error with CONTINUEINPUT, the queued 1250 data, then the
		// INPUT error with CLEAR, after which the queue is empty.
		ErrorEvent first = (ErrorEvent) delivered.get(0), last = (ErrorEvent) delivered.get(2);
		assertEquals(JPOS_EL_INPUT_DATA, first.getErrorLocus());
		assertEquals(JPOS_ER_CONTINUEINPUT, first.getErrorResponse());
		assertEquals(1250, ((DataEvent) delivered.get(1)).getStatus());
		assertEquals(JPOS_EL_INPUT, last.getErrorLocus());
		assertEquals(JPOS_ER_CLEAR, last.getErrorResponse());
		assertEquals(10009, last.getErrorCodeExtended());
		assertEquals(0, scale.getDataCount());
	}

	/** Live polling as a POS application runs it: it takes each weight and asks for the next. */
	void startLivePolling() throws JposException {
		// Status notification and async mode are set before enable() claims and enables the
		// device.
		scale.setStatusNotify(SCAL_SN_ENABLED);
		scale.setAsyncMode(true);
		// Re-enabling data events inside the listener asks for the next weight after each one
		// delivered, which keeps the polling going.
		scale.addDataListener(e -> {
			try {
				scale.setDataEventEnabled(true);
			} catch (JposException notOpen) {
				throw new IllegalStateException(notOpen);
			}
		});
		scale.setDataEventEnabled(true);
		enable();
	}

	@Test
	void liveWeightReportsEachChangeOfTheScale() throws Exception {
		startLivePolling();
		awaitEvent(StatusUpdateEvent.class, e -> e.getStatus() == SCAL_SUE_STABLE_WEIGHT);
		assertEquals(1250, scale.getScaleLiveWeight());
		// changes[i] is typed to produce statuses[i]; "still" comes before "0" because the
		// previous step left the scale in motion.
		String[][] changes = {{"motion"}, {"still", "0"}, {"16000"}, {"-50"}, {"700"}};
		int[] statuses = {SCAL_SUE_WEIGHT_UNSTABLE, SCAL_SUE_WEIGHT_ZERO, SCAL_SUE_WEIGHT_OVERWEIGHT, SCAL_SUE_WEIGHT_UNDER_ZERO,
				SCAL_SUE_STABLE_WEIGHT};
		for (int i = 0; i < statuses.length; i++) {
			events.clear();
			for (String line : changes[i])
				rig.type(line);
			final int status = statuses[i];
			awaitEvent(StatusUpdateEvent.class, e -> e.getStatus() == status);
		}
		// The live weight may update after the status event, so it is polled for up to one second.
		for (int i = 0; i < 100 && scale.getScaleLiveWeight() != 700; i++)
			Thread.sleep(10);
		assertEquals(700, scale.getScaleLiveWeight());
	}

	@Test
	void liveWeightPollsAgainAfterAsyncModeIsSwitchedOffAndOn() throws Exception {
		startLivePolling();
		awaitEvent(DataEvent.class, e -> e.getStatus() == 1250);
		// the interrupt of the running poll must leave the reader waiting for the next start
		scale.setAsyncMode(false);
		scale.setAsyncMode(true);
		rig.type("2000");
		read(0);
		awaitEvent(DataEvent.class, e -> e.getStatus() == 2000);
		assertEquals(2000, scale.getScaleLiveWeight());
	}

	@Test
	void tareIsSentCachedResentAndCleared() throws Exception {
		enable();
		// A tare above the 15000 maximum is refused with ILLEGAL before anything is sent.
		assertEquals(JPOS_E_ILLEGAL, assertThrows(JposException.class, () -> scale.setTareWeight(15001)).getErrorCode());
		scale.setTareWeight(200);
		assertTrue(rig.await("<- T00200"));
		rig.printed.clear();
		int[] weight = {0}, tare = {0};
		scale.readLiveWeightWithTare(weight, tare, 1000);
		// With a tare of 200 on 1250, the net weight is 1250 - 200 = 1050, and the service sends
		// the cached tare again with the read.
		assertEquals(1050, weight[0]);
		assertEquals(200, tare[0]);
		assertTrue(rig.await("-> <STX>01.050N<CR>") && rig.await("<- T00200"), rig.printed.toString());

		// directIO 6 clears the tare: the property drops to 0, C is sent, and a read gives the
		// gross 1250 again.
		scale.directIO(6, new int[1], null);
		assertEquals(0, scale.getTareWeight());
		assertTrue(rig.await("<- C"));
		assertEquals(1250, read(1000));
		// directIO 7 sends T followed by a CR.
		scale.directIO(7, new int[1], null);
		assertTrue(rig.await("<- T<CR>"));
	}

	@Test
	void directIO8RunsTheConfidenceTest() throws Exception {
		enable();
		int[] data = {0};
		scale.directIO(8, data, null);
		// The confidence test writes its result into data[0] and sends A and then B to the scale.
		assertEquals(64, data[0]);
		assertTrue(rig.await("<- A") && rig.await("<- B"));
	}

	@Test
	void zeroScaleSetsTheZeroOrNamesWhyNot() throws Exception {
		enable();
		// 1250 on the scale lies outside the zero range, giving EXTENDED with
		// SCALE_OUTSIDE_ZERO_RANGE.
		JposException outside = assertThrows(JposException.class, scale::zeroScale);
		assertEquals(JPOS_E_EXTENDED, outside.getErrorCode());
		assertEquals(MettlerScaleConst.SCALE_OUTSIDE_ZERO_RANGE, outside.getErrorCodeExtended());
		rig.type("100");
		// At 100 with a tare of 50 a net weight is present, so zeroing is refused until directIO 6
		// clears the tare.
		scale.setTareWeight(50);
		assertEquals(MettlerScaleConst.SCALE_NET_WEIGHT_PRESENT, assertThrows(JposException.class, scale::zeroScale).getErrorCodeExtended());
		scale.directIO(6, new int[1], null);
		rig.type("motion");
		JposException motion = assertThrows(JposException.class, scale::zeroScale);
		assertEquals(JPOS_E_FAILURE, motion.getErrorCode());
		assertEquals(MettlerScaleConst.SCALE_IN_MOTION, motion.getErrorCodeExtended());
		rig.type("still");
		// Zeroing at 100 sets a new zero, so 600 then reads as 600 - 100 = 500; zeroing again at 0
		// also works.
		scale.zeroScale();
		rig.type("600");
		assertEquals(500, read(1000));
		rig.type("0");
		scale.zeroScale();
	}

	@Test
	void statisticsCountGoodReadsAndSurviveCloseAndOpen() throws Exception {
		enable();
		read(1000);
		int count = goodReads(scale);
		scale.close();
		// The counts persist in data/map.ser relative to the working folder, as a serialized map
		// from logical name to counter name to BigInteger.
		Path mapFile = Path.of("data", "map.ser");
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(mapFile.toFile()))) {
			Map<?, ?> counts = (Map<?, ?>) ((Map<?, ?>) in.readObject()).get("Scale8217");
			assertEquals(BigInteger.valueOf(count), counts.get("GoodWeightReadCount"));
		}
		Map<String, Map<String, BigInteger>> stored = new HashMap<String, Map<String, BigInteger>>();
		// Writing 41 and reopening shows the count is loaded from the file at open, and one more
		// read makes it 42.
		stored.put("Scale8217", new HashMap<String, BigInteger>(Map.of("GoodWeightReadCount", BigInteger.valueOf(41))));
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(mapFile.toFile()))) {
			out.writeObject(stored);
		}
		scale = open("Scale8217");
		assertEquals(41, goodReads(scale));
		enable();
		read(1000);
		assertEquals(42, goodReads(scale));
	}

	@Test
	void powerStateFollowsTheScaleAndThePortIsReconnected() throws Exception {
		scale.claim(1000);
		// Power notification is set between claim and enable so the ONLINE status event can be
		// awaited.
		scale.setPowerNotify(JPOS_PN_ENABLED);
		scale.setDeviceEnabled(true);
		awaitEvent(StatusUpdateEvent.class, e -> e.getStatus() == JPOS_PS_ONLINE);
		rig.stopStandIn();
		// With the scale stopped, a read gets no answer and fails with TIMEOUT, and the power
		// state becomes OFF_OFFLINE.
		assertEquals(JPOS_E_TIMEOUT, assertThrows(JposException.class, () -> read(0)).getErrorCode());
		awaitEvent(StatusUpdateEvent.class, e -> e.getStatus() == JPOS_PS_OFF_OFFLINE);
		assertEquals(JPOS_PS_OFF_OFFLINE, scale.getPowerState());
		rig.standIn("8217", 1250);
		// The second wait gives the service time to reconnect the port; clearing events makes the
		// ONLINE awaited afterwards a new one.
		Thread.sleep(1000);
		events.clear();
		assertEquals(1250, read(1000));
		awaitEvent(StatusUpdateEvent.class, e -> e.getStatus() == JPOS_PS_ONLINE);
	}

	@Test
	void tracingWritesTheExchangeToTheTracingFile() throws Exception {
		enable();
		read(1000);
		// Each trace entry takes the form [level] [class->method] text.
		String trace = Files.readString(Path.of("target/trace-8217.log"));
		assertTrue(trace.contains("[I] [Mettler8217RS232ScaleService->open] Final maximumWeight value = 15000"), trace);
		assertTrue(trace.contains("[D] [MettlerScale8217ProtocolImp->readResponse] Response : [STX, 0, 1, ., 2, 5, 0, CR]"));
	}

	@Test
	void checkHealthTellsWhatItCheckedAndCloseClosesTheService() throws Exception {
		String[] texts = {"Internal Health Check: Successful", "External Health Check: Not Supported",
				"Interactive Health Check: Not Supported"};
		// The levels INTERNAL to INTERACTIVE are 1 to 3, so texts[level - 1] is the text expected
		// for each; the device is only opened here, not claimed.
		for (int level = JPOS_CH_INTERNAL; level <= JPOS_CH_INTERACTIVE; level++) {
			scale.checkHealth(level);
			assertEquals(texts[level - 1], scale.getCheckHealthText());
		}
		enable();
		scale.close();
		assertEquals(JPOS_S_CLOSED, scale.getState());
	}
}
