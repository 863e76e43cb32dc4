package cars;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start, not a test (the normal run skips it by its name): does the queue screen's part,
 * opens RaceActivity under Robolectric and keeps its main looper going in real time until the
 * race ends. Run: mvn test -Dtest=RaceStart [-Ddesc=tank] [-Dseconds=N] [-Dhash=H] [-Dextras=E]
 */
@RunWith(RobolectricTestRunner.class)
public class RaceStart {

	@Test
	public void race() throws Exception {
		// Log output goes to the console, where a manual run can read it.
		ShadowLog.stream = System.out;
		// Each set property overrides the public static field of the same name.
		for (String field : new String[] {"desc", "seconds", "hash", "extras"}) {
			if (System.getProperty(field) != null) {
				RaceActivity.class.getField(field).set(null, System.getProperty(field));
			}
		}
		// Without media info, Robolectric's media player fails on the app's music.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
		RaceActivity activity = Robolectric.buildActivity(RaceActivity.class).setup().get();
		// Sleeping and idling in equal steps keeps the looper's clock close to real time.
		while (!activity.isFinishing()) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		// The result goes to the race server on a background thread: give it time to answer.
		Thread.sleep(2000);
	}
}
