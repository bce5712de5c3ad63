/*
 * Stand-in for the scale device: not a scale, a plain program on the other end of the serial
 * line or of the two pipe files, so that the services can be run and tested here.
 *
 *   java stubs/scale/ScaleStandIn.java <8217|D06> <read-path> <write-path> [grams]
 *
 * COM: both paths are the device end of a socat pty pair. PIPE: read-path is the service's
 * pipeOutputFile and write-path its pipeInputFile; both files are created here.
 *
 * Its state is that of a scale on a counter: the gross weight on the platter in grams (the
 * argument, then each number typed on standard input), a motion flag ("motion" / "still" on
 * standard input), the tare and the zero point. Every answer is computed from that state and the
 * command received. Each command and answer is printed.
 */

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class ScaleStandIn {
	static final int CAPACITY = 15000;
	/** Z is refused when the gross is further than 2% of the capacity from the first zero. */
	static final int ZERO_RANGE = 300;
	static final char STX = 2, ETX = 3, EOT = 4, ENQ = 5, ACK = 6, NAK = 0x15, ESC = 0x1B, CR = 0x0D;

	static volatile int gross;
	static volatile boolean motion;
	static int tare, zero, startZero, unitPrice;
	static File writeFile;
	static OutputStream device;

	public static void main(String[] args) throws Exception {
		boolean dialog06 = args[0].equals("D06");
		gross = args.length > 3 ? Integer.parseInt(args[3]) : 0;
		File readFile = new File(args[1]);
		writeFile = new File(args[2]);
		InputStream in;
		if (readFile.equals(writeFile)) {
			in = new FileInputStream(readFile);
			device = new FileOutputStream(writeFile);
		} else {
			new FileOutputStream(readFile).close();
			new FileOutputStream(writeFile).close();
			in = new PipeFileInput(readFile);
		}
		Thread keyboard = new Thread(ScaleStandIn::readKeyboard);
		keyboard.setDaemon(true);
		keyboard.start();
		System.out.println("scale " + args[0] + " ready, gross " + gross + " g");

		StringBuilder command = new StringBuilder();
		boolean inFrame = false;
		for (int b = in.read(); b >= 0; b = in.read()) {
			if (!dialog06) {
				// 'T' collects its digits up to CR; every other letter is a command of its own.
				if (command.length() > 0 || b == 'T') {
					command.append((char) b);
					if (b == CR) {
						answer8217(command.toString());
						command.setLength(0);
					}
				} else if (b != CR && b != '\n') {
					answer8217(String.valueOf((char) b));
				}
			} else if (b == ENQ) {
				answerDialog06(String.valueOf(ENQ));
			} else if (b == STX || b == EOT) {
				command.setLength(0);
				inFrame = b == STX;
			} else if (b == ETX && inFrame) {
				answerDialog06(command.toString());
				inFrame = false;
			} else if (inFrame) {
				command.append((char) b);
			}
		}
	}

	static void readKeyboard() {
		try {
			BufferedReader keys = new BufferedReader(new InputStreamReader(System.in));
			for (String line = keys.readLine(); line != null; line = keys.readLine()) {
				line = line.trim();
				if (line.matches("-?\\d+"))
					gross = Integer.parseInt(line);
				else if (line.equals("motion") || line.equals("still"))
					motion = line.equals("motion");
				System.out.println("gross " + gross + " g" + (motion ? ", in motion" : ", still"));
			}
		} catch (IOException e) {
			System.out.println("keyboard closed: " + e);
		}
	}

	static int net() {
		return gross - zero - tare;
	}

	static boolean over() {
		return gross - zero > CAPACITY;
	}

	static boolean underZero() {
		return net() < 0;
	}

	static boolean outsideZeroRange() {
		return Math.abs(gross - startZero) > ZERO_RANGE;
	}

	/** 8217 status byte: 0x40 always; 0x01 motion, 0x02 over capacity, 0x04 under zero,
	 * 0x08 outside zero range, 0x10 at centre of zero, 0x20 net (a tare is set). */
	static int status() {
		return 0x40 | (motion ? 0x01 : 0) | (over() ? 0x02 : 0) | (underZero() ? 0x04 : 0)
				| (outsideZeroRange() ? 0x08 : 0) | (gross == zero ? 0x10 : 0) | (tare > 0 ? 0x20 : 0);
	}

	static String statusFrame(int status) {
		return "" + STX + '?' + (char) status + CR;
	}

	static void answer8217(String command) throws IOException {
		print("<-", command);
		String answer;
		switch (command.charAt(0)) {
		case 'W':
			int net = net();
			answer = motion || over() || underZero() ? statusFrame(status())
					: STX + String.format("%02d.%03d", net / 1000, net % 1000) + (tare > 0 ? "N" : "") + CR;
			break;
		case 'E':
		case 'F':
			answer = "" + STX + command.charAt(0) + CR;
			break;
		case 'C':
			if (!motion)
				tare = 0;
			answer = statusFrame(status());
			break;
		case 'T':
			if (!motion)
				tare = command.length() > 2 ? Integer.parseInt(command.substring(1, command.length() - 1)) : gross - zero;
			answer = statusFrame(status());
			break;
		case 'Z':
			// A refused Z names its reason in its bit; the answer keeps the centre-of-zero bit.
			if (tare == 0 && !motion && !outsideZeroRange())
				zero = gross;
			answer = statusFrame(status() | 0x10);
			break;
		case 'A':
			answer = "" + STX + CR;
			break;
		case 'B':
			answer = statusFrame(0x40);
			break;
		default:
			return;
		}
		send(answer);
	}

	static void answerDialog06(String command) throws IOException {
		print("<-", command);
		String[] fields = command.split(String.valueOf(ESC), -1);
		String answer = String.valueOf(ACK);
		if (command.equals(String.valueOf(ENQ))) {
			int net = net();
			answer = motion || over() || underZero() ? String.valueOf(NAK)
					: STX + "02" + ESC + "3" + ESC + String.format("%05d", net) + ESC + String.format("%06d", unitPrice)
							+ ESC + String.format("%06d", (long) net * unitPrice / 1000) + ETX;
		} else if (command.matches("0[1345]\u001b.*")) {
			char kind = command.charAt(1);
			unitPrice = Integer.parseInt(fields[1]);
			tare = kind == '3' || kind == '5' ? Integer.parseInt(fields[2]) : 0;
			if (kind == '4' || kind == '5')
				System.out.println("display: " + fields[fields.length - 1].trim());
		} else if (command.equals("08")) {
			String code = motion ? "20" : underZero() ? "31" : over() ? "32" : "00";
			answer = STX + "09" + ESC + code + ETX;
		} else if (command.equals("40")) {
			answer = STX + "41" + ESC + String.format("%05d", Math.max(0, gross - zero)) + ETX;
		} else if (command.startsWith("43")) {
			if (tare == 0 && !motion && !outsideZeroRange())
				zero = gross;
			else
				answer = String.valueOf(NAK);
		} else if (command.startsWith("20")) {
			System.out.println("protocol version " + (command.endsWith("1") ? "shown" : "no longer shown"));
		} else if (command.startsWith("80")) {
			System.out.println("display: " + fields[1].trim());
		} else if (command.equals("81")) {
			System.out.println("display cleared");
		} else {
			answer = String.valueOf(NAK);
		}
		send(answer);
	}

	static void send(String answer) throws IOException {
		byte[] bytes = answer.getBytes("ISO-8859-1");
		if (device != null) {
			device.write(bytes);
			device.flush();
		} else {
			try (FileOutputStream out = new FileOutputStream(writeFile, true)) {
				out.write(bytes);
			}
		}
		print("->", answer);
	}

	static void print(String direction, String message) {
		StringBuilder text = new StringBuilder(direction + " ");
		for (char c : message.toCharArray()) {
			String name = c == STX ? "STX" : c == ETX ? "ETX" : c == EOT ? "EOT" : c == ENQ ? "ENQ" : c == ACK ? "ACK"
					: c == NAK ? "NAK" : c == ESC ? "ESC" : c == CR ? "CR" : c < 0x20 || c > 0x7E ? String.format("0x%02X", (int) c) : null;
			text.append(name == null ? String.valueOf(c) : "<" + name + ">");
		}
		System.out.println(text);
	}

	/** Reads the file the service writes, from the start again when the service truncates it. */
	static class PipeFileInput extends InputStream {
		private final File file;
		private long position = 0;

		PipeFileInput(File file) {
			this.file = file;
		}

		@Override
		public int read() throws IOException {
			while (true) {
				try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
					if (raf.length() < position)
						position = 0;
					if (raf.length() > position) {
						raf.seek(position++);
						return raf.read();
					}
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return -1;
				}
			}
		}
	}
}
