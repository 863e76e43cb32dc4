/*
 * Checks what RaceActivity does on start for the buggy and tank layouts: which controls inflate,
 * the start toast, zeroed coins, the waiting spinner, the connect request to the video server, the
 * first control packet to the car and the music. Pause and resume are checked to stop and restart
 * both the music and the tilt sensor listener.
 */
package cars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.PopupMenu;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;

public class RaceScreenTest extends RaceTestBase {

	private static MediaPlayer music() throws Exception {
		// myMediaPlayer is private and static, so it is read by reflection with a null receiver.
		Field player = RaceActivity.class.getDeclaredField("myMediaPlayer");
		player.setAccessible(true);
		return (MediaPlayer) player.get(null);
	}

	@Test
	public void buggyScreenConnectsOnFirstDraw() throws Exception {
		List<List<String>> sent = open();
		assertNotNull(activity.findViewById(R.id.pedalGas));
		assertNull(activity.findViewById(R.id.race_tank_fire));
		assertEquals(activity.getString(R.string.startriding), ShadowToast.getTextOfLatestToast());
		assertEquals("00000", RaceActivity.bonus_coins.getText().toString());
		assertEquals(View.VISIBLE, RaceActivity.centerWait.getVisibility());
		// The connect request carries the hash and the preview's measured size, which exists only
		// after the first layout, followed by fixed fields. The buggy screen sends it three times.
		String connect = "CN:/h1/" + RaceActivity.previewRace.getMeasuredWidth() + "/"
				+ RaceActivity.previewRace.getMeasuredHeight() + "/0/1/0/0/0";
		assertEquals(Arrays.asList(connect, connect, connect), sent.get(0));
		assertTrue(sent.get(1).contains(control("50", "50", "0", "0", "0")));
		assertEquals(State.STARTED, shadowOf(music()).getState());
	}

	@Test
	public void tankScreenConnectsTheSameWay() throws Exception {
		RaceActivity.desc = "tank";
		List<List<String>> sent = open();
		assertNotNull(activity.findViewById(R.id.race_tank_fire));
		assertNull(activity.findViewById(R.id.pedalGas));
		// For the tank, the test checks only that the request is present, not how often it is
		// sent.
		assertTrue(sent.get(0).contains("CN:/h1/" + RaceActivity.previewRace.getMeasuredWidth() + "/"
				+ RaceActivity.previewRace.getMeasuredHeight() + "/0/1/0/0/0"));
		assertTrue(sent.get(1).contains(control("50", "50", "0", "0", "0")));
	}

	@Test
	public void optionsMenuInflates() throws Exception {
		open();
		assertTrue(activity.onCreateOptionsMenu(new PopupMenu(activity, RaceActivity.previewRace).getMenu()));
	}

	@Test
	public void pauseStopsTiltAndMusicAndResumeStartsThem() throws Exception {
		open();
		SensorManager sensors = (SensorManager) activity.getSystemService(SensorManager.class);
		controller.pause();
		// END is ShadowMediaPlayer's state after release, so pausing is expected to release the
		// player, not just pause it.
		assertEquals(State.END, shadowOf(music()).getState());
		assertFalse(shadowOf(sensors).hasListener(activity));
		controller.resume();
		assertEquals(State.STARTED, shadowOf(music()).getState());
		assertTrue(shadowOf(sensors).hasListener(activity));
	}
}
