/*
 * Sends framework log lines either to standard output and error or to the platform log, as chosen
 * by two shared volatile flags that setOutput can change at runtime. Every public entry point
 * leads into debug, info or error, and each of these turns a null tag into DEFAULT_TAG through
 * tag().
 */
package base.tina.core.log;

/**
 * Log of the framework: d/debug/log at debug level, info, e/error at error level.
 * Prints to the console until {@link com.pelnelor.tina.android.env.RuntimeEnv#init} routes it
 * to android.util.Log; debug level is printed only while debug is on.
 */
public final class Log2 {

	static final String DEFAULT_TAG = "tina";

	static volatile boolean toAndroid;

	/**
	 * Starts on, so debug lines print until setOutput turns them off; info and error never look at
	 * it.
	 */
	static volatile boolean debug = true;

	private Log2() {
	}

	public static void setOutput(boolean toAndroid, boolean debugOn) {
		Log2.toAndroid = toAndroid;
		debug = debugOn;
	}

	public static void d(String tag, String msg) {
		debug(tag, msg);
	}

	public static void log(String tag, String msg) {
		debug(tag, msg);
	}

	public static void debug(String tag, String msg) {
		if (!debug) return;
		// String.valueOf turns a null message into the text "null" before it reaches the platform
		// log.
		if (toAndroid) android.util.Log.d(tag(tag), String.valueOf(msg));
		else System.out.println("D/" + tag(tag) + ": " + msg);
	}

	public static void info(String tag, String msg) {
		if (toAndroid) android.util.Log.i(tag(tag), String.valueOf(msg));
		else System.out.println("I/" + tag(tag) + ": " + msg);
	}

	public static void e(String tag, String msg) {
		error(tag, msg, null);
	}

	public static void error(String tag, String msg) {
		error(tag, msg, null);
	}

	public static void error(String tag, String msg, Throwable t) {
		if (toAndroid) {
			android.util.Log.e(tag(tag), String.valueOf(msg), t);
		} else {
			System.err.println("E/" + tag(tag) + ": " + msg);
			// The stack trace goes to standard error through printStackTrace, after the message
			// line.
			if (t != null) t.printStackTrace();
		}
	}

	private static String tag(String tag) {
		return tag == null ? DEFAULT_TAG : tag;
	}
}
