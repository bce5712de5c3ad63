/*
 * Drives one scale by hand. main opens the logical device named in args[0] and registers listeners
 * that print each data, error and status event. It then reads standard input line by line until
 * end of input or a line "close", hands each trimmed line to run and prints what run returns. run
 * splits the line into a command word and arguments, makes the matching jpos.Scale call and
 * returns "ok", a read value or an error text. number and get turn bad input or a failing property
 * into 0 or a message instead of an exception.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.Callable;

import jpos.JposException;
import jpos.Scale;

/**
 * The POS application's part: opens the logical device named in its argument through jpos.Scale,
 * prints the events it receives, and runs one jpos.Scale call for each command read from
 * standard input.
 */
public class ScaleExample {
	public static void main(String[] args) throws Exception {
		Scale scale = new Scale();
		scale.addDataListener(e -> System.out.println("DataEvent weight=" + e.getStatus()));
		scale.addErrorListener(e -> System.out.println("ErrorEvent code=" + e.getErrorCode() + " extended=" + e.getErrorCodeExtended() + " locus=" + e.getErrorLocus()));
		scale.addStatusUpdateListener(e -> System.out.println("StatusUpdateEvent status=" + e.getStatus()));
		try {
			// args[0] is required here; a JposException from open prints its codes and ends the
			// process with status 1.
			scale.open(args[0]);
		} catch (JposException e) {
			System.out.println("open failed: code=" + e.getErrorCode() + " extended=" + e.getErrorCodeExtended() + " " + e.getMessage());
			System.exit(1);
		}
		System.out.println("opened " + args[0]);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// The loop stops at end of input or at a line that is "close" after trimming; only then is
		// the device closed.
		for (String line = in.readLine(); line != null && !line.trim().equals("close"); line = in.readLine()) {
			try {
				// A JposException from one command is printed and the loop goes on; any other
				// exception, such as a NumberFormatException from unitprice, leaves main.
				System.out.println(run(scale, line.trim()));
			} catch (JposException e) {
				System.out.println("JposException code=" + e.getErrorCode() + " extended=" + e.getErrorCodeExtended() + " " + e.getMessage());
			}
		}
		scale.close();
		System.out.println("closed");
		System.exit(0);
	}

	static String run(Scale s, String line) throws Exception {
		// The split makes at most four words, so w[3] keeps the rest of the line with its spaces:
		// "directio 8 5 a b" gives n=8, data[0]=5 and the string "a b".
		String[] w = line.split("\\s+", 4);
		// rest is everything after the command word, used where the whole argument matters:
		// "display Hello world" passes "Hello world".
		String rest = line.substring(w[0].length()).trim();
		int n = number(w, 1);
		// One-element arrays serve as the out-parameters jpos.Scale writes into; the command's
		// result is read from index 0 after the call.
		int[] weight = {0}, tare = {0}, data = {number(w, 2)};
		switch (w[0]) {
			case "claim": s.claim(1000); break;
			case "release": s.release(); break;
			case "enable": s.setDeviceEnabled(true); break;
			case "disable": s.setDeviceEnabled(false); break;
			case "read": s.readWeight(weight, n); return "weight=" + weight[0];
			case "live": s.readLiveWeightWithTare(weight, tare, n); return "weight=" + weight[0] + " tare=" + tare[0];
			// parseBoolean gives true only for "true" in any letter case, so any other text sets
			// false.
			case "async": s.setAsyncMode(Boolean.parseBoolean(rest)); break;
			case "dataevents": s.setDataEventEnabled(Boolean.parseBoolean(rest)); break;
			case "statusnotify": s.setStatusNotify(n); break;
			case "powernotify": s.setPowerNotify(n); break;
			case "zerovalid": s.setZeroValid(Boolean.parseBoolean(rest)); break;
			case "tare": s.setTareWeight(n); break;
			case "unitprice": s.setUnitPrice(Long.parseLong(rest)); break;
			case "zero": s.zeroScale(); break;
			case "directio": s.directIO(n, data, w.length > 3 ? w[3] : null); return "data=" + data[0];
			case "display": s.displayText(rest); break;
			case "stats": String[] stats = {""}; s.retrieveStatistics(stats); return stats[0];
			case "health": s.checkHealth(n); return s.getCheckHealthText();
			// Only the live weight goes through get, so its failure shows as text; a failing
			// getter before it throws to main instead.
			case "show": return "description=" + s.getDeviceServiceDescription() + "\nphysicalDeviceName=" + s.getPhysicalDeviceName() + "\nstate=" + s.getState() + "\nweightUnit=" + s.getWeightUnit() + "\nmaximumWeight=" + s.getMaximumWeight() + "\ntareWeight=" + s.getTareWeight() + "\nsalesPrice=" + s.getSalesPrice() + "\ndataCount=" + s.getDataCount() + "\nscaleLiveWeight=" + get(s::getScaleLiveWeight);
			case "clear": s.clearInput(); break;
			case "sleep": Thread.sleep(n); break;
			default: return "unknown command: " + w[0];
		}
		return "ok";
	}

	/** The i-th word as a number, 0 when it is missing or no number. */
	static int number(String[] w, int i) {
		// A word such as "12" or "-3" is parsed, while "x" or a missing word gives 0; a digit
		// string beyond int range still throws NumberFormatException.
		return w.length > i && w[i].matches("-?\\d+") ? Integer.parseInt(w[i]) : 0;
	}

	/** A property's value, or the reason it has none. */
	static Object get(Callable<Object> property) {
		try {
			return property.call();
		} catch (Exception e) {
			// The message can be null, which show then prints as "null".
			return e.getMessage();
		}
	}
}
