package com.mt.jpos;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import jpos.JposException;
import jpos.Scale;
import jpos.loader.JposServiceLoader;

/**
 * Starts what the README starts for a logical device: a socat pty pair and the stand-in scale
 * from stubs/ (COM), or the stand-in on two pipe files (PIPE); or plays a scale itself on the pty.
 */
class ScaleRig implements AutoCloseable {
	final Path dir;
	/** COM: the service's end of the pty pair; PIPE: the service's pipeInputFile. */
	final String port;
	/** COM: the scale's end of the pty pair; PIPE: the service's pipeOutputFile. */
	final String device;
	final List<String> printed = Collections.synchronizedList(new ArrayList<String>());
	private final List<Process> processes = new ArrayList<Process>();
	private Process standIn;
	private PrintWriter keyboard;

	private ScaleRig(boolean serial) throws Exception {
		dir = Files.createTempDirectory("scale-rig");
		port = dir.resolve(serial ? "port" : "pipe.in").toString();
		device = dir.resolve(serial ? "device" : "pipe.out").toString();
		if (serial) {
			processes.add(new ProcessBuilder("socat", "pty,raw,echo=0,link=" + device, "pty,raw,echo=0,link=" + port)
					.redirectErrorStream(true).start());
			for (int i = 0; i < 100 && !(Files.exists(Path.of(port)) && Files.exists(Path.of(device))); i++)
				Thread.sleep(50);
		}
	}

	/** A socat pty pair: port for the service, device for the scale. */
	static ScaleRig serial() throws Exception {
		return new ScaleRig(true);
	}

	/** Two pipe files in a fresh folder. */
	static ScaleRig pipes() throws Exception {
		return new ScaleRig(false);
	}

	/** Starts the stand-in scale (8217 or D06) with the given gross weight and waits until it listens. */
	ScaleRig standIn(String protocol, int grams) throws Exception {
		// COM: both ends are the device; PIPE: it reads the service's output file and writes its input file.
		standIn = new ProcessBuilder("java", "stubs/scale/ScaleStandIn.java", protocol, device,
				port.endsWith("port") ? device : port, String.valueOf(grams)).redirectErrorStream(true).start();
		processes.add(standIn);
		keyboard = new PrintWriter(standIn.getOutputStream(), true);
		Thread reader = new Thread(() -> {
			try (BufferedReader lines = new BufferedReader(new InputStreamReader(standIn.getInputStream()))) {
				for (String line = lines.readLine(); line != null; line = lines.readLine())
					printed.add(line);
			} catch (IOException e) {
				printed.add(e.toString());
			}
		});
		reader.setDaemon(true);
		reader.start();
		await("ready");
		return this;
	}

	void stopStandIn() throws InterruptedException {
		standIn.destroy();
		standIn.waitFor();
		printed.clear();
	}

	/** Types a line (grams, "motion" or "still") into the stand-in and waits for its answer. */
	void type(String line) throws Exception {
		long before = count("gross ");
		keyboard.println(line);
		for (int i = 0; i < 200 && count("gross ") == before; i++)
			Thread.sleep(10);
	}

	private long count(String text) {
		synchronized (printed) {
			return printed.stream().filter(l -> l.contains(text)).count();
		}
	}

	/** Waits up to five seconds for a printed line holding the text. */
	boolean await(String text) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			if (count(text) > 0)
				return true;
			Thread.sleep(10);
		}
		return false;
	}

	/**
	 * Plays the scale on the device end: the bytes received so far go to answer, which gives null
	 * while the command is incomplete, else the reply to send ("" for none). Returns the commands.
	 */
	List<String> play(Function<String, String> answer) {
		List<String> commands = Collections.synchronizedList(new ArrayList<String>());
		Thread scale = new Thread(() -> {
			try (InputStream in = new FileInputStream(device); OutputStream out = new FileOutputStream(device)) {
				StringBuilder command = new StringBuilder();
				for (int b = in.read(); b >= 0; b = in.read()) {
					String reply = answer.apply(command.append((char) b).toString());
					if (reply != null) {
						commands.add(command.toString());
						command.setLength(0);
						out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
						out.flush();
					}
				}
			} catch (IOException e) {
				// the pty pair is gone
			}
		});
		scale.setDaemon(true);
		scale.start();
		return commands;
	}

	/** The connection settings a service gives its protocol layer for this rig, with its default parity. */
	MettlerScaleParams params(int parity) {
		MettlerScaleParams params = new MettlerScaleParams();
		params.setComPort(port);
		params.strPipeInputFile = port;
		params.strPipeOutputFile = device;
		params.setBaudrate(9600);
		params.setDataBits(7);
		params.setParity(parity);
		params.setStopBits(1);
		params.setFlowControlMode(12);
		return params;
	}

	/** Opens the logical device through jpos.Scale, with its port pointed at this rig. */
	Scale open(String logicalName) throws JposException {
		JposServiceLoader.getManager().getEntryRegistry().getJposEntry(logicalName).modifyPropertyValue("port", port);
		Scale scale = new Scale();
		scale.open(logicalName);
		return scale;
	}

	@Override
	public void close() throws Exception {
		for (Process process : processes) {
			process.destroy();
			process.waitFor();
		}
		try (var files = Files.walk(dir)) {
			files.sorted(Collections.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}
}
