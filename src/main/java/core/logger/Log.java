package core.logger;

/**
 * The app's logger: every message goes to android.util.Log under one tag.
 */
public class Log {

	private static final String TAG = "Movies";

	public static void i(Object message) {
		android.util.Log.i(TAG, String.valueOf(message));
	}

	public static void e(Throwable error) {
		android.util.Log.e(TAG, String.valueOf(error), error);
	}
}
