package cars;

import android.app.Activity;

/**
 * The queue screen; only the flag that RaceActivity sets at the end of a race is part of this code.
 */
public class QueueActivity extends Activity {

	/**
	 * RaceActivity sets this when a race ends; RaceEndTest clears it before each test.
	 */
	public static boolean justFinished = false;
}
