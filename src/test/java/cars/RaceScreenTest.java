package cars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RaceScreenTest extends RaceTestBase {

	@Test
	public void buggyScreenConnectsOnFirstDraw() throws Exception {
		List<List<String>> sent = open();
		assertNotNull(activity.findViewById(R.id.pedalGas));
		assertNull(activity.findViewById(R.id.race_tank_fire));
		assertEquals(activity.getString(R.string.startriding), ShadowToast.getTextOfLatestToast());
		assertEquals("00000", RaceActivity.bonus_coins.getText().toString());
		assertEquals(View.VISIBLE, RaceActivity.centerWait.getVisibility());
		String connect = "CN:/h1/" + RaceActivity.previewRace.getMeasuredWidth() + "/" + RaceActivity.previewRace.getMeasuredHeight() + "/0/1/0/0/0";
		System.out.println(sent);
		assertEquals(Arrays.asList(connect, connect, connect), sent.get(0));
		assertTrue(sent.get(1).contains(control("50", "50", "0", "0", "0")));
	}
}
