/*
 * Checks the ways a race stops — by the timer, or by back then yes — and that back then no keeps
 * it going. A local HTTP server on port 8082 records each request path in results. An ended race
 * must report the coins through /getresults/, send a stop control packet, finish the activity and
 * set QueueActivity.justFinished.
 */
package cars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class RaceEndTest extends RaceTestBase {

	private HttpServer raceServer;
	private final BlockingQueue<String> results = new ArrayBlockingQueue<>(10);

	@Before
	public void startRaceServer() throws Exception {
		raceServer = HttpServer.create(new InetSocketAddress(8082), 0);
		raceServer.createContext("/", exchange -> {
			results.add(exchange.getRequestURI().getPath());
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("OK".getBytes());
			exchange.close();
		});
		raceServer.start();
		// The flag is static, so it is cleared here in case an earlier test left it true.
		QueueActivity.justFinished = false;
	}

	@After
	public void stopRaceServer() {
		raceServer.stop(0);
	}

	private void assertRaceEnded(String coins) throws Exception {
		// The path carries hash h1, the coins without leading zeros, and an empty login and
		// password, hence the three trailing slashes. poll waits up to 5 s because the request
		// arrives from another thread.
		assertEquals("/getresults/h1/" + coins + "///", results.poll(5, TimeUnit.SECONDS));
		assertEquals(control("50", "50", "0", "0", "0"), receive(car));
		assertTrue(activity.isFinishing());
		assertTrue(QueueActivity.justFinished);
	}

	private AlertDialog openAndPressBack() throws Exception {
		open();
		activity.onBackPressed();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void timerEndsTheRace() throws Exception {
		RaceActivity.seconds = "2";
		open();
		RaceActivity.bonus_coins.setText("00150");
		// Together with open()'s 700 ms wait, about 2.4 s of real time pass before the looper
		// runs, which is past the two-second race.
		Thread.sleep(1600);
		idle(100);
		assertRaceEnded("150");
	}

	@Test
	public void backThenYesEndsTheRace() throws Exception {
		AlertDialog dialog = openAndPressBack();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(100);
		assertRaceEnded("0");
	}

	@Test
	public void backThenNoKeepsRacing() throws Exception {
		AlertDialog dialog = openAndPressBack();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(100);
		assertFalse(activity.isFinishing());
		assertFalse(dialog.isShowing());
		touch(RaceActivity.pedalGas, MotionEvent.ACTION_DOWN);
		assertEquals(control("61", "50", "0", "0", "0"), receive(car));
		// A null after half a second shows that no result was reported.
		assertEquals(null, results.poll(500, TimeUnit.MILLISECONDS));
	}
}
