package cars;

import android.util.Log;

/**
 * The app's shared log and the flag that a race has just finished.
 */
public class C {

	public static boolean justFinished = false;

	public static void log(String message) {
		// Every message goes out at debug level under the tag "cars".
		Log.d("cars", message);
	}
}
